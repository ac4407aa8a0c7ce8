/*
 * Checks the watch's request for the TV list. A non-premium TV is saved with a token,
 * DataLayerListenerService is created, and it is handed a data event for the path /get_tv_list.
 * The reply is judged only by what TvTask logs. The wait ends as soon as either the path or the TV
 * name shows up. After that, both the name and the line pairing the default TV's key with its
 * token must be present.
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
public class WatchBridgeTest extends WorkerBase {
    @Test
    public void theWatchAskingForTheTvListGetsTheSavedTvs() throws Exception {
        Preferences preferences = saved("UE55RU7100", false);
        preferences.setToken(preferences.getDefault(), "12345678");
        DataLayerListenerService service = Robolectric.buildService(DataLayerListenerService.class).create().get();
        // MainKeysTest.dataEvent turns the request into the event that onDataChanged takes, as if
        // the watch had written it.
        service.onDataChanged(MainKeysTest.dataEvent(PutDataMapRequest.create("/get_tv_list")));
        assertTrue(AppRun.until(() -> logged("TvTask", "/tv_list") || logged("TvTask", "[TV] Living Room"), 3000));
        assertTrue(logged("TvTask", "[TV] Living Room"));
        // The expected text is the default TV's key, then _code=, then the token set above.
        assertTrue(logged("TvTask", preferences.getDefault() + "_code=12345678"));
    }

}
