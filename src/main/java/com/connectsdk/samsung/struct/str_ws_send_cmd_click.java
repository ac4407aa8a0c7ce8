package com.connectsdk.samsung.struct;

/**
 * A remote key for the TV's socket: Cmd is Click, Press or Release.
 */
public class str_ws_send_cmd_click {
    private final String method = "ms.remote.control";
    private final Params params;

    public str_ws_send_cmd_click(String key, String cmd) {
        params = new Params(key, cmd);
    }

    static class Params {
        private final String Cmd;
        private final String DataOfCmd;
        private final String Option = "false";
        private final String TypeOfRemote = "SendRemoteKey";

        Params(String key, String cmd) {
            this.DataOfCmd = key;
            this.Cmd = cmd;
        }
    }
}
