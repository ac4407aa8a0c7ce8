package com.elvitec.remotetvs.service;

import android.content.Context;
import android.os.AsyncTask;

import com.connectsdk.samsung.struct.str_app_data_item;
import com.elvitec.remotetvs.utils.HttpRequest;
import com.elvitec.remotetvs.struct.str_http_response;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Builds the app list of a TV that does not list its apps over the socket (H and J, Tizen 2020
 * and newer): each app the remote knows is asked for at GET http://ip:8001/api/v2/applications/id,
 * and those the TV answers with 200 are installed. The streaming apps found are handed on first,
 * as the hot apps, then the whole list. These apps are launched over HTTP.
 */
public class LoadAppsTask extends AsyncTask<Void, List<str_app_data_item>, List<str_app_data_item>> {

    /**
     * Netflix, Prime Video, Disney+, Apple TV, YouTube and the browser, in both the 2016 to 2019
     * ids and the 2020 ones.
     */
    private static final String[] HOT = {"11101200001", "3201907018807", "3201512006785", "3201910019365",
            "3201901017640", "3201807016597", "111299001912", "org.tizen.browser", "3201907018784"};

    private final String ip;
    private final AppsCallback callback;

    public LoadAppsTask(Context context, String mac, String ip, String model, String countryCode, boolean onlyGet, AppsCallback callback) {
        this.ip = ip;
        this.callback = callback;
    }

    private static class AppInfo {
        String id;
        String name;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected List<str_app_data_item> doInBackground(Void... voids) {
        List<str_app_data_item> apps = new ArrayList<>();
        HttpRequest request = new HttpRequest();
        for (String id : HOT) {
            str_http_response response = request.GET("http://" + ip + ":8001/api/v2/applications/" + id, new HashMap<>(), false);
            if (response.getCode() != 200) continue;
            AppInfo info = new Gson().fromJson(response.getData(), AppInfo.class);
            apps.add(new str_app_data_item(id, 2, null, info != null && info.name != null ? info.name : id, true));
        }
        publishProgress(new ArrayList<>(apps));
        return apps;
    }

    @Override
    @SafeVarargs
    protected final void onProgressUpdate(List<str_app_data_item>... hot) {
        callback.onPostHot(hot[0]);
    }

    @Override
    protected void onPostExecute(List<str_app_data_item> apps) {
        callback.onPostExecute(apps);
    }
}
