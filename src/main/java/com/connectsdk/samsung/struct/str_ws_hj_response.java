package com.connectsdk.samsung.struct;

import com.google.gson.JsonElement;

/**
 * An H/J socket.io event; args holds the encrypted body as a list of byte values, sent either as
 * a string or as an array.
 */
public class str_ws_hj_response {
    private String name;
    private JsonElement args;

    public String getArgs() {
        if (args == null) return null;
        return args.isJsonPrimitive() ? args.getAsString() : args.toString();
    }
}
