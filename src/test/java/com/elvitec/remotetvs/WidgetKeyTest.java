package com.elvitec.remotetvs;

import android.appwidget.AppWidgetManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowLog;

import standin.TvStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** In a JVM of its own (the pom's reuseForks): it starts the worker. */
@RunWith(RobolectricTestRunner.class)
public class WidgetKeyTest {
    @Test
    public void aPaidKeyReachesTheWorker() throws Exception {
        TvStandIn tv = AppRun.tvStandIn("[TV] Living Room", "UE55RU7100", true);
        try {
            WidgetTest.savedTv(true);
            int classic = WidgetTest.place(WidgetControls.class, R.layout.widget_controls, 250, 180);
            WidgetTest.view(classic).findViewById(R.id.WIDGET_VOL_UP).performClick();
            assertTrue(AppRun.until(() -> ShadowLog.getLogsForTag("WorkerSamsungTV").stream()
                    .anyMatch(l -> l.msg.contains("key: KEY_VOLUP, isWidget: true")), 10000));
            assertNotNull(WidgetTest.widgets().getViewFor(classic));
        } finally {
            tv.close();
        }
    }
}
