/*
 * Wraps the billing service's binder calls for one-time in-app items. startSetup binds the service
 * and stores it in mService, which the query, purchase and consume calls then use, so they need
 * setup to have reported success first. Inventory and consume calls run on a ServiceCall thread
 * and post their result back to the main looper. The purchase flow instead starts an intent sender
 * and parks its listener and request code until handleActivityResult gets the matching result.
 * queryPurchases keeps only purchases that pass verifyPurchase, while handleActivityResult passes
 * a failing one on with an error result, and dispose unbinds and clears the shared state.
 */
package com.android.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service (version 3): binds it, queries owned items and product
 * details, runs the purchase flow and consumes purchases. Each purchase's signature is checked against
 * the app's public key.
 */
public class IabHelper {
    public static final String ITEM_TYPE_INAPP = "inapp";
    static final int API_VERSION = 3;
    /**
     * Key of the response code in every bundle the service returns and in the purchase screen's
     * result intent.
     */
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    // the service's response codes, 0 to 8
    static final String[] RESPONSE_DESC = {"OK", "User canceled", "Service unavailable", "Billing unavailable",
            "Item unavailable", "Developer error", "Error", "Item already owned", "Item not owned"};

    Context mContext;
    String mPackageName;
    String mSignatureBase64;
    boolean mDebugLog;
    String mDebugTag = "IabHelper";
    /**
     * Set when the connection arrives and cleared on disconnect or dispose, so calls made while it
     * is null fail.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * Bound to the main looper, so ServiceCall results reach listeners on the main thread
     * whichever thread built the helper.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by launchPurchaseFlow together with mPurchaseListener; a non-null listener marks a flow
     * that is still waiting for its result.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
    public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
    public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
    public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

    /**
     * The key stays in Base64 and is decoded again on each verifyPurchase call.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx;
        mPackageName = ctx.getPackageName();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable, String tag) {
        mDebugLog = enable;
        mDebugTag = tag;
    }

    void logDebug(String msg) {
        if (mDebugLog) Log.d(mDebugTag, msg);
    }

    /** Binds the billing service; the listener hears if it supports billing v3. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // With no service resolving the explicit intent, the listener hears response 3 at once,
        // and nothing is bound, so mServiceConn stays null and dispose has nothing to unbind.
        if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
            listener.onIabSetupFinished(new IabResult(3, "Billing service unavailable on device."));
            return;
        }
        mServiceConn = new ServiceConnection() {
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    response = mService.isBillingSupported(API_VERSION, mPackageName, ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    // A failing remote call is reported as 6, the generic "Error" code.
                    response = 6;
                }
                // The listener gets the service's own code, so any value other than 0 means
                // version 3 in-app billing cannot be used.
                listener.onIabSetupFinished(new IabResult(response, "Billing v3 support"));
            }
        };
        mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Can be called more than once; later calls find mServiceConn null and only clear fields
     * again.
     */
    public void dispose() {
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /** Queries the owned items and, if asked, their details and those of moreSkus. */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // Created here, filled on the worker thread and handed to the listener after the result is
        // posted to the main thread.
        final Inventory inv = new Inventory();
        new ServiceCall("Inventory refresh") {
            int call() throws RemoteException, JSONException {
                int response = queryPurchases(inv);
                // Details are fetched only when asked and when the purchases query gave 0; if
                // getPurchases gives 6, the listener gets 6 and whatever the inventory held so
                // far.
                return response == 0 && querySkuDetails ? querySkuDetails(inv, moreSkus) : response;
            }

            void finished(IabResult result) {
                listener.onQueryInventoryFinished(result, inv);
            }
        }.start();
    }

