package com.connectsdk.samsung.struct;

/**
 * ms.channel.connect: the TV accepted the connection and may hand out a token for the next one.
 */
public class str_ws_channel_connect extends str_ws {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private String id;
        private String token;

        public String getToken() {
            return token;
        }
    }
}
