/*
 * Wraps the AppsFlyer SDK for the game: start sets user ids, registers a conversion listener and
 * starts tracking, and the first install conversion data is cached as JSON in preferences. The
 * logEvent methods and logEventPurchase forward events with their parameters through
 * AppsFlyerLibWrapper. getConversionJsonString hands the cached conversion, loaded from
 * preferences at start, to callers.
 */
package com.sylelor;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.AppsFlyerLibWrapper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GSAppsFlyer {
    /**
     * Preference key under which the install conversion JSON survives restarts.
     */
    final public static String SP_KEY_CONVERSION = "APPSFLYER_CONVERSION";
    /**
     * Cached conversion JSON; start loads it, and the listener sets it only while it is still
     * null, so the first saved value is kept.
     */
    private static String s_conversionString = null;

    /**
     * Loads any cached conversion, builds the listener, sets the customer user id (the given one,
     * or the device UUID when null or empty) and the Android id, then initialises and starts
     * tracking with the dev key. Any exception is only logged, leaving tracking unstarted.
     */
    private static void start(String dev_key, String cusUserID) {
            try {
                final SharedPreferences prefs = GSDeviceInfo.getSharedPreferences();
                s_conversionString = prefs.getString(SP_KEY_CONVERSION, null);

                AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {

                    @Override
                    public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
                        try {
                            // After a conversion has been saved, later callbacks leave both the
                            // field and the preference unchanged.
                            if (s_conversionString == null && conversionData!=null) {
                                JSONObject jsonObject = new JSONObject( conversionData );
                                s_conversionString = jsonObject.toString();
                                prefs.edit().putString(SP_KEY_CONVERSION, s_conversionString).commit();
                            }
                        } catch (Exception ignored) {
                        }
                    }

                    @Override
                    public void onInstallConversionFailure(String errorMessage) {
                        GSGameInstance.Log(Log.DEBUG,"AppsFlyer_4.8.15","error getting conversion data: " + errorMessage);
                    }

                    @Override
                    public void onAppOpenAttribution(Map<String, String> conversionData) {
                        // App-open attribution is only logged, never stored in the cache.
                        for (String attrName : conversionData.keySet()) {
                            GSGameInstance.Log(Log.DEBUG,"AppsFlyer_4.8.15","attribute: " + attrName + " = " + conversionData.get(attrName));
                        }
                    }

                    @Override
                    public void onAttributionFailure(String errorMessage) {
                        GSGameInstance.Log(Log.DEBUG,"AppsFlyer_4.8.15","error onAttributionFailure : " + errorMessage);
                    }
                };

                Activity activity = GSGameInstance.getSharedInstance().getActivity();

                AppsFlyerLib.getInstance().sendDeepLinkData(activity);

                if( cusUserID != null && cusUserID.length() > 0 ){
                    AppsFlyerLib.getInstance().setCustomerUserId(cusUserID);
                }
                else{
                    AppsFlyerLib.getInstance().setCustomerUserId(GSDeviceInfo.getUUID());
                }
                AppsFlyerLib.getInstance().setAndroidIdData(GSDeviceInfo.getAndroidID());

                AppsFlyerLib.getInstance().setDebugLog(false);

                // The listener is registered through init before startTracking is called with the
                // same dev key.
                AppsFlyerLib.getInstance().init(dev_key, conversionListener, activity);
                AppsFlyerLib.getInstance().startTracking(activity.getApplication(), dev_key);
            } catch (Exception e) {
                GSGameInstance.Log(Log.DEBUG,"AppsFlyer_4.8.15", e.getLocalizedMessage() );
            }
    }

    private static void applicationDidEnterBackground() {
    }

    private static void applicationWillEnterForeground() {
    }


    /**
     * Casts both arguments to String[]; a non-array argument throws ClassCastException here,
     * outside the try of the overload it calls.
     */
    private static void logEvent(String eventName, Object eventParamsNames, Object eventParamsContextString) {
        logEvent(eventName, (String[])eventParamsNames, (String[])eventParamsContextString);

    }

    /**
     * Pairs names and values by index over the names array, e.g. names {"level"} and values {"5"}
     * send {level=5}. A shorter values array or a null array throws, is logged, and no event is
     * sent.
     */
    private static void logEvent(String eventName, String[] eventParamsNames, String[] eventParamsContextString) {
        try {
            Map<String,Object> eventValue = new HashMap<String, Object>();
            for( int i=0;i<eventParamsNames.length;i++) {
                eventValue.put(eventParamsNames[i],eventParamsContextString[i]);
            }
            AppsFlyerLibWrapper.getInstance().trackEvent( GSGameInstance.getSharedInstance().getContext(), eventName, eventValue);
        } catch (Exception e) {
            GSGameInstance.Log(Log.DEBUG,"AppsFlyer_4.8.15", e.getLocalizedMessage() );
        }
    }

    private static void logEventPurchase(final String purchaseJson)
    {
        try {
            // The event is built and sent on the UI thread; the outer try covers only the
            // scheduling.
            GSGameInstance.getSharedInstance().getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        JSONObject jsonObject = new JSONObject(purchaseJson);
                        Map<String,Object> eventValue = new HashMap<String, Object>();
                        // Only fields present in the JSON are mapped to af_ keys. "value" must be
                        // a numeric string, or no event is sent.
                        if( jsonObject.has("value") ) {
                            eventValue.put("af_revenue", Double.parseDouble( jsonObject.getString("value")));
                        }
                        if( jsonObject.has("content_type") ) {
                            eventValue.put("af_content_type", jsonObject.getString("content_type"));
                        }
                        if( jsonObject.has("content_id") ) {
                            eventValue.put("af_content_id", jsonObject.getString("content_id"));
                        }
                        if( jsonObject.has("currency") ) {
                            eventValue.put("af_currency", jsonObject.getString("currency"));
                        }
                        AppsFlyerLibWrapper.getInstance().trackEvent( GSGameInstance.getSharedInstance().getContext(), "af_purchase", eventValue);
                        // In container mode 3 the same values are sent again under a name with the
                        // game number appended, e.g. game number 12 gives "af_purchase_12".
                        if (GSDeviceInfo.getIsContainer() == 3) {
                            String purchase_with_GN = "af_purchase_" + GSDeviceInfo.getGameNumber();
                            AppsFlyerLibWrapper.getInstance().trackEvent( GSGameInstance.getSharedInstance().getContext(), purchase_with_GN, eventValue);
                        }
                    }
                    catch (JSONException | NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Returns "{}" when nothing is cached, so callers get an empty JSON object before any
     * conversion arrives.
     */
    public static String getConversionJsonString()
    {
        if( s_conversionString != null && s_conversionString.length()>0 ){
            return s_conversionString;
        }
        return "{}";
    }
}
