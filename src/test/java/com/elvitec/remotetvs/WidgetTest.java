/*
 * Tests the home-screen widgets through Robolectric's ShadowAppWidgetManager. savedTv stores one
 * TV the way the app would. place creates a widget and gives it a minimum size through
 * updateAppWidgetOptions, and placeAtDeclaredSize reads that size from the provider's info XML.
 * view asks the app to refresh all widgets before returning the view the shadow holds. The tests
 * chain these in that order to check which panels each widget variant shows, that the numpad
 * button swaps panels, and that without premium a key brings up the premium panel for about ten
 * seconds.
 */
package com.elvitec.remotetvs;

import android.appwidget.AppWidgetManager;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.util.Xml;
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
import org.xmlpull.v1.XmlPullParser;

import standin.TvStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * All helpers reach the widgets through the application's AppWidgetManager, so they share one
     * set of placed widgets.
     */
    static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
    }

    /** A TV saved and chosen for the widgets, as the app leaves it; premium as given. */
    static void savedTv(boolean premium) throws Exception {
        AppRun.providers();
        str_tv tv = AppRun.tv(TvStandIn.HOST, "[TV] Living Room", "UE55RU7100", "aa:bb:cc:dd:ee:01");
        tv.setDeviceListId(1);
        Preferences preferences = AppRun.save(tv);
        preferences.setAppPower(1, false);
        preferences.setPremium(premium);
    }

    /** Places a widget of the provider at that size in dp, then lets the app update the widgets. */
    static int place(Class<? extends android.appwidget.AppWidgetProvider> provider, int layout, int width, int height) throws InterruptedException {
        // The returned id is how every later helper and assert finds this widget.
        int id = widgets().createWidget(provider, layout);
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width);
        // Width and height go in as dp, the unit the OPTION_APPWIDGET_MIN keys use.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height);
        AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()).updateAppWidgetOptions(id, options);
        return id;
    }

    /** Places a widget of the provider at the minimum size that its provider info declares. */
    static int placeAtDeclaredSize(Class<? extends android.appwidget.AppWidgetProvider> provider, int layout, int info) throws Exception {
        XmlResourceParser parser = RuntimeEnvironment.getApplication().getResources().getXml(info);
        // Advances to the first start tag, whose attributes hold the declared minimum size.
        while (parser.next() != XmlPullParser.START_TAG) { }
        // Index 0 of the TypedArray is minWidth and index 1 is minHeight, in the order of the
        // array passed here.
        TypedArray size = RuntimeEnvironment.getApplication().obtainStyledAttributes(Xml.asAttributeSet(parser), new int[]{android.R.attr.minWidth, android.R.attr.minHeight});
        float density = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
        // getDimension returns pixels, so dividing by the density turns them back into dp; for
        // example, 220dp at density 2 is read as 440 px, and 440 / 2 rounds to 220. A missing
        // attribute gives 0.
        int id = place(provider, layout, Math.round(size.getDimension(0, 0) / density), Math.round(size.getDimension(1, 0) / density));
        size.recycle();
        return id;
    }

    static View view(int id) throws InterruptedException {
        // All widgets are refreshed before reading, so the returned view shows the latest saved
        // state; the 100 ms settle gives the update time to run.
        AppLauncher.updateWidget(RuntimeEnvironment.getApplication());
        AppRun.settle(100);
        return widgets().getViewFor(id);
    }

    private static boolean shown(View view, int id) {
        View v = view.findViewById(id);
        // A missing view counts as not shown, so an id absent from a layout fails the assert
        // instead of throwing.
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    @Test
    public void eachWidgetShowsItsButtonsAndTheTvsNameAndState() throws Exception {
        savedTv(true);
        // The classic widget is sized by hand, while the three material ones take the size their
        // info XML declares.
        int classic = place(WidgetControls.class, R.layout.widget_controls, 250, 180);
        int large = placeAtDeclaredSize(WidgetControlsMaterial.class, R.layout.widget_controls_2_large, R.xml.widget_controls_material_info);
        int medium = placeAtDeclaredSize(WidgetControlsMaterialMedium.class, R.layout.widget_controls_2_medium, R.xml.widget_controls_material_medium_info);
        int small = placeAtDeclaredSize(WidgetControlsMaterialSmall.class, R.layout.widget_controls_2_small, R.xml.widget_controls_material_small_info);

        View view = view(classic);
        assertTrue(shown(view, R.id.WIDGET_MAIN_VIEW) && shown(view, R.id.WIDGET_POWER) && shown(view, R.id.WIDGET_NAVIGATION_CENTER));
        for (int id : new int[]{large, medium, small}) {
            view = view(id);
            assertEquals("[TV] Living Room", ((TextView) view.findViewById(R.id.WIDGET_TITLE)).getText().toString());
            // Upper-casing makes the check independent of the status text's letter case.
            assertEquals("NOT CONNECTED", ((TextView) view.findViewById(R.id.WIDGET_STATUS)).getText().toString().toUpperCase());
            assertTrue(shown(view, R.id.WIDGET_POWER));
        }
        assertTrue(shown(view(large), R.id.WIDGET_NAVIGATION_CENTER) && shown(view(large), R.id.WIDGET_VOLUME_ADD));
        assertTrue(shown(view(medium), R.id.WIDGET_VOLUME_ADD));
    }

    @Test
    public void theNumpadButtonShowsTheNumpadPanel() throws Exception {
        savedTv(true);
        int classic = place(WidgetControls.class, R.layout.widget_controls, 250, 180);
        view(classic).findViewById(R.id.WIDGET_NUMPAD_SHOW).performClick();
        AppRun.settle(200);
        View view = widgets().getViewFor(classic);
        assertTrue(shown(view, R.id.WIDGET_MAIN_NUMPAD_VIEW) && shown(view, R.id.WIDGET_MAIN_NUMPAD_5));
        assertTrue(!shown(view, R.id.WIDGET_MAIN_VIEW));
    }

    @Test
    public void anUnpaidKeyShowsThePremiumPanelForTenSeconds() throws Exception {
        savedTv(false);
        int classic = place(WidgetControls.class, R.layout.widget_controls, 250, 180);
        // A second widget is placed so the test can check that the premium panel reaches every
        // widget, not only the one clicked.
        int small = place(WidgetControlsMaterialSmall.class, R.layout.widget_controls_2_small, 110, 40);
        view(classic).findViewById(R.id.WIDGET_POWER).performClick();
        AppRun.settle(200);
        assertTrue(shown(widgets().getViewFor(classic), R.id.WIDGET_PREMIUM_VIEW));
        assertTrue(shown(widgets().getViewFor(small), R.id.WIDGET_PREMIUM));
        // 10200 ms is the ten-second panel plus 200 ms of slack; after it, both widgets must show
        // their normal view again.
        AppRun.settle(10200);
        assertTrue(shown(widgets().getViewFor(classic), R.id.WIDGET_MAIN_VIEW));
        assertTrue(!shown(widgets().getViewFor(small), R.id.WIDGET_PREMIUM));
    }
}
