/*
 * Builds a pointer click. The flag picks LeftClick or RightClick as Cmd, and TypeOfRemote marks
 * the message as a mouse event rather than a key.
 */
package com.connectsdk.samsung.struct;

/**
 * A click of the TV's pointer, left or right.
 */
public class str_ws_cmd_mouse_click {
    private final String method = "ms.remote.control";
    private final Params params;

    public str_ws_cmd_mouse_click(boolean left) {
        params = new Params(left ? "LeftClick" : "RightClick");
    }

    static class Params {
        private final String Cmd;
        private final String TypeOfRemote = "ProcessMouseDevice";

        Params(String cmd) {
            Cmd = cmd;
        }
    }
}
