/*
 * Sends session events as GET requests, keyed by one random session id and by the app, user and
 * device ids that onCreate records. Each call builds the full query from that shared static state
 * and fires it without waiting for a reply. onCreate must come first: until it runs, and again
 * after onDestroy, no session id exists and events are silently dropped.
 */
package com.sylelor.sdk;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.net.URLEncoder;
import java.util.UUID;

/**
 * The maker's session analytics: onCreate starts a session, onResume/onPause record those events
 * with their params (sent as given), onDestroy ends it. Each event is one GET to the data server.
 */
public class GSDataClient {
    private static final String TAG = "GSDataClient";
    private static final String DATA_URL = "https://data.game-host.example/main/event.php";

    /**
     * When on, each request URL is also written to the debug log.
     */
    private static boolean sDebugMode = false;
    private static String sAppID;
    private static String sUserID;
    private static String sDeviceID;
    private static String sSessionID = null;

    public static void setDebugMode(boolean debugMode) {
        sDebugMode = debugMode;
    }

    /**
     * Each call starts a new session with a fresh random id, so a later onCreate replaces the
     * previous session without ending it.
     */
    public static void onCreate(Context context, String userId, String deviceId) {
        sAppID = context.getPackageName();
        sUserID = userId;
        sDeviceID = deviceId;
        sSessionID = UUID.randomUUID().toString();
        sendEvent("session_start", "");
    }

    public static void onResume(String params) {
        sendEvent("resume", params);
    }

    public static void onPause(String params) {
        sendEvent("pause", params);
    }

    public static void onDestroy() {
        // session_end is sent before the id is cleared; the other order would drop it.
        sendEvent("session_end", "");
        sSessionID = null;
    }

    /** Events outside a session are dropped. */
    private static void sendEvent(String event, String params) {
        if (sSessionID == null)
            return;
        // Every value is URL-encoded; time is the send time in epoch milliseconds.
        String url = DATA_URL + "?event=" + URLEncoder.encode(event)
                + "&session=" + URLEncoder.encode(sSessionID)
                + "&app=" + URLEncoder.encode(sAppID)
                + "&user=" + URLEncoder.encode(sUserID)
                + "&device=" + URLEncoder.encode(sDeviceID)
                + "&params=" + URLEncoder.encode(params)
                + "&time=" + System.currentTimeMillis();
        if (sDebugMode)
            Log.d(TAG, url);
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(1000 * 8);
        // Fire and forget: the 8-second timeout applies, but the answer and any failure are
        // ignored.
        client.get(url, new AsyncHttpResponseHandler() {});
    }
}
