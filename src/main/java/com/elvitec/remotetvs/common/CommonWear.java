package com.elvitec.remotetvs.common;

import android.content.Context;
import android.util.Log;

import com.connectsdk.samsung.old.Command;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

/**
 * Requests to the paired device over the wearable data layer; DataLayerListenerService answers
 * them there. Each item carries the time, so every request differs from the last one and is
 * delivered.
 */
public class CommonWear {
    private static final String TAG = "CommonWear";

    private static void put(Context context, PutDataMapRequest dataMap) {
        dataMap.getDataMap().putLong("time", System.currentTimeMillis());
        PutDataRequest request = dataMap.asPutDataRequest();
        request.setUrgent();
        Wearable.getDataClient(context).putDataItem(request);
        Log.i(TAG, "put " + dataMap.getUri().getPath() + " " + dataMap.getDataMap());
    }

    /**
     * Asks for the saved TVs; they come back as /tv_list.
     */
    public static void getTvList(Context context) {
        put(context, PutDataMapRequest.create("/get_tv_list"));
    }

    /**
     * Asks for the premium state; it comes back as /premium_status.
     */
    public static void getPremium(Context context) {
        put(context, PutDataMapRequest.create("/get_premium"));
    }

    /**
     * Sends a key for the other device to pass on to the TV.
     */
    public static void setTvCmd(Context context, Command command) {
        PutDataMapRequest dataMap = PutDataMapRequest.create("/send_tv_cmd");
        dataMap.getDataMap().putString("tv_cmd", command.getCommand());
        put(context, dataMap);
    }
}
