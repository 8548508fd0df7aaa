/*
 * Robolectric tests that start the entry and game activities and check what launch and the
 * lifecycle leave behind: static fields read by reflection, request URLs found in log lines under
 * the tag "AsyncHttpClient", and scripts recorded by the Cocos2dx bridge. setUp clears that shared
 * static state before each test, so one test's values can't satisfy another's asserts. The game
 * test then runs its steps in order: setup, a purchase page, pause/resume, stop and destroy.
 */
package com.sylelor.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.sylelor.GSDeviceInfo;
import com.sylelor.GSGameInstance;
import com.sylelor.GSInstalledApp;
import com.sylelor.GSPurchase;
import com.sylelor.GSWebViewBase;

import io.fabric.sdk.android.Fabric;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.Arrays;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.cocos2dx.lib.GameEngine;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/**
	 * getDeclaredField finds only fields declared on c itself, not inherited ones. setAccessible
	 * lets private static fields be read or set with a null receiver.
	 */
	static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	@Before
	public void setUp() throws Exception {
		GameEngine.reset();
		ShadowLog.clear();
		GSPurchase.getInstance().release();
		GameInstance.NOTIFY_ID_STRING = "";
		// Cleared so that the assert on sNotifyID after launch proves this launch stored "77".
		field(GSDeviceInfo.class, "sNotifyID").set(null, null);
		field(Fabric.class, "sKits").set(null, null);
		field(GSJSNativeMethod.class, "isRunJS").set(null, false);
	}

	/**
	 * HTTP requests are checked by URL fragments in their log messages. A request that was made
	 * but never logged counts as not made.
	 */
	static boolean got(String part) {
		for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("AsyncHttpClient"))
			if (i.msg.contains(part))
				return true;
		return false;
	}

	@Test
	public void launchKeepsNotifyIdStartsCrashReportingAndOpensGame() throws Exception {
		// setup() runs create, start and resume, with the extra GCM_NOTIFY_ID set to "77".
		EntryActivity e = Robolectric.buildActivity(EntryActivity.class,
				new Intent().putExtra("GCM_NOTIFY_ID", "77")).setup().get();
		assertEquals("77", GameInstance.NOTIFY_ID_STRING);
		assertEquals("77", field(GSDeviceInfo.class, "sNotifyID").get(null));
		assertTrue(Fabric.isInitialized());
		assertEquals(GameActivity.class.getName(), shadowOf(e).getNextStartedActivity().getComponent().getClassName());
		assertTrue(e.isFinishing());
	}

	@Test
	public void gameStartSetsUpReportsLifecycleAndReleases() throws Exception {
		ActivityController<GameActivity> c = Robolectric.buildActivity(GameActivity.class).setup();
		GameActivity a = c.get();
		assertSame(a, GSGameInstance.getSharedInstance().getActivity());
		View content = a.findViewById(android.R.id.content);
		assertSame(content, GameActivity.mWebLayout.getParent());
		assertSame(content, GameActivity.mPurchaseLayout.getParent());
		assertTrue(Cocos2dxGLSurfaceView.getInstance().isLongClickable());
		assertTrue(GSInstalledApp.getInstalledAppString().contains("\"" + a.getPackageName() + "\""));
		assertSame(a, GSNotify.getInstance().getContext());
		String uuid = GSDeviceInfo.getUUID();
		assertTrue(got("/main/pregetdevice.php?uuid=" + uuid));
		assertTrue(got("event=session_start"));
		assertTrue(got("event=resume"));
		assertNotNull(GSPurchase.getIabHelper());
		// The advertising-id request arrives asynchronously, so this polls every 10 ms for up to 5
		// s. The assert that follows reports a timeout.
		for (long end = System.currentTimeMillis() + 5000; !got("/main/preget_adID.php?uuid=" + uuid)
				&& System.currentTimeMillis() < end;)
			Thread.sleep(10);
		assertTrue(got("/main/preget_adID.php?uuid=" + uuid));

		PurchaseLayout.showWebView("http://127.0.0.1/shop", 0, 0, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		GSWebViewBase web = null;
		// Keeps the last GSWebViewBase child. If there is none, web stays null and shadowOf(web)
		// below fails.
		for (int i = 0; i < GameActivity.mPurchaseLayout.getChildCount(); i++)
			if (GameActivity.mPurchaseLayout.getChildAt(i) instanceof GSWebViewBase)
				web = (GSWebViewBase) GameActivity.mPurchaseLayout.getChildAt(i);
		field(GSJSNativeMethod.class, "isRunJS").set(null, false);
		c.pause();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(web).wasOnPauseCalled());
		// The '&' on both sides of each fragment makes it match a whole parameter. The
		// single-argument URLEncoder.encode uses the platform default charset.
		assertTrue(got("event=pause&") && got("&params=" + URLEncoder.encode("{\"screen_name\":\"app_pause\"}") + "&"));
		// Cleared so the list below holds only the events from this resume and pause, in that
		// order.
		Cocos2dxJavascriptJavaBridge.scripts.clear();
		c.resume().pause();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("GS.dispatchCustomEvent(\"onResume\");", "GS.dispatchCustomEvent(\"onPause\");"),
				Cocos2dxJavascriptJavaBridge.scripts);

		// After destroy, the billing helper and the notify context are expected to be released
		// (null).
		c.stop().destroy();
		assertTrue(got("event=session_end"));
		assertNull(GSPurchase.getIabHelper());
		assertNull(GSNotify.getInstance().getContext());
	}
}
