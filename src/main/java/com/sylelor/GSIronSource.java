/*
 * Wraps the IronSource rewarded video SDK and reports its events to native code as
 * GSIronSourceEnum ordinals plus an error code. init registers a new instance as the listener, so
 * the open flag and the pending placement live in that one listener. SDK calls run on the UI
 * thread, while callbackToC delivers events on the GL thread through GSGameInstance. A reward that
 * arrives while the ad is open is held until close, so native code gets one combined event.
 */
package com.sylelor;

import android.app.Activity;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class GSIronSource implements RewardedVideoListener
{
    /**
     * Only ordinals reach native code, running from NONE at 0 to GET_AWARD_AFTER_CLOSE at 7.
     * Reordering or inserting constants changes the values native code receives.
     */
    enum GSIronSourceEnum 
    {
        NONE,
        AD_NOT_AVAILABLE,
        AD_IS_AVAILABLE,
        FAILED_TO_START_AD,
        START_AD,
        CLOSE,
        CLOSE_AND_GET_AWARD,
        GET_AWARD_AFTER_CLOSE,
    }
    
    private Placement mPlacement = null;
    private boolean mIsADOpen = false;
    
    public static void init(final String apiKeyStr) 
    {
        final Activity activity = GSGameInstance.getSharedInstance().getActivity();
        activity.runOnUiThread(new Runnable() 
        {
            public void run() 
            {
                IronSource.setRewardedVideoListener(new GSIronSource());
                IronSource.init(activity, apiKeyStr, IronSource.AD_UNIT.REWARDED_VIDEO);
                IronSource.shouldTrackNetworkState(activity, true);
            }
        });
    }
    
    public static void showRewardedVideo()
    {
        GSGameInstance.getSharedInstance().getActivity().runOnUiThread(new Runnable() 
        {
            public void run()    
            {
                try
                {
                    IronSource.showRewardedVideo();
                }
                catch (Exception e)
                {
                    callbackToC(GSIronSourceEnum.FAILED_TO_START_AD, -1);
                }
            }
        });
    }
    
    public static boolean getHaveRewardedVideo()
    {
        // The availability check runs on the UI thread while the caller blocks on get. When called
        // from the UI thread itself, runOnUiThread runs the task at once, so get returns without
        // waiting. Any exception yields false.
        FutureTask<Boolean> task = new FutureTask<Boolean>(new Callable<Boolean>() 
        {
            @Override
            public Boolean call() throws Exception
            {
                return IronSource.isRewardedVideoAvailable();
            }
        });
        GSGameInstance.getSharedInstance().getActivity().runOnUiThread(task);
        Boolean retVal = false;
        try
        {
            retVal = task.get();
        }
        catch(Exception e)
        {
            //result is false
        }
        return retVal;
    }
    
    public static void onResume(Activity act)
    {
        IronSource.onResume(act);
    }
    public static void onPause(Activity act)
    {
        IronSource.onPause(act);
    }
    
    /**
     * The error is -1 for every event except a show failure, which passes the SDK error code.
     */
    private static void callbackToC(final GSIronSourceEnum type, final int error)
    {
        GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() 
        {
            public void run()    
            {
                ironSourceCallback(type.ordinal(), error);
            }
        });
    }
    
    @Override
    public void onRewardedVideoAdOpened() {
        mIsADOpen = true;
    }

    @Override
    public void onRewardedVideoAdClosed() {
        mIsADOpen = false;
        if(mPlacement != null)
        {
            callbackToC(GSIronSourceEnum.CLOSE_AND_GET_AWARD, -1);
            mPlacement = null;
        }
        else
        {
            callbackToC(GSIronSourceEnum.CLOSE,-1);
        }
    }

    @Override
    public void onRewardedVideoAvailabilityChanged(boolean available) {
        if(available)
            callbackToC(GSIronSourceEnum.AD_IS_AVAILABLE, -1);
        else
            callbackToC(GSIronSourceEnum.AD_NOT_AVAILABLE,-1);
    }

    @Override
    public void onRewardedVideoAdEnded() {
        
    }

    @Override
    public void onRewardedVideoAdStarted() {
        callbackToC(GSIronSourceEnum.START_AD, -1);
    }

    @Override
    public void onRewardedVideoAdShowFailed(IronSourceError e) {
       callbackToC(GSIronSourceEnum.FAILED_TO_START_AD, e.getErrorCode());
    }

    @Override
    public void onRewardedVideoAdClicked(Placement placement) {
    }

    /**
     * While the ad is open, the placement is kept so that onRewardedVideoAdClosed can report
     * CLOSE_AND_GET_AWARD. A reward that comes after close is reported on its own, and only for a
     * non-null placement.
     */
    @Override
    public void onRewardedVideoAdRewarded(Placement placement)
    {
       if(mIsADOpen)
       {
           mPlacement = placement;
       }
       else
       {
           if(placement != null)
               callbackToC(GSIronSourceEnum.GET_AWARD_AFTER_CLOSE, -1);
       }
    }
    
    private static native void ironSourceCallback(int type, int error);
    
}
