package com.connectsdk.samsung.struct;

/**
 * Launches an app on the TV over the socket: native apps (type 4) by NATIVE_LAUNCH, the others by
 * DEEP_LINK.
 */
public class str_ws_send_cmd_launch_app {
    private final String method = "ms.channel.emit";
    private final Params params;

    public str_ws_send_cmd_launch_app(str_app_data_item app) {
        params = new Params(app);
    }

    static class Params {
        private final String event = "ed.apps.launch";
        private final String to = "host";
        private final Data data;

        Params(str_app_data_item app) {
            data = new Data(app);
        }
    }

    static class Data {
        private final String appId;
        private final String action_type;

        Data(str_app_data_item app) {
            appId = app.getAppId();
            action_type = app.getApp_type() == 4 ? "NATIVE_LAUNCH" : "DEEP_LINK";
        }
    }
}
