/*
 * Drives the app's widget command path under Robolectric, each step waiting on the one before. A
 * volume-up command is sent through AppLauncher, and the test waits for the worker to log that key
 * as a widget key. It then waits for tv to record a GET of /api/v2/ on port 8001, and checks that
 * the worker's notification exists and uses the small layout. Clicking that notification's close
 * view must then clear the worker-active flag in Preferences.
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import standin.TvStandIn;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The worker's wall clock follows the main looper's (its package instrumented). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.elvitec.remotetvs.service")
public class WorkerTest extends WorkerBase {
    @Test
    public void aWidgetKeyStartsTheWorkerWhichReachesForTheTvAndShowsItsNotificationWhoseCloseEndsIt() throws Exception {
        saved("UE55RU7100", true);
        AppLauncher.sendWidgetCommand(RuntimeEnvironment.getApplication(), Command.KEY_VOLUP);
        // The log line must hold both the key name and isWidget: true, so a different key, or the
        // same key sent another way, does not end this wait.
        assertTrue(AppRun.until(() -> logged("WorkerSamsungTV", "key: KEY_VOLUP, isWidget: true"), 8000));
        // The key alone is not enough here: the wait holds until tv's recorded requests include a
        // GET of /api/v2/ on port 8001.
        assertTrue(AppRun.until(() -> tv.requests().contains("GET :8001/api/v2/"), 5000));
        Notification notification = workerNotification();
        assertNotNull(notification);
        assertTrue(notification.contentView.getLayoutId() == R.layout.notification_app_small);
        // RemoteViews.apply inflates the notification's layout into real views with the
        // application context and no parent, so the close view can be clicked as a tap in the
        // shade would; the next wait passes only if the worker acts on that click.
        notification.contentView.apply(RuntimeEnvironment.getApplication(), null).findViewById(R.id.NOTIFICATION_CLOSE).performClick();
        // A new Preferences object is built on each poll, and the wait ends once getWorkerActive
        // reads false.
        assertTrue(AppRun.until(() -> !new Preferences(RuntimeEnvironment.getApplication()).getWorkerActive(), 8000));
        // Its loops end with it: the idle timeout, 300 s after the key, finds nothing to stop.
        ShadowLooper.idleMainLooper(301, TimeUnit.SECONDS);
        AppRun.settle(200);
    }

}
