/*
 * Listens to a ConnectSDK device that ServiceApp.connect links, and once the device is ready it
 * subscribes to the TV's volume and mute state. Both subscriptions are stored back in the service
 * so that connect and deviceDisconnect can cancel them. Disconnects and connection failures are
 * only logged, and capability changes and pairing requests are ignored.
 */
package com.elvitec.remotetvs.service;

import android.util.Log;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.command.ServiceCommandError;

import java.util.List;

class DeviceConnectListener implements ConnectableDeviceListener {

    /**
     * Shared with the two subscription listeners, which reach the service's preferences and
     * broadcasts through it.
     */
    final ServiceApp app;

    DeviceConnectListener(ServiceApp app) {
        this.app = app;
    }

    @Override
    public void onDeviceReady(ConnectableDevice device) {
        Log.i("ServiceApp", "onDeviceReady: " + device.getFriendlyName() + ", " + device.getIpAddress());
        // Each subscription needs a capabilities list and the matching capability, so a TV that
        // lacks one leaves that field unchanged and only the supported updates arrive.
        if (device.getCapabilities() != null && device.hasCapability("VolumeControl.Subscribe")) {
            this.app.serviceVolume = device.getCapability(VolumeControl.class).subscribeVolume(new VolumeSubscriptionListener(this));
        }
        if (device.getCapabilities() != null && device.hasCapability("VolumeControl.Mute.Subscribe")) {
            this.app.serviceMute = device.getCapability(VolumeControl.class).subscribeMute(new MuteSubscriptionListener(this));
        }
    }

    @Override
    public void onDeviceDisconnected(ConnectableDevice device) {
        Log.i("ServiceApp", "mDevice onDeviceDisconnected: " + device.getFriendlyName() + ", " + device.getIpAddress());
    }

    @Override
    public void onCapabilityUpdated(ConnectableDevice device, List<String> added, List<String> removed) {
    }

    @Override
    public void onConnectionFailed(ConnectableDevice device, ServiceCommandError error) {
        Log.e("ServiceApp", "mDevice ConnectableDevice: " + device.getFriendlyName() + ", " + device.getIpAddress(), error);
    }

    @Override
    public void onPairingRequired(ConnectableDevice device, DeviceService service, DeviceService.PairingType pairingType) {
    }
}
