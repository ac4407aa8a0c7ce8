package com.elvitec.remotetvs.util;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.connectsdk.samsung.old.Command;
import com.connectsdk.samsung.struct.str_app_data_item;
import com.elvitec.remotetvs.receiver.WidgetReceiver;
import com.elvitec.remotetvs.utils.Preferences;
import com.elvitec.remotetvs.widget.WidgetControls;
import com.elvitec.remotetvs.widget.WidgetControlsMaterial;
import com.elvitec.remotetvs.widget.WidgetControlsMaterialMedium;
import com.elvitec.remotetvs.widget.WidgetControlsMaterialSmall;

/**
 * Hands commands to WorkerSamsungTV, which listens for the a_worker_samsung_tv broadcast while it
 * runs. A command for a worker that does not run starts it first and follows once it listens.
 * Subclasses receive the result of a background task in onPostExecute.
 */
public class AppLauncher {

    public static final String ACTION_WORKER = "a_worker_samsung_tv";

    public void onPostExecute(Boolean status) {
    }

    private static Intent workerIntent(Context context, String cmd) {
        Intent intent = new Intent(ACTION_WORKER);
        intent.setPackage(context.getPackageName());
        intent.putExtra("cmd", cmd);
        return intent;
    }

    private static void toWorker(Context context, Intent intent, Handler handler) {
        if (!ConnectionState.isWorkerRunning(context)) ConnectionState.reconnect(context);
        deliver(context, intent, handler, 40);
    }

    private static void toWorker(Context context, Intent intent) {
        toWorker(context, intent, new Handler(Looper.getMainLooper()));
    }

    /**
     * Sends the command once the worker listens, checking every 250 ms, at most tries times.
     */
    private static void deliver(Context context, Intent intent, Handler handler, int tries) {
        if (new Preferences(context).getWorkerActive()) {
            context.sendBroadcast(intent);
        } else if (tries > 0) {
            handler.postDelayed(() -> deliver(context, intent, handler, tries - 1), 250);
        }
    }

    /**
     * The broadcast a widget button sends to WidgetReceiver for a key.
     */
    public static Intent getCommandIntent(Context context, Command command) {
        Intent intent = new Intent(context, WidgetReceiver.class);
        intent.setPackage(context.getPackageName());
        intent.putExtra("cmd", "cmd_key");
        intent.putExtra("p_key", command);
        intent.putExtra("p_widget", true);
        return intent;
    }

    /**
     * A key pressed on a widget.
     */
    public static void sendWidgetCommand(Context context, Command command) {
        Intent intent = workerIntent(context, "cmd_key");
        intent.putExtra("p_key", command);
        intent.putExtra("p_widget", true);
        toWorker(context, intent);
    }

    /**
     * A key sent from the watch.
     */
    public static void sendWearCommand(Context context, Command command) {
        Intent intent = workerIntent(context, "cmd_key");
        intent.putExtra("p_key", command);
        intent.putExtra("p_widget", false);
        toWorker(context, intent);
    }

    /**
     * Launches a saved app of the current TV.
     */
    public static void launchApp(Context context, str_app_data_item app) {
        Intent intent = workerIntent(context, "cmd_app_open");
        intent.putExtra("p_app", app);
        toWorker(context, intent);
    }

    /**
     * Launches an app by its DIAL name ("netflix", "amazon").
     */
    public static void launchDial(Context context, String name) {
        Intent intent = workerIntent(context, "cmd_app_open_hj");
        intent.putExtra("p_app", name);
        toWorker(context, intent);
    }

    /**
     * The sleep timer ran out: the worker switches off the TV saved for sleep.
     */
    public static void runSleepCommand(Context context, Handler handler) {
        toWorker(context, workerIntent(context, "cmd_sleep"), handler);
    }

    /**
     * Redraws every placed widget of the four kinds.
     */
    public static void updateWidget(Context context) {
        Class<?>[] providers = {WidgetControls.class, WidgetControlsMaterial.class, WidgetControlsMaterialMedium.class, WidgetControlsMaterialSmall.class};
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (Class<?> provider : providers) {
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, provider));
            if (ids != null && ids.length > 0) {
                Intent intent = new Intent(context, provider);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                context.sendBroadcast(intent);
            }
        }
    }

    /**
     * Tells the app's screens on action_tv: the command extra.
     */
    public static void broadcastTv(Context context, String command) {
        Intent intent = new Intent("action_tv");
        intent.setPackage(context.getPackageName());
        intent.putExtra("command", command);
        context.sendBroadcast(intent);
    }

    private static void notifyTv(Context context, String command) {
        broadcastTv(context, command);
        updateWidget(context);
    }

    /**
     * The TV's socket closed: the screens and widgets show it off.
     */
    public static void notifyTvOff(Context context) {
        notifyTv(context, "disconnect");
    }

    /**
     * The TV or its state changed: the screens and widgets show it anew.
     */
    public static void notifyTvUpdate(Context context) {
        notifyTv(context, "update");
    }
}
