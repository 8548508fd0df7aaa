/*
 * Supplies one lazily built GoogleAnalyticsAdapter configured with fixed naming rules: a wrapper
 * name, a name prefix, fallback names for empty event, parameter and user property names, maps
 * from af_-prefixed event and parameter keys to other names, and a list of excluded user property
 * names. The static initializers fill the maps at class load, before any call to
 * getGoogleAnalyticsAdapter can hand them to the builder. The first call builds the adapter under
 * the class lock, and later calls reuse it.
 */
package com.google.firebase.analytics;

import android.support.annotation.GuardedBy;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class AppsFlyerGoogleAnalyticsAdapterProvider {

    private static final String WRAPPER_PARAM_VALUE = "af";

    private static final String EMPTY_EVENT_NAME = "af_unnamed_event";
    private static final String EMPTY_PARAM_NAME = "af_unnamed_parameter";
    private static final String EMPTY_USER_PROPERTY_NAME = "af_unnamed_user_property";

    private static final String AF_PREFIX = "af_";

    /**
     * Keys are af_-prefixed names and values are the names they map to; for example, "af_purchase"
     * maps to "ecommerce_purchase".
     */
    private static final Map<String, String> EVENT_MAP = new HashMap<>();

    static {
        EVENT_MAP.put("af_level_achieved", "level_up");
        EVENT_MAP.put("af_add_payment_info", "add_payment_info");
        EVENT_MAP.put("af_add_to_cart", "add_to_cart");
        EVENT_MAP.put("af_add_to_wishlist", "add_to_wishlist");
        EVENT_MAP.put("af_tutorial_completion", "tutorial_complete");
        EVENT_MAP.put("af_initiated_checkout", "begin_checkout");
        EVENT_MAP.put("af_purchase", "ecommerce_purchase");
        EVENT_MAP.put("af_search", "search");
        EVENT_MAP.put("af_spent_credits", "spend_virtual_currency");
        EVENT_MAP.put("af_achievement_unlocked", "unlock_achievement");
        EVENT_MAP.put("af_content_view", "view_item");
        EVENT_MAP.put("af_share", "share");
        EVENT_MAP.put("af_login", "login");
    }

    /**
     * Keys are unique, but values are not: "af_date_a" and "af_event_start" both map to
     * "start_date", and "af_date_b" and "af_event_end" both map to "end_date".
     */
    private static final Map<String, String> PARAM_MAP = new HashMap<>();

    static {
        PARAM_MAP.put("af_level", "level");
        PARAM_MAP.put("af_score", "score");
        PARAM_MAP.put("af_success", "success");
        PARAM_MAP.put("af_price", "price");
        PARAM_MAP.put("af_content_type", "content_type");
        PARAM_MAP.put("af_content_id", "item_id");
        PARAM_MAP.put("af_currency", "currency");
        PARAM_MAP.put("af_quantity", "quantity");
        PARAM_MAP.put("af_registration_method", "method");
        PARAM_MAP.put("af_search_string", "search_term");
        PARAM_MAP.put("af_date_a", "start_date");
        PARAM_MAP.put("af_date_b", "end_date");
        PARAM_MAP.put("af_destination_a", "origin");
        PARAM_MAP.put("af_destination_b", "destination");
        PARAM_MAP.put("af_event_start", "start_date");
        PARAM_MAP.put("af_event_end", "end_date");
        PARAM_MAP.put("af_revenue", "value");
    }

    /**
     * Arrays.asList returns a fixed-size list, so calling add or remove on it throws
     * UnsupportedOperationException.
     */
    private static final List<String> BLACKLISTED_USER_PROPERTIES =
            Arrays.asList("collectAndroidIdForceByUser", "collectFacebookAttrId", "collectFingerPrint",
                    "collectIMEI", "collectIMEIForceByUser", "collectMAC",
                    "userEmail", "userEmails");

    /**
     * Read and written only while holding the class lock, which getGoogleAnalyticsAdapter does.
     * That lock also makes the built instance visible to threads that call later.
     */
    @GuardedBy("AppsFlyerGoogleAnalyticsAdapterProvider.class")
    private static GoogleAnalyticsAdapter adapter;

    /**
     * Build and cache the adapter
     * @return An instance of the GoogleAnalyticsAdapter.
     */
    static GoogleAnalyticsAdapter getGoogleAnalyticsAdapter() {
        // Without this lock, two threads racing on the first call could both see null and build
        // two adapters.
        synchronized (AppsFlyerGoogleAnalyticsAdapterProvider.class) {
            if (adapter == null) {
                // Reached only on the first call, when the builder receives the static maps and
                // list filled above.
                adapter = new GoogleAnalyticsAdapter.Builder()
                        .setWrappedSdkName(WRAPPER_PARAM_VALUE)
                        .setSanitizedNamePrefix(AF_PREFIX)
                        .setEmptyEventName(EMPTY_EVENT_NAME)
                        .setEmptyParamName(EMPTY_PARAM_NAME)
                        .setEmptyUserPropertyName(EMPTY_USER_PROPERTY_NAME)
                        .setEventNameMap(EVENT_MAP)
                        .setParamNameMap(PARAM_MAP)
                        .setBlacklistedUserPropertyNames(BLACKLISTED_USER_PROPERTIES)
                        .build();
            }
        }
        // adapter is never cleared or reassigned once set, so every call returns the same
        // instance.
        return adapter;
    }
}
