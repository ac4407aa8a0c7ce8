/*
 * Checks the power key's fallback when the TV does not answer. saved starts a TvStandIn and stores
 * a premium TV; that TvStandIn is then closed and replaced by one started with its last flag
 * false. A widget power command is then sent. The test passes once the new TvStandIn has recorded
 * a Wake-on-LAN magic packet for the saved TV's MAC within 8000 ms.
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
public class WorkerPowerTest extends WorkerBase {
    @Test
    public void aPowerKeyForATvThatDoesNotAnswerWakesItOnLan() throws Exception {
        saved("UE55RU7100", true);
        // tv is reassigned on the next line and stop closes only the last instance, so the first
        // one must be closed here.
        tv.close();
        tv = AppRun.tvStandIn("[TV] Living Room", "UE55RU7100", false);
        AppLauncher.sendWidgetCommand(RuntimeEnvironment.getApplication(), Command.KEY_POWER);
        assertTrue(AppRun.until(() -> tv.requests().contains("Wake-on-LAN magic packet for aa:bb:cc:dd:ee:01"), 8000));
    }

}
