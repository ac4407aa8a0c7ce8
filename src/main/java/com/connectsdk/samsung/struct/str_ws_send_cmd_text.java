/*
 * Builds a text input message. The text is encoded as UTF-8 and then base64 without line breaks,
 * and DataOfCmd names that encoding.
 */
package com.connectsdk.samsung.struct;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Types a text into the TV's input field.
 */
public class str_ws_send_cmd_text {
    private final String method = "ms.remote.control";
    private final Params params;

    public str_ws_send_cmd_text(String text) {
        params = new Params(text);
    }

    static class Params {
        private final String Cmd;
        private final String DataOfCmd = "base64";
        private final String TypeOfRemote = "SendInputString";

        Params(String text) {
            // For example, "hi" becomes "aGk=". A null text throws here.
            Cmd = Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        }
    }
}
