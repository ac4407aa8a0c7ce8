/*
 * Startup screen that applies the saved night mode and orientation, sets ad consent, clears the
 * login token when the app version changes and captures any deep link before handing over to
 * ActivityMain. SplashCheckTask runnables, created with a task id, are posted on one Handler to
 * run later steps. initAdFlow resets the ad status and fetches an ad for non-premium users.
 * checkAdState then posts a new CHECK_TASK every 500 ms until the status reads NO_ADS, which opens
 * the main screen. onDestroy removes both pending tasks.
 */
package com.elvitec.remotetvs.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.elvitec.remotetvs.AppOpenManager;
import com.elvitec.remotetvs.AppTv;
import com.elvitec.remotetvs.BuildConfig;
import com.elvitec.remotetvs.R;
import com.elvitec.remotetvs.receiver.WidgetReceiver;

public class ActivitySplash extends AppCompatActivity {

    /**
     * Task ids passed to {@link SplashCheckTask}.
     */
    static final int
            IDLE_TASK = 0,
            FETCH_TASK = 2,
            CHECK_TASK = 3;
    /**
     * Bound to the looper of the thread that creates the activity, so posted tasks run on the UI
     * thread.
     */
    public final Handler handler = new Handler();
    /**
     * Data URI string of the launching intent, if any. It is forwarded to ActivityMain as p_login.
     */
    public String deepLink = null;
    public SplashCheckTask adFetchTask;
    public SplashCheckTask adCheckTask;

    /**
     * Finishes the splash first, then starts ActivityMain. The p_settings, p_debug and p_premium
     * flags are copied only when true, plus the deep link. CLEAR_TOP removes any activities above
     * an existing ActivityMain.
     */
    public final void launchMain() {
        finish();
        Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
        if (getIntent().getBooleanExtra("p_settings", false)) {
            intent.putExtra("p_settings", true);
        }
        if (getIntent().getBooleanExtra("p_debug", false)) {
            intent.putExtra("p_debug", true);
        }
        if (getIntent().getBooleanExtra("p_premium", false)) {
            intent.putExtra("p_premium", true);
        }
        if (deepLink != null) {
            intent.putExtra("p_login", deepLink);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public final void checkAdState() {
        // LOAD shows the cached ad and keeps polling. NO_ADS cancels polling and opens the main
        // screen. LOADING and SHOW fall through and poll again. Example: the sequence LOADING,
        // LOADING, LOAD, SHOW, NO_ADS reaches launchMain on the fifth check, about two seconds
        // after the first.
        switch (((AppTv) getApplication()).getAppOpenManager().getLoadAds()) {
            case LOAD:
                ((AppTv) getApplication()).getAppOpenManager().showAdIfAvailable();
                break;
            case NO_ADS:
                if (this.adCheckTask != null) {
                    handler.removeCallbacks(this.adCheckTask);
                }
                launchMain();
                return;
        }
        // Removing the old task before posting keeps at most one check pending.
        if (this.adCheckTask != null) {
            handler.removeCallbacks(this.adCheckTask);
        }
        this.adCheckTask = new SplashCheckTask(this, CHECK_TASK);
        handler.postDelayed(adCheckTask, 500);
    }

    public final void initAdFlow() {
        if (((AppTv) getApplication()).getAppOpenManager() != null) {
            ((AppTv) getApplication()).getAppOpenManager().setLoadAds(AppOpenManager.StatusAds.NO_ADS);
            if (!((AppTv) getApplication()).getPreferences().getPremium()) {
                ((AppTv) getApplication()).getAppOpenManager().fetchAd(this);
            }
            checkAdState();
            return;
        }
        // Reached only while the application has no ad manager yet; a FETCH_TASK is posted 500 ms
        // later in its place.
        if (this.adFetchTask != null) {
            handler.removeCallbacks(this.adFetchTask);
        }
        this.adFetchTask = new SplashCheckTask(this, FETCH_TASK);
        handler.postDelayed(adFetchTask, 500);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Settings 1 and 2 force light and dark mode. Settings 3 and 4 pick time-based or
        // system-following night mode, except on API 24 and 25, where light mode is used. Any
        // other value leaves the default unchanged.
        int setting = ((AppTv) getApplication()).getPreferences().getNightModeSetting();
        switch (setting) {
            case 1:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case 2:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            case 3:
                int sdk = Build.VERSION.SDK_INT;
                if (sdk == 24 || sdk == 25) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                } else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_TIME);
                }
                break;
            case 4:
                int sdk1 = Build.VERSION.SDK_INT;
                if (sdk1 == 24 || sdk1 == 25) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                } else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                }
                break;
        }
        boolean tablet = getResources().getBoolean(R.bool.is_tablet);
        // Phones are locked to portrait, while tablets follow the sensor.
        if (!tablet) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        int status = ((AppTv) getApplication()).getPreferences().getConsentStatus();
        Log.i("ActivitySplash", "status: " + status);
        // Consent statuses 0 and 2 count as no consent, the same split AppOpenManager uses for
        // non-personalized requests.
        if (status == 0 || status == 2) {
            // Not Personalized
            AppLovinPrivacySettings.setHasUserConsent(false, this);
        } else {
            // Personalized
            AppLovinPrivacySettings.setHasUserConsent(true, this);
        }
        SharedPreferences sharedPref = ((AppTv) getApplication()).getPreferences().context.getSharedPreferences("pref.dat", Context.MODE_PRIVATE);
        String prefVersion = sharedPref.getString("pref_version", "none");
        // The stored key has the form VERSION_NAME_VERSION_CODE, here 1.3.7_216. On any mismatch,
        // including a first run where the default "none" is read, the login token is cleared and
        // the new key and update time are saved.
        if (!prefVersion.equals(BuildConfig.VERSION_NAME + "_" + BuildConfig.VERSION_CODE)) {
            ((AppTv) getApplication()).getPreferences().setLoginToken(null);
            SharedPreferences.Editor editor = ((AppTv) getApplication()).getPreferences().context.getSharedPreferences("pref.dat", Context.MODE_PRIVATE).edit();
            editor.putString("pref_version", BuildConfig.VERSION_NAME + "_" + BuildConfig.VERSION_CODE);
            editor.putLong("pref_time_update", System.currentTimeMillis());
            editor.apply();
        }
        ((AppTv) getApplication()).getPreferences().setLaunchCount(1);
        ((AppTv) getApplication()).getPreferences().setScreenMode(1);
        WidgetReceiver.refreshWidget(getApplicationContext());
        Uri data;
        // Any exception while reading the intent data is ignored and leaves deepLink null.
        try {
            Intent myLinkIntent = getIntent();
            Log.i("deepllink", "Link: " + myLinkIntent.getDataString());
            data = myLinkIntent.getData();
            if (data != null) {
                this.deepLink = data.toString();
            }
        } catch (Exception unused) {
        }
        // Purchases are restored only for users not yet marked premium.
        if (!((AppTv) getApplication()).getPreferences().getPremium()) {
            ((AppTv) getApplication()).purchaseRestore();
        }
        // Kept as the fetch task, which it does the same work as, so onDestroy removes it too.
        this.adFetchTask = new SplashCheckTask(this, IDLE_TASK);
        // The first task runs one second after creation.
        handler.postDelayed(adFetchTask, 1000);
    }

    @Override
    public final void onDestroy() {
        // Making sure that we don't forget to remove the associated handler callbacks.
        if (this.adFetchTask != null) {
            handler.removeCallbacks(this.adFetchTask);
        }
        if (this.adCheckTask != null) {
            handler.removeCallbacks(this.adCheckTask);
        }
        super.onDestroy();
    }
}
