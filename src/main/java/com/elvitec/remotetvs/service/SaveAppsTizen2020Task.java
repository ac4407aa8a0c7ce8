/*
 * Runs the same load-and-save flow as SaveAppsTask, through Tizen2020AppsCallback. The constructor
 * launches a LoadAppsTask on the thread pool, with itself as the callback. The result handlers
 * then update the worker's preferences, shortcuts, notification and widget. A result that arrives
 * while connected also records the Tizen type as TIZEN_2020, but only when getTizen() still
 * reports TIZEN_UNKNOWN. A type already stored, such as TIZEN_2016_2019 written by
 * TvWebSocket.onApps, is left as it is.
 */
package com.elvitec.remotetvs.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.bosphere.filelogger.FL;
import com.connectsdk.samsung.struct.str_app_data_item;
import com.connectsdk.samsung.struct.str_tv;
import com.elvitec.remotetvs.util.AppLauncher;
import com.elvitec.remotetvs.utils.Preferences;

import java.util.List;

class SaveAppsTizen2020Task extends Tizen2020AppsCallback {

    final WorkerSamsungTV worker;
    final str_tv currentTv;

    public SaveAppsTizen2020Task(WorkerSamsungTV worker, Context context, String mac, String wol, String tvMac, String tvIpAddress, boolean enableResize, str_tv tv) {
        this.worker = worker;
        this.currentTv = tv;
        new LoadAppsTask(context, mac, wol, tvMac, tvIpAddress, enableResize, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onPostExecute(List<str_app_data_item> hotApps) {
        if (worker.webSocket.getCurrentTv() != null && worker.webSocket.isConnect() && worker.webSocket.isConnectWs()) {
            try {
                // Tizen type not determined yet
                if (worker.preferences.getTizen() == Preferences.TIZEN_UNKNOWN) {
                    // Writes the raw "pref_tizen" key in "pref.dat" directly rather than through a
                    // Preferences setter. apply() commits asynchronously, so the value lands in
                    // memory at once and reaches disk later.
                    SharedPreferences preferences = worker.preferences.context.getSharedPreferences("pref.dat", Context.MODE_PRIVATE);
                    preferences.edit().putInt("pref_tizen", Preferences.TIZEN_2020).apply();
                    FL.d("WorkerSamsungTV", "set tizen type: TIZEN_2020");
                }
                worker.preferences.setApps(currentTv.getId(), hotApps);
                worker.preferences.setAppsLoading(false, false);
                // Passes true for shortcuts, where SaveAppsTask passes false.
                worker.addShortcut(hotApps, true);
                worker.refreshNotification();
                AppLauncher.updateWidget(worker.getApplicationContext());

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reset even when the try failed, so a new load is not blocked.
            worker.appsProgress = false;

        } else {
            Log.i("WorkerSamsungTV", "saveApps: tv is off.");
            FL.d("WorkerSamsungTV", "saveApps: tv is off.");
            worker.preferences.setAppsLoading(false, false);
            AppLauncher.updateWidget(worker.getApplicationContext());
            worker.appsProgress = false;
        }
    }

    @Override
    public void onPostHot(List<str_app_data_item> hotApps) {
        try {
            // Runs without a connection check, so hot apps are stored and shortcut even if the TV
            // has gone off.
            worker.preferences.saveHotApps(currentTv.getId(), hotApps);
            worker.addShortcut(hotApps, true);
            AppLauncher.updateWidget(worker.getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
