/*
 * Robolectric tests that drive the main screen's four-page ViewPager through real touch and click
 * dispatch, then check which commands the pages hand to ServiceApp by reading the service intents
 * the app started. Helpers find FragmentMain by its "f_main" tag, pick a page from its child
 * fragments by class, and jump the pager to a page before waiting for posted work with
 * AppRun.settle. AppRun.startedServices() is called before an action to clear earlier intents,
 * because each call returns only intents started since the previous one; the volume loop relies on
 * this when it expects a single KEY_VOLUP on both passes. Some tests build ServiceApp from those
 * intents to follow a command into the service and out to a TvStandIn that records requests.
 */
package com.elvitec.remotetvs;

import android.app.Notification;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.connectsdk.samsung.old.Command;
import com.connectsdk.samsung.struct.str_app_data_item;
import com.connectsdk.samsung.struct.str_tv;
import com.elvitec.remotetvs.activity.ActivityMain;
import com.elvitec.remotetvs.fragment.FragmentMain;
import com.elvitec.remotetvs.fragment.FragmentMainApp;
import com.elvitec.remotetvs.fragment.FragmentMainControl;
import com.elvitec.remotetvs.fragment.FragmentMainRemote;
import com.elvitec.remotetvs.fragment.FragmentMainTrack;
import com.elvitec.remotetvs.service.ServiceApp;
import com.elvitec.remotetvs.utils.Preferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.TvStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemotePagesTest {
    /**
     * Set only by the tests that need a TV answering on the network; it stays null in the others
     * and is closed after each test.
     */
    private TvStandIn tv;

    @After
    public void stop() {
        // Most tests never open a TvStandIn, so the field may be null here.
        if (tv != null) tv.close();
    }

    /**
     * ActivityMain holds the main screen under the "f_main" tag; if it is missing the cast yields
     * null and callers fail on the next dereference.
     */
    private static FragmentMain fragmentMain(ActivityController<ActivityMain> main) {
        return (FragmentMain) main.get().getSupportFragmentManager().findFragmentByTag("f_main");
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T page(ActivityController<ActivityMain> main, Class<T> type) {
        for (Fragment f : fragmentMain(main).getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return (T) f;
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    private static ViewPager pager(ActivityController<ActivityMain> main) {
        return fragmentMain(main).getView().findViewById(R.id.MAIN_PAGER);
    }

    /**
     * Passing false to setCurrentItem jumps without the scroll animation; the 200 ms settle then
     * lets the new page's posted work run before the test reads its views.
     */
    private static void showPage(ActivityController<ActivityMain> main, int index) throws InterruptedException {
        pager(main).setCurrentItem(index, false);
        AppRun.settle(200);
    }

    /**
     * Every event of one gesture must share the same down time so the view treats them as one
     * stream; the event is recycled once dispatch has returned.
     */
    private static void touch(View view, int action, float x, float y, long down, long at) {
        MotionEvent event = MotionEvent.obtain(down, at, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The keys the service was started with, in order. */
    private static List<Command> keysStarted(List<Intent> intents) {
        // Keeps only intents aimed at ServiceApp whose "cmd" extra is "cmd_key", in start order,
        // and reads the Command from the serializable "p_key" extra; other commands such as mouse
        // or app-open intents are dropped.
        List<Command> keys = new ArrayList<>();
        for (Intent i : intents) {
            if (ServiceApp.class.getName().equals(i.getComponent().getClassName()) && "cmd_key".equals(i.getStringExtra("cmd"))) {
                keys.add((Command) i.getSerializableExtra("p_key"));
            }
        }
        return keys;
    }

    /**
     * The swipe starts at 0.9 of the pager width and moves left by 0.15 width every 10 ms: 0.75,
     * 0.6, 0.45, 0.3, then 0.15, where the finger lifts at 60 ms, a 0.75-width drag that must land
     * on page 1.
     */
    @Test
    public void theMainScreenShowsFourPagesAndASwipeMovesBetweenThem() throws Exception {
        ActivityController<ActivityMain> main = AppRun.main(false, AppRun.tv(TvStandIn.HOST, "[TV] Living Room", "UE55RU7100", "aa:bb:cc:dd:ee:01"));
        ViewPager pager = pager(main);
        assertEquals(4, pager.getAdapter().getCount());
        // instantiateItem returns the fragment the adapter holds for each position, which pins the
        // page order: remote, control, apps, touchpad.
        assertTrue(pager.getAdapter().instantiateItem(pager, 0) instanceof FragmentMainRemote);
        assertTrue(pager.getAdapter().instantiateItem(pager, 1) instanceof FragmentMainControl);
        assertTrue(pager.getAdapter().instantiateItem(pager, 2) instanceof FragmentMainApp);
        assertTrue(pager.getAdapter().instantiateItem(pager, 3) instanceof FragmentMainTrack);
        assertEquals(0, pager.getCurrentItem());
        long down = SystemClock.uptimeMillis();
        int w = pager.getWidth();
        touch(pager, MotionEvent.ACTION_DOWN, w * 0.9f, 100, down, down);
        for (int i = 1; i <= 5; i++) touch(pager, MotionEvent.ACTION_MOVE, w * (0.9f - 0.15f * i), 100, down, down + 10 * i);
        touch(pager, MotionEvent.ACTION_UP, w * 0.15f, 100, down, down + 60);
        // The pager settles the swipe over time, so 500 ms pass before the current item is read.
        AppRun.settle(500);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void remoteKeysReachServiceAppWhichShowsItsNotificationAndTriesTheTv() throws Exception {
        // A TvStandIn that records requests is opened first so the service has a TV to reach once
        // it starts.
        tv = AppRun.tvStandIn("[TV] Living Room", "UE55RU7100", true);
        ActivityController<ActivityMain> main = AppRun.main(true, AppRun.tv(TvStandIn.HOST, "[TV] Living Room", "UE55RU7100", "aa:bb:cc:dd:ee:01"));
        // Clears the intents started while the main screen came up, so the list below holds only
        // the three key presses.
        AppRun.startedServices();
        View remote = page(main, FragmentMainRemote.class).getView();
        remote.findViewById(R.id.MAIN_TV_HOME).performClick();
        // The numpad and the dot button open dialogs; the digit 5 is pressed in the first, which
        // is dismissed before the color keys dialog is opened.
        remote.findViewById(R.id.MAIN_TV_REMOTE_NUMPAD).performClick();
        AppRun.settle(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.DIALOG_5).performClick();
        ShadowDialog.getLatestDialog().dismiss();
        remote.findViewById(R.id.MAIN_TV_REMOTE_DOT).performClick();
        AppRun.settle(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.DIALOG_RED).performClick();
        List<Intent> started = AppRun.startedServices();
        // Each press starts ServiceApp with its own "cmd_key" intent, in press order: HOME, then
        // 5, then RED.
        assertEquals(Arrays.asList(Command.KEY_HOME, Command.KEY_5, Command.KEY_RED), keysStarted(started));

        // The service is created from the first key intent and given start id 1, the same path
        // Android takes when the remote first starts it.
        ServiceController<ServiceApp> service = Robolectric.buildService(ServiceApp.class, started.get(0)).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals(R.layout.notification_app_small, notification.contentView.getLayoutId());
        // The service must try the TV after its first key; the TvStandIn logs that try as a GET to
        // port 8001 within 3000 ms.
        assertTrue(AppRun.until(() -> tv.requests().contains("GET :8001/api/v2/"), 3000));
        // The socket's attempt ends here, not in the next test (the URL scheme is hidden).
        assertTrue(AppRun.until(() -> ShadowLog.getLogsForTag("ServiceApp").stream().anyMatch(l -> l.msg.equals("onDisconnect")), 5000));

        // Its Close ends it, and its loops (the idle check every second) end with it.
        notification.contentView.apply(RuntimeEnvironment.getApplication(), null).findViewById(R.id.NOTIFICATION_CLOSE).performClick();
        // Clicking Close in the inflated notification layout starts the service again; that intent
        // is the first one since the last drain and must carry "cmd_disconnect".
        Intent close = AppRun.startedServices().get(0);
        assertEquals("cmd_disconnect", close.getStringExtra("cmd"));
        // Delivered under start id 2, which matches the latest start, so the service can stop
        // itself.
        service.withIntent(close).startCommand(0, 2);
        AppRun.settle(200);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // The service's private handler is read through reflection, and hasMessagesOrCallbacks, a
        // method Handler does not make public, is called the same way to show that nothing is left
        // queued after destroy.
        Handler handler = (Handler) field(ServiceApp.class, "handler").get(service.get());
        assertFalse((Boolean) Handler.class.getMethod("hasMessagesOrCallbacks").invoke(handler));
    }

    private static java.lang.reflect.Field field(Class<?> type, String name) throws Exception {
        // setAccessible lets the test read a private field of the service.
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Test
    public void aVolumeHoldThatTheSystemCancelsStopsAndTheControlPageSkipsBothWays() throws Exception {
        // No TvStandIn here: only the intents the buttons start are checked, not what reaches a
        // TV.
        ActivityController<ActivityMain> main = AppRun.main(true, AppRun.tv(TvStandIn.HOST, "[TV] Living Room", "UE55RU7100", "aa:bb:cc:dd:ee:01"));
        AppRun.startedServices();
        // The remote page's volume-up and the control page's volume-plus are both checked, one
        // after the other, with the same held-then-cancelled press.
        View up = page(main, FragmentMainRemote.class).getView().findViewById(R.id.MAIN_TV_VOLUME_UP);
        View plus = page(main, FragmentMainControl.class).getView().findViewById(R.id.MAIN_TV_CONTROL_VOLUME_PLUS);
        for (View volume : Arrays.asList(up, plus)) {
            long down = SystemClock.uptimeMillis();
            touch(volume, MotionEvent.ACTION_DOWN, 10, 10, down, down);
            // ACTION_CANCEL 100 ms after DOWN is what the system sends when it takes the gesture
            // away; the 1200 ms wait gives any repeating hold time to send more keys, and exactly
            // one KEY_VOLUP must have gone.
            touch(volume, MotionEvent.ACTION_CANCEL, 10, 10, down, down + 100);
            AppRun.settle(1200);
            assertEquals(Arrays.asList(Command.KEY_VOLUP), keysStarted(AppRun.startedServices()));
        }
        View control = page(main, FragmentMainControl.class).getView();
        control.findViewById(R.id.MAIN_TV_CONTROL_PREVIOUS).performClick();
        control.findViewById(R.id.MAIN_TV_CONTROL_NEXT).performClick();
        // On the control page, previous sends KEY_REWIND and next sends KEY_FF, in click order.
        assertEquals(Arrays.asList(Command.KEY_REWIND, Command.KEY_FF), keysStarted(AppRun.startedServices()));
    }

    @Test
    public void anAppWhoseIconDataIsMalformedIsListedByItsName() throws Exception {
        str_tv tv = AppRun.tv(TvStandIn.HOST, "[TV] Living Room", "UE55RU7100", "aa:bb:cc:dd:ee:01");
        // The app is saved under the TV's id before the main screen starts, so the apps page lists
        // it from preferences.
        str_app_data_item app = new str_app_data_item("111299001912", 2, null, "YouTube", false);
        // The icon data given here is malformed; the row must still show the app's name.
        app.setBaseIcon("AAAAA");
        new Preferences(org.robolectric.RuntimeEnvironment.getApplication()).setApps(tv.getId(), Arrays.asList(app));
        ActivityController<ActivityMain> main = AppRun.main(true, tv);
        // Index 2 is the apps page; it is shown first so its fragment and list exist.
        showPage(main, 2);
        androidx.recyclerview.widget.RecyclerView list = page(main, FragmentMainApp.class).getView().findViewById(R.id.MAIN_TV_APP_RECYCLER);
        assertEquals("YouTube", ((TextView) list.getChildAt(0).findViewById(R.id.ITEM_TITLE)).getText().toString());
    }

    @Test
    public void aVolumeReportShowsOnTheControlPage() throws Exception {
        ActivityController<ActivityMain> main = AppRun.main(false, AppRun.tv(TvStandIn.HOST, "[TV] Living Room", "UE55RU7100", "aa:bb:cc:dd:ee:01"));
        showPage(main, 1);
        // The broadcast targets the app's own package, and the control page reads "p_vol" as a
        // fraction: 0.35 is shown as "35".
        Intent intent = new Intent("action_tv");
        intent.setPackage(main.get().getPackageName());
        intent.putExtra("command", "tv_vol");
        intent.putExtra("p_vol", 0.35f);
        main.get().sendBroadcast(intent);
        AppRun.settle(100);
        TextView volume = page(main, FragmentMainControl.class).getView().findViewById(R.id.MAIN_TV_CONTROL_VOLUME);
        assertEquals("35", volume.getText().toString());
    }

    /** Main on a TV whose saved apps are YouTube; a remote key first when pressKey. Then its apps page. */
    private static ActivityController<ActivityMain> appsPage(boolean premium, str_tv tv, boolean runHttp, boolean pressKey) throws Exception {
        new Preferences(org.robolectric.RuntimeEnvironment.getApplication())
                .setApps(tv.getId(), Arrays.asList(new str_app_data_item("111299001912", 2, null, "YouTube", runHttp)));
        ActivityController<ActivityMain> main = AppRun.main(premium, tv);
        AppRun.startedServices();
        if (pressKey) page(main, FragmentMainRemote.class).getView().findViewById(R.id.MAIN_TV_HOME).performClick();
        showPage(main, 2);
        return main;
    }

    private static View firstApp(ActivityController<ActivityMain> main) {
        // Returns the card of the first row, the view that takes the click that opens an app.
        androidx.recyclerview.widget.RecyclerView list = page(main, FragmentMainApp.class).getView().findViewById(R.id.MAIN_TV_APP_RECYCLER);
        return list.getChildAt(0).findViewById(R.id.ITEM_CARD);
    }

    @Test
    public void anUnpaidUserSeesTheOverlayOnTheAppsAndTouchpadPages() throws Exception {
        // An unpaid user, a saved YouTube app without runHttp, and no key pressed first.
        ActivityController<ActivityMain> main = appsPage(false, AppRun.tv(TvStandIn.HOST, "[TV] Living Room", "UE55RU7100", "aa:bb:cc:dd:ee:01"), false, false);
        View apps = page(main, FragmentMainApp.class).getView();
        // The premium overlay stays hidden until a paid feature is used.
        assertEquals(View.GONE, apps.findViewById(R.id.MAIN_TV_APP_PREMIUM).getVisibility());
        firstApp(main).performClick();
        assertEquals(View.VISIBLE, apps.findViewById(R.id.MAIN_TV_APP_PREMIUM).getVisibility());

        showPage(main, 3);
        View track = page(main, FragmentMainTrack.class).getView();
        long down = SystemClock.uptimeMillis();
        // Only DOWN is sent on the touchpad; that alone must bring up the page's overlay.
        touch(track.findViewById(R.id.TRACK_BAR), MotionEvent.ACTION_DOWN, 50, 50, down, down);
        assertEquals(View.VISIBLE, track.findViewById(R.id.MAIN_TV_APP_PREMIUM).getVisibility());
        // No start of ServiceApp may carry "cmd_app_open"; the failure message names the command
        // that was found.
        for (Intent i : AppRun.startedServices()) assertTrue(i.getStringExtra("cmd"), !"cmd_app_open".equals(i.getStringExtra("cmd")));
    }

    @Test
    public void aSavedAppOfAnHttpTvIsLaunchedOverHttp() throws Exception {
        // This model is opened as a TvStandIn because the app is expected to be launched over HTTP
        // on it.
        tv = AppRun.tvStandIn("[TV] Living Room", "UE48JU6400", true);
        // A key on the remote page first: the service reaches for the TV.
        ActivityController<ActivityMain> main = appsPage(true, AppRun.tv(TvStandIn.HOST, "[TV] Living Room", "UE48JU6400", "aa:bb:cc:dd:ee:01"), true, true);
        firstApp(main).performClick();
        List<Intent> started = AppRun.startedServices();
        // The app-open command is the last intent started, after the HOME key's intent.
        assertEquals("cmd_app_open", started.get(started.size() - 1).getStringExtra("cmd"));
        ServiceController<ServiceApp> service = Robolectric.buildService(ServiceApp.class, started.get(0)).create();
        // The service is created from the first intent and then given every started intent, that
        // first one included, in order, so it sees the key before the app-open command.
        for (Intent intent : started) service.withIntent(intent).startCommand(0, 1);
        // The TvStandIn logs the launch with the app's id and name once the request arrives; the
        // wait allows 5000 ms.
        assertTrue(AppRun.until(() -> tv.requests().contains("launch app 111299001912 (YouTube)"), 5000));
        service.destroy();
    }

    @Test
    public void aDragOnTheTouchpadSendsItsOffsetsAndATapAfterItClicks() throws Exception {
        ActivityController<ActivityMain> main = AppRun.main(true, AppRun.tv(TvStandIn.HOST, "[TV] Living Room", "UE55RU7100", "aa:bb:cc:dd:ee:01"));
        showPage(main, 3);
        AppRun.startedServices();
        View pad = page(main, FragmentMainTrack.class).getView().findViewById(R.id.TRACK_BAR);
        long down = SystemClock.uptimeMillis();
        // DOWN at (100, 100), MOVE to (140, 120) 20 ms later: a 40 by 20 pixel drag.
        touch(pad, MotionEvent.ACTION_DOWN, 100, 100, down, down);
        touch(pad, MotionEvent.ACTION_MOVE, 140, 120, down, down + 20);
        // The 100 ms pause is the finger resting after the drag, before UP at the same point.
        AppRun.settle(100);
        touch(pad, MotionEvent.ACTION_UP, 140, 120, down, down + 120);
        List<Intent> moves = new ArrayList<>();
        for (Intent i : AppRun.startedServices()) if ("cmd_muse_move".equals(i.getStringExtra("cmd"))) moves.add(i);
        // The finger rested after the drag: the offset went once.
        assertEquals(1, moves.size());
        Intent move = moves.get(0);
        // The service is sent each raw offset times 1.3f, truncated to int: 40 for x and 20 for y.
        assertEquals((int) (40 * 1.3f), move.getIntExtra("p_x", 0));
        assertEquals((int) (20 * 1.3f), move.getIntExtra("p_y", 0));

        // A second gesture, DOWN and UP at one point 100 ms apart, with a new down time so it is
        // not read as part of the drag.
        long tap = SystemClock.uptimeMillis();
        touch(pad, MotionEvent.ACTION_DOWN, 140, 120, tap, tap);
        AppRun.settle(100);
        touch(pad, MotionEvent.ACTION_UP, 140, 120, tap, tap + 100);
        List<String> mouse = new ArrayList<>();
        // String.valueOf turns an intent without a "cmd" extra into "null", so it is skipped
        // instead of failing; only mouse commands are kept, and the tap must yield a click and no
        // move.
        for (Intent i : AppRun.startedServices()) if (String.valueOf(i.getStringExtra("cmd")).startsWith("cmd_muse")) mouse.add(i.getStringExtra("cmd"));
        assertEquals(Arrays.asList("cmd_muse_click"), mouse);
    }
}
