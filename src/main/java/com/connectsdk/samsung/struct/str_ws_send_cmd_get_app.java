package com.connectsdk.samsung.struct;

/**
 * Asks the TV for its installed apps (answered by ed.installedApp.get).
 */
public class str_ws_send_cmd_get_app {
    private final String method = "ms.channel.emit";
    private final Params params = new Params();

    static class Params {
        private final String event = "ed.installedApp.get";
        private final String to = "host";
    }
}
