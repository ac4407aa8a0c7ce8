package com.elvitec.remotetvs.adapter;

import android.app.Activity;

import com.connectsdk.device.ConnectableDevice;

import java.util.List;

/**
 * The devices the wizard found that are no supported TV, by name.
 */
public abstract class AdapterTutorialDevicesNotSupport extends AdapterTutorialList<ConnectableDevice> {

    public AdapterTutorialDevicesNotSupport(Activity activity, List<ConnectableDevice> items) {
        super(items);
    }

    @Override
    String name(ConnectableDevice device) {
        return device.getFriendlyName();
    }
}
