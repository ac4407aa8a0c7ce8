/*
 * A second widget provider with no layout logic of its own. On update and on resize it rebuilds
 * its widgets through WidgetControlsMaterial.buildViews, passing each widget's stored minimum
 * width and height. The layout therefore depends only on the widget's size and the shared
 * preferences, not on which provider hosts it. The remaining callbacks just call super and log.
 */
package com.elvitec.remotetvs.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;

public class WidgetControlsMaterialMedium extends AppWidgetProvider {

    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // Uses the manager's stored options rather than newOptions; a widget with no size keys
        // reaches buildViews as 0 x 0 and gets the small layout.
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        appWidgetManager.updateAppWidget(appWidgetId, WidgetControlsMaterial.buildViews(context, options.getInt("appWidgetMinWidth"), options.getInt("appWidgetMinHeight")));
        Log.d("WidgetControlsMaterialM", "onAppWidgetOptionsChanged " + appWidgetId);
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public final void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        Log.d("WidgetControlsMaterialM", "onDeleted "+Arrays.toString(appWidgetIds));
    }

    @Override
    public final void onDisabled(Context context) {
        super.onDisabled(context);
        Log.d("WidgetControlsMaterialM", "onDisabled");
    }

    @Override
    public final void onEnabled(Context context) {
        super.onEnabled(context);
        Log.d("WidgetControlsMaterialM", "onEnabled");
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        ComponentName component = new ComponentName(context, WidgetControlsMaterialMedium.class);
        // Looks up ids through this class's ComponentName, so only widgets of this provider are
        // refreshed, whatever ids the callback received, and each is sized separately.
        for (int id: appWidgetManager.getAppWidgetIds(component)) {
            Bundle options = appWidgetManager.getAppWidgetOptions(id);
            appWidgetManager.updateAppWidget(id, WidgetControlsMaterial.buildViews(context, options.getInt("appWidgetMinWidth"), options.getInt("appWidgetMinHeight")));
        }

        Log.d("WidgetControlsMaterialM", "onUpdate "+ Arrays.toString(appWidgetIds));
    }
}
