/*
 * Builds the emit that asks the host for one icon. The path is nested as params.data.iconPath. The
 * image comes back later as a separate ed.apps.icon event, not as a return value.
 */
package com.connectsdk.samsung.struct;

/**
 * Asks the TV for one app icon (answered by ed.apps.icon).
 */
public class str_ws_send_cmd_get_app_icon {
    private final String method = "ms.channel.emit";
    private final Params params;

    public str_ws_send_cmd_get_app_icon(String iconPath) {
        params = new Params(iconPath);
    }

    static class Params {
        private final String event = "ed.apps.icon";
        private final String to = "host";
        private final Data data;

        Params(String iconPath) {
            data = new Data(iconPath);
        }
    }

    static class Data {
        private final String iconPath;

        Data(String iconPath) {
            this.iconPath = iconPath;
        }
    }
}
