/*
 * Loads, caches and shows a single app-open ad for the whole application, and reports its progress
 * through a StatusAds value that callers poll. fetchAd starts a load unless a cached ad is still
 * fresh. The load callback stores the ad and its load time and moves the status to LOAD.
 * showAdIfAvailable then displays the ad on the activity last started or resumed, which the
 * activity lifecycle callbacks keep current. The full-screen callbacks drop the ad and reset the
 * status to NO_ADS once it is dismissed or fails to show, so the next fetchAd loads a new one.
 */
package com.elvitec.remotetvs;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Date;

public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {
    private static final String LOG_TAG = "AppOpenManager";
    /**
     * Replaced by each fetchAd call that starts a load.
     */
    private AppOpenAd.AppOpenAdLoadCallback loadCallback;
    private final AppTv myApplication;
    /**
     * The cached ad: null until a load succeeds, and null again after the ad is dismissed or fails
     * to show.
     */
    private AppOpenAd appOpenAd = null;
    /**
     * The activity the ad is shown on. It is set on every start and resume, and cleared only when
     * that same activity is destroyed.
     */
    private Activity currentActivity;
    private boolean isShowingAd = false;
    /**
     * Wall-clock milliseconds of the last successful load. It stays 0 before any load, so the
     * freshness check fails until a load completes.
     */
    private long loadTime = 0;
    /**
     * Status polled by the splash screen: LOADING while a request runs, LOAD once an ad is cached,
     * SHOW while it is on screen, and NO_ADS otherwise.
     */
    private StatusAds isLoadAds = StatusAds.NO_ADS;
    /**
     * True between the process-wide onStart and onStop events.
     */
    private boolean isAppOpen;

    public AppOpenManager(AppTv myApplication) {
        this.myApplication = myApplication;
        // Registering for every activity's lifecycle lets currentActivity follow whichever
        // activity is in the foreground.
        this.myApplication.registerActivityLifecycleCallbacks(this);
        // Process start and stop events reach this class's own onStart and onStop through this
        // inner observer.
        DefaultLifecycleObserver lifecycleObserver = new DefaultLifecycleObserver() {

            @Override
            public void onStart(@NonNull LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onStart(owner);
                AppOpenManager.this.onStart();
            }

            @Override
            public void onStop(@NonNull LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onStop(owner);
                AppOpenManager.this.onStop();
            }

        };
        // ProcessLifecycleOwner reports onStart when the app's first activity starts and onStop
        // shortly after its last one stops.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleObserver);
    }

    private AdRequest getAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        // Consent statuses 0 and 2 ask for non-personalized ads by passing npa=1 to the AdMob
        // adapter; any other value sends a plain request.
        int status = myApplication.getPreferences().getConsentStatus();
        Log.i(LOG_TAG, "status: " + status);
        if (status == 0 || status == 2) {
            // Non-Personalized
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return builder.build();
    }

    /**
     * Utility method to check if ad was loaded less than n hours ago.
     */
    private boolean wasLoadTimeLessThanNHoursAgo(long numHours) {
        // Example: with numHours 4 the limit is 14,400,000 ms. An ad loaded 3 h 59 min ago passes;
        // one loaded exactly 4 h ago fails.
        long dateDifference = (new Date()).getTime() - this.loadTime;
        long numMilliSecondsPerHour = 3600000;
        return (dateDifference < (numMilliSecondsPerHour * numHours));
    }

    public void fetchAd(Activity activity) {
        // Have unused ad, no need to fetch another.
        if (isAdAvailable()) {
            return;
        }
        // The status becomes LOADING before the request is sent, and the callbacks below later
        // move it to LOAD or back to NO_ADS.
        this.isLoadAds = StatusAds.LOADING;
        loadCallback =
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull AppOpenAd ad) {
                        Log.d(LOG_TAG, "onAdLoaded");
                        // The ad and its load time are stored together, because isAdAvailable
                        // needs both to decide whether the ad can still be used.
                        AppOpenManager.this.appOpenAd = ad;
                        AppOpenManager.this.loadTime = (new Date()).getTime();
                        AppOpenManager.this.isLoadAds = StatusAds.LOAD;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        AppOpenManager.this.isLoadAds = StatusAds.NO_ADS;
                    }
                };
        // The request's personalization follows the consent status as read at the moment fetchAd
        // runs.
        AdRequest request = getAdRequest();
        AppOpenAd.load(this.myApplication, "ca-app-pub-0000000000000000/0000000000", request, loadCallback);
    }

    public StatusAds getLoadAds() {
        return isLoadAds;
    }

    /**
     * Check if ad exists and can be shown.
     */
    public boolean isAdAvailable() {
        // An ad counts as available only while it is cached and younger than four hours. An older
        // ad stays referenced, but fetchAd then loads a new one to replace it.
        return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4);
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        // Both start and resume update the target, so it follows the foreground activity.
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Cleared only when the current activity is destroyed; the next start or resume sets it
        // again.
        if (currentActivity == activity) currentActivity = null;
    }

    /**
     * Runs through the process observer when the app comes to the foreground.
     */
    public void onStart() {
        this.isAppOpen = true;
        Log.d(LOG_TAG, "onStart");
    }

    public void onStop() {
        this.isAppOpen = false;
        Log.d(LOG_TAG, "onStop");
    }

    /**
     * Lets a caller reset the status, for example to NO_ADS before a new fetch, without touching
     * the cached ad.
     */
    public void setLoadAds(StatusAds loadAds) {
        isLoadAds = loadAds;
    }

    /**
     * Shows the ad if one isn't already showing.
     */
    public void showAdIfAvailable() {
        // When an ad is already on screen or none is fresh, this only logs, and the status stays
        // as it was.
        if (!isShowingAd && isAdAvailable()) {
            Log.d(LOG_TAG, "Will show ad.");
            FullScreenContentCallback fullScreenContentCallback =
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            Log.i(LOG_TAG, "onAdDismissedFullScreenContent");
                            // Set the reference to null so isAdAvailable() returns false.
                            AppOpenManager.this.appOpenAd = null;
                            // Clearing the flag and setting NO_ADS is what lets a polling splash
                            // screen move on once the ad closes.
                            isShowingAd = false;
                            isLoadAds = StatusAds.NO_ADS;
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                            // The failed ad is dropped, so the next fetchAd loads a fresh one.
                            AppOpenManager.this.appOpenAd = null;
                            isLoadAds = StatusAds.NO_ADS;
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            Log.i(LOG_TAG, "onAdShowedFullScreenContent");
                            // isShowingAd is set only here, so a second showAdIfAvailable call
                            // while the ad is displayed does nothing.
                            isShowingAd = true;
                            isLoadAds = StatusAds.SHOW;
                        }
                    };
            // The status becomes SHOW before show() is called. A poll between this call and the
            // shown callback therefore does not see LOAD and try to show the same ad again.
            isLoadAds = StatusAds.SHOW;
            appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
            appOpenAd.show(currentActivity);

        } else {
            Log.d(LOG_TAG, "Can not show ad.");
        }
    }

    public enum StatusAds {
        NO_ADS, LOADING, LOAD, SHOW
    }
}
