package com.elvitec.remotetvs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.elvitec.remotetvs.activity.ActivityMain;
import com.elvitec.remotetvs.fragment.FragmentMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void mainListsTheSavedTvsWhenOneIsSaved() throws Exception {
        AppRun.providers();
        AppRun.save(AppRun.tv("127.0.0.1", "[TV] Living Room", "UE55RU7100", "aa:bb:cc:dd:ee:01"),
                AppRun.tv("127.0.0.2", "[TV] Bedroom", "UE43TU7100", "aa:bb:cc:dd:ee:02"));
        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
        // Gives the main thread time to build the TV rows before they are read.
        AppRun.settle(500);
        FragmentMain fragment = (FragmentMain) main.get().getSupportFragmentManager().findFragmentByTag("f_main");
        assertTrue(fragment.isVisible());
        assertEquals(2, fragment.llTvs.getChildCount());
        // Row 0 is the first TV passed to save and row 1 the second.
        assertEquals("[TV] Living Room", ((TextView) fragment.llTvs.getChildAt(0).findViewById(R.id.ITEM_TITLE)).getText().toString());
        assertEquals("[TV] Bedroom", ((TextView) fragment.llTvs.getChildAt(1).findViewById(R.id.ITEM_TITLE)).getText().toString());
    }

    @Test
    public void theMainScreenLetsGoOfItsWifiRequestThreeMinutesAfterItIsLeftAndAsksAgainOnReturn() throws Exception {
        ActivityController<ActivityMain> main = AppRun.main(true, AppRun.tv("127.0.0.1", "[TV] Living Room", "UE55RU7100", "aa:bb:cc:dd:ee:01"));
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) main.get().getSystemService(Context.CONNECTIVITY_SERVICE));
        assertEquals(1, connectivity.getNetworkCallbacks().size());
        main.pause();
        // Three minutes of looper time run the delayed release at once.
        ShadowLooper.idleMainLooper(3, TimeUnit.MINUTES);
        assertEquals(0, connectivity.getNetworkCallbacks().size());
        main.resume();
        // Resuming registers the callback again without any delay.
        assertEquals(1, connectivity.getNetworkCallbacks().size());
    }
}
