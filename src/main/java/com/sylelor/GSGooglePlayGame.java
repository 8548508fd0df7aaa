/*
 * Bridges Google Play Games sign-in to the game's native code or to a Unity callback. One shared
 * instance owns the GoogleApiClient and is created lazily by either nativeSignIn overload. signIn
 * builds and connects the client, which then calls back into onConnected or onConnectionFailed. A
 * failure that has a resolution launches a resolution activity, and the host activity must pass
 * its result to the static onActivityResult, which retries signIn on success. Each outcome goes to
 * the Unity callback when one is set and otherwise to the native onSignInSucceeded or
 * onSignInFailed.
 */
package com.sylelor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

//=========================================================
// class GSGooglePlayGame
//=========================================================
public class GSGooglePlayGame 
    implements GoogleApiClient.OnConnectionFailedListener,
               GoogleApiClient.ConnectionCallbacks 
{
    public interface UnityGooglePlayGame
    {
        void onSignInSucceeded(String strId);
        void onSignInFailed();
    }
    
    private static final boolean DEBUG_LOG = false;
    private static GSGooglePlayGame sharedInstance = null;
    /**
     * Request code that links the resolution activity started in onConnectionFailed to the result
     * checked in onActivityResult, so both places must use this same value.
     */
    public static final int GS_GOOGLE_PLAY_GAME_RESULET_SIGN_IN = 539872;
    
    
//=========================================================
// methods : base
//=========================================================
    private Activity mActivity =  null;
    private GoogleApiClient mGoogleApiClient = null;
    private UnityGooglePlayGame mUnityCallback = null;
    
    private GSGooglePlayGame(final Activity activity)
    {
        mActivity = activity;
    }
    
    public void setUnityGooglePlayGameCallback(final UnityGooglePlayGame unityCallback)
    {
        mUnityCallback = unityCallback;
    }
    
    /**
     * Does nothing until an instance exists, and ignores every request code except the sign-in
     * one. RESULT_OK means the user resolved the problem, so signIn runs again and, since the
     * client is already built, reconnects.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        if(sharedInstance == null)
            return;
        if (requestCode == GS_GOOGLE_PLAY_GAME_RESULET_SIGN_IN)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                Log("resultCode = OK");
                sharedInstance.signIn();
            }
            else
            {
                Log("resultCode = ???");
                if(sharedInstance.mUnityCallback != null)
                    sharedInstance.mUnityCallback.onSignInFailed();
                else
                    onSignInFailed();
            }
        }
    }
    
    /**
     * There are three cases. The first call builds the client with the games API and scope and
     * connects it. A later call on a disconnected client reconnects it. A call while already
     * connected reports success at once through onConnected, so repeated sign-ins still get an
     * answer.
     */
    public void signIn()
    {
        if (mGoogleApiClient == null) {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mActivity, this, this);
            builder.addApi(Games.API).addScope(Games.SCOPE_GAMES);
            mGoogleApiClient = builder.build();
            mGoogleApiClient.connect();
        } else if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.reconnect();
        } else {
            onConnected(null);
        }
    }
    
    /**
     * Uses the client built by signIn, so it must come after a signIn call.
     */
    public void signOut()
    {
        Games.signOut(mGoogleApiClient);
        mGoogleApiClient.disconnect();
    }
    
    //callback from GoogleApiClient.ConnectionCallbacks
    @Override
    public void onConnected(Bundle connectionHint)
    {
        Log("onConnected");
        String id = Games.Players.getCurrentPlayerId(mGoogleApiClient);
        Log("Play ID : " + id);
        if(mUnityCallback != null)
            mUnityCallback.onSignInSucceeded(id);
        else
            onSignInSucceeded(id);
    }
    
    //callback from GoogleApiClient.ConnectionCallbacks
    @Override
    public void onConnectionSuspended(int cause) {
        Log("onConnectionSuspended");
        mGoogleApiClient.connect();
    }
    
    //callback from GoogleApiClient.OnConnectionFailedListener
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log("onConnectionFailed");

        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(mActivity, GS_GOOGLE_PLAY_GAME_RESULET_SIGN_IN);
            } catch (Exception e) {
                // there was an error with the resolution intent. Try again.
                mGoogleApiClient.connect();
            }
        }
        else
        {
            if(mUnityCallback != null)
                mUnityCallback.onSignInFailed();
            else
                onSignInFailed();
        }
        
    }
    
    /**
     * Has an empty body, so every Log call in this class has no effect.
     */
    private static void Log(String str)
    {
    }
    
//=========================================================
// native methods
//=========================================================
    private static native void onSignInFailed();
    private static native void onSignInSucceeded(String id);
    
//=========================================================
// methods : for C++ callback
//=========================================================
    private static void nativeSignOut()
    {
        if(sharedInstance != null)
            sharedInstance.signOut();
    }
    
    /**
     * Keeps the activity of an existing instance if there is one, and runs signIn through
     * runOnUiThread on the game activity.
     */
    private static void nativeSignIn()
    {
        if(sharedInstance == null)
            sharedInstance = new GSGooglePlayGame(GSGameInstance. getSharedInstance().getActivity());
        GSGameInstance. getSharedInstance().getActivity().runOnUiThread(new Runnable() 
        {
            public void run() 
            {
                sharedInstance.signIn();
            }
        });
    }

    /**
     * Unlike the no-argument form, this runs signIn on the calling thread. The callback replaces
     * any earlier one, while the activity argument is used only if no instance exists yet.
     */
    private static void nativeSignIn(Activity activity, UnityGooglePlayGame unityCallback)
    {
        if(sharedInstance == null)
            sharedInstance = new GSGooglePlayGame(activity);
        sharedInstance.setUnityGooglePlayGameCallback(unityCallback);
        sharedInstance.signIn();
    }
    
}
