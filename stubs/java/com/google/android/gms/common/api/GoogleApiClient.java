// Stand-in for Google Play services' GoogleApiClient with the Games sign-in. A successful connect
// signs in one player whose id is a random UUID made once and kept in the app's SharedPreferences.
// Results are posted to the main looper, as the real client answers later on the main thread.
// Test hooks: failNextConnect and suspendConnections.
package com.google.android.gms.common.api;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class GoogleApiClient {

    /** Action of the stand-in's sign-in resolution activity. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.common.api.SIGN_IN";
    private static final String PREFS = "com.google.android.gms.games";
    private static final String KEY_PLAYER_ID = "player_id";

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context mContext;
        private final ConnectionCallbacks mCallbacks;
        private final OnConnectionFailedListener mFailedListener;

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
            mContext = context;
            mCallbacks = callbacks;
            mFailedListener = failedListener;
        }

        // Only the Games API and scope exist here, so neither changes what the client does.
        public Builder addApi(Object api) {
            return this;
        }

        public Builder addScope(Object scope) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private static Boolean sFailNextWithResolution = null;
    private static final Set<GoogleApiClient> sConnected = new LinkedHashSet<GoogleApiClient>();

    private final Context mContext;
    private final ConnectionCallbacks mCallbacks;
    private final OnConnectionFailedListener mFailedListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mPlayerId = null;

    private GoogleApiClient(Builder builder) {
        mContext = builder.mContext;
        mCallbacks = builder.mCallbacks;
        mFailedListener = builder.mFailedListener;
    }

    /** Test hook: the next connect fails, with a sign-in resolution or without one. */
    public static synchronized void failNextConnect(boolean withResolution) {
        sFailNextWithResolution = withResolution;
    }

    /** Test hook: every connected client loses its connection and reports the cause. */
    public static void suspendConnections(final int cause) {
        List<GoogleApiClient> clients;
        synchronized (GoogleApiClient.class) {
            clients = new ArrayList<GoogleApiClient>(sConnected);
            sConnected.clear();
        }
        for (final GoogleApiClient client : clients) {
            client.mPlayerId = null;
            client.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    client.mCallbacks.onConnectionSuspended(cause);
                }
            });
        }
    }

    public void connect() {
        final Boolean failWithResolution;
        synchronized (GoogleApiClient.class) {
            failWithResolution = sFailNextWithResolution;
            sFailNextWithResolution = null;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (failWithResolution != null) {
                    PendingIntent resolution = null;
                    if (failWithResolution) {
                        Intent intent = new Intent(ACTION_SIGN_IN).setPackage(mContext.getPackageName());
                        resolution = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                    }
                    mFailedListener.onConnectionFailed(new ConnectionResult(resolution));
                    return;
                }
                mPlayerId = keptPlayerId();
                synchronized (GoogleApiClient.class) {
                    sConnected.add(GoogleApiClient.this);
                }
                mCallbacks.onConnected(null);
            }
        });
    }

    public void reconnect() {
        disconnect();
        connect();
    }

    public boolean isConnected() {
        return mPlayerId != null;
    }

    public void disconnect() {
        mPlayerId = null;
        synchronized (GoogleApiClient.class) {
            sConnected.remove(this);
        }
    }

    /** The signed-in player's id, null while not connected. For the Games stand-in. */
    public String getPlayerId() {
        return mPlayerId;
    }

    private String keptPlayerId() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_PLAYER_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_PLAYER_ID, id).commit();
        }
        return id;
    }
}
