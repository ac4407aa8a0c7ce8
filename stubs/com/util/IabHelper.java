/*
 * Stand-in for the in-app billing helper (com.util, billing sample code with no artifact); the
 * store is a service that is not rebuilt here. It answers unpaid: setup succeeds, the inventory
 * holds no purchase, and a purchase flow fails as unavailable. Its price list is the store
 * listing of the app's one product. Answers come on the main thread, as the store's do.
 */
package com.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.elvitec.remotetvs.struct.str_purchase;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean asyncInProgress;

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        handler.post(() -> listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        if (asyncInProgress) throw new IabAsyncInProgressException("queryInventory is in progress");
        asyncInProgress = true;
        handler.post(() -> {
            asyncInProgress = false;
            listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), new Inventory());
        });
    }

    /**
     * The store listing: the premium upgrade of this package.
     */
    public List<str_purchase> getPricesDev(String packageName) {
        List<str_purchase> list = new ArrayList<>();
        list.add(new str_purchase(packageName + "_premium", "2,99 €", 2990000L, "EUR"));
        return list;
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        handler.post(() -> listener.onIabPurchaseFinished(
                new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable: purchase of " + sku + " refused."), null));
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void disposeWhenFinished() {
        handler.removeCallbacksAndMessages(null);
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }
}
