/*
 * Writes the fault to the local error log, then reports the bundle id, version and message to a
 * remote log page in one fire-and-forget GET.
 */
package com.godgame.ToolBox;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.net.URLEncoder;

/**
 * Reports a fault to the maker's log page and to the local log.
 */
public class DebugLog {
    private static final String TAG = "DebugLog";
    private static final String DEBUG_LOG_URL = "https://tl.game-host.example/main/debuglog.php";

    public static void sendDebugLog(String bundleID, String version, String message) {
        Log.e(TAG, bundleID + " " + version + ": " + message);
        // Each value is URL-encoded so that spaces, '&' or '=' in a message cannot split or break
        // the query string.
        String url = DEBUG_LOG_URL + "?bundleID=" + URLEncoder.encode(bundleID)
                + "&version=" + URLEncoder.encode(version)
                + "&os=Android&msg=" + URLEncoder.encode(message);
        AsyncHttpClient client = new AsyncHttpClient();
        // The timeout is in milliseconds: 1000 * 8 gives 8 seconds.
        client.setTimeout(1000 * 8);
        // The empty handler ignores both the answer and any failure.
        client.get(url, new AsyncHttpResponseHandler() {});
    }
}
