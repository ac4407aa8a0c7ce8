/*
 * Stand-in for Connect SDK (com.connectsdk), which no registry serves here: only the members the
 * app calls. The app a launch started: the app id and where the device reports it running.
 */
package com.connectsdk.service.sessions;

public class LaunchSession {
    private final String appId;
    private final String location;

    public LaunchSession(String appId, String location) {
        this.appId = appId;
        this.location = location;
    }

    public String getAppId() {
        return appId;
    }

    public String getLocation() {
        return location;
    }
}
