/*
 * Stand-in for Connect SDK (com.connectsdk), which no registry serves here: only the members the
 * app calls. Volume and mute reports of a device.
 */
package com.connectsdk.service.capability;

import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;

public interface VolumeControl {
    ServiceSubscription<VolumeListener> subscribeVolume(VolumeListener listener);

    ServiceSubscription<MuteListener> subscribeMute(MuteListener listener);

    interface VolumeListener {
        void onSuccess(Float volume);

        void onError(ServiceCommandError error);
    }

    interface MuteListener {
        void onSuccess(Boolean mute);

        void onError(ServiceCommandError error);
    }
}
