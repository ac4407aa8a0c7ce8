package com.elvitec.remotetvs;

import android.app.Activity;

import com.elvitec.remotetvs.activity.ActivityMain;
import com.elvitec.remotetvs.activity.ActivitySplash;
import com.elvitec.remotetvs.activity.ActivityTutorial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.TvStandIn;

/**
 * The app's start under Robolectric, its host here (README: the start command), with the TV stand-in
 * running: ActivitySplash, then each screen it leads to; on the wizard, Next goes to the search. What each screen shows is printed and drawn to
 * target/screenshots/. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    private static void show(Activity activity, String name) throws Exception {
        String screenshot = AppRun.screenshot(activity, name).getAbsolutePath();
        System.out.println("=== " + AppRun.describe(activity));
        System.out.println("screenshot: " + screenshot);
    }

    @Test
    public void start() throws Exception {
        TvStandIn tv = AppRun.tvStandIn(System.getProperty("tv.name", "[TV] Stand-in"), System.getProperty("tv.model", "UE55RU7100"),
                Boolean.parseBoolean(System.getProperty("tv.api", "true")));
        AppRun.providers();
        ActivityController<ActivitySplash> splash = Robolectric.buildActivity(ActivitySplash.class).setup();
        show(splash.get(), "1_splash");
        AppRun.settle(2000);
        ActivityController<ActivityMain> main = AppRun.follow(ActivityMain.class);
        AppRun.settle(1000);
        show(main.get(), "2_main");
        ActivityController<ActivityTutorial> wizard = AppRun.follow(ActivityTutorial.class);
        if (wizard != null) {
            show(wizard.get(), "3_wizard");
            wizard.get().nextPage();
            AppRun.until(() -> ShadowDialog.getLatestDialog() != null, 8000);
            AppRun.settle(500);
            show(wizard.get(), "4_wizard_search");
            if (ShadowDialog.getLatestDialog() != null) {
                System.out.println("=== dialog\n" + AppRun.describe(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
            }
        }
        tv.close();
    }
}
