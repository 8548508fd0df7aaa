package com.godgame.purchaseV3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One store purchase: its order JSON and signature, with sku (productId) and token
 * (purchaseToken) read from the JSON when it is an order.
 */
public class GodGamePurchase {
    private String mItemType;
    private String mOriginalJson;
    private String mSignature;
    private String mSku = "";
    private String mToken = "";

    public GodGamePurchase(String itemType, String json, String signature) {
        mItemType = itemType;
        mOriginalJson = json;
        mSignature = signature;
        try {
            JSONObject order = new JSONObject(json);
            mSku = order.optString("productId");
            mToken = order.optString("purchaseToken");
        } catch (JSONException e) {
            // no order JSON (consume_purchase passes ""): sku and token are set afterwards
        }
    }

    public String getSku() {
        return mSku;
    }

    public void setSku(String sku) {
        mSku = sku;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
