/*
 * Receives volume changes from the ConnectSDK subscription that DeviceConnectListener sets up, and
 * reaches the service through that listener.
 */
package com.elvitec.remotetvs.service;

import android.content.Intent;
import android.util.Log;

import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.command.ServiceCommandError;

class VolumeSubscriptionListener implements VolumeControl.VolumeListener {

    private final DeviceConnectListener listener;

    VolumeSubscriptionListener(DeviceConnectListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(Float object) {
        Log.i("ServiceApp", "VOL: " + object);
        // Each update is stored as the current volume and then broadcast as "tv_vol", with the
        // value in "p_vol", so the UI can follow it.
        listener.app.preferences.setCurVolume(object);
        Intent mIntent = new Intent("action_tv");
        mIntent.putExtra("command", "tv_vol");
        mIntent.putExtra("p_vol", object);
        listener.app.sendBroadcast(mIntent);
    }

    @Override
    public void onError(ServiceCommandError error) {
        Log.e("ServiceApp", "subscribeVolume onError", error);
    }
}
