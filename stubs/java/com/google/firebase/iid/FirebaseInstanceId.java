// Stand-in for Firebase's FirebaseInstanceId (the push token behind
// GSDeviceInfo.fetchFCMPushNotifyToken): answers a token it makes once and keeps.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();
    private String mToken = null;

    public static FirebaseInstanceId getInstance() {
        return sInstance;
    }

    public synchronized String getToken() {
        if (mToken == null)
            mToken = UUID.randomUUID().toString();
        return mToken;
    }
}
