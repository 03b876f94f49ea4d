/*
 * Tests LBGoogleIabUtils against IabHelper and a local ReceiptServer. setUp resets static state,
 * since it outlives each test: verification is off, purchases are unpaid, and the catalogue holds
 * three SKUs. It then registers a fresh instance whose WJUtils callback appends to delivered.
 * buy() runs one whole purchase flow. Receipt-check tests point two URL system properties at the
 * server and poll with await, because the replies arrive on other threads. Each outcome is read
 * from delivered, the latest alert, or the WJUtils and STUDIO_GP_IAB logs.
 */
package com.fenvabex.utils;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.android.iab.IabHelper;
import com.android.iab.SkuDetails;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import receiptserver.ReceiptServer;
import wj.utils.WJUtils;

@RunWith(RobolectricTestRunner.class)
public class LBGoogleIabUtilsTest {
    private static final String COINS = "com.fenvabex.coins";
    private static final String NO_ADS = "com.fenvabex.noads";
    private static final String VIP = "com.fenvabex.vip";
    /**
     * Every purchase flow is expected to use this request code.
     */
    private static final int RC_REQUEST = 10201;

    private final List<String> delivered = new ArrayList<>();
    private Activity activity;
    private LBGoogleIabUtils iab;
    private ReceiptServer server;

    @Before
    public void setUp() {
        new LBGoogleIabUtils().unRegisterIab();
        LBGoogleIabUtils.setServerVerification(false);
        // paid is static in IabHelper, so only tests that call setPaid(true) get a purchase
        // through.
        IabHelper.setPaid(false);
        // The catalogue is keyed by SKU, so adding the same SKUs again in each test replaces them
        // without making duplicates.
        IabHelper.addSkuDetails(new SkuDetails(COINS, "Coins", "A bag of coins", "$0.99", 990000, "USD"));
        IabHelper.addSkuDetails(new SkuDetails(NO_ADS, "No Ads", "Removes the ads", "$1.99", 1990000, "USD"));
        IabHelper.addSkuDetails(new SkuDetails(VIP, "VIP", "A weekly pass", "$4.99", 4990000, "USD"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // WJUtilsInterface accepts a method reference, so its single abstract method, iapSuccess,
        // appends each delivered SKU.
        WJUtils.getInstance().init(activity, delivered::add);
        iab = new LBGoogleIabUtils();
        iab.registerIab(activity, new LBMaxUtils(activity));
    }

    @After
    public void tearDown() {
        // Clearing the URLs and stopping the server keeps a later test from reaching a stopped
        // server.
        System.clearProperty("iap.verify.url1");
        System.clearProperty("iap.verify.url2");
        if (server != null) server.stop();
    }

    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Starts the purchase of sku and answers the store's screen with resultCode. */
    private void buy(String sku, int resultCode) {
        iab.purchaseItem(sku);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RC_REQUEST, started.requestCode);
        // The data intent is null, which IabHelper ignores; true means billing took the result.
        assertTrue(iab.onActivityResult(started.requestCode, resultCode, null));
        // Idling lets any alert posted for the result be shown.
        shadowOf(getMainLooper()).idle();
    }

    private static String lastAlert() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return alert == null ? null : shadowOf(alert).getTitle() + ": " + shadowOf(alert).getMessage();
    }

    /** Points both server URLs at the receipt server and turns verification on. */
    private void verifyWith(ReceiptServer receiptServer) {
        System.setProperty("iap.verify.url1", receiptServer.url("/a"));
        System.setProperty("iap.verify.url2", receiptServer.url("/b"));
        LBGoogleIabUtils.setServerVerification(true);
    }

