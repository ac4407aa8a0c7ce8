package com.elvitec.remotetvs;

import android.app.Application;
import android.util.Log;

import com.elvitec.remotetvs.utils.Preferences;
import com.elvitec.remotetvs.utils.Utils;
import com.util.IabHelper;

/**
 * The application: one store, one helper and one app open ad manager for the whole process. The
 * manager is made in onCreate, before any activity starts, so it sees the splash start.
 */
public class AppTv extends Application {

    private Preferences preferences;
    private Utils utils;
    private AppOpenManager appOpenManager;

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = new Preferences(this);
        utils = new Utils(this);
        appOpenManager = new AppOpenManager(this);
    }

    public Preferences getPreferences() {
        return preferences;
    }

    public Utils getUtils() {
        return utils;
    }

    public AppOpenManager getAppOpenManager() {
        return appOpenManager;
    }

    /**
     * Asks the store, without any screen, whether premium was bought, and stores it if so.
     */
    public void purchaseRestore() {
        IabHelper helper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        helper.startSetup(result -> {
            if (!result.isSuccess()) return;
            try {
                helper.queryInventoryAsync((inventoryResult, inventory) -> {
                    if (inventoryResult.isSuccess() && inventory.getPurchase("com.elvitec.remotetvs_premium") != null) {
                        preferences.setPremium(true);
                    }
                    helper.disposeWhenFinished();
                });
            } catch (IabHelper.IabAsyncInProgressException e) {
                Log.w("AppTv", "purchaseRestore", e);
            }
        });
    }
}
