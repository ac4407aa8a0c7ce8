/*
 * Stand-in for Connect SDK (com.connectsdk), which no registry serves here: only the members the
 * app calls. Launching apps.
 */
package com.connectsdk.service.capability;

import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.sessions.LaunchSession;

public interface Launcher {
    String Application = "Launcher.App";
    String Netflix = "Launcher.Netflix";
    String YouTube = "Launcher.YouTube";

    interface AppLaunchListener {
        void onSuccess(LaunchSession launchSession);

        void onError(ServiceCommandError error);
    }
}
