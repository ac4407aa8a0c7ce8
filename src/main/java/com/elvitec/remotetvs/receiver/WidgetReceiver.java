/*
 * Handles widget broadcasts selected by the "cmd" extra: "cmd_main_mode" stores the "p_mode" value
 * as the main mode, and "cmd_key" forwards a serialized Command key toward the TV. Each branch
 * writes the main mode to Preferences and then calls refreshWidget. A widget press by a
 * non-premium user sets mode 4 and schedules a TvTask ten seconds later instead of sending the
 * key.
 */
package com.elvitec.remotetvs.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import androidx.work.WorkManager;

import com.connectsdk.samsung.old.Command;
import com.elvitec.remotetvs.util.AppLauncher;
import com.elvitec.remotetvs.utils.Preferences;
import com.elvitec.remotetvs.util.ConnectionState;
import com.elvitec.remotetvs.service.TvTask;

public class WidgetReceiver extends BroadcastReceiver {
    public static final int DEFAULT_VALUE = 0;

    /**
     * Asks every placed widget, of the four kinds, to redraw. Swallows any failure.
     */
    public static void refreshWidget(final Context context) {
        try {
            Log.i("WidgetReceiver", "refreshWidget");
            AppLauncher.updateWidget(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        String command = intent.getStringExtra("cmd");
        // Broadcasts without a "cmd" extra are ignored, and a command string that matches no case
        // falls through the switch with no effect.
        if (command == null) return;
        final Handler handler = new Handler();
        final Preferences preferences = new Preferences(context);
        Log.i("WidgetReceiver", "cmd: " + command);
        switch (command) {
            case "cmd_main_mode":
                // The mode defaults to 1 when the "p_mode" extra is absent.
                final int mode = intent.getIntExtra("p_mode", 1);
                preferences.setMainMode(mode);
                refreshWidget(context);
                break;
            case "cmd_key":
                final Command key = (Command) intent.getSerializableExtra("p_key");
                // A missing "p_widget" extra reads as false, which counts as a press not from a
                // widget.
                boolean isWidget = intent.getBooleanExtra("p_widget", false);
                Log.i("WidgetReceiver", "key: " + key.getCommand() + " | isWidget: " + isWidget);

                // Only a widget press by a non-premium user takes this path; presses not from a
                // widget skip the premium check entirely.
                if (isWidget && !preferences.getPremium()) {
                    preferences.setMainMode(4);
                    refreshWidget(context);
                    // The TvTask, given mode 1, runs on this Handler after 10000 ms (ten seconds);
                    // the pressed key itself is dropped.
                    handler.postDelayed(new TvTask(preferences, context, 1), 10000);
                    return;
                }
                // Premium widget presses and presses not from a widget reset the mode to 1 before
                // the key is sent.
                preferences.setMainMode(1);
                refreshWidget(context);
                // When disconnected, pending "WorkerSamsungTV" work is cancelled before
                // reconnecting. The key then goes to WidgetCommandTask after one second instead of
                // being sent now.
                if (!ConnectionState.isConnected(context)) {
                    WorkManager.getInstance(context).cancelAllWorkByTag("WorkerSamsungTV");
                    ConnectionState.reconnect(context);
                    handler.postDelayed(new WidgetCommandTask(context, key), 1000);
                } else
                    AppLauncher.sendWidgetCommand(context, key);
                break;
        }
    }
}
