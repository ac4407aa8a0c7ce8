/*
 * Receives an alarm broadcast and, when its "id_alarm" extra is 10, runs the sleep command through
 * AppLauncher with this receiver's Handler; any other id, or a missing one (read as -1), does
 * nothing.
 */
package com.elvitec.remotetvs.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.elvitec.remotetvs.util.AppLauncher;

public class TimeAlarm extends BroadcastReceiver {
    public final Handler handler = new Handler();

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        Log.i("TimeAlarm", "TimeAlarm");
        // Any exception from reading the intent or running the command is printed, not rethrown.
        try {
            final int param_id = intent.getIntExtra("id_alarm", -1);
            if (param_id == 10) {
                Log.i("TimeAlarm", "Sleep cmd");
                AppLauncher.runSleepCommand(context, handler);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
