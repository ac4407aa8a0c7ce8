package com.elvitec.remotetvs.service;

import com.connectsdk.samsung.struct.str_app_data_item;

import java.util.List;

/**
 * Receives what LoadAppsTask finds on the TV: the most used apps first, then every app.
 */
public abstract class AppsCallback {
    public abstract void onPostHot(List<str_app_data_item> hotApps);

    public abstract void onPostExecute(List<str_app_data_item> apps);
}
