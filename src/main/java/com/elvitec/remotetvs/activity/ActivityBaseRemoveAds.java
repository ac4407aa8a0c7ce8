/*
 * Sets up in-app billing when the activity is created, then finds out from owned purchases and a
 * fetched price list whether premium is active and what products cost. Subclasses call buy() to
 * start a purchase flow or restore() to query owned items again. Both paths end in isHideAd(),
 * which, once the premium flag in preferences is true, broadcasts ADS_ACTION and asks the placed
 * widgets to update. A new premium purchase also restarts the app at the splash screen and logs an
 * analytics purchase event. isSetupFinished gates every billing call, and onDestroy releases the
 * helper.
 */
package com.elvitec.remotetvs.activity;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.elvitec.remotetvs.AppTv;
import com.elvitec.remotetvs.struct.str_purchase;
import com.elvitec.remotetvs.utils.Preferences;
import com.elvitec.remotetvs.widget.WidgetControls;
import com.util.IabHelper;
import com.util.IabResult;
import com.util.Inventory;
import com.util.Purchase;

import java.util.Currency;
import java.util.List;

public class ActivityBaseRemoveAds extends AppCompatActivity {
    /**
     * Action and extra values of the broadcast sent by isHideAd; receivers match on these strings.
     */
    public static final String ADS_ACTION = "ads_act";
    public static final String ADS_ACTION_CMD = "ads_cmd";
    public static final String ADS_UPDATE = "ads_url";

    private static final String TAG = "ActivityRemoveAds";
    /**
     * Request code given to launchPurchaseFlow; onActivityResult hands results to the helper,
     * which recognises its own flows.
     */
    private static final int RC_REQUEST = 10001;

