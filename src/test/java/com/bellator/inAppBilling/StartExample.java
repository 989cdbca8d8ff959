/*
 * Runs one walk-through of the game-facing calls, echoing the log to standard output and printing
 * each answer as call -> "answer". After installing the billing service with two products and
 * building the activity, it initialises billing and asks for the details and purchases of a known
 * and an unknown SKU. It then opens the purchase screen for gold_pack, feeds back the service's
 * canceled answer and asks to consume gold_pack. Finally it runs InternetConnectionCheck until it
 * reports checked and tears the activity down.
 */
package com.bellator.inAppBilling;

import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.os.Looper;

import com.android.utils.IabHelper;
import com.android.vending.billing.InAppBillingServiceStandIn;
import com.bellator.internetConnectionCheckLibrary.InternetConnectionCheck;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The start example, not part of the test run: the host's part, then the game scripts' calls; it prints their answers. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        InAppBillingServiceStandIn service = BillingHost.installBillingService();
        service.addProduct("gold_pack", "$0.99", "Gold pack", "A pile of gold");
        service.addProduct("extra_life", "$1.99", "Extra life", "One more life");
        ActivityController<BellatorMainActivity> controller = Robolectric.buildActivity(BellatorMainActivity.class).setup();

        BellatorMainActivity game = (BellatorMainActivity) UnityPlayer.currentActivity;
        // Debug logging is off here, unlike in the tests.
        game.inAppInit("the game's Base64 public key", false, new String[] {"gold_pack", "extra_life"});
        // The result is ignored; the walk-through goes on even if the init message never came.
        BillingHost.awaitLog("Unity", "InitInAppPluginResult");
        for (String sku : new String[] {"gold_pack", "no_such_item"}) {
            print("getSkuDetails(" + sku + ")", game.getSkuDetails(sku));
            print("getPurchase(" + sku + ")", game.getPurchase(sku));
        }

        game.inAppBuyItem("gold_pack");
        shadowOf(Looper.getMainLooper()).idle();
        Instrumentation.ActivityResult answer = service.purchaseScreenResult();
        // The canceled answer carries 1, so this prints "User canceled"; -1 would only show if the
        // extra were missing.
        print("purchase screen of gold_pack", IabHelper.getResponseDesc(answer.getResultData().getIntExtra("RESPONSE_CODE", -1)));
        BillingHost.answerPurchaseScreen(game, answer);
        game.inAppConsumeItem("gold_pack");

        InternetConnectionCheck.checkConnection(game, false);
        // Waits with no limit, unlike the tests' bounded polling.
        while (!InternetConnectionCheck.ifChecked()) {
            Thread.sleep(10);
        }
        print("ifChecked, ifConnectionExists, getErrorCode", InternetConnectionCheck.ifChecked() + ", "
                + InternetConnectionCheck.ifConnectionExists() + ", " + InternetConnectionCheck.getErrorCode());

        game.finish();
        controller.pause().stop().destroy();
    }

    private static void print(String call, String answer) {
        System.out.println(call + " -> \"" + answer + "\"");
    }
}
