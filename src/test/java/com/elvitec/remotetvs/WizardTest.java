/*
 * Walks the first-start wizard against a TvStandIn that answers as different TV models.
 * firstStartToSearch opens ActivityMain with nothing saved, follows it to ActivityTutorial and
 * presses Next to reach page 1. dialogTitled then waits for the dialog whose title matches a
 * string resource, list lays out that dialog's RecyclerView so its rows exist, and chooseTv clicks
 * the single row. The tests check which step follows for each model and what is stored as the
 * default TV and its token. Through doneOpensMainOn, they also check that Done on page 3 opens
 * main listing that one TV.
 */
package com.elvitec.remotetvs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.connectsdk.discovery.DiscoveryManager;
import com.elvitec.remotetvs.activity.ActivityMain;
import com.elvitec.remotetvs.activity.ActivityTutorial;
import com.elvitec.remotetvs.fragment.FragmentMain;
import com.elvitec.remotetvs.fragment.FragmentTutorialPage;
import com.elvitec.remotetvs.utils.Preferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.TvStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WizardTest {
    /**
     * Each test sets this field so that stop can close it; it stays null if a test fails before
     * starting one.
     */
    private TvStandIn tv;

    @After
    public void stop() {
        // DiscoveryManager is a singleton, so it is destroyed here and each test starts without
        // one; isInstance covers the case where none was created.
        if (DiscoveryManager.isInstance()) DiscoveryManager.destroy();
        if (tv != null) tv.close();
    }

    /** A first start: main opens the wizard, and Next goes to the search page. */
    private ActivityTutorial firstStartToSearch() throws Exception {
        AppRun.providers();
        Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityController<ActivityTutorial> wizard = AppRun.follow(ActivityTutorial.class);
        assertNotNull("main opens the wizard", wizard);
        page(wizard.get(), 0).findViewById(R.id.TUTORIAL_BTN).performClick();
        AppRun.settle(200);
        assertEquals(1, wizard.get().getPage());
        return wizard.get();
    }

    private static View page(ActivityTutorial activity, int page) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Pages are matched by their page argument, not by their position in the fragment
            // list, so the lookup does not depend on the order the fragment manager keeps them in.
            if (f instanceof FragmentTutorialPage && f.getArguments().getInt("page") == page) return f.getView();
        }
        throw new AssertionError("no page " + page);
    }

    private static AlertDialog dialogTitled(ActivityTutorial activity, int title) throws InterruptedException {
        String text = activity.getString(title);
        // Waits up to 8000 ms for a showing dialog with this exact title; if the wait runs out,
        // the asserts below fail the test.
        AppRun.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && String.valueOf(((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText()).equals(text), 8000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(text, String.valueOf(((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText()));
        return (AlertDialog) dialog;
    }

    private static RecyclerView list(AlertDialog dialog) {
        RecyclerView list = dialog.findViewById(R.id.DIALOG_RECYCLER);
        // Measuring and laying out the list by hand, 800 px wide and at most 800 px tall, creates
        // its row views, so getChildAt(0) has a row to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 800, 800);
        return list;
    }

    /** Picks the TV listed first in the dialog of TVs found. */
    private static void chooseTv(ActivityTutorial activity, String name) throws InterruptedException {
        RecyclerView list = list(dialogTitled(activity, R.string.main_tv_choose));
        // Exactly one TV is expected, so the first row is the one to pick.
        assertEquals(1, list.getAdapter().getItemCount());
        TextView title = list.getChildAt(0).findViewById(R.id.ITEM_TITLE);
        assertEquals(name, title.getText().toString());
        list.getChildAt(0).findViewById(R.id.ITEM_LAYOUT).performClick();
        AppRun.settle(200);
    }

    private static Preferences preferences() {
        return new Preferences(RuntimeEnvironment.getApplication());
    }

    /** Done on the last page opens main on the saved default TV. */
    private static void doneOpensMainOn(ActivityTutorial wizard, String tvName) throws Exception {
        // Done is pressed only from page 3, the last page.
        assertEquals(3, wizard.getPage());
        page(wizard, 3).findViewById(R.id.TUTORIAL_BTN).performClick();
        assertTrue(wizard.isFinishing());
        ActivityController<ActivityMain> main = AppRun.follow(ActivityMain.class);
        AppRun.settle(300);
        FragmentMain fragment = (FragmentMain) main.get().getSupportFragmentManager().findFragmentByTag("f_main");
        assertTrue(fragment.isVisible());
        // llTvs must hold exactly one row, which is the TV chosen in the wizard.
        assertEquals(1, fragment.llTvs.getChildCount());
        assertEquals(tvName, ((TextView) fragment.llTvs.getChildAt(0).findViewById(R.id.ITEM_TITLE)).getText().toString());
    }

    @Test
    public void firstStartListsTheTvFoundByItsName() throws Exception {
        tv = AppRun.tvStandIn("[TV] Living Room", "UE55RU7100", true);
        ActivityTutorial wizard = firstStartToSearch();
        RecyclerView list = list(dialogTitled(wizard, R.string.main_tv_choose));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("[TV] Living Room", ((TextView) list.getChildAt(0).findViewById(R.id.ITEM_TITLE)).getText().toString());
        // The search must have asked the TV for /api/v2/ on port 8001.
        assertTrue(tv.requests().contains("GET :8001/api/v2/"));
    }

    @Test
    public void aDeviceThatIsNoTvIsListedAsNotSupported() throws Exception {
        tv = AppRun.tvStandIn("Media box", "UE55RU7100", false);
        ActivityTutorial wizard = firstStartToSearch();
        RecyclerView list = list(dialogTitled(wizard, R.string.tutorial_tv_dialog_compatible_title));
        assertEquals("Media box", ((TextView) list.getChildAt(0).findViewById(R.id.ITEM_TITLE)).getText().toString());
        // A device that is not supported is listed in the dialog but kept out of
        // getSamsungDevices.
        assertTrue(wizard.getSamsungDevices().isEmpty());
    }

    @Test
    public void anOldModelEndsTheWizardOnMainWithThatTvAsDefault() throws Exception {
        tv = AppRun.tvStandIn("[TV] Kitchen", "UE40C6000", true);
        ActivityTutorial wizard = firstStartToSearch();
        chooseTv(wizard, "[TV] Kitchen");
        assertTrue(preferences().getDefault().contains("aabbccddeeff"));
        doneOpensMainOn(wizard, "[TV] Kitchen");
    }

    @Test
    public void aNewerModelWaitsForTheTvToAccept() throws Exception {
        tv = AppRun.tvStandIn("[TV] Living Room", "UE55RU7100", true);
        ActivityTutorial wizard = firstStartToSearch();
        chooseTv(wizard, "[TV] Living Room");
        // After one second the wizard must sit on page 2, showing the tutorial_3_title text, and
        // must stay open.
        AppRun.settle(1000);
        assertEquals(2, wizard.getPage());
        assertEquals(wizard.getString(R.string.tutorial_3_title), ((TextView) page(wizard, 2).findViewById(R.id.TUTORIAL_TEXT)).getText().toString());
        assertFalse(wizard.isFinishing());
    }

    @Test
    public void anHjModelPairsWithThePinTheTvShows() throws Exception {
        tv = AppRun.tvStandIn("[TV] Bedroom", "UE48HU7500", true);
        ActivityTutorial wizard = firstStartToSearch();
        chooseTv(wizard, "[TV] Bedroom");
        AlertDialog pinDialog = dialogTitled(wizard, R.string.tutorial_dialog_pincode_title);
        // The pin is read from the TvStandIn and typed into the field, as a user would copy it
        // from the TV screen.
        assertTrue(AppRun.until(() -> tv.pin() != null, 5000));
        ((EditText) pinDialog.findViewById(R.id.DIALOG_EDIT)).setText(tv.pin());
        pinDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pairing counts as done once the wizard reaches page 3, the TV has recorded the paired
        // request, and a token is stored for the default TV.
        assertTrue(AppRun.until(() -> wizard.getPage() == 3, 8000));
        assertTrue(tv.requests().contains("paired"));
        assertFalse(preferences().getTokenKey(preferences().getDefault()).isEmpty());
        doneOpensMainOn(wizard, "[TV] Bedroom");
    }

    @Test
    public void anEmptyPinIsRefused() throws Exception {
        tv = AppRun.tvStandIn("[TV] Bedroom", "UE48HU7500", true);
        ActivityTutorial wizard = firstStartToSearch();
        chooseTv(wizard, "[TV] Bedroom");
        AlertDialog pinDialog = dialogTitled(wizard, R.string.tutorial_dialog_pincode_title);
        // OK is pressed with the pin field left empty.
        pinDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The refusal leads back to the TV choice dialog; no default is stored, the wizard stays
        // on page 1, and no request reaches port 8090.
        dialogTitled(wizard, R.string.main_tv_choose);
        AppRun.settle(500);
        assertEquals(1, wizard.getPage());
        assertTrue(preferences().getDefault().isEmpty());
        assertTrue(tv.requests().stream().noneMatch(r -> r.contains(":8090")));
    }
}
