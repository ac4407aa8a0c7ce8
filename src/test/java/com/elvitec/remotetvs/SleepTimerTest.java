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
public class SleepTimerTest extends WorkerBase {
    @Test
    public void aSleepAlarmReachesTheWorker() throws Exception {
        saved("UE55RU7100", true);
        Intent alarm = new Intent(RuntimeEnvironment.getApplication(), TimeAlarm.class);
        alarm.putExtra("id_alarm", 10);
        new TimeAlarm().onReceive(RuntimeEnvironment.getApplication(), alarm);
        assertTrue(AppRun.until(() -> logged("WorkerSamsungTV", "CMD: cmd_sleep"), 8000));
    }

}
