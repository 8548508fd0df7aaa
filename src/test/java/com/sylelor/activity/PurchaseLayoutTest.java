/*
 * Robolectric tests for the purchase web layer of GameActivity. setUp starts the activity, shows
 * the purchase page with margins 1,2,3,4, and keeps its web view and shadow. js() then sends
 * commands to the page's "godgame" bridge the way page script would. Effects are read from loaded
 * URLs, started intents, alert dialogs, GameEngine.calls and the Cocos2dx bridge's recorded
 * scripts. pay() adds a local HTTP server that records the return or fail URL the app requests
 * after the stub billing client answers.
 */
package com.sylelor.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.godgame.purchaseV3.GodGameIabHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sylelor.GSDeviceInfo;
import com.sylelor.GSPurchase;
import com.sylelor.GSWebView;
import com.sylelor.GSWebViewBase;
import com.sylelor.GSWebViewPopupLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.cocos2dx.lib.GameEngine;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PurchaseLayoutTest {
	GameActivity act;
	PurchaseLayout pl;
	GSWebViewBase web;
	ShadowWebView sw;
	HttpServer srv;
	String base;
	final BlockingQueue<String> hits = new LinkedBlockingQueue<String>();

	@Before
	public void setUp() throws Exception {
		GameEngine.reset();
		// Every URL that carries the session key is asserted to contain "PSKEY=SK".
		GameEngine.sessionKey = "SK";
		ShadowLog.clear();
		GSPurchase.getInstance().release();
		act = Robolectric.buildActivity(GameActivity.class).setup().get();
		pl = GameActivity.mPurchaseLayout;
		PurchaseLayout.showWebView("http://127.0.0.1/shop", 1, 2, 3, 4);
		idle();
		web = child(pl, GSWebViewBase.class);
		sw = shadowOf(web);
		// Cleared so each test sees only the scripts its own commands dispatch.
		Cocos2dxJavascriptJavaBridge.scripts.clear();
	}

	@After
	public void tearDown() {
		// srv is created only by pay(). stop(0) shuts it down without waiting for open exchanges.
		if (srv != null)
			srv.stop(0);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the first child of the class, or null, which tests use to assert a popup is gone.
	 */
	static <T> T child(ViewGroup g, Class<T> c) {
		for (int i = 0; i < g.getChildCount(); i++)
			if (c.isInstance(g.getChildAt(i)))
				return c.cast(g.getChildAt(i));
		return null;
	}

	/**
	 * Calls runOnAndroidJavaScript reflectively on the object registered under "godgame".
	 * setAccessible is needed when that object's class is not public. idle() then runs whatever
	 * the handler posted to the main looper.
	 */
	void js(String json) throws Exception {
		Object o = sw.getJavascriptInterface("godgame");
		Method m = o.getClass().getMethod("runOnAndroidJavaScript", String.class);
		m.setAccessible(true);
		m.invoke(o, json);
		idle();
	}

	String pay(String payload) throws Exception {
		// Port 0 lets the OS pick a free port, which base then carries.
		srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		srv.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws java.io.IOException {
				// Length -1 sends a 200 with no body. The URI is queued for the test thread, which
				// waits in poll below.
				ex.sendResponseHeaders(200, -1);
				ex.close();
				hits.add(ex.getRequestURI().toString());
			}
		});
		srv.start();
		base = "http://127.0.0.1:" + srv.getAddress().getPort();
		// The command is single-quoted JSON-like text, so a payload that contains a quote would
		// break it.
		js("{cmd:'android_payment',ret_url:'" + base + "/ok',fail_url:'" + base + "/fail?',productId:'p1',payload:'"
				+ payload + "'}");
		// Gives null if no request arrives within 5 s.
		return hits.poll(5, TimeUnit.SECONDS);
	}

	static String alert() {
		// Fails with a NullPointerException if no alert dialog has been shown.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	WebView openPopup() {
		// onCreateWindow(view, isDialog=false, isUserGesture=true, msg) is expected to put its new
		// WebView into the transport t and return true. openPopup returns that view.
		WebView.WebViewTransport t = web.new WebViewTransport();
		Message m = new Handler(Looper.getMainLooper()).obtainMessage(0, t);
		assertTrue(sw.getWebChromeClient().onCreateWindow(web, false, true, m));
		return t.getWebView();
	}

	@Test
	public void purchasePageShowsLoadsMovesGoesHomeAndHides() throws Exception {
		assertEquals(View.VISIBLE, pl.getVisibility());
		assertEquals("http://127.0.0.1/shop", sw.getLastLoadedUrl());
		assertEquals(1, ((ViewGroup.MarginLayoutParams) web.getLayoutParams()).leftMargin);
		// Arguments are left, top, right, bottom, so 8 becomes bottomMargin.
		PurchaseLayout.setMargins(5, 6, 7, 8);
		PurchaseLayout.loadURL("http://127.0.0.1/p2");
		idle();
		assertEquals(8, ((ViewGroup.MarginLayoutParams) web.getLayoutParams()).bottomMargin);
		assertEquals("http://127.0.0.1/p2", sw.getLastLoadedUrl());
		pl.webviewGoHome();
		String u = sw.getLastLoadedUrl();
		assertTrue(u, u.startsWith("https://billing.example/mobile/bill.php?game=45&"));
		String pkg = act.getPackageName();
		// Each parameter is matched with a delimiter on both sides, which also checks that it is
		// neither first nor last. payment_bits is 3 when bMEASYEnable is set, otherwise 1.
		for (String p : new String[] {"&PSKEY=SK&", "&bundleID=" + pkg + "&", "&version=" + GSDeviceInfo.getGameVersion() + "&",
				"&payment_bits=" + (PurchaseLayout.bMEASYEnable ? 3 : 1) + "&", "&machineid=" + GSDeviceInfo.getUUID() + "&"})
			assertTrue(u + " lacks " + p, u.contains(p));
		PurchaseLayout.setWebViewVisible(false);
		idle();
		assertEquals(View.GONE, pl.getVisibility());
	}

	@Test
	public void urlOverridesAndMissingApps() throws Exception {
		WebViewClient c = sw.getWebViewClient();
		// A URL whose scheme is the app's package name is not followed. The test expects the
		// billing site's done.php to load instead, with PSKEY and rand added.
		assertTrue(c.shouldOverrideUrlLoading(web, act.getPackageName() + "://cb/x/done.php"));
		assertTrue(sw.getLastLoadedUrl(), sw.getLastLoadedUrl().startsWith("https://billing.example/done.php&PSKEY=SK&rand="));
		// Pairs of URL and the intent action expected for it. Each is handled by starting an
		// activity whose data is the original URL.
		String[][] cases = {{"gojek://pay", Intent.ACTION_VIEW}, {"mailto:a@b.c", Intent.ACTION_VIEW},
				{"sms:123", Intent.ACTION_SENDTO}, {"tel:123", Intent.ACTION_DIAL}};
		for (String[] k : cases) {
			assertTrue(c.shouldOverrideUrlLoading(web, k[0]));
			Intent i = shadowOf(act).getNextStartedActivity();
			assertEquals(k[1], i.getAction());
			assertEquals(k[0], i.getDataString());
		}
		assertFalse(c.shouldOverrideUrlLoading(web, "http://127.0.0.1/x"));
		// From here Robolectric resolves started intents, and no installed activity handles gojek,
		// so the app shows its "error" alert. The smsapp command likewise falls back to the
		// sms_not_support string.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(c.shouldOverrideUrlLoading(web, "gojek://pay"));
		assertEquals("error", alert());
		js("{cmd:'smsapp',body:'hi',phone:'123'}");
		assertEquals(act.getString(com.sylelor.android.caothutienlen.R.string.godgame_purchase_sms_not_support), alert());
	}

	@Test
	public void popupWindowOpensAndClosesByItsButton() {
		WebView pw = openPopup();
		GSWebViewPopupLayout pop = child(pl, GSWebViewPopupLayout.class);
		assertNotNull(pop);
		assertTrue(pw instanceof GSWebViewBase && pw != web);
		ViewGroup frame = (ViewGroup) pop.getChildAt(0);
		// Child 1 of the popup's first child is clicked as the close button, which removes the
		// popup layout.
		frame.getChildAt(1).performClick();
		assertNull(child(pl, GSWebViewPopupLayout.class));
	}

	@Test
	public void jsBridgeCommandsReachTheHandlers() throws Exception {
		final List<GameInstance.GodGameMessages> got = new ArrayList<GameInstance.GodGameMessages>();
		// Wraps the activity's own handler so each message is still handled while its
		// GodGameMessages name is recorded in order.
		GameInstance.getSharedInstance().setMessageProcessor(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message m) {
				got.add(GameInstance.GodGameMessages.valueOf(m.what));
				return act.handleMessage(m);
			}
		});
		js("{cmd:'browser',url:'http://127.0.0.1/b?x=1'}");
		assertTrue(sw.getLastLoadedUrl().startsWith("http://127.0.0.1/b?x=1&PSKEY=SK&rand="));
		js("{cmd:'smsapp',body:'hi',phone:'123'}");
		Intent i = shadowOf(act).getNextStartedActivity();
		assertEquals("smsto:123", i.getDataString());
		assertEquals("hi", i.getStringExtra("sms_body"));
		GameEngine.needDrt = "D1";
		// request_drt shows a progress dialog at once and loads the return URL later. idleFor
		// advances the looper clock 500 ms so the delayed load runs, appending &drt=D1.
		js("{cmd:'request_drt','return':'http://127.0.0.1/r?a=1'}");
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
		assertEquals("http://127.0.0.1/r?a=1&drt=D1", sw.getLastLoadedUrl());
		for (String c : new String[] {"set_gmoney',gmoney:'5", "android_payment',ret_url:'',fail_url:'',productId:'',payload:'",
				"measy_payment',trxNo:'t',productName:'n',return_url:'u',appKey:'k',production:0,price:'1.5",
				"del_purchase", "consume_purchase',token:'t',productId:'p", "finish_bill',success:1,send_back:'s", "go_play"})
			js("{cmd:'" + c + "'}");
		// Eleven names come from nine commands, with PURCHASE_PROGRESS_SHOW before REQUEST_DRT.
		// android_payment with empty fields still yields PURCHASE_GOOGLE_IAB_START.
		assertEquals(Arrays.asList("PURCHASE_JSCMD_BROWSER", "PURCHASE_JSCMD_SMSAPP", "PURCHASE_PROGRESS_SHOW",
				"PURCHASE_JSCMD_REQUEST_DRT", "PURCHASE_JSCMD_SET_MONEY", "PURCHASE_GOOGLE_IAB_START", "PURCHASE_JSCMD_MEASY",
				"PURCHASE_JSCMD_DEL_PURCHASE", "PURCHASE_GOOGLE_IAB_CONSUME", "PURCHASE_JSCMD_WEB_PURCHASE_RESULT",
				"PURCHASE_JSCMD_GO_PLAY").toString(), got.toString());
		// Progress 100 is expected to hide the dialog that request_drt showed.
		sw.getWebChromeClient().onProgressChanged(web, 100);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		pl.webviewGoHome();
		assertTrue(sw.getLastLoadedUrl(), sw.getLastLoadedUrl().contains("&drt=D1&"));
	}

	@Test
	public void finishBillSuccessAndFailure() throws Exception {
		js("{cmd:'finish_bill',success:1,send_back:'a,b'}");
		assertEquals(Arrays.asList("sendSocketString(finish_bill [a,b])"), GameEngine.calls);
		assertEquals(Arrays.asList("GS.dispatchCustomEvent(\"NotifyRemovePurchaseWebView\");",
				"GS.dispatchCustomEvent(\"NotifyPurchaseSuccess\");"), Cocos2dxJavascriptJavaBridge.scripts);
		// On failure the reason is shown in an alert. There is no new socket call, and one more
		// script makes three, though its text is not checked.
		js("{cmd:'finish_bill',success:0,reason:'card declined'}");
		assertEquals("card declined", alert());
		assertEquals(1, GameEngine.calls.size());
		assertEquals(3, Cocos2dxJavascriptJavaBridge.scripts.size());
	}

	@Test
	public void setMoneyBadNumberIsLoggedGoodOneNotified() throws Exception {
		// A gmoney that is not a number yields one DebugLog entry and no socket call or script.
		// Spaces around digits are accepted.
		js("{cmd:'set_gmoney',gmoney:'12x'}");
		assertEquals(1, ShadowLog.getLogsForTag("DebugLog").size());
		assertTrue(GameEngine.calls.isEmpty() && Cocos2dxJavascriptJavaBridge.scripts.isEmpty());
		js("{cmd:'set_gmoney',gmoney:' 1200 '}");
		assertEquals(Arrays.asList("sendSocketString(session_status [1])"), GameEngine.calls);
		assertEquals(Arrays.asList("GS.dispatchCustomEvent(\"NotifyPurchaseRecord\");"), Cocos2dxJavascriptJavaBridge.scripts);
	}

	@Test
	public void unpaidPurchaseRequestsFailUrlAndAlerts() throws Exception {
		// Without payNextPurchase the stub billing client reports "not completed". fail_url ends
		// in '?', so success=0&msg=... follow it directly.
		String hit = pay("1Gx");
		assertNotNull(hit);
		assertTrue(hit, hit.startsWith("/fail?success=0&msg=The+payment+was+not+completed.&rnd="));
		assertEquals("The payment was not completed.", alert());
		assertEquals(base + hit, sw.getLastLoadedUrl());
		assertNull(GameInstance.getSharedInstance().loadPurchaseData());
		String retrieve = "GS.dispatchCustomEvent(\"sendRetrievePaymentSocket\");";
		// The retrieve-payment event comes asynchronously, so this idles the main looper for up to
		// 5 s until it appears.
		for (long end = System.currentTimeMillis() + 5000; !Cocos2dxJavascriptJavaBridge.scripts.contains(retrieve)
				&& System.currentTimeMillis() < end;)
			idle();
		assertTrue(Cocos2dxJavascriptJavaBridge.scripts.contains(retrieve));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void paidPurchaseIsSavedSentConsumedAndDeleted() throws Exception {
		// Makes only the next stub purchase succeed. The stub then records the order in sOwned
		// under its sku.
		GodGameIabHelper.payNextPurchase();
		String hit = pay("1G" + "http://127.0.0.1/verify");
		String data = GameInstance.getSharedInstance().loadPurchaseData();
		assertTrue(data, data.startsWith("http://127.0.0.1/verify?signedData="));
		// The ok URL carries the saved data, then PSKEY and rnd, and ends with a 36-character
		// token.
		assertTrue(hit, hit.startsWith("/ok?" + data + "&PSKEY=SK&rnd="));
		assertTrue(hit, hit.matches(".*&token=[0-9a-f-]{36}"));
		assertEquals(base + hit, sw.getLastLoadedUrl());
		Field owned = GodGameIabHelper.class.getDeclaredField("sOwned");
		owned.setAccessible(true);
		assertTrue(((Map<String, ?>) owned.get(null)).containsKey("p1"));
		js("{cmd:'consume_purchase',token:'t',productId:'p1'}");
		assertFalse(((Map<String, ?>) owned.get(null)).containsKey("p1"));
		js("{cmd:'del_purchase'}");
		assertNull(GameInstance.getSharedInstance().loadPurchaseData());
	}

	@Test
	public void billingResultGoesToIabHelper() throws Exception {
		final List<Integer> codes = new ArrayList<Integer>();
		Field f = GSPurchase.class.getDeclaredField("mIabHelper");
		f.setAccessible(true);
		// Swaps in a helper that records request codes, to check that onActivityResult forwards
		// them unchanged.
		f.set(GSPurchase.getInstance(), new GodGameIabHelper(act) {
			@Override
			public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
				codes.add(requestCode);
				return true;
			}
		});
		act.onActivityResult(53551106, Activity.RESULT_OK, new Intent());
		assertEquals(Arrays.asList(53551106), codes);
	}

	@Test
	public void webLayerSendsJsToSocketAndKeyClosesPopup() throws Exception {
		// The web layer's view already exists after setup, so it is fetched before showWebView.
		GSWebViewBase w = child(GameActivity.mWebLayout, GSWebViewBase.class);
		GSWebView.showWebView("http://127.0.0.1/w", 0, 0, 0, 0);
		idle();
		assertEquals(View.VISIBLE, GameActivity.mWebLayout.getVisibility());
		assertEquals("http://127.0.0.1/w", shadowOf(w).getLastLoadedUrl());
		Object o = shadowOf(w).getJavascriptInterface("gsweb");
		// The "gsweb" bridge passes its string straight to GameEngine's socket send.
		o.getClass().getMethod("sendString", String.class).invoke(o, "chat [1]");
		assertEquals(Arrays.asList("sendSocketString(chat [1])"), GameEngine.calls);
		openPopup();
		// Back on either the web layer or the purchase view closes an open popup and returns true.
		// The purchase view's mSwallowKey is then set.
		assertTrue(w.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		idle();
		assertNull(child(pl, GSWebViewPopupLayout.class));
		openPopup();
		assertTrue(web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		idle();
		assertNull(child(pl, GSWebViewPopupLayout.class));
		Field swallow = GSWebViewBase.class.getDeclaredField("mSwallowKey");
		swallow.setAccessible(true);
		assertTrue((Boolean) swallow.get(web));
	}
}
