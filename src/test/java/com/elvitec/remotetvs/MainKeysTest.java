/*
 * Drives ActivityMain under Robolectric against TvStandIn servers on loopback addresses and checks
 * what reaches a TV or the watch. Each test builds its screen through AppRun, so the providers and
 * saved TVs are in place before the activity starts. Keys forwarded to the watch are detected from
 * the "CommonWear" log. Data from the watch is fed straight into the activity's private wearData
 * listener, as a hand-built event buffer.
 */
package com.elvitec.remotetvs;

import android.net.Uri;
import android.widget.LinearLayout;

import com.connectsdk.samsung.struct.str_tv;
import com.elvitec.remotetvs.activity.ActivityMain;
import com.elvitec.remotetvs.fragment.FragmentMain;
import com.elvitec.remotetvs.fragment.FragmentMainSettingsPremium;
import com.elvitec.remotetvs.utils.Preferences;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemAsset;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import standin.TvStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainKeysTest {
    private final List<TvStandIn> tvs = new ArrayList<>();

    @After
    public void stop() {
        for (TvStandIn tv : tvs) tv.close();
    }

    private TvStandIn standIn(String host, String name, String model) throws Exception {
        TvStandIn tv = AppRun.tvStandIn(host, name, model, true);
        tvs.add(tv);
        return tv;
    }

    private static FragmentMain fragmentMain(ActivityController<ActivityMain> main) {
        return (FragmentMain) main.get().getSupportFragmentManager().findFragmentByTag("f_main");
    }

    private static boolean sentToWatch(String key) {
        // Checks the log text, not a real message. It passes if any "CommonWear" line holds both
        // the path and the key name.
        return ShadowLog.getLogsForTag("CommonWear").stream().anyMatch(l -> l.msg.contains("/send_tv_cmd") && l.msg.contains(key));
    }

    @Test
    public void anUnpaidVolumeKeyTriesTheCurrentTv() throws Exception {
        TvStandIn tv = standIn(TvStandIn.HOST, "[TV] Living Room", "UE55RU7100");
        ActivityController<ActivityMain> main = AppRun.main(false, AppRun.tv(TvStandIn.HOST, "[TV] Living Room", "UE55RU7100", "aa:bb:cc:dd:ee:01"));
        // Waits until the app has asked the TV for its info, so the TV has been reached before the
        // key is pressed.
        assertTrue(AppRun.until(() -> tv.requests().contains("GET :8001/api/v2/"), 3000));
        main.get().findViewById(R.id.MAIN_VOL_UP).performClick();
        AppRun.settle(300);
        // Without premium, the volume key leaves the premium screen unopened.
        assertNull(main.get().getSupportFragmentManager().findFragmentByTag("f_main_settings_premium"));
        assertTrue("with no answer from the TV the key goes on through the watch", sentToWatch("KEY_VOLUP"));
    }

    @Test
    public void anUnpaidHomeKeyOpensThePremiumScreen() throws Exception {
        ActivityController<ActivityMain> main = AppRun.main(false, AppRun.tv(TvStandIn.HOST, "[TV] Living Room", "UE55RU7100", "aa:bb:cc:dd:ee:01"));
        main.get().findViewById(R.id.MAIN_HOME).performClick();
        AppRun.settle(300);
        assertTrue(main.get().getSupportFragmentManager().findFragmentByTag("f_main_settings_premium") instanceof FragmentMainSettingsPremium);
        // The home key goes to the premium screen instead, and nothing is sent to the watch.
        assertTrue(!sentToWatch("KEY_HOME"));
    }

    @Test
    public void aStreamingAppButtonLaunchesTheAppOnTheTv() throws Exception {
        // A TV whose model code the remote cannot read takes the legacy connection, which the
        // stand-in answers, so the TV is connected when the button is pressed.
        TvStandIn tv = standIn(TvStandIn.HOST, "[TV] Den", "Smart TV");
        ActivityController<ActivityMain> main = AppRun.main(true, AppRun.tv(TvStandIn.HOST, "[TV] Den", "Smart TV", "aa:bb:cc:dd:ee:01"));
        // Waits up to 5 s for the legacy handshake before pressing the button.
        assertTrue(AppRun.until(() -> tv.requests().stream().anyMatch(r -> r.startsWith("legacy remote handshake")), 5000));
        AppRun.settle(300);
        main.get().findViewById(R.id.MAIN_NETFLIX).performClick();
        assertTrue(AppRun.until(() -> tv.requests().contains("launch app 3201907018807 (Netflix)"), 5000));
    }

    @Test
    public void aLegacyTvThatDoesNotAnswerIsReportedDisconnected() throws Exception {
        AppRun.main(true, AppRun.tv(TvStandIn.HOST, "[TV] Den", "Smart TV", "aa:bb:cc:dd:ee:01"));
        assertTrue(AppRun.until(() -> ShadowLog.getLogsForTag("ActivityMain").stream().anyMatch(l -> l.msg.equals("onDisconnect")), 5000));
    }

    @Test
    public void aTapOnASecondSavedTvMakesItCurrent() throws Exception {
        standIn(TvStandIn.HOST, "[TV] Living Room", "UE55RU7100");
        TvStandIn second = standIn("127.0.0.2", "[TV] Bedroom", "UE43TU7100");
        str_tv bedroom = AppRun.tv("127.0.0.2", "[TV] Bedroom", "UE43TU7100", "aa:bb:cc:dd:ee:02");
        ActivityController<ActivityMain> main = AppRun.main(true, AppRun.tv(TvStandIn.HOST, "[TV] Living Room", "UE55RU7100", "aa:bb:cc:dd:ee:01"), bedroom);
        // Gives the main screen time to build both TV rows before one is tapped.
        AppRun.settle(1500);
        LinearLayout list = fragmentMain(main).llTvs;
        // Rows follow save order, so child 1 is the bedroom TV passed second to main().
        list.getChildAt(1).findViewById(R.id.ITEM_LAYOUT).performClick();
        AppRun.settle(300);
        assertEquals(bedroom.getId(), new Preferences(main.get()).getCurrent());
        assertEquals(android.view.View.VISIBLE, fragmentMain(main).llTvs.getChildAt(1).findViewById(R.id.ITEM_CHECK).getVisibility());
        // After the switch the app queries the newly current TV's info endpoint.
        assertTrue(AppRun.until(() -> second.requests().contains("GET :8001/api/v2/"), 3000));
    }

    @Test
    public void aPowerPressForATvThatDoesNotAnswerWakesItOnLan() throws Exception {
        TvStandIn tv = AppRun.tvStandIn("[TV] Living Room", "UE55RU7100", false);
        tvs.add(tv);
        ActivityController<ActivityMain> main = AppRun.main(true, AppRun.tv(TvStandIn.HOST, "[TV] Living Room", "UE55RU7100", "aa:bb:cc:dd:ee:01"));
        main.get().findViewById(R.id.MAIN_POWER).performClick();
        // The MAC checked is the one passed to AppRun.tv below.
        assertTrue(AppRun.until(() -> tv.requests().contains("Wake-on-LAN magic packet for aa:bb:cc:dd:ee:01"), 3000));
    }

    @Test
    public void anInputRowSendsItsKey() throws Exception {
        ActivityController<ActivityMain> main = AppRun.main(true, AppRun.tv(TvStandIn.HOST, "[TV] Living Room", "UE55RU7100", "aa:bb:cc:dd:ee:01"));
        AppRun.settle(1000);
        LinearLayout sources = fragmentMain(main).llSources;
        // The main screen shows two input rows for this TV.
        assertEquals(2, sources.getChildCount());
        sources.getChildAt(0).findViewById(R.id.ITEM_LAYOUT).performClick();
        AppRun.settle(300);
        // contains() matches any key name starting with KEY_HDMI that the first row sends.
        assertTrue(sentToWatch("KEY_HDMI"));
    }

    /** The data layer's event buffer, made without its data holder, which the JVM's verifier refuses. */
    static class Events extends DataEventBuffer {
        /**
         * The only event that iterator() yields.
         */
        DataEvent event;

        Events() {
            // Never runs for buffers built by dataEvent, because allocateInstance skips every
            // constructor.
            super(null);
        }

        @Override
        public Iterator<DataEvent> iterator() {
            // Each call returns a fresh iterator over the one event.
            return Collections.singletonList(event).iterator();
        }
    }

    /** A data item as the watch's data layer delivers it. */
    static DataEventBuffer dataEvent(PutDataMapRequest request) throws Exception {
        // asPutDataRequest turns the data map into the URI and bytes that the item below hands to
        // the listener.
        PutDataRequest put = request.asPutDataRequest();
        // Reports itself valid with no assets, and ignores setData, as the listener only reads it.
        DataItem item = new DataItem() {
            public Uri getUri() { return put.getUri(); }
            public DataItem setData(byte[] data) { return this; }
            public Map<String, DataItemAsset> getAssets() { return Collections.emptyMap(); }
            public byte[] getData() { return put.getData(); }
            public DataItem freeze() { return this; }
            public boolean isDataValid() { return true; }
        };
        DataEvent event = new DataEvent() {
            public int getType() { return TYPE_CHANGED; }
            public DataItem getDataItem() { return item; }
            public DataEvent freeze() { return this; }
            public boolean isDataValid() { return true; }
        };
        // Reflection reaches the JVM's Unsafe instance, whose allocateInstance creates Events
        // without running Events() or the DataEventBuffer constructor.
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        Events events = (Events) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, Events.class);
        events.event = event;
        return events;
    }

    private static DataClient.OnDataChangedListener wearData(ActivityMain activity) throws Exception {
        // The private field is read by name, so renaming it in ActivityMain breaks these tests.
        Field field = ActivityMain.class.getDeclaredField("wearData");
        field.setAccessible(true);
        return (DataClient.OnDataChangedListener) field.get(activity);
    }

    @Test
    public void aTvListFromTheOtherDeviceIsSavedAndShown() throws Exception {
        // Nothing is saved first, so the app starts with no TVs and only the data event supplies
        // them.
        AppRun.providers();
        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
        AppRun.settle(200);
        str_tv living = AppRun.tv(TvStandIn.HOST, "[TV] Living Room", "UE55RU7100", "aa:bb:cc:dd:ee:01");
        str_tv bedroom = AppRun.tv("127.0.0.2", "[TV] Bedroom", "UE43TU7100", "aa:bb:cc:dd:ee:02");
        PutDataMapRequest request = PutDataMapRequest.create("/tv_list");
        // Both TVs go as one JSON list. id, ip and mac name the bedroom TV as the default, and
        // "<id>_code" carries its token.
        request.getDataMap().putString("devices", new Gson().toJson(Arrays.asList(living, bedroom)));
        request.getDataMap().putString("id", bedroom.getId());
        request.getDataMap().putString("ip", bedroom.getIp());
        request.getDataMap().putString("mac", "aa:bb:cc:dd:ee:02");
        request.getDataMap().putLong("time", System.currentTimeMillis());
        request.getDataMap().putString(bedroom.getId() + "_code", "12345678");
        // The listener is called directly on the test thread, without going through the data
        // layer.
        wearData(main.get()).onDataChanged(dataEvent(request));
        AppRun.settle(300);
        Preferences preferences = new Preferences(main.get());
        assertEquals(2, preferences.getDevices().size());
        // The default is the TV the event names, not the first one in the list.
        assertEquals(bedroom.getId(), preferences.getDefault());
        assertEquals("12345678", preferences.getToken(bedroom.getId()));
        assertTrue(fragmentMain(main).isVisible());
        assertEquals(2, fragmentMain(main).llTvs.getChildCount());
    }

    @Test
    public void thePremiumStatusFromTheOtherDeviceIsStored() throws Exception {
        AppRun.providers();
        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
        PutDataMapRequest request = PutDataMapRequest.create("/premium_status");
        request.getDataMap().putBoolean("premium", true);
        request.getDataMap().putInt("tizenType", Preferences.TIZEN_2020);
        // No settle follows, so the listener must store both values before it returns.
        wearData(main.get()).onDataChanged(dataEvent(request));
        Preferences preferences = new Preferences(main.get());
        assertTrue(preferences.getPremium());
        assertEquals(Preferences.TIZEN_2020, preferences.getTizen());
    }
}
