/*
 * Drives the sleep timer from its alarm to its end. A premium TV is saved, sleep mode is set for
 * it, and a TimeAlarm broadcast with alarm id 10 is delivered by hand. The test waits for the
 * worker to log the sleep command, then advances the main looper so the delayed switch-off and
 * stop can run. It then checks, in order, that the stored worker-active flag drops and that the
 * Wi-Fi lock count falls to zero. Each wait polls through AppRun.until, so a step that never
 * happens fails its assert after the timeout instead of hanging.
 */
package com.elvitec.remotetvs;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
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
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import standin.TvStandIn;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SleepTimerTest extends WorkerBase {
    @Test
    public void aSleepAlarmReachesTheWorkerWhichLetsGoOfWifiWhenItEnds() throws Exception {
        Preferences preferences = saved("UE55RU7100", true);
        str_tv sleep = preferences.getDevices().get(0);
        // The sleep target is the first saved device, the one saved() has just stored, so its id
        // and IP match the running TvStandIn.
        preferences.setSleepMode(true, sleep.getId(), sleep.getIp(), "aa:bb:cc:dd:ee:01");
        Intent alarm = new Intent(RuntimeEnvironment.getApplication(), TimeAlarm.class);
        alarm.putExtra("id_alarm", 10);
        new TimeAlarm().onReceive(RuntimeEnvironment.getApplication(), alarm);
        assertTrue(AppRun.until(() -> logged("WorkerSamsungTV", "CMD: cmd_sleep"), 8000));
        // The switch-off goes 25 s after the alarm, and the worker stops 4 s after that.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        // A new Preferences is built on every poll, so each check reads the flag as it is stored
        // at that moment.
        assertTrue(AppRun.until(() -> !new Preferences(RuntimeEnvironment.getApplication()).getWorkerActive(), 8000));
        // doWork gives back its own reference once its 5 s wait has seen the stop.
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        assertTrue(AppRun.until(() -> shadowOf(wifi).getActiveLockCount() == 0, 12000));
    }

}
