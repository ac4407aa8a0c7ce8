/*
 * The payload nests the app list one level further down, so the apps are read as
 * getData().getData(). Either level may be null.
 */
package com.connectsdk.samsung.struct;

import java.util.List;

/**
 * ed.installedApp.get: the apps installed on the TV.
 */
public class str_ws_app extends str_ws {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private List<str_app_data_item> data;

        public List<str_app_data_item> getData() {
            return data;
        }
    }
}
