package com.connectsdk.samsung.struct;

/**
 * The H/J call that asks the TV for its DUID.
 */
public class str_data_guid {
    private final String method = "POST";
    private final Body body = new Body();

    static class Body {
        private final String plugin = "NNavi";
        private final String api = "GetDUID";
        private final String version = "1.000";
    }
}
