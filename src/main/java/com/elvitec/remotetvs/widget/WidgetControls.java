/*
 * Builds and refreshes a home-screen remote-control widget. buildRemoteViews picks a layout from
 * the widget's size in dp and a night-mode resource, then shows one of four panels according to
 * the "pref_widget_mode" value in shared preferences. It also binds every button to a
 * PendingIntent: TV keys and panel switches go out as broadcasts, while the app and premium
 * buttons open ActivitySplash. onUpdate and onAppWidgetOptionsChanged read each widget's minimum
 * size from AppWidgetManager and push freshly built views. Each button gets its own request code,
 * because extras do not count when Android matches PendingIntents, so equal intents sharing a code
 * would overwrite each other's extras.
 */
package com.elvitec.remotetvs.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.connectsdk.samsung.old.Command;
import com.elvitec.remotetvs.R;
import com.elvitec.remotetvs.activity.ActivitySplash;
import com.elvitec.remotetvs.receiver.WidgetReceiver;
import com.elvitec.remotetvs.util.AppLauncher;

import java.util.Arrays;

public class WidgetControls extends AppWidgetProvider {

    /**
     * Wraps the command intent from AppLauncher in a broadcast PendingIntent. FLAG_UPDATE_CURRENT
     * refreshes the extras of an existing match for the same request code. FLAG_IMMUTABLE
     * satisfies the mutability flag that newer Android versions require.
     */
    public static PendingIntent createCommandIntent(Context p_context, Command p_command, int p_requestCode) {
        Intent intent = AppLauncher.getCommandIntent(p_context, p_command);
        return PendingIntent.getBroadcast(p_context, p_requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Builds an explicit broadcast to WidgetReceiver asking it to switch panels. The mode is
     * carried in "p_mode" under the "cmd_main_mode" command. Since all such intents differ only in
     * extras, callers must pass distinct request codes.
     */
    public static PendingIntent createMainModeIntent(Context p_context, int p_mode, int p_requestCode) {
        Intent intent = new Intent(p_context, WidgetReceiver.class);
        intent.setPackage(p_context.getPackageName());
        intent.putExtra("cmd", "cmd_main_mode");
        intent.putExtra("p_mode", p_mode);
        return PendingIntent.getBroadcast(p_context, p_requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Width and height are the widget's minimum size in dp. The big layout is chosen only when
     * height exceeds 530 and width exceeds 390. For height 531 the row loop stops at 9 and the
     * decrement gives 8. For width 391 the column loop stops at 7, so col - 1 is 6. At height 530
     * row ends at 7, and at width 390 col - 1 is 5, so both cases get the regular layout. A size
     * of 0 yields row 1 and col 2.
     */
    public static RemoteViews buildRemoteViews(Context p_context, int p_width, int p_height) {
        // Number of widget cells that fit the given size in dp
        int row = 2;
        while (row * 70 - 30 < p_height) {
            row++;
        }
        row--;
        int col = 2;
        while (col * 70 - 30 < p_width) {
            col++;
        }
        // Night or day comes from a boolean resource, so it follows whichever resource variant the
        // system selects.
        boolean isNight = p_context.getResources().getBoolean(R.bool.isNight);
        String packageName = p_context.getPackageName();
        RemoteViews remoteViews;
        if (row >= 8 && (col - 1) >= 6) {
            if (isNight) {
                remoteViews = new RemoteViews(packageName, R.layout.widget_controls_big_night);
            } else {
                remoteViews = new RemoteViews(packageName, R.layout.widget_controls_big);
            }
        } else {
            if (isNight) {
                remoteViews = new RemoteViews(packageName, R.layout.widget_controls_night);
            } else {
                remoteViews = new RemoteViews(packageName, R.layout.widget_controls);
            }
        }

        // Hides the loading indicator on the views being built.
        remoteViews.setViewVisibility(R.id.WIDGET_LOADING, View.GONE);

        // With nothing stored, mode 1 shows the main panel. A stored value outside 1 to 4 matches
        // no case and leaves the layout's own visibilities in place.
        SharedPreferences sp = p_context.getSharedPreferences("pref.dat", Context.MODE_PRIVATE);
        int defaultView = 1;
        int mode = sp.getInt("pref_widget_mode", defaultView);

        switch (mode) {
            case 1:
                remoteViews.setViewVisibility(R.id.WIDGET_MAIN_VIEW, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.WIDGET_MAIN_NUMPAD_VIEW, View.GONE);
                remoteViews.setViewVisibility(R.id.WIDGET_MAIN_DOTS_VIEW, View.GONE);
                remoteViews.setViewVisibility(R.id.WIDGET_PREMIUM_VIEW, View.GONE);
                break;
            case 2:
                remoteViews.setViewVisibility(R.id.WIDGET_MAIN_VIEW, View.GONE);
                remoteViews.setViewVisibility(R.id.WIDGET_MAIN_NUMPAD_VIEW, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.WIDGET_MAIN_DOTS_VIEW, View.GONE);
                remoteViews.setViewVisibility(R.id.WIDGET_PREMIUM_VIEW, View.GONE);
                break;
            case 3:
                remoteViews.setViewVisibility(R.id.WIDGET_MAIN_VIEW, View.GONE);
                remoteViews.setViewVisibility(R.id.WIDGET_MAIN_NUMPAD_VIEW, View.GONE);
                remoteViews.setViewVisibility(R.id.WIDGET_MAIN_DOTS_VIEW, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.WIDGET_PREMIUM_VIEW, View.GONE);
                break;
            case 4:
                remoteViews.setViewVisibility(R.id.WIDGET_PREMIUM_VIEW, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.WIDGET_MAIN_VIEW, View.GONE);
                remoteViews.setViewVisibility(R.id.WIDGET_MAIN_NUMPAD_VIEW, View.GONE);
                remoteViews.setViewVisibility(R.id.WIDGET_MAIN_DOTS_VIEW, View.GONE);
                break;
        }
        // Opens the app's splash activity, reusing an existing instance on top instead of stacking
        // a new one.
        Intent intentApp = new Intent(p_context, ActivitySplash.class);
        intentApp.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(p_context, 0, intentApp, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.WIDGET_MAIN_VIEW_APP, pendingIntent);

        // Request codes 200 and 201 keep the numpad and dots switches apart, since their intents
        // differ only in the p_mode extra.
        remoteViews.setOnClickPendingIntent(
                R.id.WIDGET_NUMPAD_SHOW,
                createMainModeIntent(p_context, 2, 200)
        );
        remoteViews.setOnClickPendingIntent(
                R.id.WIDGET_DOTS_SHOW,
                createMainModeIntent(p_context, 3, 201)
        );
        // Main-panel key buttons use codes 202 to 216, one per button, so each keeps its own
        // command.
        remoteViews.setOnClickPendingIntent(
                R.id.WIDGET_POWER,
                createCommandIntent(p_context, Command.KEY_WIDGET_POWER, 202)
        );
        remoteViews.setOnClickPendingIntent(
                R.id.WIDGET_MUTE,
                createCommandIntent(p_context, Command.KEY_MUTE, 203)
        );
        remoteViews.setOnClickPendingIntent(
                R.id.WIDGET_BACK,
                createCommandIntent(p_context, Command.KEY_RETURN, 204)
        );
        remoteViews.setOnClickPendingIntent(
                R.id.WIDGET_HOME,
                createCommandIntent(p_context, Command.KEY_HOME, 205)
        );
        remoteViews.setOnClickPendingIntent(
                R.id.WIDGET_VOL_UP,
                createCommandIntent(p_context, Command.KEY_VOLUP, 206)
        );
        remoteViews.setOnClickPendingIntent(
                R.id.WIDGET_VOL_DOWN,
                createCommandIntent(p_context, Command.KEY_VOLDOWN, 207)
        );
        // The mute icon sends the same command as the mute button but needs its own code so both
        // PendingIntents stay distinct.
        remoteViews.setOnClickPendingIntent(
                R.id.WIDGET_VOL_MUTE_ICON,
                createCommandIntent(p_context, Command.KEY_MUTE, 208)
        );
        remoteViews.setOnClickPendingIntent(
                R.id.WIDGET_CH_UP,
                createCommandIntent(p_context, Command.KEY_CHUP, 209)
        );
        remoteViews.setOnClickPendingIntent(
                R.id.WIDGET_CH_DOWN,
                createCommandIntent(p_context, Command.KEY_CHDOWN, 210)
        );
        remoteViews.setOnClickPendingIntent(
                R.id.WIDGET_NAVIGATION_TOP,
                createCommandIntent(p_context, Command.KEY_UP, 211)
        );
        remoteViews.setOnClickPendingIntent(
                R.id.WIDGET_NAVIGATION_BOTTOM,
                createCommandIntent(p_context, Command.KEY_DOWN, 212)
        );
        remoteViews.setOnClickPendingIntent(
                R.id.WIDGET_NAVIGATION_LEFT,
                createCommandIntent(p_context, Command.KEY_LEFT, 213)
        );
        remoteViews.setOnClickPendingIntent(
                R.id.WIDGET_NAVIGATION_RIGHT,
                createCommandIntent(p_context, Command.KEY_RIGHT, 214)
        );
        remoteViews.setOnClickPendingIntent(
                R.id.WIDGET_NAVIGATION_CENTER,
                createCommandIntent(p_context, Command.KEY_ENTER, 215)
        );
        // The frame button sends the long power command. It is shown only when
        // "pref_tv_current_frameSupport" is true and is hidden by default.
        remoteViews.setOnClickPendingIntent(
                R.id.WIDGET_FRAME,
                createCommandIntent(p_context, Command.KEY_WIDGET_POWER_LONG, 216)
        );
        remoteViews.setViewVisibility(
                R.id.WIDGET_FRAME,
                sp.getBoolean("pref_tv_current_frameSupport", false) ? View.VISIBLE : View.GONE
        );

        // Numpad panel bindings use codes in the 300s. Close switches back to mode 1, the main
        // panel.
        remoteViews.setOnClickPendingIntent(
                R.id.WIDGET_MAIN_NUMPAD_CLOSE,
                createMainModeIntent(p_context, 1, 301)
        );
        remoteViews.setOnClickPendingIntent(
                R.id.WIDGET_MAIN_NUMPAD_0,
                createCommandIntent(p_context, Command.KEY_0, 302)
        );
        remoteViews.setOnClickPendingIntent(
                R.id.WIDGET_MAIN_NUMPAD_1,
                createCommandIntent(p_context, Command.KEY_1, 303)
        );
        remoteViews.setOnClickPendingIntent(
                R.id.WIDGET_MAIN_NUMPAD_2,
                createCommandIntent(p_context, Command.KEY_2, 304)
        );
        remoteViews.setOnClickPendingIntent(
                R.id.WIDGET_MAIN_NUMPAD_3,
                createCommandIntent(p_context, Command.KEY_3, 305)
        );
        remoteViews.setOnClickPendingIntent(
                R.id.WIDGET_MAIN_NUMPAD_4,
                createCommandIntent(p_context, Command.KEY_4, 306)
        );
        remoteViews.setOnClickPendingIntent(
                R.id.WIDGET_MAIN_NUMPAD_5,
                createCommandIntent(p_context, Command.KEY_5, 307)
        );
        remoteViews.setOnClickPendingIntent(
                R.id.WIDGET_MAIN_NUMPAD_6,
                createCommandIntent(p_context, Command.KEY_6, 308)
        );
        remoteViews.setOnClickPendingIntent(
                R.id.WIDGET_MAIN_NUMPAD_7,
                createCommandIntent(p_context, Command.KEY_7, 309)
        );
        remoteViews.setOnClickPendingIntent(
                R.id.WIDGET_MAIN_NUMPAD_8,
                createCommandIntent(p_context, Command.KEY_8, 310)
        );
        remoteViews.setOnClickPendingIntent(
                R.id.WIDGET_MAIN_NUMPAD_9,
                createCommandIntent(p_context, Command.KEY_9, 311)
        );
        remoteViews.setOnClickPendingIntent(
                R.id.WIDGET_MAIN_NUMPAD_0,
                createCommandIntent(p_context, Command.KEY_0, 312)
        );
        remoteViews.setOnClickPendingIntent(
                R.id.WIDGET_MAIN_NUMPAD_MINUS,
                createCommandIntent(p_context, Command.KEY_MINUS, 313)
        );
        remoteViews.setOnClickPendingIntent(
                R.id.WIDGET_MAIN_NUMPAD_PRE,
                createCommandIntent(p_context, Command.KEY_PRECH, 314)
        );

        // Dots panel bindings use codes in the 400s. Close returns to mode 1, and the blue dot
        // sends KEY_CYAN.
        remoteViews.setOnClickPendingIntent(
                R.id.WIDGET_MAIN_DOTS_CLOSE,
                createMainModeIntent(p_context, 1, 400)
        );
        remoteViews.setOnClickPendingIntent(
                R.id.WIDGET_MAIN_DOTS_BLUE,
                createCommandIntent(p_context, Command.KEY_CYAN, 401)
        );
        remoteViews.setOnClickPendingIntent(
                R.id.WIDGET_MAIN_DOTS_RED,
                createCommandIntent(p_context, Command.KEY_RED, 402)
        );
        remoteViews.setOnClickPendingIntent(
                R.id.WIDGET_MAIN_DOTS_YELLOW,
                createCommandIntent(p_context, Command.KEY_YELLOW, 403)
        );
        remoteViews.setOnClickPendingIntent(
                R.id.WIDGET_MAIN_DOTS_GREEN,
                createCommandIntent(p_context, Command.KEY_GREEN, 404)
        );

        // Uses code 501 rather than 0: if the codes matched, the two equal activity intents would
        // share a PendingIntent, and FLAG_UPDATE_CURRENT would add p_premium to the plain app
        // button too.
        Intent intentPremium = new Intent(p_context, ActivitySplash.class);
        intentPremium.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentPremium.putExtra("p_premium", true);
        PendingIntent pendingIntentPremium = PendingIntent.getActivity(p_context, 501, intentPremium, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.WIDGET_PREMIUM, pendingIntentPremium);

        return remoteViews;
    }

    /**
     * Rebuilds only the resized widget, reading its current minimum size from the manager. Missing
     * size keys read as 0, which selects the regular layout.
     */
    @Override
    public final void onAppWidgetOptionsChanged(Context p_context, AppWidgetManager p_manager, int p_widgetId, Bundle p_newOptions) {
        Bundle options = p_manager.getAppWidgetOptions(p_widgetId);
        int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        p_manager.updateAppWidget(p_widgetId, buildRemoteViews(p_context, minWidth, minHeight));
        Log.d("myLogs", "onAppWidgetOptionsChanged " + p_widgetId);
        super.onAppWidgetOptionsChanged(p_context, p_manager, p_widgetId, p_newOptions);
    }

    /**
     * Deletion, enabling and disabling only log after the default handling; this class keeps no
     * per-widget state.
     */
    @Override
    public final void onDeleted(Context p_context, int[] p_appWidgetIds) {
        super.onDeleted(p_context, p_appWidgetIds);
        Log.d("myLogs", "onDeleted " + Arrays.toString(p_appWidgetIds));
    }

    @Override
    public final void onDisabled(Context p_context) {
        super.onDisabled(p_context);
        Log.d("myLogs", "onDisabled");
    }

    @Override
    public final void onEnabled(Context p_context) {
        super.onEnabled(p_context);
        Log.d("myLogs", "onEnabled");
    }

    /**
     * Rebuilds every instance of this provider found through getAppWidgetIds, not just the ids
     * passed in, so all placed widgets pick up the current mode and frame setting together.
     */
    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] p_appWidgetIds) {
        super.onUpdate(context, appWidgetManager, p_appWidgetIds);

        ComponentName componentName = new ComponentName(context, WidgetControls.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        for (int widgetId : appWidgetIds) {
            Bundle options = appWidgetManager.getAppWidgetOptions(widgetId);
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            appWidgetManager.updateAppWidget(widgetId, buildRemoteViews(context, minWidth, minHeight));
        }

        Log.d("myLogs", "onUpdate " + Arrays.toString(p_appWidgetIds));
    }
}
