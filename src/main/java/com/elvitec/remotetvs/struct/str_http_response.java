package com.elvitec.remotetvs.struct;

/**
 * An HTTP answer: its status code (0 when the call failed) and its body.
 */
public class str_http_response {
    private final int code;
    private final String data;

    public str_http_response(int code, String data) {
        this.code = code;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public String getData() {
        return data;
    }
}
