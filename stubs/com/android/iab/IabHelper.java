// Stand-in for the Play Store's in-app billing, a billing service not rebuilt here.
// The store's catalogue is filled by addSkuDetails; each helper keeps its own owned purchases, as a
// new account would. Purchases end unpaid: only a test's own call
// setPaid(true) lets a purchase flow that ends with RESULT_OK go through. Listeners are answered at
// once, on the caller's thread.
package com.android.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
    private static final Map<String, SkuDetails> catalogue = new LinkedHashMap<>();
    private static boolean paid = false;

    private final Map<String, Purchase> owned = new LinkedHashMap<>();
    private final String packageName;
    private OnIabPurchaseFinishedListener pendingListener;
    private String pendingSku;
    private String pendingPayload;
    private int pendingRequestCode;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public static void addSkuDetails(SkuDetails details) {
        catalogue.put(details.getSku(), details);
    }

    public static void setPaid(boolean paid) {
        IabHelper.paid = paid;
    }

    /**
     * The key is ignored here, while the real helper uses it to verify each purchase's signature;
     * this stub accepts every purchase.
     */
    public IabHelper(Context context, String base64PublicKey) {
        packageName = context.getPackageName();
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        queryInventoryAsync(false, null, null, listener);
    }

    /** Answers the owned purchases and the details of the asked SKUs that the catalogue holds. */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        Inventory inventory = new Inventory();
        for (Purchase purchase : owned.values()) {
            inventory.purchases.put(purchase.getSku(), purchase);
        }
        if (querySkuDetails) {
            addDetails(inventory, moreItemSkus);
            addDetails(inventory, moreSubsSkus);
        }
        listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory);
    }

    private static void addDetails(Inventory inventory, List<String> skus) {
        for (String sku : skus) {
            if (catalogue.containsKey(sku)) {
                inventory.details.put(sku, catalogue.get(sku));
            }
        }
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String payload) throws IabAsyncInProgressException {
        if (pendingListener != null) {
            throw new IabAsyncInProgressException("Can't start purchase of " + sku + ": a purchase is in progress.");
        }
        if (owned.containsKey(sku)) {
            // This stub passes the owned purchase with response 7, where the real helper passes a
            // null purchase when the store refuses to sell an item that is already owned.
            listener.onIabPurchaseFinished(new IabResult(7, "Item Already Owned"), owned.get(sku));
            return;
        }
        pendingListener = listener;
        pendingSku = sku;
        pendingPayload = payload;
        pendingRequestCode = requestCode;
        activity.startActivityForResult(new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), requestCode);
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, String payload) throws IabAsyncInProgressException {
        launchPurchaseFlow(activity, sku, requestCode, listener, payload);
    }

    /** Answers the pending purchase flow; false for any other request. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The data intent is never read here, while the real helper takes the response code,
        // purchase JSON and signature from it and fails on a null intent.
        if (pendingListener == null || requestCode != pendingRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = pendingListener;
        pendingListener = null;
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(-1005, "User canceled."), null);
        } else if (resultCode != Activity.RESULT_OK || !paid) {
            listener.onIabPurchaseFinished(new IabResult(6, "Purchase not completed."), null);
        } else {
            Purchase purchase = new Purchase(pendingSku, pendingPayload, packageName);
            owned.put(pendingSku, purchase);
            listener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
        }
        return true;
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        owned.remove(purchase.getSku());
        listener.onConsumeFinished(purchase, new IabResult(0, "Successful consume of sku " + purchase.getSku()));
    }

    public void disposeWhenFinished() {
        pendingListener = null;
    }
}
