/*
 * Drives BellatorMainActivity's billing calls against the in-memory billing service that
 * BillingHost installs, and checks the messages the activity logs under the tag Unity, joined by
 * unityMessages. Each test builds a fresh activity with two known products and a new 1024-bit RSA
 * key pair. init hands the public key to inAppInit and waits for the init message, and sign makes
 * signatures that IabHelper's check accepts. Purchases are completed by handing the activity the
 * service's paid or canceled screen result directly.
 */
package com.bellator.inAppBilling;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.unity3d.player.UnityPlayer;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class BellatorMainActivityTest {
    private static final String GOLD = "gold_pack";
    private static final String TEST_ITEM = "android.test.purchased";
    private InAppBillingServiceStandIn service;
    private ActivityController<BellatorMainActivity> controller;
    private BellatorMainActivity activity;
    private KeyPair keys;

    @Before
    public void setUp() throws Exception {
        // Installed before the activity is built, so the billing intent resolves and binding
        // reaches this service.
        service = BillingHost.installBillingService();
        service.addProduct(GOLD, "$0.99", "Gold pack", "A pile of gold");
        service.addProduct(TEST_ITEM, "$0.10", "Test item", "A test");
        controller = Robolectric.buildActivity(BellatorMainActivity.class).setup();
        // Read through UnityPlayer.currentActivity; the first test checks that this is the same
        // object the controller built.
        activity = (BellatorMainActivity) UnityPlayer.currentActivity;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
    }

    private void init() throws Exception {
        // NO_WRAP keeps the key on one line. "unknown" is a SKU the service lacks, used to check
        // the "none" answers.
        activity.inAppInit(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP), true, new String[] {GOLD, "unknown"});
        assertTrue(BillingHost.awaitLog("Unity", "InitInAppPluginResult"));
    }

    private static String purchaseJson(String sku) throws Exception {
        // Gives, for example, productId gold_pack with purchaseToken "token-gold_pack", the token
        // that consumption matches; there is no orderId.
        return new JSONObject().put("productId", sku).put("purchaseToken", "token-" + sku).toString();
    }

    private String sign(String data) throws Exception {
        java.security.Signature signer = java.security.Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes());
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    private void buy(String sku) {
        activity.inAppBuyItem(sku);
        // Runs the callbacks posted to the main looper so the buy request's outcome is logged
        // before the test checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void buyPaid(String sku, String signature) throws Exception {
        buy(sku);
        // paid also records the item as owned, so a later buy of the same SKU is refused by the
        // service with 7.
        BillingHost.answerPurchaseScreen(activity, service.paid(purchaseJson(sku), signature));
    }

    private static String unityMessages() {
        String messages = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // Drops the prefix and ends each message with "; ", so one init gives
            // "InitInAppPluginResult: true; ".
            messages += item.msg.replace("GooglePlayInAppBilling.", "") + "; ";
        }
        return messages;
    }

    @Test
    public void startMakesTheActivityCurrentAndACertificateWithoutTheKeyKillsTheProcess() {
        assertSame(controller.get(), UnityPlayer.currentActivity);
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        // Gives the package com.bellator.tof a certificate of bytes 01 02; the second activity
        // built after this is expected to kill the process.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.bellator.tof").signatures = new Signature[] {new Signature("0102")};
        Robolectric.buildActivity(BellatorMainActivity.class).setup();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void initSendsThatThePluginIsActive() throws Exception {
        init();
        assertEquals("InitInAppPluginResult: true; ", unityMessages());
    }

    @Test
    public void skuDetailsAreTheServicesJsonOrNone() throws Exception {
        init();
        assertEquals(GOLD, new JSONObject(activity.getSkuDetails(GOLD)).getString("productId"));
        assertEquals("none", activity.getSkuDetails("unknown"));
    }

    @Test
    public void ownedPurchaseIsItsOriginalJsonOrNone() throws Exception {
        service.own(purchaseJson(GOLD), sign(purchaseJson(GOLD)));
        init();
        assertEquals(purchaseJson(GOLD), activity.getPurchase(GOLD));
        assertEquals("none", activity.getPurchase("unknown"));
    }

    @Test
    public void boughtItemFinishesAndBuyingItAgainIsAlreadyOwned() throws Exception {
        init();
        buyPaid(GOLD, sign(purchaseJson(GOLD)));
        // getBuyIntent now answers 7, which the activity is expected to report as
        // TriesToBuyAlreadyOwnedProduct.
        buy(GOLD);
        assertEquals("InitInAppPluginResult: true; InAppPurchaseFinished: gold_pack; TriesToBuyAlreadyOwnedProduct: ; ", unityMessages());
    }

    @Test
    public void consumedItemCanBeBoughtAgain() throws Exception {
        service.own(purchaseJson(GOLD), sign(purchaseJson(GOLD)));
        init();
        activity.inAppConsumeItem(GOLD);
        // Consumption removes the owned entry with the matching token, so the next buy opens a
        // purchase screen and sends no Unity message.
        assertTrue(BillingHost.awaitLog("BillingPlugin", "Purchase consumed"));
        buy(GOLD);
        assertNotNull(shadowOf(activity).getLastIntentSenderRequest());
        assertEquals("InitInAppPluginResult: true; ", unityMessages());
    }

    @Test
    public void finishingTheActivityUnbindsTheBillingService() throws Exception {
        init();
        activity.finish();
        controller.pause().stop().destroy();
        // Exactly one connection, the billing one, is expected to be unbound when the activity is
        // destroyed.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void withoutBillingThePluginStaysInactive() throws Exception {
        // Without the billing service, startSetup reports 3; before any inventory, getSkuDetails
        // is expected to give an empty string, and two inits are expected to log a single false
        // result.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeResolveInfosForIntent(BillingHost.BIND, "com.android.vending");
        activity.inAppInit("key", true, new String[] {GOLD});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", activity.getSkuDetails(GOLD));
        activity.inAppInit("key", true, new String[] {GOLD});
        assertEquals("InitInAppPluginResult: false; ", unityMessages());
    }

    @Test
    public void badSignatureIsNotBoughtButTheTestItemIs() throws Exception {
        init();
        // Both signatures cover other data, so GOLD fails the check and sends nothing; the test
        // item is still expected to finish.
        buyPaid(GOLD, sign("other data"));
        buyPaid(TEST_ITEM, sign("other data"));
        assertEquals("InitInAppPluginResult: true; InAppPurchaseFinished: android.test.purchased; ", unityMessages());
    }

    @Test
    public void canceledPurchaseSendsNothing() throws Exception {
        init();
        buy(GOLD);
        // The canceled answer carries response 1, which is expected to produce no message.
        BillingHost.answerPurchaseScreen(activity, service.purchaseScreenResult());
        assertEquals("InitInAppPluginResult: true; ", unityMessages());
    }
}
