/*
 * Checks, with premium on, that widget and watch keys keep reaching the worker after the worker
 * restarts. A classic WidgetControls widget is placed and its volume-up button is clicked; the key
 * must appear in the WorkerSamsungTV log with isWidget true. Volume down is then clicked and
 * awaited the same way. After six seconds a mute is sent through the wear path and must be logged
 * with isWidget false. The TvStandIn is closed in finally, so a failed assert does not leave it
 * running.
 */
package com.elvitec.remotetvs;

import android.appwidget.AppWidgetManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.connectsdk.samsung.old.Command;
import com.connectsdk.samsung.struct.str_tv;
import com.elvitec.remotetvs.util.AppLauncher;
import com.elvitec.remotetvs.utils.Preferences;
import com.elvitec.remotetvs.widget.WidgetControls;
import com.elvitec.remotetvs.widget.WidgetControlsMaterial;
import com.elvitec.remotetvs.widget.WidgetControlsMaterialMedium;
import com.elvitec.remotetvs.widget.WidgetControlsMaterialSmall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import standin.TvStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** In a JVM of its own (the pom's reuseForks): it starts the worker. */
@RunWith(RobolectricTestRunner.class)
public class WidgetKeyTest {
    @Test
    public void paidKeysReachTheWorkerAlsoAfterAKeyRestartsIt() throws Exception {
        TvStandIn tv = AppRun.tvStandIn("[TV] Living Room", "UE55RU7100", true);
        try {
            WidgetTest.savedTv(true);
            int classic = WidgetTest.place(WidgetControls.class, R.layout.widget_controls, 250, 180);
            WidgetTest.view(classic).findViewById(R.id.WIDGET_VOL_UP).performClick();
            assertTrue(AppRun.until(() -> WorkerBase.logged("WorkerSamsungTV", "key: KEY_VOLUP, isWidget: true"), 10000));
            // The widget must still have a view after the first key has gone through.
            assertNotNull(WidgetTest.widgets().getViewFor(classic));
            // The TV is not connected, so the next widget key starts the worker anew; the stopped
            // worker ends within seconds, and a watch key after that still reaches the new one.
            WidgetTest.view(classic).findViewById(R.id.WIDGET_VOL_DOWN).performClick();
            assertTrue(AppRun.until(() -> WorkerBase.logged("WorkerSamsungTV", "key: KEY_VOLDOWN, isWidget: true"), 12000));
            // The 6000 ms settle keeps the mute from being sent before the earlier worker has
            // ended.
            AppRun.settle(6000);
            AppLauncher.sendWearCommand(RuntimeEnvironment.getApplication(), Command.KEY_MUTE);
            assertTrue(AppRun.until(() -> WorkerBase.logged("WorkerSamsungTV", "key: KEY_MUTE, isWidget: false"), 12000));
        } finally {
            tv.close();
        }
    }
}
