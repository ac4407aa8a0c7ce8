package com.connectsdk.samsung.struct;

/**
 * The decrypted answer to GetDUID.
 */
public class str_ws_hj_duid extends str_ws_hj_response_decrypt {
    private String result;

    public String getResult() {
        return result;
    }
}
