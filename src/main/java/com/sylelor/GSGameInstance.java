/*
 * Keeps one process-wide record of the game's activity, context and GL view so that static helpers
 * elsewhere can reach them. It also moves work onto the UI thread or the engine's GL thread. init
 * must run before any getter or runner is used.
 */
package com.sylelor;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * Holds the game activity, its context and the engine's GL view for the static helpers.
 */
public class GSGameInstance {
    private static GSGameInstance sharedInstance = null;

    /**
     * All three stay null until init; the view may be set again later.
     */
    private GLSurfaceView mGLSurfaceView;
    private Context mContext;
    private Activity mActivity;

    public static GSGameInstance getSharedInstance() {
        if (sharedInstance == null)
            sharedInstance = new GSGameInstance();
        return sharedInstance;
    }

    /**
     * GameActivity calls this before its view exists; setGLSurfaceView hands the view over later.
     */
    public void init(GLSurfaceView glSurfaceView, Context context, Activity activity) {
        mGLSurfaceView = glSurfaceView;
        mContext = context;
        mActivity = activity;
    }

    public void setGLSurfaceView(GLSurfaceView glSurfaceView) {
        mGLSurfaceView = glSurfaceView;
    }

    public GLSurfaceView getGLSurfaceView() {
        return mGLSurfaceView;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Posts through the activity handed to init, so it needs init with a non-null activity.
     */
    public void runOnUIThread(Runnable runnable) {
        mActivity.runOnUiThread(runnable);
    }

    /**
     * Queues the runnable on the cocos2d-x rendering thread through the engine helper.
     */
    public void runOnGLThread(Runnable runnable) {
        Cocos2dxHelper.runOnGLThread(runnable);
    }

    /**
     * Logs at the given Android priority, such as Log.DEBUG, without a level-specific method.
     */
    public static void Log(int priority, String tag, String msg) {
        android.util.Log.println(priority, tag, msg);
    }
}
