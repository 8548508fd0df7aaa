package com.sylelor;

import android.util.Log;

import com.godgame.purchaseV3.GodGameIabHelper;
import com.godgame.purchaseV3.GodGamePurchase;

/**
 * In-app purchases through the store's billing client (GodGameIabHelper).
 */
public class GSPurchase {
    private static final String TAG = "GSPurchase";
    // GameActivity hands activity results of this code to getIabHelper().
    public static final int BILLING_REQUEST_CODE = 53551106;

    /**
     * result is "" when the purchase failed (mesStrForUser says why) and non-empty when it
     * succeeded, with info holding the order.
     */
    public interface GSPurchaseFinishedListener {
        void onPurchaseFinished(String result, String productId, String mesStrForUser, GodGamePurchase info);
    }

    private static GSPurchase sInstance = null;
    private GodGameIabHelper mIabHelper = null;

    public static GSPurchase getInstance() {
        if (sInstance == null)
            sInstance = new GSPurchase();
        return sInstance;
    }

    /** Null until setup(). */
    public static GodGameIabHelper getIabHelper() {
        return getInstance().mIabHelper;
    }

    /** Connects to the billing client once. */
    public void setup() {
        if (mIabHelper != null)
            return;
        mIabHelper = new GodGameIabHelper(GSGameInstance.getSharedInstance().getContext());
        mIabHelper.startSetup();
    }

    public void buyItem(final String productId, String payload, final GSPurchaseFinishedListener listener) {
        if (mIabHelper == null || !mIabHelper.isSetupDone()) {
            listener.onPurchaseFinished("", productId, "Google Play billing is not available.", null);
            return;
        }
        mIabHelper.launchPurchaseFlow(GSGameInstance.getSharedInstance().getActivity(), productId,
                BILLING_REQUEST_CODE, payload, new GodGameIabHelper.OnPurchaseFinishedListener() {
                    @Override
                    public void onPurchaseFinished(String message, GodGamePurchase purchase) {
                        listener.onPurchaseFinished(purchase == null ? "" : "OK", productId, message, purchase);
                    }
                });
    }

    /** Consumes the bought item so it can be bought again; debugLog logs the outcome. */
    public static void consumeItem(String sku, boolean debugLog) {
        GodGameIabHelper iab = getIabHelper();
        if (iab == null)
            return;
        boolean consumed = iab.consume(sku);
        if (debugLog)
            GSGameInstance.Log(Log.DEBUG, TAG, "consume " + sku + ": " + consumed);
    }

    /** Nothing sends PURCHASE_GOOGLE_IAB_SETUP, so billing is set up when the game resumes. */
    public void onResume() {
        setup();
    }

    public void release() {
        mIabHelper = null;
    }
}
