/*
 * Receives mute changes from the ConnectSDK subscription that DeviceConnectListener sets up, and
 * reaches the service through that listener.
 */
package com.elvitec.remotetvs.service;

import android.content.Intent;
import android.util.Log;

import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.command.ServiceCommandError;

class MuteSubscriptionListener implements VolumeControl.MuteListener {

    private final DeviceConnectListener listener;

    MuteSubscriptionListener(DeviceConnectListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(Boolean object) {
        Log.i("ServiceApp", "mute: " + object);
        // Each update is stored as the current mute state and then broadcast as "tv_mute", with
        // the value in "p_mute", so the UI can follow it.
        listener.app.preferences.setCurMute(object);
        Intent mIntent = new Intent("action_tv");
        mIntent.putExtra("command", "tv_mute");
        mIntent.putExtra("p_mute", object);
        listener.app.sendBroadcast(mIntent);
    }

    @Override
    public void onError(ServiceCommandError error) {
        Log.e("ServiceApp", "subscribeMute onError", error);
    }
}
