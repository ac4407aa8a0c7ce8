package com.elvitec.remotetvs.service;

import android.os.AsyncTask;

import com.elvitec.remotetvs.util.AppLauncher;
import com.elvitec.remotetvs.utils.Api;
import com.stealthcopter.networktools.WakeOnLan;

/**
 * Wakes the TV: sends the Wake-on-LAN packet for its MAC, then asks http://ip:8001/api/v2/ once a
 * second, up to ten times, until the TV answers. The callback learns whether it did.
 */
public class TurnOnRequestTask extends AsyncTask<Void, Void, Boolean> {
    private final String ip;
    private final String tvMac;
    private final AppLauncher callback;

    public TurnOnRequestTask(String ip, String mac, String tvMac, AppLauncher callback) {
        this.ip = ip;
        this.tvMac = tvMac;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            WakeOnLan.sendWakeOnLan("255.255.255.255", tvMac.toUpperCase());
            for (int i = 0; i < 10; i++) {
                if (Api.getSamsungTvInfo(ip).isSamsung()) return true;
                Thread.sleep(1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean status) {
        callback.onPostExecute(status);
    }
}
