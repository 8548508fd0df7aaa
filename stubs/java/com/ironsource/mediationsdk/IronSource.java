// Stand-in for the IronSource mediation SDK, rewarded video only. After init an ad is available;
// a show plays an empty ad that ends at once. Events are posted to the main looper, where the
// real SDK delivers them. Test hook: failNextShow.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public class IronSource {

    public enum AD_UNIT {
        REWARDED_VIDEO
    }

    /** Error code of a show without an available ad. */
    public static final int ERROR_NO_AD = 1;

    private static RewardedVideoListener sListener = null;
    private static boolean sAvailable = false;
    private static IronSourceError sNextShowError = null;

    /** Test hook: the next show fails with this error. Availability stays as it is. */
    public static synchronized void failNextShow(IronSourceError error) {
        sNextShowError = error;
    }

    public static void setRewardedVideoListener(RewardedVideoListener listener) {
        sListener = listener;
    }

    public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {
        for (AD_UNIT adUnit : adUnits) {
            if (adUnit == AD_UNIT.REWARDED_VIDEO) {
                sAvailable = true;
                post(new Runnable() {
                    @Override
                    public void run() {
                        sListener.onRewardedVideoAvailabilityChanged(true);
                    }
                });
            }
        }
    }

    // Availability does not depend on the network here.
    public static void shouldTrackNetworkState(Context context, boolean track) {
    }

    public static void showRewardedVideo() {
        IronSourceError error;
        synchronized (IronSource.class) {
            error = sNextShowError;
            sNextShowError = null;
        }
        if (error == null && !sAvailable) {
            error = new IronSourceError(ERROR_NO_AD, "no rewarded video available");
        }
        final IronSourceError showError = error;
        post(new Runnable() {
            @Override
            public void run() {
                if (showError != null) {
                    sListener.onRewardedVideoAdShowFailed(showError);
                    return;
                }
                sListener.onRewardedVideoAdOpened();
                sListener.onRewardedVideoAdStarted();
                sListener.onRewardedVideoAdEnded();
                sListener.onRewardedVideoAdRewarded(new Placement("RewardedVideo"));
                sListener.onRewardedVideoAdClosed();
            }
        });
    }

    public static boolean isRewardedVideoAvailable() {
        return sAvailable;
    }

    // No ad is playing between calls, so there is nothing to pause or resume.
    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
