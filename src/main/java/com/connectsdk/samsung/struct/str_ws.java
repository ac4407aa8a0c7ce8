package com.connectsdk.samsung.struct;

/**
 * Any message from the TV's socket: its event name tells how to read the rest.
 */
public class str_ws {
    private String event;

    public String getEvent() {
        return event;
    }
}