    /** Runs the main looper until done, for at most ten seconds: the servers answer on OkHttp's threads. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // The loop runs at most 500 times 20 ms, which is 10 s. A timeout is not reported here, so
        // the assertions after it fail instead.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
    }

    @Test
    public void registerWritesStorePricesAndReportsNoSubscription() throws Exception {
        // Registering writes each SKU's title, id, description, price, formatted price and
        // currency to this file. The price comes from the micros: 1990000 becomes "1.99".
        String written = new String(Files.readAllBytes(new File(activity.getFilesDir(), "store/productInfo.plist").toPath()), "UTF-8");
        for (String expected : new String[] {"No Ads", NO_ADS, "Removes the ads", "1.99", "$1.99", "USD", COINS, VIP}) {
            assertTrue(expected, written.contains("<string>" + expected + "</string>"));
        }
        // Code 127 with value 0 tells the game there is no subscription.
        assertTrue(logs("WJUtils").contains("call_cpp_back(0, 0, 127)"));

        LBGoogleIabUtils.enableIabLog();
        // The broadcast reaches the receiver that registerIab set up, and it is logged only once
        // enableIabLog has been called.
        activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        shadowOf(getMainLooper()).idle();
        assertTrue(logs("STUDIO_GP_IAB").contains("Received broadcast notification."));
    }

    @Test
    public void registerWithoutKeyAlertsAndStops() throws Exception {
        new LBGoogleIabUtils().unRegisterIab();
        // With a blank key, registration shows an alert and stops, so the purchase after it starts
        // no store screen.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putString("GOOGLE_IAB_SIGNATURE_BASE64", "");
        iab.registerIab(activity, new LBMaxUtils(activity));
        shadowOf(getMainLooper()).idle();

        assertEquals("GooglePlay IAB: Please set GooglePlay IAB Base64 Public Key in AndroidManifext.xml.", lastAlert());
        iab.purchaseItem(COINS);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void unpaidPurchaseFailsAndTellsTheGame() {
        buy(COINS, Activity.RESULT_CANCELED);
        assertEquals("Purchase failed: The purchase could not be completed. Please try again later.", lastAlert());
        // A cancelled purchase gives code 129 with value 1, and an unpaid RESULT_OK gives 129 with
        // value 2. Neither one delivers anything.
        assertTrue(logs("WJUtils").contains("call_cpp_back(0, 1, 129)"));

        buy(COINS, Activity.RESULT_OK);
        assertTrue(logs("WJUtils").contains("call_cpp_back(0, 2, 129)"));
        assertTrue(delivered.isEmpty());
        // Request code 1 is not the pending purchase's code, so billing declines the result.
        assertFalse(iab.onActivityResult(1, Activity.RESULT_OK, null));
    }

    @Test
    public void paidConsumableIsConsumedAndEntitlementStaysOwned() {
        IabHelper.setPaid(true);
        buy(COINS, Activity.RESULT_OK);
        buy(COINS, Activity.RESULT_OK);
        // Coins are consumed after each purchase, so they can be bought again. NO_ADS stays owned,
        // so the purchase at 515 comes back as already owned and is delivered a second time,
        // together with a restore alert.
        buy(NO_ADS, Activity.RESULT_OK);

        iab.purchaseItem(NO_ADS);
        shadowOf(getMainLooper()).idle();
        assertEquals("Purchase failed: You already own this item. It has been restored.", lastAlert());
        assertEquals(Arrays.asList(COINS, COINS, NO_ADS, NO_ADS), delivered);
        assertTrue(logs("WJUtils").contains("iapSuccess(" + NO_ADS + ")"));
    }

    @Test
    public void paidSubscriptionIsDeliveredAndExtendsExpiryByAWeek() {
        IabHelper.setPaid(true);
        long before = System.currentTimeMillis() / 1000;
        buy(VIP, Activity.RESULT_OK);
        iab.checkSubscriptionExpiryTime();

        assertEquals(Arrays.asList(VIP), delivered);
        String line = logs("WJUtils").get(logs("WJUtils").size() - 1);
        // The line reads "call_cpp_back(0, <seconds>, 127)", and the number between the two is the
        // expiry.
        long expiry = Long.parseLong(line.substring("call_cpp_back(0, ".length(), line.indexOf(", 127)")));
        // The expiry must lie 604800 s, which is one week, after some moment between the purchase
        // and the check.
        assertTrue(expiry >= before + 7 * 24 * 3600 && expiry <= System.currentTimeMillis() / 1000 + 7 * 24 * 3600);
    }

    @Test
    public void setIabInfoReservedActsAsEntitlement() {
        // A reserved SKU that is not in the catalogue behaves like NO_ADS: it is not consumed, so
        // buying it again restores it.
        LBGoogleIabUtils.setIabInfo(LBGoogleIabUtils.LBIabType.IAB_RESERVED, "com.fenvabex.extra");
        IabHelper.setPaid(true);
        buy("com.fenvabex.extra", Activity.RESULT_OK);
        iab.purchaseItem("com.fenvabex.extra");

        assertEquals(Arrays.asList("com.fenvabex.extra", "com.fenvabex.extra"), delivered);
        assertEquals("Purchase failed: You already own this item. It has been restored.", lastAlert());
    }

    @Test
    public void serverAcceptedReceiptIsDeliveredFromTheFirstServer() throws Exception {
        server = new ReceiptServer();
        server.setAccepting(true);
        verifyWith(server);
        IabHelper.setPaid(true);
        buy(NO_ADS, Activity.RESULT_OK);
        await(() -> !delivered.isEmpty());

        assertEquals(Arrays.asList(NO_ADS), delivered);
        // One request shows the first URL accepted the receipt and the second was never asked.
        assertEquals(1, server.requestCount());
    }

    @Test
    public void receiptRefusedByBothServersAlerts() throws Exception {
        server = new ReceiptServer();
        verifyWith(server);
        IabHelper.setPaid(true);
        buy(COINS, Activity.RESULT_OK);
        await(() -> lastAlert() != null);

        assertEquals("Receipt check failed: The purchase receipt could not be verified. Please try again later.", lastAlert());
        // Without setAccepting(true) the server refuses, so both URLs are tried before the alert
        // appears.
        assertEquals(2, server.requestCount());
        assertTrue(delivered.isEmpty());
    }

    @Test
    public void subscriptionSkipsTheServer() throws Exception {
        server = new ReceiptServer();
        verifyWith(server);
        IabHelper.setPaid(true);
        buy(VIP, Activity.RESULT_OK);

        assertEquals(Arrays.asList(VIP), delivered);
        // A subscription is delivered at once, without waiting, and the receipt server is never
        // contacted.
        assertEquals(0, server.requestCount());
    }

    @Test
    public void retryDeliversOwnedPurchaseAndFinishTransactionConsumesIt() throws Exception {
        ReceiptServer unreachable = new ReceiptServer();
        verifyWith(unreachable);
        // The server is stopped after its URL is set, so every check fails. The purchase is left
        // owned and undelivered.
        unreachable.stop();
        IabHelper.setPaid(true);
        buy(NO_ADS, Activity.RESULT_OK);
        await(() -> lastAlert() != null);
        assertTrue(delivered.isEmpty());

        server = new ReceiptServer();
        server.setAccepting(true);
        verifyWith(server);
        // retryPurchase checks the owned purchase again against the new, accepting server.
        iab.retryPurchase();
        await(() -> !delivered.isEmpty());
        assertEquals(Arrays.asList(NO_ADS), delivered);

        // Once finishTransaction has consumed NO_ADS, buying it again opens the store screen
        // instead of restoring it.
        iab.finishTransaction("");
        iab.purchaseItem(NO_ADS);
        assertEquals(RC_REQUEST, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void unRegisterStopsPurchasesAndBroadcasts() {
        LBGoogleIabUtils.enableIabLog();
        iab.unRegisterIab();
        iab.purchaseItem(COINS);
        activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        shadowOf(getMainLooper()).idle();

        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // After unregistering there is no purchase flow, and the broadcast is not logged.
        assertFalse(logs("STUDIO_GP_IAB").contains("Received broadcast notification."));
    }
}
