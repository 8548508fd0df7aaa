/*
 * Tests the AppsFlyer, Google Play Games and IronSource wrappers, and holds the shared helpers
 * that the other test classes import. Each test starts from a fresh game activity with
 * GameEngine's call record and GoogleAnalyticsAdapter's event list emptied. A Google Play sign-out
 * and a nulled sharedInstance ensure no client carries over from an earlier test. Private static
 * wrapper methods are reached by reflection through call, and results are read after idling the
 * main looper, either as game calls or as analytics events. Some cases drive callbacks by hand, by
 * failing or suspending GoogleApiClient connections or by calling GSIronSource listener methods
 * directly.
 */
package com.sylelor;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.appsflyer.AppsFlyerProperties;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.analytics.GoogleAnalyticsAdapter;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.sylelor.activity.GameActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import org.cocos2dx.lib.GameEngine;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private GameActivity activity;

    @Before
    public void setUp() throws Exception {
        call(GSGooglePlayGame.class, "nativeSignOut", new Class<?>[0]); // an earlier test's client
        // Nulls the private static sharedInstance so this test does not start with the previous
        // test's object.
        Field f = GSGooglePlayGame.class.getDeclaredField("sharedInstance");
        f.setAccessible(true);
        f.set(null, null);
        activity = startGame();
        GoogleAnalyticsAdapter.LOGGED_EVENTS.clear();
    }

    // FileProvider caches the roots of the first test's files dir.
    static GameActivity startGame() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Startup work posted to the main thread runs here, and the reset afterwards drops any
        // game calls it made, so each test sees only its own.
        idle();
        GameEngine.reset();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A reflective static call: the parameter types must match the declaration exactly, or
     * getDeclaredMethod throws NoSuchMethodException. Exceptions thrown by the target come back
     * wrapped in InvocationTargetException.
     */
    static Object call(Class<?> c, String name, Class<?>[] types, Object... args) throws Exception {
        Method m = c.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    private static GoogleAnalyticsAdapter.Event event(int i) {
        return GoogleAnalyticsAdapter.LOGGED_EVENTS.get(i);
    }

    @Test
    public void appsFlyerStartsAndEventsReachGoogleAnalytics() throws Exception {
        // A stored conversion JSON is committed before start, and getConversionJsonString is
        // expected to return it unchanged.
        GSDeviceInfo.getSharedPreferences().edit().putString(GSAppsFlyer.SP_KEY_CONVERSION, "{\"a\":1}").commit();
        call(GSAppsFlyer.class, "start", new Class<?>[] {String.class, String.class}, "devKey", "");
        // With an empty user id, the device UUID becomes the AppsFlyer user id.
        assertEquals(GSDeviceInfo.getUUID(), AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID));
        assertEquals("{\"a\":1}", GSAppsFlyer.getConversionJsonString());

        // The types (String, Object, Object) select that exact overload; the second test looks up
        // the String[] one.
        call(GSAppsFlyer.class, "logEvent", new Class<?>[] {String.class, Object.class, Object.class},
                "af_level_achieved", new String[] {"af_level"}, new String[] {"3"});
        call(GSAppsFlyer.class, "logEventPurchase", new Class<?>[] {String.class},
                "{\"value\":\"1.5\",\"currency\":\"USD\",\"content_id\":\"gold\"}");
        idle();
        // After idling, the two AppsFlyer events appear as two Google Analytics events under new
        // names.
        assertEquals(2, GoogleAnalyticsAdapter.LOGGED_EVENTS.size());
        assertEquals("level_up", event(0).name);
        assertEquals("3", event(0).params.get("level"));
        Map<String, Object> p = event(1).params;
        assertEquals("ecommerce_purchase", event(1).name);
        // value is converted from the string "1.5" to a number, and content_id arrives as item_id.
        assertEquals(asList(1.5, "USD", "gold"), asList(p.get("value"), p.get("currency"), p.get("item_id")));
    }

    @Test
    public void appsFlyerWithoutConversionOrWithMissingValues() throws Exception {
        call(GSAppsFlyer.class, "start", new Class<?>[] {String.class, String.class}, "devKey", "player7");
        assertEquals("player7", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID));
        // With nothing stored, the conversion string is an empty JSON object.
        assertEquals("{}", GSAppsFlyer.getConversionJsonString());
        // Two keys with only one value: this event is expected not to be logged.
        call(GSAppsFlyer.class, "logEvent", new Class<?>[] {String.class, String[].class, String[].class},
                "af_score", new String[] {"a", "b"}, new String[] {"1"});
        // The purchase with an empty value runs on a separate thread, where any exception it
        // throws is swallowed; join ensures it has finished before the idle.
        Thread gl = new Thread(() -> { // the game calls from its GL thread
            try {
                call(GSAppsFlyer.class, "logEventPurchase", new Class<?>[] {String.class}, "{\"value\":\"\"}");
            } catch (Exception ignored) {
            }
        });
        gl.start();
        gl.join();
        idle();
        // Neither the mismatched event nor the empty-value purchase produces an analytics event.
        assertEquals(0, GoogleAnalyticsAdapter.LOGGED_EVENTS.size());
    }

    @Test
    public void googlePlaySignInAndOut() throws Exception {
        call(GSGooglePlayGame.class, "nativeSignIn", new Class<?>[0]);
        idle();
        assertEquals(1, GameEngine.calls.size());
        // Success carries a 36-character id of hex digits and dashes, the shape of a UUID string.
        assertTrue(GameEngine.calls.get(0).matches("onSignInSucceeded\\([-0-9a-f]{36}\\)"));
        call(GSGooglePlayGame.class, "nativeSignOut", new Class<?>[0]);
        call(GSGooglePlayGame.class, "nativeSignIn", new Class<?>[0]);
        // After sign-out and a new sign-in, nothing arrives until the main looper runs.
        assertEquals(1, GameEngine.calls.size());
        idle();
        // The second sign-in reports the same id as the first.
        assertEquals(asList(GameEngine.calls.get(0), GameEngine.calls.get(0)), GameEngine.calls);
    }

    @Test
    public void googlePlayFailureResolutionAndSuspension() throws Exception {
        // With false, the next connect fails and, as the calls below show, the game gets
        // onSignInFailed.
        GoogleApiClient.failNextConnect(false);
        call(GSGooglePlayGame.class, "nativeSignIn", new Class<?>[0]);
        idle();
        // With true, the failure leads to an intent-sender request using the sign-in request code.
        GoogleApiClient.failNextConnect(true);
        call(GSGooglePlayGame.class, "nativeSignIn", new Class<?>[0]);
        idle();
        assertEquals(GSGooglePlayGame.GS_GOOGLE_PLAY_GAME_RESULET_SIGN_IN,
                shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // The cancelled resolution reports the second onSignInFailed.
        activity.onActivityResult(GSGooglePlayGame.GS_GOOGLE_PLAY_GAME_RESULET_SIGN_IN, Activity.RESULT_CANCELED, null);
        assertEquals(asList("onSignInFailed()", "onSignInFailed()"), GameEngine.calls);
        activity.onActivityResult(GSGooglePlayGame.GS_GOOGLE_PLAY_GAME_RESULET_SIGN_IN, Activity.RESULT_OK, null);
        idle();
        // After RESULT_OK reconnects, suspending the connection leads to one more success call
        // with the same id, for four calls in all.
        GoogleApiClient.suspendConnections(1);
        idle();
        assertEquals(4, GameEngine.calls.size());
        assertTrue(GameEngine.calls.get(2).startsWith("onSignInSucceeded("));
        assertEquals(GameEngine.calls.get(2), GameEngine.calls.get(3));
    }

    @Test
    public void rewardedVideoAvailableShownAndFailed() {
        GSIronSource.init("appKey");
        idle();
        // After init and idling, a rewarded video is reported as available.
        assertTrue(GSIronSource.getHaveRewardedVideo());
        GSIronSource.showRewardedVideo();
        idle();
        // The next show fails with code 42, which appears as the second argument of the last
        // callback.
        IronSource.failNextShow(new IronSourceError(42, "no fill"));
        GSIronSource.showRewardedVideo();
        idle();
        // The first three calls all carry -1 as their second argument.
        assertEquals(asList("ironSourceCallback(2,-1)", "ironSourceCallback(4,-1)", "ironSourceCallback(6,-1)",
                "ironSourceCallback(3,42)"), GameEngine.calls);
    }

    @Test
    public void rewardHeldUntilCloseOrSentAfterClose() {
        // The listener is constructed directly and its callbacks are called in order by the test.
        GSIronSource listener = new GSIronSource();
        listener.onRewardedVideoAdOpened();
        listener.onRewardedVideoAdRewarded(new Placement("p"));
        listener.onRewardedVideoAdClosed();
        listener.onRewardedVideoAdOpened();
        listener.onRewardedVideoAdClosed();
        listener.onRewardedVideoAdRewarded(new Placement("p"));
        // Seven listener events, including a reward with a null placement, yield exactly these
        // three game calls in this order.
        listener.onRewardedVideoAdRewarded(null);
        idle();
        assertEquals(asList("ironSourceCallback(6,-1)", "ironSourceCallback(5,-1)", "ironSourceCallback(7,-1)"),
                GameEngine.calls);
    }
}
