/*
 * Robolectric tests that start the app the way a home-screen shortcut does, by building
 * ActivityShortcutApp with the intent from shortcut(id, name) over a TV stored by saved(model,
 * flag). Unpaid, the launch goes through ActivitySplash to ActivityMain, which opens the premium
 * screen. Paid, with the app and the current TV stored first, the launch must reach the TV as a
 * POST to the applications path that tv records.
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

@RunWith(RobolectricTestRunner.class)
public class ShortcutTest extends WorkerBase {
    @Test
    public void anUnpaidShortcutLaunchOpensThePremiumScreen() throws Exception {
        // The false passed to saved is what makes this user unpaid.
        saved("UE55RU7100", false);
        Robolectric.buildActivity(ActivityShortcutApp.class, shortcut("3201901017640", "Disney+")).setup();
        // The shortcut activity starts the splash screen; after the 2000 ms wait the splash has
        // started ActivityMain.
        ActivityController<ActivitySplash> splash = AppRun.follow(ActivitySplash.class);
        assertNotNull(splash);
        AppRun.settle(2000);
        ActivityController<ActivityMain> main = AppRun.follow(ActivityMain.class);
        AppRun.settle(200);
        assertTrue(main.get().getSupportFragmentManager().findFragmentByTag("f_main_settings_premium") instanceof FragmentMainSettingsPremium);
    }

    @Test
    public void aPaidShortcutLaunchesTheSavedAppOnTheTv() throws Exception {
        // A TV whose model code the remote cannot read takes the legacy connection, which the
        // stand-in answers; its apps are listed over HTTP.
        Preferences preferences = saved("Smart TV", true);
        // The one stored TV gets the app saved under its id and is made current, with its IP and a
        // MAC address, before the shortcut runs.
        str_tv den = preferences.getDevices().get(0);
        preferences.setApps(den.getId(), Arrays.asList(new str_app_data_item("3201901017640", 2, null, "Disney+", true)));
        preferences.setCurrent(den.getId(), den.getIp(), "aa:bb:cc:dd:ee:01");
        Robolectric.buildActivity(ActivityShortcutApp.class, shortcut("3201901017640", "Disney+")).setup();
        // The launch request must reach tv within 10000 ms as a POST whose path begins with the
        // applications path and the saved app's id.
        assertTrue(AppRun.until(() -> tv.requests().stream().anyMatch(r -> r.startsWith("POST :8001/api/v2/applications/3201901017640")), 10000));
    }

}
