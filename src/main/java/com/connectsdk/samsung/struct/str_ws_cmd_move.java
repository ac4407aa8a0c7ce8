/*
 * Builds a pointer move by x and y. The offsets sit under params.Position next to a Time string,
 * which is passed on unchanged. The fixed Move command and the mouse TypeOfRemote mark the message
 * as a pointer event.
 */
package com.connectsdk.samsung.struct;

/**
 * Moves the TV's pointer by x and y.
 */
public class str_ws_cmd_move {
    private final String method = "ms.remote.control";
    private final Params params;

    public str_ws_cmd_move(int x, int y, String time) {
        params = new Params(x, y, time);
    }

    static class Params {
        private final String Cmd = "Move";
        private final Position Position;
        private final String TypeOfRemote = "ProcessMouseDevice";

        Params(int x, int y, String time) {
            Position = new Position(x, y, time);
        }
    }

    static class Position {
        private final int x;
        private final int y;
        private final String Time;

        Position(int x, int y, String time) {
            this.x = x;
            this.y = y;
            this.Time = time;
        }
    }
}
