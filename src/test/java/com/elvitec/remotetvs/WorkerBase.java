/*
 * Holds what the worker test classes share. saved starts a TvStandIn with the given model, saves a
 * TV pointing at it and sets premium. It keeps the TvStandIn in the tv field, so the @After stop
 * closes it. logged searches Robolectric's captured log by tag and text. The worker notification
 * and the shortcut intent are found in, or built from, what Robolectric records. Subclasses call
 * saved first, then drive the app and check the results through logged and the TvStandIn's
 * recorded requests.
 */
package com.elvitec.remotetvs;

import android.app.Notification;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.connectsdk.samsung.old.Command;
import com.connectsdk.samsung.struct.str_app_data_item;
import com.connectsdk.samsung.struct.str_tv;
import com.elvitec.remotetvs.activity.ActivityMain;
import com.elvitec.remotetvs.activity.ActivityShortcutApp;
import com.elvitec.remotetvs.activity.ActivitySplash;
import com.elvitec.remotetvs.fragment.FragmentMainSettingsPremium;
import com.elvitec.remotetvs.receiver.TimeAlarm;
import com.elvitec.remotetvs.service.DataLayerListenerService;
import com.elvitec.remotetvs.util.AppLauncher;
import com.elvitec.remotetvs.utils.Preferences;
import com.google.android.gms.wearable.PutDataMapRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

import standin.TvStandIn;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** What the worker's tests share: the TV stand-in, the saved TV, and stopping the worker. */
abstract class WorkerBase {
    /**
     * A subclass may replace this mid-test; stop closes whichever instance it holds at the end.
     */
    TvStandIn tv;

    /**
     * Each worker test class runs in a JVM of its own (the pom's reuseForks): the worker thread and
     * WorkManager's instance outlive a test.
     */
    @After
    public void stop() {
        if (tv != null) tv.close();
    }

    static boolean logged(String tag, String text) {
        // Matches any message under the tag that contains the text, so a test can wait for a log
        // line without knowing the rest of it.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    /** The worker's foreground notification, as WorkManager hands it to its foreground service. */
    static Notification workerNotification() {
        for (Intent i : AppRun.startedServices()) {
            // Returns the first started service intent that carries a KEY_NOTIFICATION extra; the
            // result is null if none does.
            Notification n = i.getParcelableExtra("KEY_NOTIFICATION");
            if (n != null) return n;
        }
        return null;
    }

    Preferences saved(String model, boolean premium) throws Exception {
        tv = AppRun.tvStandIn("[TV] Living Room", model, true);
        AppRun.providers();
        Preferences preferences = AppRun.save(AppRun.tv(TvStandIn.HOST, "[TV] Living Room", model, "aa:bb:cc:dd:ee:01"));
        preferences.setPremium(premium);
        return preferences;
    }

    static Intent shortcut(String appId, String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityShortcutApp.class);
        intent.setAction(appId + ",,," + name);
        intent.putExtra("cmd", "cmd_app_open");
        intent.putExtra("p_app", appId);
        return intent;
    }

}
