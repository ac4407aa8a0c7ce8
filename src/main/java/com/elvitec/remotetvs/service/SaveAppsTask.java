/*
 * Loads a TV's apps in the background and writes the results into the worker's state. The
 * constructor immediately starts a LoadAppsTask on the shared thread pool, with this object as its
 * callback. The app list is saved only while the worker's socket still has a current TV and both
 * connection checks pass. Otherwise it is dropped, and only the loading flag, the widget and
 * worker.appsProgress are reset.
 */
package com.elvitec.remotetvs.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.bosphere.filelogger.FL;
import com.connectsdk.samsung.struct.str_app_data_item;
import com.connectsdk.samsung.struct.str_tv;
import com.elvitec.remotetvs.util.AppLauncher;

import java.util.List;

/**
 * Keeps the TV captured at construction, so results are stored under that TV's id even if the
 * socket's current TV has changed since.
 */
class SaveAppsTask extends AppsCallback {

    final WorkerSamsungTV worker;
    final str_tv currentTv;

    public SaveAppsTask(WorkerSamsungTV worker, Context context, String mac, String wol, String tvMac, String tvIpAddress, boolean enableResize, str_tv tv) {
        this.worker = worker;
        this.currentTv = tv;

        new LoadAppsTask(context, mac, wol, tvMac, tvIpAddress, enableResize, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onPostExecute(List<str_app_data_item> hotApps) {
        if (worker.webSocket.getCurrentTv() != null && worker.webSocket.isConnect() && worker.webSocket.isConnectWs()) {
            try {
                worker.preferences.setApps(currentTv.getId(), hotApps);
                worker.preferences.setAppsLoading(false, false);
                // Shortcuts are built with false here, while SaveAppsTizen2020Task passes true.
                worker.addShortcut(hotApps, false);
                worker.refreshNotification();
                AppLauncher.updateWidget(worker.getApplicationContext());

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared outside the try, so a failure while saving or refreshing still lets the
            // worker start another load.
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
            worker.preferences.saveHotApps(currentTv.getId(), hotApps);
            // Hot apps are saved and turned into shortcuts without any connection check, unlike
            // onPostExecute.
            worker.addShortcut(hotApps, false);
            AppLauncher.updateWidget(worker.getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
