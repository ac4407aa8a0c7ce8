/*
 * Checks how ActivitySplash hands over to ActivityMain while no TV is saved. Each test prepares
 * the app with AppRun.providers(), sets up the splash and lets AppRun.settle run 2000 ms of
 * pending work. It then inspects what was started. The first test expects the splash to finish and
 * main to show the FragmentConnect tagged f_connect. The second recreates the splash at once and
 * counts the started intents, so that ActivityMain must be launched exactly once.
 */
package com.elvitec.remotetvs;

import android.content.Intent;

import com.elvitec.remotetvs.activity.ActivityMain;
import com.elvitec.remotetvs.activity.ActivitySplash;
import com.elvitec.remotetvs.fragment.FragmentConnect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashOpensMainWithTheConnectScreenWhileNoTvIsSaved() throws Exception {
        AppRun.providers();
        ActivityController<ActivitySplash> splash = Robolectric.buildActivity(ActivitySplash.class).setup();
        AppRun.settle(2000);
        assertTrue(splash.get().isFinishing());
        ActivityController<ActivityMain> main = AppRun.follow(ActivityMain.class);
        assertNotNull(main);
        AppRun.settle(500);
        System.out.println(AppRun.describe(main.get()));
        assertTrue(main.get().getSupportFragmentManager().findFragmentByTag("f_connect") instanceof FragmentConnect);
    }

    @Test
    public void aSplashRecreatedInItsFirstSecondOpensMainOnce() throws Exception {
        AppRun.providers();
        ActivityController<ActivitySplash> splash = Robolectric.buildActivity(ActivitySplash.class).setup();
        splash.recreate();
        AppRun.settle(2000);
        int mains = 0;
        // getNextStartedActivity takes started intents off the queue one at a time, so the loop
        // ends at null once every started activity has been counted.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (ActivityMain.class.getName().equals(i.getComponent().getClassName())) mains++;
        }
        assertEquals(1, mains);
    }
}
