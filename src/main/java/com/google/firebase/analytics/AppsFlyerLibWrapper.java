/*
 * Fans one analytics event out to two trackers through a single shared instance, passing the same
 * name and values to each.
 */
package com.google.firebase.analytics;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;

import java.util.Map;

/**
 * Sends an event to AppsFlyer and, through AppsFlyerGoogleAnalyticsAdapterProvider's adapter, to
 * Google Analytics.
 */
public class AppsFlyerLibWrapper {
    private static AppsFlyerLibWrapper sInstance = null;

    /**
     * Synchronized, so that two threads making the first call still end up with one shared
     * instance.
     */
    public static synchronized AppsFlyerLibWrapper getInstance() {
        if (sInstance == null)
            sInstance = new AppsFlyerLibWrapper();
        return sInstance;
    }

    public void trackEvent(Context context, String name, Map<String, Object> values) {
        // The AppsFlyer call runs before the adapter call.
        AppsFlyerLib.getInstance().trackEvent(context, name, values);
        AppsFlyerGoogleAnalyticsAdapterProvider.getGoogleAnalyticsAdapter().logEvent(context, name, values);
    }
}
