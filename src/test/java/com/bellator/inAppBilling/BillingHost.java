package com.bellator.inAppBilling;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.android.vending.billing.InAppBillingServiceStandIn;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The host's part, shared by the start example and the tests. */
class BillingHost {
    /**
     * This must match IabHelper's bind intent, in both action and package, for the resolve info
     * and the binding to apply.
     */
    static final Intent BIND = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");

    /** Installs the billing service stand-in, as Google Play is on a device. */
    static InAppBillingServiceStandIn installBillingService() {
        Application app = RuntimeEnvironment.getApplication();
        InAppBillingServiceStandIn service = new InAppBillingServiceStandIn(app);
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "InAppBillingService";
        // Makes queryIntentServices non-empty, so setup goes on to bind.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(BIND, info);
        // Binding hands over this very object as the binder, and asInterface casts it back.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(BIND,
                new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), service);
        return service;
    }

    /** Runs the main looper until a line logged under tag holds text. */
    static boolean awaitLog(String tag, String text) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s, with false on timeout. Idling runs the results
        // that service call threads posted.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
                if (item.msg.contains(text)) return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** Hands the purchase screen's answer back to the activity, as Android would. */
    static void answerPurchaseScreen(BellatorMainActivity activity, Instrumentation.ActivityResult answer) {
        // The helper handles this result only if RC_REQUEST is the code the flow was launched
        // with.
        activity.onActivityResult(BellatorMainActivity.RC_REQUEST, answer.getResultCode(), answer.getResultData());
    }
}
