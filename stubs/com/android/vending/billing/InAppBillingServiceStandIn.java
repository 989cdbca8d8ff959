// Stand-in for Google Play's billing service, version 3, kept in memory: the Play service is not rebuilt here.
// It answers unpaid: it owns nothing and its purchase screen ends as "user canceled",
// unless a test's own call adds an owned purchase (own) or has the screen end paid (paid).
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingServiceStandIn extends IInAppBillingService.Stub {
    private final Context context;
    // sku -> details JSON
    private final Map<String, String> details = new HashMap<String, String>();
    // sku -> {purchase JSON, signature, token} of what is owned
    private final Map<String, String[]> owned = new HashMap<String, String[]>();

    public InAppBillingServiceStandIn(Context context) {
        this.context = context;
    }

    public void addProduct(String sku, String price, String title, String description) throws JSONException {
        details.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price)
                .put("title", title).put("description", description).toString());
    }

    /** A test's own call: the item of this purchase is owned. */
    public void own(String purchaseJson, String signature) throws JSONException {
        JSONObject o = new JSONObject(purchaseJson);
        owned.put(o.getString("productId"), new String[] {purchaseJson, signature, o.getString("purchaseToken")});
    }

    /** The purchase screen's answer: the user canceled, as nothing is paid here. */
    public Instrumentation.ActivityResult purchaseScreenResult() {
        return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
    }

    /** A test's own call: the purchase screen ends paid, and the item is owned. */
    public Instrumentation.ActivityResult paid(String purchaseJson, String signature) throws JSONException {
        own(purchaseJson, signature);
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchaseJson).putExtra("INAPP_DATA_SIGNATURE", signature));
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Always 0 for any version or type, unlike Google Play, which refuses unsupported API
        // versions.
        return 0;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> list = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (details.containsKey(sku)) {
                list.add(details.get(sku));
            }
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("DETAILS_LIST", list);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!details.containsKey(sku)) {
            return response(4);
        }
        if (owned.containsKey(sku)) {
            return response(7);
        }
        Bundle bundle = response(0);
        Intent screen = new Intent("com.android.vending.billing.PURCHASE");
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Always a single page: the continuation token is ignored and none is returned, unlike
        // Google Play, which may page results.
        ArrayList<String> data = new ArrayList<String>(), signatures = new ArrayList<String>();
        for (String[] purchase : owned.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Iterator<String[]> it = owned.values().iterator(); it.hasNext(); ) {
            if (it.next()[2].equals(purchaseToken)) {
                it.remove();
                return 0;
            }
        }
        return 8;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
