/*
 * Keeps the signed purchase text and its signature exactly as given, and parses the order id, SKU
 * and token out of that text once, in the constructor.
 */
package com.torretix.sdk.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Google Play purchase: the purchase data as Google Play signed it, and its signature.
 */
public class Purchase {

    private final String mOriginalJson;
    private final String mSignature;
    private final String mOrderId;
    private final String mSku;
    private final String mToken;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        // A missing orderId gives optString's default rather than an error, but a missing
        // productId or purchaseToken makes getString throw JSONException, so no Purchase is built
        // without a SKU and a token.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOrderId = o.optString("orderId");
        mSku = o.getString("productId");
        mToken = o.getString("purchaseToken");
    }

    public String getSku() {
        return mSku;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
