package com.android.utils;

import org.json.JSONException;
import org.json.JSONObject;

/** An in-app product's details, read from the billing service's details JSON. */
public class SkuDetails {
    String mSku;
    String mJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        mJson = jsonSkuDetails;
        // A missing productId makes the empty string this entry's key in Inventory.
        mSku = new JSONObject(mJson).optString("productId");
    }

    public String getJson() {
        return mJson;
    }
}
