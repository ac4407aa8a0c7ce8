/*
 * Sends a wake request to a TV by running a TurnOnRequestTask on the thread pool at construction.
 * The Boolean result it hands back is ignored.
 */
package com.elvitec.remotetvs.service;

import android.os.AsyncTask;

import com.elvitec.remotetvs.util.AppLauncher;

class TurnOnTask extends AppLauncher {

    final WorkerSamsungTV worker;

    public TurnOnTask(WorkerSamsungTV worker, String ip, String mac, String tvMac) {
        this.worker = worker;
        new TurnOnRequestTask(ip, mac, tvMac, this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onPostExecute(Boolean status) {
    }
}