    /**
     * Pages through the owned items with the continuation token until it is null or empty. A
     * nonzero response stops at once, leaving the purchases of earlier pages in inv.
     */
    int queryPurchases(Inventory inv) throws RemoteException, JSONException {
        String continueToken = null;
        do {
            Bundle owned = mService.getPurchases(API_VERSION, mPackageName, ITEM_TYPE_INAPP, continueToken);
            int response = owned.getInt(RESPONSE_CODE);
            if (response != 0) return response;
            ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The two lists run in parallel: signature i belongs to purchase i.
            for (int i = 0; i < purchases.size(); i++) {
                if (verifyPurchase(purchases.get(i), signatures.get(i))) {
                    // A purchase whose JSON does not parse throws JSONException and aborts the
                    // whole query, which ServiceCall turns into 6.
                    inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchases.get(i), signatures.get(i)));
                } else {
                    logDebug("Purchase signature verification FAILED: " + purchases.get(i));
                }
            }
            continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continueToken));
        return 0;
    }

    int querySkuDetails(Inventory inv, List<String> moreSkus) throws RemoteException, JSONException {
        // Owned SKUs come first, then moreSkus, and the set drops repeats but keeps that order.
        // For example, owned [gold_pack] plus moreSkus [gold_pack, extra_life] asks for
        // [gold_pack, extra_life]. moreSkus must not be null.
        LinkedHashSet<String> skus = new LinkedHashSet<String>(inv.getAllOwnedSkus(ITEM_TYPE_INAPP));
        skus.addAll(moreSkus);
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        Bundle details = mService.getSkuDetails(API_VERSION, mPackageName, ITEM_TYPE_INAPP, query);
        int response = details.getInt(RESPONSE_CODE);
        if (response != 0) return response;
        // SKUs the service does not know come back with no entry, so hasDetails stays false for
        // them.
        for (String json : details.getStringArrayList("DETAILS_LIST")) {
            inv.addSkuDetails(new SkuDetails(json));
        }
        return 0;
    }

    /** Starts the purchase screen; its result must be handed to handleActivityResult. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        try {
            // extraData goes to the service as the developer payload.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mPackageName, sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response != 0) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored only after the service accepted the request, so a refused one leaves no flow
            // pending.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            listener.onIabPurchaseFinished(new IabResult(6, "Purchase flow not started: " + e), null);
        }
    }

    /** Ends the purchase flow with the screen's result; false when the result is not the flow's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false lets the caller handle results that belong to other requests; a second
        // result for the same flow is also refused, because the listener has been cleared.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the listener runs, so a listener that starts a new flow keeps its own
        // registration.
        mPurchaseListener = null;
        // Traced: a canceled screen gives 1; RESULT_OK with no intent gives 6; RESULT_OK whose
        // intent lacks the extra gives 6; RESULT_OK carrying RESPONSE_CODE 0 goes on to
        // verification.
        int response = resultCode != Activity.RESULT_OK ? 1 : data == null ? 6 : data.getIntExtra(RESPONSE_CODE, 6);
        if (response != 0) {
            listener.onIabPurchaseFinished(new IabResult(response, "Purchase not completed."), null);
            return true;
        }
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        try {
            // a purchase that fails verification still reaches the listener, with a failure
            boolean verified = verifyPurchase(purchaseData, signature);
            listener.onIabPurchaseFinished(new IabResult(verified ? 0 : 6, verified ? "Purchase" : "Signature verification failed"),
                    new Purchase(ITEM_TYPE_INAPP, purchaseData, signature));
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new IabResult(6, "Failed to parse purchase data"), null);
        }
        return true;
    }

    /** Consumes the purchase, so that its item can be bought again. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // The thread name doubles as the IabResult message, through getName in run.
        new ServiceCall("Consume of sku " + purchase.getSku()) {
            int call() throws RemoteException {
                // The service matches the purchase by the token parsed from its JSON.
                return mService.consumePurchase(API_VERSION, mPackageName, purchase.mToken);
            }

            void finished(IabResult result) {
                listener.onConsumeFinished(purchase, result);
            }
        }.start();
    }

    /** A billing service call run off the main thread; its result is handed on on the main thread. */
    abstract class ServiceCall extends Thread {
        ServiceCall(String name) {
            super(name);
        }

        abstract int call() throws RemoteException, JSONException;

        abstract void finished(IabResult result);

        public void run() {
            int response;
            try {
                response = call();
            } catch (RemoteException | JSONException e) {
                response = 6;
            }
            // Built on the worker thread and made final so the posted Runnable can carry it to the
            // main thread.
            final IabResult result = new IabResult(response, getName());
            mHandler.post(new Runnable() {
                public void run() {
                    finished(result);
                }
            });
        }
    }

    /** Checks the purchase data's Base64 SHA1withRSA signature against the app's public key. */
    boolean verifyPurchase(String signedData, String signature) {
        // Any failure, whether bad Base64, a key that does not parse, null data or a signature
        // mismatch, ends in false and is only logged when debug logging is on.
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            logDebug("Signature check failed: " + e);
            return false;
        }
    }

    public static String getResponseDesc(int code) {
        // For example, 7 gives "Item already owned", while 9 gives "9:Unknown" and -1 gives
        // "-1:Unknown".
        return code >= 0 && code < RESPONSE_DESC.length ? RESPONSE_DESC[code] : code + ":Unknown";
    }
}
