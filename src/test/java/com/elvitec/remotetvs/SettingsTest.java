/*
 * Robolectric tests that open settings from the main screen and check what each row does: the
 * theme dialog with its restart, the haptic switch, the mail, share, rate, help and Twitter
 * intents, an unfinished purchase, debug logs and the saved TVs with their rooms. main installs
 * the providers and any saved TVs before building ActivityMain; settings then taps the settings
 * button and checks that the "f_main_settings" fragment came up. Lookups always go through top,
 * the view of the last visible fragment, and list, which measures and lays out a RecyclerView so
 * that its rows exist as child views. chosen unwraps a chooser to the intent inside, and restarted
 * follows the activity the last one started.
 */
package com.elvitec.remotetvs;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.connectsdk.samsung.struct.str_tv;
import com.elvitec.remotetvs.activity.ActivityMain;
import com.elvitec.remotetvs.fragment.FragmentMainSettings;
import com.elvitec.remotetvs.fragment.FragmentMainSettingsPremium;
import com.elvitec.remotetvs.fragment.FragmentSettingsDebug;
import com.elvitec.remotetvs.service.ServiceApp;
import com.elvitec.remotetvs.struct.str_room;
import com.elvitec.remotetvs.utils.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.TvStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static final String TV_ID = "uuid:0b7c5f2e-1111-4a6b-9d0e-aabbccddee01";

    private static Preferences preferences() {
        return new Preferences(RuntimeEnvironment.getApplication());
    }

    private static ActivityController<ActivityMain> main(Intent intent, str_tv... saved) throws Exception {
        // The providers are installed before any TV is saved or the activity is built.
        AppRun.providers();
        if (saved.length > 0) AppRun.save(saved);
        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class, intent).setup();
        AppRun.settle(200);
        return main;
    }

    /** Main on a saved TV, then its settings button. */
    private static ActivityController<ActivityMain> settings() throws Exception {
        // No intent is given, and one TV is saved so the main screen opens on it.
        ActivityController<ActivityMain> main = main(null, AppRun.tv(TvStandIn.HOST, "[TV] Living Room", "UE55RU7100", "aa:bb:cc:dd:ee:01"));
        main.get().findViewById(R.id.MAIN_APP_SETTINGS).performClick();
        AppRun.settle(200);
        assertTrue(main.get().getSupportFragmentManager().findFragmentByTag("f_main_settings") instanceof FragmentMainSettings);
        return main;
    }

    /** The screen on top: the last fragment shown. */
    private static View top(ActivityController<ActivityMain> main) {
        // Walks the fragments from the last added back to the first and returns the view of the
        // first visible one, so a screen pushed on top wins over the screens beneath it.
        List<Fragment> fragments = main.get().getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (fragments.get(i).isVisible()) return fragments.get(i).getView();
        }
        throw new AssertionError("no screen");
    }

    private static RecyclerView list(View screen, int id) {
        RecyclerView list = screen.findViewById(id);
        // Measured at exactly 800 pixels wide and at most 4000 tall, then laid out, so the adapter
        // binds its rows as children; only rows that fit in those 4000 pixels can be found by
        // getChildAt.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 800, 4000);
        return list;
    }

    /** The row of the list whose text view textId shows the given text. */
    private static View row(ActivityController<ActivityMain> main, int listId, int textId, String text) {
        RecyclerView list = list(top(main), listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows without the text view are skipped rather than failing, since the lists mix
            // layouts; the first row whose text matches exactly is returned.
            TextView view = list.getChildAt(i).findViewById(textId);
            if (view != null && text.equals(view.getText().toString())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }

    /** Taps the row of the list whose title is the given string. */
    private static void tapRow(ActivityController<ActivityMain> main, int listId, String title) throws InterruptedException {
        View row = row(main, listId, R.id.ITEM_TITLE, title);
        View layout = row.findViewById(R.id.ITEM_LAYOUT);
        (layout != null ? layout : row.findViewById(R.id.ITEM_CARD)).performClick();
        AppRun.settle(200);
    }

    private static void tapSetting(ActivityController<ActivityMain> main, int title) throws InterruptedException {
        // Titles are read from string resources, so the row is found in whatever language the
        // resources give.
        tapRow(main, R.id.SETTINGS_LIST, main.get().getString(title));
    }

    private static Intent chosen() {
        // getNextStartedActivity takes the oldest started activity off Robolectric's queue, so
        // each call sees the next one; a chooser is unwrapped to the intent it carries in
        // EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(chooser);
        return Intent.ACTION_CHOOSER.equals(chooser.getAction()) ? chooser.getParcelableExtra(Intent.EXTRA_INTENT) : chooser;
    }

    /** The activity the last one started, started in turn. */
    private static ActivityController<ActivityMain> restarted() throws InterruptedException {
        // AppRun.follow builds the ActivityMain the last activity started, and the 200 ms settle
        // lets its fragments come back.
        ActivityController<ActivityMain> next = AppRun.follow(ActivityMain.class);
        AppRun.settle(200);
        return next;
    }

    @Test
    public void theAppearanceRestartsIntoDarkModeAndBack() throws Exception {
        ActivityController<ActivityMain> main = settings();
        tapSetting(main, R.string.settings_theme);
        ShadowDialog.getLatestDialog().findViewById(R.id.DIALOG_APPEARANCE_DARK).performClick();
        // Choosing dark finishes the running activity instead of switching in place.
        assertTrue(main.get().isFinishing());
        ActivityController<ActivityMain> dark = restarted();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // The restarted activity must both set the night mode and resolve night resources, as
        // isNight shows.
        assertTrue(dark.get().getResources().getBoolean(R.bool.isNight));
        // The restart brings the settings back on top, so the theme row can be tapped again at
        // once.
        assertTrue("the settings stay open", dark.get().getSupportFragmentManager().findFragmentByTag("f_main_settings") != null);
        tapSetting(dark, R.string.settings_theme);
        ShadowDialog.getLatestDialog().findViewById(R.id.DIALOG_APPEARANCE_LIGHT).performClick();
        ActivityController<ActivityMain> light = restarted();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertFalse(light.get().getResources().getBoolean(R.bool.isNight));
    }

    @Test
    public void theRowsDoWhatTheySay() throws Exception {
        ActivityController<ActivityMain> main = settings();
        assertEquals("Version " + BuildConfig.VERSION_NAME, ((TextView) top(main).findViewById(R.id.SETTINGS_VERSION)).getText().toString());

        // The value is read before the tap, so the check holds whichever way the switch starts.
        boolean haptic = preferences().getHaptic();
        tapSetting(main, R.string.settings_haptic);
        assertEquals(!haptic, preferences().getHaptic());

        tapSetting(main, R.string.settings_contact_us);
        Intent mail = chosen();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // The mail body carries the app name with its version name and code in parentheses, and
        // the model of the default TV.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Remote TVs " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Tv default: UE55RU7100"));

        tapSetting(main, R.string.settings_share_app);
        Intent share = chosen();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.elvitec.remotetvs"));

        tapSetting(main, R.string.settings_rate_us);
        Intent rate = chosen();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // Rating opens the store's market URI for this package directly, with no web address.
        assertEquals(Uri.parse("market://details?id=com.elvitec.remotetvs"), rate.getData());

        tapSetting(main, R.string.settings_help);
        assertEquals(Intent.ACTION_VIEW, chosen().getAction());
        tapSetting(main, R.string.settings_twitter);
        assertEquals("twitter.com", chosen().getData().getHost());
    }

    @Test
    public void buyingLeavesTheUserUnpaid() throws Exception {
        ActivityController<ActivityMain> main = settings();
        tapSetting(main, R.string.premium_yellow);
        // The 1200 ms wait gives the premium screen time to load its product list before the first
        // row is read.
        AppRun.settle(1200);
        assertTrue(main.get().getSupportFragmentManager().findFragmentByTag("f_main_settings_premium") instanceof FragmentMainSettingsPremium);
        RecyclerView products = list(top(main), R.id.SETTINGS_LIST);
        View product = products.getChildAt(0);
        // The price is shown as the product row's formatted text.
        assertEquals("2,99 €", ((TextView) product.findViewById(R.id.ITEM_PRICE)).getText().toString());
        product.findViewById(R.id.ITEM_BUY).performClick();
        AppRun.settle(500);
        // The buy click must not make the user premium, and the list, laid out again, still shows
        // the same price.
        assertFalse(preferences().getPremium());
        products = list(top(main), R.id.SETTINGS_LIST);
        assertEquals("2,99 €", ((TextView) products.getChildAt(0).findViewById(R.id.ITEM_PRICE)).getText().toString());
    }

    @Test
    public void logsTurnedOnAreWrittenForAKeySharedAndCleared() throws Exception {
        ActivityController<ActivityMain> main = settings();
        tapSetting(main, R.string.settings_logs);
        assertTrue(main.get().getSupportFragmentManager().findFragmentByTag("f_main_settings_debug") instanceof FragmentSettingsDebug);
        // Turning logs on stores the debug flag and starts ServiceApp with "cmd_logs".
        tapSetting(main, R.string.debug_enable);
        assertTrue(preferences().getDebug());
        // The running service is told to log, then the screen restarts.
        Intent logs = AppRun.startedServices().stream().filter(i -> "cmd_logs".equals(i.getStringExtra("cmd"))).findFirst().get();
        // The service is created from that intent so it is running, with logging on, before the
        // screen restarts.
        ServiceController<ServiceApp> service = Robolectric.buildService(ServiceApp.class, logs).create().startCommand(0, 1);
        ActivityController<ActivityMain> debug = restarted();
        // After the restart the debug screen is back on top.
        assertTrue(debug.get().getSupportFragmentManager().findFragmentByTag("f_main_settings_debug") != null);

        tapRow(debug, R.id.SETTINGS_LIST, debug.get().getString(R.string.debug_clear));
        // Clearing leaves the "log" folder under external files empty and shows the done toast.
        assertEquals(0, debug.get().getExternalFilesDir("log").listFiles().length);
        assertEquals(debug.get().getString(R.string.debug_done), ShadowToast.getTextOfLatestToast());

        // A key on the remote page, which the service handles.
        debug.get().onBackPressed();
        AppRun.settle(200);
        debug.get().findViewById(R.id.MAIN_TV_HOME).performClick();
        // Every intent started since the last drain, the HOME key among them, goes to the same
        // service under start id 2, and the 500 ms settle lets it handle them before the logs are
        // shared.
        for (Intent key : AppRun.startedServices()) service.withIntent(key).startCommand(0, 2);
        AppRun.settle(500);

        debug.get().findViewById(R.id.MAIN_APP_SETTINGS).performClick();
        AppRun.settle(200);
        tapSetting(debug, R.string.settings_logs);
        tapRow(debug, R.id.SETTINGS_LIST, debug.get().getString(R.string.debug_share));
        Intent share = chosen();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared log is sent as a content URI from the app's own provider, whose authority is
        // checked here.
        assertEquals("com.elvitec.remotetvs.provider", uri.getAuthority());
        service.destroy();
    }

    /** The row of the saved TVs whose TV name is the given one. */
    private static View tvRow(ActivityController<ActivityMain> main, String name) {
        // In the saved TVs list the TV name is in the subtitle; the title is used for the room
        // name.
        return row(main, R.id.SETTINGS_LIST, R.id.ITEM_SUBTITLE, name);
    }

    private static void tap(ActivityController<ActivityMain> main, int id) throws InterruptedException {
        top(main).findViewById(id).performClick();
        AppRun.settle(200);
    }

    private static ActivityController<ActivityMain> savedTvs(str_tv second) throws Exception {
        ActivityController<ActivityMain> main = settings();
        List<str_tv> devices = preferences().getDevices();
        // The saved TV gets list id 1 and the second TV id 2, then the whole list is written back
        // before the devices row is opened, so both appear.
        devices.get(0).setDeviceListId(1);
        if (second != null) {
            second.setDeviceListId(2);
            devices.add(second);
        }
        preferences().setDevices(devices);
        tapSetting(main, R.string.settings_devices);
        return main;
    }

    @Test
    public void aSavedTvIsEditedMovedToANewRoomMadeDefaultAndDeleted() throws Exception {
        str_tv bedroom = AppRun.tv("127.0.0.2", "[TV] Bedroom", "UE43TU7100", "aa:bb:cc:dd:ee:02");
        ActivityController<ActivityMain> main = savedTvs(bedroom);
        tap(main, R.id.DEVICES_EDIT);
        // In edit mode the edit button reads "Done" and every row shows its connect word.
        assertEquals("Done", ((TextView) top(main).findViewById(R.id.DEVICES_EDIT_WORD)).getText().toString());
        assertEquals(View.VISIBLE, tvRow(main, "[TV] Bedroom").findViewById(R.id.ITEM_CONNECT_WORD).getVisibility());
        tvRow(main, "[TV] Bedroom").findViewById(R.id.ITEM_LAYOUT).performClick();
        AppRun.settle(200);
        // Tapping the Bedroom row opens its detail screen, which shows the model.
        assertEquals("UE43TU7100", ((TextView) top(main).findViewById(R.id.DEVICE_MODEL_NAME)).getText().toString());

        tap(main, R.id.DEVICE_ROOM);
        tap(main, R.id.ROOM_EDIT);
        row(main, R.id.ROOM_LIST, R.id.ITEM_TITLE, "Office").findViewById(R.id.MAIN_ICON_WORD).performClick();
        // Removing Office leaves 3 active rooms, while getRooms still counts 4; the removed room
        // stays stored but inactive.
        assertEquals("the room's Remove deletes it", 3, preferences().getRoomsActive().size());
        tapRow(main, R.id.ROOM_LIST, main.get().getString(R.string.room_add));
        tap(main, R.id.ROOM_SAVE);
        // Saving with the name empty adds nothing, so there are still 4 rooms in all.
        assertEquals("an empty name is not saved", 4, preferences().getRooms().size());
        ((EditText) top(main).findViewById(R.id.ROOM_NAME)).setText("Attic");
        tap(main, R.id.ROOM_SAVE);
        tapRow(main, R.id.ROOM_LIST, "Attic");
        tap(main, R.id.ROOM_HOME);
        // Once Attic is saved, it is picked in the room list, and the room screen's home button
        // leads back to the device screen, which now shows Attic.
        assertEquals("Attic", ((TextView) top(main).findViewById(R.id.DEVICE_ROOM)).getText().toString());

        tap(main, R.id.DEVICE_DEFAULT);
        tap(main, R.id.DEVICES_DONE);
        // Attic is the fifth stored room, index 4, after the four rooms that were there, the
        // removed one included.
        str_room attic = preferences().getRooms().get(4);
        str_tv saved = preferences().getDevices().get(1);
        assertEquals(bedroom.getId(), saved.getId());
        assertEquals(attic.getId(), saved.getRoomId());
        // Making the TV default stores its id as the default, and its row title now reads the new
        // room's name.
        assertEquals(bedroom.getId(), preferences().getDefault());
        assertEquals("Attic", ((TextView) tvRow(main, "[TV] Bedroom").findViewById(R.id.ITEM_TITLE)).getText().toString());

        tap(main, R.id.DEVICES_EDIT);
        // In edit mode the row's connect button deletes the TV, leaving only Living Room.
        tvRow(main, "[TV] Bedroom").findViewById(R.id.ITEM_CONNECT).performClick();
        AppRun.settle(200);
        assertEquals(1, preferences().getDevices().size());
        assertEquals("[TV] Living Room", preferences().getDevices().get(0).getName());
    }

    @Test
    public void addingASecondTvWithoutPremiumShowsThePremiumScreen() throws Exception {
        ActivityController<ActivityMain> main = savedTvs(null);
        RecyclerView list = list(top(main), R.id.SETTINGS_LIST);
        // The last row of the devices list is the add card; with one TV saved and no premium it
        // opens the premium screen.
        list.getChildAt(list.getChildCount() - 1).findViewById(R.id.ITEM_CARD).performClick();
        AppRun.settle(200);
        assertTrue(main.get().getSupportFragmentManager().findFragmentByTag("f_main_settings_premium") instanceof FragmentMainSettingsPremium);
    }
}
