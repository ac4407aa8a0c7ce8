/*
 * Builds one registerPush request. The uuid goes into param1 and the plugin name is chosen by the
 * caller. Register each plugin with its own instance.
 */
package com.connectsdk.samsung.struct;

/**
 * The H/J registerPush body for one plugin (RemoteControl or SecondTv).
 */
public class str_data_init {
    private final String method = "POST";
    private final Body body;

    public str_data_init(String uuid, String plugin) {
        body = new Body(uuid, plugin);
    }

    static class Body {
        private final String plugin;
        private final String api = "registerPush";
        private final String version = "1.000";
        private final String param1;

        Body(String uuid, String plugin) {
            this.param1 = uuid;
            this.plugin = plugin;
        }
    }
}
