/*
 * Keeps a purchase's raw JSON and signature next to the order ID, SKU and token parsed from it.
 * optString turns any missing field into an empty string, so only JSON that fails to parse throws.
 * The token is what consumeAsync sends, and the raw JSON is the exact string the signature check
 * covered.
 */
package com.android.utils;

import org.json.JSONException;
import org.json.JSONObject;

/** An in-app purchase, read from the billing service's purchase JSON. */
public class Purchase {
    String mItemType;
    String mOrderId;
    String mSku;
    String mToken;
    String mOriginalJson;
    String mSignature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(mOriginalJson);
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
        mSignature = signature;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
