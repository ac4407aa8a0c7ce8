/*
 * Builds the body of one H/J remote key press. Only the DUID and the key change between instances.
 * The plugin, the call, the Click action and the false param4 are the same every time.
 */
package com.connectsdk.samsung.struct;

/**
 * An H/J remote key: param1 is the TV's DUID, param3 the key.
 */
public class str_data_hj {
    private final String method = "POST";
    private final Body body;

    /**
     * Both values are passed through unchanged, with no check for null or empty.
     */
    public str_data_hj(String duid, String key) {
        body = new Body(duid, key);
    }

    static class Body {
        private final String plugin = "RemoteControl";
        private final String param1;
        private final String param2 = "Click";
        private final String param3;
        private final boolean param4 = false;
        private final String api = "SendRemoteKey";
        private final String version = "1.000";

        Body(String duid, String key) {
            this.param1 = duid;
            this.param3 = key;
        }
    }
}
