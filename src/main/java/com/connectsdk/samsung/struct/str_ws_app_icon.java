/*
 * data carries the icon's id, path and base64 image.
 */
package com.connectsdk.samsung.struct;

/**
 * ed.apps.icon: one app icon.
 */
public class str_ws_app_icon extends str_ws {
    private str_app_icon_data data;

    public str_app_icon_data getData() {
        return data;
    }
}
