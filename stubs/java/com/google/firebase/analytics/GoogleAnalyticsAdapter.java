// Stand-in for Firebase's GoogleAnalyticsAdapter: turns an AppsFlyer event into a Google Analytics
// one by its name maps and logs it (android.util.Log and LOGGED_EVENTS) in place of sending it.
package com.google.firebase.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GoogleAnalyticsAdapter {

    /** One Google Analytics event as it would be sent. */
    public static final class Event {
        public final String name;
        public final Map<String, Object> params;

        Event(String name, Map<String, Object> params) {
            this.name = name;
            this.params = params;
        }
    }

    /** Every event logged so far, oldest first; a test reads (and may clear) it. */
    public static final List<Event> LOGGED_EVENTS = Collections.synchronizedList(new ArrayList<Event>());

    private String mWrappedSdkName;
    private String mSanitizedNamePrefix;
    private String mEmptyEventName;
    private String mEmptyParamName;
    private String mEmptyUserPropertyName;
    private Map<String, String> mEventNameMap;
    private Map<String, String> mParamNameMap;
    private List<String> mBlacklistedUserPropertyNames;

    private GoogleAnalyticsAdapter() {
    }

    /**
     * Event and parameter names go through their maps; blacklisted names are dropped; the wrapped
     * SDK's name goes along as parameter "wrapper".
     */
    public void logEvent(Context context, String name, Map<String, Object> params) {
        String eventName = convertName(name, mEventNameMap, mEmptyEventName);
        Map<String, Object> gaParams = new LinkedHashMap<String, Object>();
        if (params != null) {
            for (Map.Entry<String, Object> param : params.entrySet()) {
                if (!mBlacklistedUserPropertyNames.contains(param.getKey()))
                    gaParams.put(convertName(param.getKey(), mParamNameMap, mEmptyParamName), param.getValue());
            }
        }
        gaParams.put("wrapper", mWrappedSdkName);
        LOGGED_EVENTS.add(new Event(eventName, gaParams));
        Log.d("GoogleAnalyticsAdapter", eventName + " " + gaParams);
    }

    // Unmapped: other characters than letters, digits, '_' become '_'; no leading letter: prefix.
    private String convertName(String name, Map<String, String> nameMap, String emptyName) {
        if (name == null || name.length() == 0)
            return emptyName;
        if (nameMap.containsKey(name))
            return nameMap.get(name);
        String sanitized = name.replaceAll("[^A-Za-z0-9_]", "_");
        return Character.isLetter(sanitized.charAt(0)) ? sanitized : mSanitizedNamePrefix + sanitized;
    }

    public static class Builder {
        private final GoogleAnalyticsAdapter mAdapter = new GoogleAnalyticsAdapter();

        public Builder setWrappedSdkName(String name) {
            mAdapter.mWrappedSdkName = name;
            return this;
        }

        public Builder setSanitizedNamePrefix(String prefix) {
            mAdapter.mSanitizedNamePrefix = prefix;
            return this;
        }

        public Builder setEmptyEventName(String name) {
            mAdapter.mEmptyEventName = name;
            return this;
        }

        public Builder setEmptyParamName(String name) {
            mAdapter.mEmptyParamName = name;
            return this;
        }

        public Builder setEmptyUserPropertyName(String name) {
            mAdapter.mEmptyUserPropertyName = name;
            return this;
        }

        public Builder setEventNameMap(Map<String, String> map) {
            mAdapter.mEventNameMap = map;
            return this;
        }

        public Builder setParamNameMap(Map<String, String> map) {
            mAdapter.mParamNameMap = map;
            return this;
        }

        public Builder setBlacklistedUserPropertyNames(List<String> names) {
            mAdapter.mBlacklistedUserPropertyNames = names;
            return this;
        }

        public GoogleAnalyticsAdapter build() {
            return mAdapter;
        }
    }
}
