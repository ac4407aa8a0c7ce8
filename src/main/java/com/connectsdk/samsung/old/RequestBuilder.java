package com.connectsdk.samsung.old;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Packets of the legacy remote protocol on port 55000. A string is its length as two chars (low,
 * high) followed by its chars; values are sent base64 encoded.
 */
public class RequestBuilder {

    private static final String APP_STRING = "iphone.iapp.samsung";
    private static final String TV_APP_STRING = "iphone..iapp.samsung";

    private final String appId;
    private final String name;
    private final String ip;

    public RequestBuilder(String appId, String name, String ip) {
        this.appId = appId;
        this.name = name;
        this.ip = ip;
    }

    private static String base64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private static String str(String s) {
        return "" + (char) (s.length() & 0xff) + (char) ((s.length() >> 8) & 0xff) + s;
    }

    /**
     * Registration: the phone's address, its id and its name.
     */
    public String getFirstPart() {
        String payload = (char) 0x64 + "" + (char) 0x00 + str(base64(ip)) + str(base64(appId)) + str(base64(name));
        return (char) 0x00 + str(APP_STRING) + str(payload);
    }

    public String getSecondPart() {
        String payload = (char) 0xc8 + "" + (char) 0x00;
        return (char) 0x00 + str(APP_STRING) + str(payload);
    }

    public String getCommandString(Command command) {
        String payload = (char) 0x00 + "" + (char) 0x00 + (char) 0x00 + str(base64(command.getCommand()));
        return (char) 0x00 + str(TV_APP_STRING) + str(payload);
    }

    public String getTextString(String text) {
        String payload = (char) 0x01 + "" + (char) 0x00 + str(base64(text));
        return (char) 0x01 + str(APP_STRING) + str(payload);
    }
}
