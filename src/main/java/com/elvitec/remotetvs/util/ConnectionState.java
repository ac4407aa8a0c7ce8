package com.elvitec.remotetvs.util;

import android.content.Context;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.elvitec.remotetvs.service.WorkerSamsungTV;
import com.elvitec.remotetvs.utils.Preferences;

import java.util.List;

/**
 * Whether WorkerSamsungTV runs and holds the TV, and starting it. The worker is unique work named
 * and tagged "WorkerSamsungTV".
 */
public class ConnectionState {

    public static final String WORK_NAME = "WorkerSamsungTV";

    public static boolean isWorkerRunning(Context context) {
        try {
            List<WorkInfo> infos = WorkManager.getInstance(context).getWorkInfosForUniqueWork(WORK_NAME).get();
            for (WorkInfo info : infos) {
                if (info.getState() == WorkInfo.State.RUNNING) return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The worker listens and the TV answered it.
     */
    public static boolean isConnected(Context context) {
        Preferences preferences = new Preferences(context);
        return isWorkerRunning(context) && preferences.getWorkerActive() && preferences.getAppPower();
    }

    /**
     * Starts the worker, unless it already runs; it then connects to the current or default TV.
     */
    public static void reconnect(Context context) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(WorkerSamsungTV.class).addTag(WORK_NAME).build();
        WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.KEEP, request);
    }
}