    private IabHelper mHelper;
    /**
     * Becomes true only after successful setup or a finished purchase flow; while false, buy and
     * restore do nothing.
     */
    private boolean isSetupFinished;
    /**
     * Filled by getPricesDev after setup; while null, getCoast returns "" and getSku returns null.
     */
    private List<str_purchase> coast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        billingInit();
    }

    private void billingInit() {
        // Reset before setup so that buy and restore stay inactive until the callback reports
        // success.
        isSetupFinished = false;
        mHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        mHelper.enableDebugLogging(false);
        mHelper.startSetup(result -> {
            // A failed setup or a finishing activity leaves isSetupFinished false, so no later
            // billing call is made.
            if (isFinishing()) return;
            if (!result.isSuccess()) return;

            isSetupFinished = true;

            try {
                // Queries owned items at startup so that an earlier premium purchase sets the
                // flag; an async operation already running is only logged.
                mHelper.queryInventoryAsync(mGotInventoryListener);
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }

            try {
                // Runs after the inventory query has been started; any failure leaves coast
                // unchanged.
                coast = mHelper.getPricesDev(getPackageName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public void buy(String prod) {
        boolean buy;
        // Only the premium SKU is checked against the stored flag; any other SKU always goes to
        // the purchase flow.
        switch (prod) {
            default:
                buy = true;
                break;
            case "com.elvitec.remotetvs_premium":
                buy = !((AppTv) getApplication()).getPreferences().getPremium();
                break;
        }

        if (buy) {
            // Without finished setup the request is dropped silently.
            if (isSetupFinished) {
                try {
                    mHelper.launchPurchaseFlow(this, prod, RC_REQUEST, mPurchaseFinishedListener, "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Premium is already owned, so the ad-removal broadcast is sent again without a
            // restart.
            isHideAd(false);
        }
    }

    public void restore() {
        Preferences mPrefs = new Preferences(getApplicationContext());
        // Reads the flag through a new Preferences instance; when the flag is false, the inventory
        // listener decides the result.
        if (!mPrefs.getPremium()) {
            if (isSetupFinished) {
                try {
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                }
            }
        } else {
            isHideAd(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The helper is disposed only after successful setup; setting it to null sends later
        // activity results straight to super.
        if (mHelper != null && isSetupFinished) {
            try {
                mHelper.disposeWhenFinished();
                mHelper = null;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    // Notifies ad views and widgets once premium is active; optionally restarts from the splash screen
    private void isHideAd(boolean isStartSplash) {
        Preferences mPrefs = ((AppTv) getApplication()).getPreferences();
        // With the flag false nothing happens, so callers may call this unconditionally.
        if (mPrefs.getPremium()) {
            Intent intent = new Intent(ADS_ACTION);
            intent.putExtra(ADS_ACTION_CMD, ADS_UPDATE);
            sendBroadcast(intent);
            refreshWidget();

            if (isStartSplash) {
                startActivity(new Intent(this, ActivitySplash.class));
                finish();
            }
        }
    }

    /**
     * Sends ACTION_APPWIDGET_UPDATE with the IDs of every placed WidgetControls widget; when none
     * are placed, no broadcast is sent.
     */
    private void refreshWidget() {
        Log.i(TAG, "refreshWidget");
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplication());
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(getApplication(), WidgetControls.class));
        if (appWidgetIds != null && appWidgetIds.length > 0) {
            Intent intent = new Intent(getApplication(), WidgetControls.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            sendBroadcast(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mHelper == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        // handleActivityResult returns false for results that do not belong to its purchase flow.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Compares the premium flag before and after the check. Example: the flag is false and a
     * premium purchase is found, so the flag becomes true and isHideAd(true) restarts at the
     * splash screen. If the flag was already true, isHideAd(false) only re-broadcasts. The flag is
     * never set to false here.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        private static final String TAG = "QueryInventoryFinished";

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (isFinishing()) return;

            Log.d(TAG, "Query inventory finished.");
            if (result.isFailure()) {
                Log.d(TAG, "Failed to query inventory: " + result);
                return;
            }
            Log.d(TAG, "Query inventory was successful.");

            Purchase premiumPurchase = inventory.getPurchase("com.elvitec.remotetvs_premium");
            boolean tempPremium = ((AppTv) getApplication()).getPreferences().getPremium();
            if (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase)) {
                ((AppTv) getApplication()).getPreferences().setPremium(true);
            }
            isHideAd(tempPremium != ((AppTv) getApplication()).getPreferences().getPremium());
        }
    };

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // Results that arrive while the activity is finishing are ignored.
            if (isFinishing()) return;
            isSetupFinished = true;
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            if (result.isFailure()) return;
            if (!verifyDeveloperPayload(purchase)) return;

            Log.d(TAG, "Purchase successful.");
            // Looked up in coast; it is null when prices were not loaded, and then no analytics
            // event is logged.
            str_purchase mProduct = getSku(purchase.getSku());

            // Only the premium SKU has an effect after a successful purchase.
            switch (purchase.getSku()) {
                case "com.elvitec.remotetvs_premium":
                    ((AppTv) getApplication()).getPreferences().setPremium(true);
                    isHideAd(true);

                    if (mProduct != null) {
                        // The price amount is cast to int and logged as the event price.
                        int amount_micros = (int) mProduct.getPriceAmount();
                        Bundle params = new Bundle();
                        params.putInt(FirebaseAnalytics.Param.PRICE, amount_micros);
                        params.putString(FirebaseAnalytics.Param.CURRENCY, Currency.getInstance(mProduct.getPrice_currency_code()).toString());
                        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Remove Ads");
                        FirebaseAnalytics.getInstance(getApplicationContext()).logEvent(FirebaseAnalytics.Event.PURCHASE, params);
                    }
                    break;
            }
        }
    };

    /**
     * Linear search by product ID; the first match wins, and "" is returned when the list is null,
     * empty or has no match.
     */
    public String getCoast(String sku) {
        if (coast != null && coast.size() != 0) {
            for (int i = 0; i < coast.size(); i++) {
                if (coast.get(i).getProductId().equals(sku)) return coast.get(i).getPrice();
            }
        }
        return "";
    }

    /**
     * Same search as getCoast, returning the whole entry or null.
     */
    public str_purchase getSku(String sku) {
        if (coast != null && coast.size() != 0) {
            for (int i = 0; i < coast.size(); i++) {
                if (coast.get(i).getProductId().equals(sku)) return coast.get(i);
            }
        }
        return null;
    }

    boolean verifyDeveloperPayload(Purchase p) {
        return true;
    }
}
