package com.connectsdk.samsung.struct;

/**
 * The decrypted body of an H/J reply: which plugin and call it answers.
 */
public class str_ws_hj_response_decrypt {
    private String plugin;
    private String api;

    public String getPlugin() {
        return plugin;
    }

    public String getApi() {
        return api;
    }
}
