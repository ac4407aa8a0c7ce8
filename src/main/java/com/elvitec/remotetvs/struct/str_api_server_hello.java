package com.elvitec.remotetvs.struct;

/**
 * An answer of the pairing server: the TV address template to call next and the body to send it,
 * or, at the end, the session's AES key.
 */
public class str_api_server_hello {
    private String url;
    private String data;
    private String key;

    public String getUrl() {
        return url;
    }

    public String getData() {
        return data;
    }

    public String getKey() {
        return key;
    }
}
