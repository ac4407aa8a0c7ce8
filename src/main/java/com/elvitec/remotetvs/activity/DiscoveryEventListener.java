/*
 * Sorts what ConnectSDK discovery finds for the setup wizard. Added and updated devices both go to
 * probe. probe records the address in the activity's shared set before it starts the info request,
 * so a device that is reported again is not asked twice. When the reply comes, it is dropped if
 * the wizard is finishing. Otherwise the result goes into one of the activity's two lists and a
 * broadcast tells the wizard.
 */
package com.elvitec.remotetvs.activity;

import com.bosphere.filelogger.FL;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.samsung.struct.str_tv;
import com.connectsdk.service.command.ServiceCommandError;
import com.elvitec.remotetvs.async.AsyncGetSamsungTvInfo;
import com.elvitec.remotetvs.util.AppLauncher;

/**
 * The wizard's discovery: each device found is asked for its Samsung TV info. A TV joins the
 * wizard's TVs and "find" is broadcast on action_tv; any other device joins the not supported list
 * and "not_support" is broadcast. Each address is asked once.
 */
public class DiscoveryEventListener implements DiscoveryManagerListener {
    private final ActivityTutorial activity;

    public DiscoveryEventListener(ActivityTutorial activity) {
        this.activity = activity;
    }

    @SuppressWarnings("unchecked")
    private void probe(ConnectableDevice device) {
        // The address is recorded before any reply comes. A repeat report that arrives while a
        // request is still running is therefore skipped. A probe that fails is never retried,
        // because its address stays in the set.
        if (activity.probedAddresses.contains(device.getIpAddress())) return;
        activity.probedAddresses.add(device.getIpAddress());
        FL.d("DiscoveryEventListener", "probe " + device.getFriendlyName() + " " + device.getIpAddress());
        new AsyncGetSamsungTvInfo(activity, device.getIpAddress()) {
            @Override
            public void onPostExecute(str_tv tv) {
                // The reply can arrive after the wizard has closed, so it is ignored then.
                if (activity.isFinishing()) return;
                if (tv.isSamsung()) {
                    activity.samsungDevices.add(tv);
                    AppLauncher.broadcastTv(activity, "find");
                } else {
                    // For unsupported devices the ConnectSDK device is kept, not the str_tv.
                    activity.discoveredDevices.add(device);
                    AppLauncher.broadcastTv(activity, "not_support");
                }
            }
        };
    }

    @Override
    public void onDeviceAdded(DiscoveryManager manager, ConnectableDevice device) {
        probe(device);
    }

    @Override
    public void onDeviceUpdated(DiscoveryManager manager, ConnectableDevice device) {
        probe(device);
    }

    /**
     * Devices that leave the network stay in the lists, and their addresses stay marked as probed.
     */
    @Override
    public void onDeviceRemoved(DiscoveryManager manager, ConnectableDevice device) {
    }

    @Override
    public void onDiscoveryFailed(DiscoveryManager manager, ServiceCommandError error) {
        // The failure is only logged; the wizard is not told.
        FL.d("DiscoveryEventListener", "discovery failed: " + error.getMessage());
    }
}
