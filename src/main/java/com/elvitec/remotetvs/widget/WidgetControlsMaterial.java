/*
 * Builds and refreshes a home-screen TV remote widget. buildViews reads the widget mode, a power
 * flag and the chosen TV id from preferences. It then uses cellsFor to pick one of four layouts
 * from the widget's minimum width and height. In mode 4 it shows a premium panel; otherwise it
 * binds each button to a broadcast PendingIntent from commandIntent and lets applyDeviceStatus
 * fill the title and status text. onUpdate and onAppWidgetOptionsChanged pass each widget's stored
 * minimum size into buildViews and push the result to AppWidgetManager, while the remaining
 * callbacks only call super and log. buildViews is public and static, so the two sibling providers
 * reuse it.
 */
package com.elvitec.remotetvs.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.connectsdk.samsung.old.Command;
import com.connectsdk.samsung.struct.str_tv;
import com.elvitec.remotetvs.R;
import com.elvitec.remotetvs.activity.ActivitySplash;
import com.elvitec.remotetvs.utils.Preferences;
import com.elvitec.remotetvs.util.AppLauncher;

import java.util.Arrays;
import java.util.List;

public class WidgetControlsMaterial extends AppWidgetProvider {

    // Converts a widget size in dp into the number of home screen cells it spans
    public static int cellsFor(int dp) {
        // Finds the smallest n with 70n-30 >= dp and returns n-1: up to 110 dp (including 0 or
        // negative) gives 1, 111 to 180 gives 2, 181 to 250 gives 3 and 251 to 320 gives 4, so
        // more than 4 cells needs over 320 dp.
        int n = 2;
        while (70 * n - 30 < dp) ++n;
        return n - 1;
    }

