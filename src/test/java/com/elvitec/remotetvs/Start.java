package com.elvitec.remotetvs;

import android.app.Activity;

import com.elvitec.remotetvs.activity.ActivityMain;
import com.elvitec.remotetvs.activity.ActivitySplash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, its host here (README: the start command): ActivitySplash,
 * then each screen it leads to. What each screen shows is printed and drawn to
 * target/screenshots/. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    private static void show(Activity activity, String name) throws Exception {
        System.out.println("=== " + AppRun.describe(activity));
        System.out.println("screenshot: " + AppRun.screenshot(activity, name).getAbsolutePath());
    }

    @Test
    public void start() throws Exception {
        AppRun.providers();
        ActivityController<ActivitySplash> splash = Robolectric.buildActivity(ActivitySplash.class).setup();
        show(splash.get(), "1_splash");
        AppRun.settle(2000);
        ActivityController<ActivityMain> main = AppRun.follow(ActivityMain.class);
        AppRun.settle(1000);
        show(main.get(), "2_main");
    }
}
