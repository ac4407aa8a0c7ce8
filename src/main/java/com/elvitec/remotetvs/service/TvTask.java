package com.elvitec.remotetvs.service;

import android.content.Context;
import android.util.Log;

import com.connectsdk.samsung.struct.str_tv;
import com.elvitec.remotetvs.util.AppLauncher;
import com.elvitec.remotetvs.utils.Preferences;
import com.elvitec.remotetvs.utils.Utils;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

/**
 * Mode 0 sends the saved TVs to the watch as the /tv_list data item: the list, the default TV,
 * the time, and each TV's token, key, session and the name the token was given to. Mode 1 puts
 * the widgets back on their main panel.
 */
public class TvTask implements Runnable {
    private final Preferences preferences;
    private final Context context;
    private final int mode;

    public TvTask(Preferences preferences, Context context, int mode) {
        this.preferences = preferences;
        this.context = context;
        this.mode = mode;
    }

    @Override
    public void run() {
        if (mode == 1) {
            preferences.setMainMode(1);
            AppLauncher.updateWidget(context);
            return;
        }
        PutDataMapRequest request = PutDataMapRequest.create("/tv_list");
        DataMap map = request.getDataMap();
        map.putString("devices", preferences.getTvList());
        map.putString("id", preferences.getDefault());
        map.putString("ip", preferences.getDefaultIp());
        map.putString("mac", preferences.getDefaultMac());
        map.putLong("time", System.currentTimeMillis());
        for (str_tv tv : preferences.getDevices()) {
            map.putString(tv.getId() + "_code", preferences.getToken(tv.getId()));
            map.putString(tv.getId() + "_key", preferences.getTokenKey(tv.getId()));
            map.putString(tv.getId() + "_sessionId", preferences.getTokenSession(tv.getId()));
            map.putString(tv.getId() + "_name", Utils.getDeviceName());
        }
        PutDataRequest data = request.asPutDataRequest();
        data.setUrgent();
        Wearable.getDataClient(context).putDataItem(data);
        Log.i("TvTask", "Wear tv list update " + map);
    }
}