    /**
     * Wraps the command intent from AppLauncher.getCommandIntent in a broadcast. FLAG_IMMUTABLE
     * stops the host from filling in the intent. FLAG_UPDATE_CURRENT replaces the extras of an
     * existing PendingIntent that has the same request code and a matching intent, so callers pass
     * a distinct requestCode per command.
     */
    public static PendingIntent commandIntent(Context ctx, Command cmd, int requestCode) {
        return PendingIntent.getBroadcast(ctx, requestCode, AppLauncher.getCommandIntent(ctx, cmd), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static RemoteViews buildViews(Context context, int width, int height) {
        // The two splash-screen intents differ only in the p_premium extra, and PendingIntent
        // matching ignores extras, so only the distinct request codes 502 and 10 keep them as two
        // separate PendingIntents.
        final Intent open = new Intent(context, ActivitySplash.class);
        open.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        open.putExtra("p_premium", true);
        PendingIntent pOpen = PendingIntent.getActivity(context, 502, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        final Intent open2 = new Intent(context, ActivitySplash.class);
        open2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pOpen2 = PendingIntent.getActivity(context, 10, open2, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Preferences prefs = new Preferences(context);

        // Mode 4 switches every layout to the premium panel; the default 1 and any other value
        // show the controls.
        int widget_state_mode = context.getSharedPreferences("pref.dat", Context.MODE_PRIVATE).getInt("pref_widget_mode", 1);
        boolean metro_is_connected = prefs.getAppPower();

        // Get selected tv
        long selected_tv = context.getSharedPreferences("pref.dat", Context.MODE_PRIVATE).getLong("pref_app_power_id", -1);
        // The default of -1 means no TV id is stored, so the device list is not searched and
        // selectedTv stays null.
        str_tv selectedTv = null;
        if (selected_tv != -1) {
            List<str_tv> fvs = prefs.getDevices();
            // The loop condition stops at the first device whose list id matches. If none matches,
            // selectedTv stays null and applyDeviceStatus shows an empty title and the
            // disconnected status.
            for (int i = 0; (selectedTv == null && i < fvs.size()); i++) {
                if (fvs.get(i).getDeviceListId() == selected_tv) {
                    selectedTv = fvs.get(i);
                }
            }
        }

        RemoteViews views;

        // The branches are tested in order. Large needs both sides over 320 dp. medium_s needs
        // width over 320 dp and height 111 to 180 dp. medium takes width over 320 dp with height
        // 181 to 320 dp, because taller widgets already went to large. Anything 320 dp wide or
        // less, or 110 dp tall or less, falls to small. For example, 350 x 200 dp gives 5 x 3
        // cells and the medium layout.
        if (cellsFor(width) > 4 && cellsFor(height) > 4) { // large
            views = new RemoteViews(context.getPackageName(), R.layout.widget_controls_2_large);
            // In mode 4 both content areas of this layout are hidden and no command is bound; the
            // premium button opens the splash screen with p_premium set.
            if (widget_state_mode == 4) {
                views.setViewVisibility(R.id.WIDGET_CONTENT, View.GONE);
                views.setViewVisibility(R.id.WIDGET_CONTENT_2, View.GONE);
                views.setViewVisibility(R.id.WIDGET_PREMIUM, View.VISIBLE);
                views.setOnClickPendingIntent(R.id.WIDGET_OPEN_PREMIUM, pOpen);
            } else {
                views.setViewVisibility(R.id.WIDGET_CONTENT, View.VISIBLE);
                views.setViewVisibility(R.id.WIDGET_CONTENT_2, View.VISIBLE);
                views.setViewVisibility(R.id.WIDGET_PREMIUM, View.GONE);

                // navigation
                views.setOnClickPendingIntent(R.id.WIDGET_NAVIGATION_TOP, commandIntent(context, Command.KEY_UP, 1211));
                views.setOnClickPendingIntent(R.id.WIDGET_NAVIGATION_BOTTOM, commandIntent(context, Command.KEY_DOWN, 1212));
                views.setOnClickPendingIntent(R.id.WIDGET_NAVIGATION_LEFT, commandIntent(context, Command.KEY_LEFT, 1213));
                views.setOnClickPendingIntent(R.id.WIDGET_NAVIGATION_RIGHT, commandIntent(context, Command.KEY_RIGHT, 1214));
                views.setOnClickPendingIntent(R.id.WIDGET_NAVIGATION_CENTER, commandIntent(context, Command.KEY_ENTER, 1215));
                views.setImageViewResource(R.id.WIDGET_NAVIGATION_LEFT, R.drawable.ic_widget_left);
                views.setImageViewResource(R.id.WIDGET_NAVIGATION_RIGHT, R.drawable.ic_widget_right);
                views.setImageViewResource(R.id.WIDGET_NAVIGATION_TOP, R.drawable.ic_widget_up);
                views.setImageViewResource(R.id.WIDGET_NAVIGATION_BOTTOM, R.drawable.ic_widget_down);
                views.setImageViewResource(R.id.WIDGET_NAVIGATION_CENTER, R.drawable.ic_widget_ok);

                // Runs only outside mode 4, so in premium mode the title and status keep whatever
                // the layout itself defines.
                applyDeviceStatus(selectedTv, metro_is_connected, views, context);

                // Each command has its own request code from 1202 to 1215. This keeps one
                // PendingIntent per button even if getCommandIntent returns intents that match
                // apart from their extras. A command uses the same code in every layout.
                views.setOnClickPendingIntent(R.id.WIDGET_POWER, commandIntent(context, Command.KEY_POWER, 1202));
                views.setOnClickPendingIntent(R.id.WIDGET_MUTE, commandIntent(context, Command.KEY_MUTE, 1203));
                views.setImageViewResource(R.id.WIDGET_POWER, R.drawable.ic_widget_power);
                views.setImageViewResource(R.id.WIDGET_MUTE, R.drawable.ic_widget_mute);

                // volume
                views.setOnClickPendingIntent(R.id.WIDGET_BACK, commandIntent(context, Command.KEY_RETURN, 1204));
                views.setOnClickPendingIntent(R.id.WIDGET_VOLUME_ADD, commandIntent(context, Command.KEY_VOLUP, 1206));
                views.setOnClickPendingIntent(R.id.WIDGET_VOLUME_SUB, commandIntent(context, Command.KEY_VOLDOWN, 1207));
                views.setOnClickPendingIntent(R.id.WIDGET_PLAY, commandIntent(context, Command.KEY_PLAY, 1208));
                views.setImageViewResource(R.id.WIDGET_VOLUME_VOL, R.drawable.ic_widget_volume);
                views.setImageViewResource(R.id.WIDGET_BACK, R.drawable.ic_widget_back);
                views.setImageViewResource(R.id.WIDGET_VOLUME_ADD, R.drawable.ic_widget_vol_add);
                views.setImageViewResource(R.id.WIDGET_VOLUME_SUB, R.drawable.ic_widget_vol_sub);
                views.setImageViewResource(R.id.WIDGET_PLAY, R.drawable.ic_widget_play);
            }
        } else if (cellsFor(width) > 4 && cellsFor(height) == 2) {
            // Wide and two cells tall: binds the same power, mute, back, volume and play buttons
            // as the large layout, but has no navigation pad.
            views = new RemoteViews(context.getPackageName(), R.layout.widget_controls_2_medium_s);
            if (widget_state_mode == 4) {
                views.setViewVisibility(R.id.WIDGET_CONTENT, View.GONE);
                views.setViewVisibility(R.id.WIDGET_PREMIUM, View.VISIBLE);
                views.setOnClickPendingIntent(R.id.WIDGET_OPEN_PREMIUM, pOpen);
            } else {
                views.setViewVisibility(R.id.WIDGET_CONTENT, View.VISIBLE);
                views.setViewVisibility(R.id.WIDGET_PREMIUM, View.GONE);

                applyDeviceStatus(selectedTv, metro_is_connected, views, context);

                views.setOnClickPendingIntent(R.id.WIDGET_POWER, commandIntent(context, Command.KEY_POWER, 1202));
                views.setOnClickPendingIntent(R.id.WIDGET_MUTE, commandIntent(context, Command.KEY_MUTE, 1203));
                views.setImageViewResource(R.id.WIDGET_POWER, R.drawable.ic_widget_power);
                views.setImageViewResource(R.id.WIDGET_MUTE, R.drawable.ic_widget_mute);

                // volume
                views.setOnClickPendingIntent(R.id.WIDGET_BACK, commandIntent(context, Command.KEY_RETURN, 1204));
                views.setOnClickPendingIntent(R.id.WIDGET_VOLUME_ADD, commandIntent(context, Command.KEY_VOLUP, 1206));
                views.setOnClickPendingIntent(R.id.WIDGET_VOLUME_SUB, commandIntent(context, Command.KEY_VOLDOWN, 1207));
                views.setOnClickPendingIntent(R.id.WIDGET_PLAY, commandIntent(context, Command.KEY_PLAY, 1208));
                views.setImageViewResource(R.id.WIDGET_VOLUME_VOL, R.drawable.ic_widget_volume);
                views.setImageViewResource(R.id.WIDGET_BACK, R.drawable.ic_widget_back);
                views.setImageViewResource(R.id.WIDGET_VOLUME_ADD, R.drawable.ic_widget_vol_add);
                views.setImageViewResource(R.id.WIDGET_VOLUME_SUB, R.drawable.ic_widget_vol_sub);
                views.setImageViewResource(R.id.WIDGET_PLAY, R.drawable.ic_widget_play);
            }
        } else if (cellsFor(width) > 4 && cellsFor(height) >= 3) {
            // Wide and three or four cells tall: binds the same buttons as medium_s.
            views = new RemoteViews(context.getPackageName(), R.layout.widget_controls_2_medium);
            if (widget_state_mode == 4) {
                views.setViewVisibility(R.id.WIDGET_CONTENT, View.GONE);
                views.setViewVisibility(R.id.WIDGET_PREMIUM, View.VISIBLE);
                views.setOnClickPendingIntent(R.id.WIDGET_OPEN_PREMIUM, pOpen);
            } else {
                views.setViewVisibility(R.id.WIDGET_CONTENT, View.VISIBLE);
                views.setViewVisibility(R.id.WIDGET_PREMIUM, View.GONE);

                applyDeviceStatus(selectedTv, metro_is_connected, views, context);

                views.setOnClickPendingIntent(R.id.WIDGET_POWER, commandIntent(context, Command.KEY_POWER, 1202));
                views.setOnClickPendingIntent(R.id.WIDGET_MUTE, commandIntent(context, Command.KEY_MUTE, 1203));
                views.setImageViewResource(R.id.WIDGET_POWER, R.drawable.ic_widget_power);
                views.setImageViewResource(R.id.WIDGET_MUTE, R.drawable.ic_widget_mute);

                // volume
                views.setOnClickPendingIntent(R.id.WIDGET_BACK, commandIntent(context, Command.KEY_RETURN, 1204));
                views.setOnClickPendingIntent(R.id.WIDGET_VOLUME_ADD, commandIntent(context, Command.KEY_VOLUP, 1206));
                views.setOnClickPendingIntent(R.id.WIDGET_VOLUME_SUB, commandIntent(context, Command.KEY_VOLDOWN, 1207));
                views.setOnClickPendingIntent(R.id.WIDGET_PLAY, commandIntent(context, Command.KEY_PLAY, 1208));
                views.setImageViewResource(R.id.WIDGET_VOLUME_VOL, R.drawable.ic_widget_volume);
                views.setImageViewResource(R.id.WIDGET_BACK, R.drawable.ic_widget_back);
                views.setImageViewResource(R.id.WIDGET_VOLUME_ADD, R.drawable.ic_widget_vol_add);
                views.setImageViewResource(R.id.WIDGET_VOLUME_SUB, R.drawable.ic_widget_vol_sub);
                views.setImageViewResource(R.id.WIDGET_PLAY, R.drawable.ic_widget_play);
            }
        } else {
            // Covers every size not matched above; apart from the title and status, only the power
            // button is bound.
            views = new RemoteViews(context.getPackageName(), R.layout.widget_controls_2_small);
            if (widget_state_mode == 4) {
                views.setViewVisibility(R.id.WIDGET_CONTENT, View.GONE);
                views.setViewVisibility(R.id.WIDGET_PREMIUM, View.VISIBLE);
                views.setOnClickPendingIntent(R.id.WIDGET_OPEN_PREMIUM, pOpen);
            } else {
                views.setViewVisibility(R.id.WIDGET_CONTENT, View.VISIBLE);
                views.setViewVisibility(R.id.WIDGET_PREMIUM, View.GONE);

                applyDeviceStatus(selectedTv, metro_is_connected, views, context);

                views.setOnClickPendingIntent(R.id.WIDGET_POWER, commandIntent(context, Command.KEY_POWER, 1202));
                views.setImageViewResource(R.id.WIDGET_POWER, R.drawable.ic_widget_power);
            }
        }

        // Bound after the branch, so even in premium mode this view opens the splash screen,
        // without the p_premium extra.
        views.setOnClickPendingIntent(R.id.WIDGET_OPEN, pOpen2);

        return views;
    }

    /**
     * The TV name is shown only when a TV is selected and its getDevice() is non-null; otherwise
     * the title is empty. The status reads connected only when a TV is selected and isConnected is
     * true, so with no TV the flag is ignored. The status text is upper-cased, and both views are
     * given a transparent background.
     */
    public static void applyDeviceStatus(str_tv selectedTv, boolean isConnected, RemoteViews views, Context context) {
        if (selectedTv != null) {
            if (selectedTv.getDevice() != null) {
                views.setTextViewText(R.id.WIDGET_TITLE, selectedTv.getName());
            } else {
                views.setTextViewText(R.id.WIDGET_TITLE, "");
            }
            if (isConnected) {
                views.setTextViewText(R.id.WIDGET_STATUS, context.getString(R.string.widget2_connected).toUpperCase());
            } else {
                views.setTextViewText(R.id.WIDGET_STATUS, context.getString(R.string.widget2_disconnected).toUpperCase());
            }
        } else {
            views.setTextViewText(R.id.WIDGET_TITLE, "");
            views.setTextViewText(R.id.WIDGET_STATUS, context.getString(R.string.widget2_disconnected).toUpperCase());
        }
        views.setInt(R.id.WIDGET_TITLE, "setBackgroundColor", Color.TRANSPARENT);
        views.setInt(R.id.WIDGET_STATUS, "setBackgroundColor", Color.TRANSPARENT);
    }

    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // Reads the stored options from the manager instead of newOptions. A missing size key
        // yields 0, which cellsFor maps to 1 cell, so that widget gets the small layout.
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        appWidgetManager.updateAppWidget(appWidgetId, buildViews(context, options.getInt("appWidgetMinWidth"), options.getInt("appWidgetMinHeight")));
        Log.d("WidgetControlsMaterial", "onAppWidgetOptionsChanged " + appWidgetId);
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public final void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        Log.d("WidgetControlsMaterial", "onDeleted "+Arrays.toString(appWidgetIds));
    }

    @Override
    public final void onDisabled(Context context) {
        super.onDisabled(context);
        Log.d("WidgetControlsMaterial", "onDisabled");
    }

    @Override
    public final void onEnabled(Context context) {
        super.onEnabled(context);
        Log.d("WidgetControlsMaterial", "onEnabled");
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        ComponentName component = new ComponentName(context, WidgetControlsMaterial.class);
        // Rebuilds every widget id registered to this provider, not only the ids passed in, each
        // with its own stored minimum size, so widgets of different sizes receive different
        // layouts.
        for (int id: appWidgetManager.getAppWidgetIds(component)) {
            Bundle options = appWidgetManager.getAppWidgetOptions(id);
            appWidgetManager.updateAppWidget(id, buildViews(context, options.getInt("appWidgetMinWidth"), options.getInt("appWidgetMinHeight")));
        }

        Log.d("WidgetControlsMaterial", "onUpdate "+ Arrays.toString(appWidgetIds));
    }
}
