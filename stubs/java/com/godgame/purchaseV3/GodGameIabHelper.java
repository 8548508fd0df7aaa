// Stand-in for the maker's app-store billing client (Google Play in-app billing behind
// com.godgame.purchaseV3.GodGameIabHelper). It opens no store screen and answers at once:
// unpaid, unless a test has called payNextPurchase().
package com.godgame.purchaseV3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GodGameIabHelper {

    public interface OnPurchaseFinishedListener {
        /** purchase is null when nothing was bought; message is for the user. */
        void onPurchaseFinished(String message, GodGamePurchase purchase);
    }

    private static boolean sPayNext = false;
    // Bought items not yet consumed, by sku (the store's record).
    private static final Map<String, GodGamePurchase> sOwned = new HashMap<String, GodGamePurchase>();

    private final String mPackageName;
    private boolean mSetupDone = false;

    /** Test hook: the next purchase succeeds. */
    public static void payNextPurchase() {
        sPayNext = true;
    }

    public GodGameIabHelper(Context context) {
        mPackageName = context.getPackageName();
    }

    public void startSetup() {
        mSetupDone = true;
    }

    public boolean isSetupDone() {
        return mSetupDone;
    }

    /** activity and requestCode are what a store screen needs; the stand-in opens none. */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, String payload,
            OnPurchaseFinishedListener listener) {
        if (!sPayNext) {
            listener.onPurchaseFinished("The payment was not completed.", null);
            return;
        }
        sPayNext = false;
        String token = UUID.randomUUID().toString();
        String json;
        try {
            JSONObject order = new JSONObject().put("orderId", "GPA." + token).put("packageName", mPackageName)
                    .put("productId", sku).put("purchaseTime", System.currentTimeMillis())
                    .put("developerPayload", payload).put("purchaseToken", token);
            json = new JSONObject(order.toString()).put("orders", new JSONArray().put(order)).toString();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        // Not a real store signature: the JSON's hash, so it differs per order.
        GodGamePurchase purchase = new GodGamePurchase("inapp", json, Integer.toHexString(json.hashCode()));
        sOwned.put(sku, purchase);
        listener.onPurchaseFinished("The payment was completed.", purchase);
    }

    /** No store screen was opened, so no activity result is the stand-in's own. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Consumes the owned item of this sku; false when none is owned. */
    public boolean consume(String sku) {
        return sOwned.remove(sku) != null;
    }
}
