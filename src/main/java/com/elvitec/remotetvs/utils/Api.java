package com.elvitec.remotetvs.utils;

import com.connectsdk.samsung.struct.str_tv;
import com.google.gson.Gson;
import com.elvitec.remotetvs.struct.str_http_response;

import java.net.HttpURLConnection;
import java.util.HashMap;

public class Api {

    /**
     * Queries port 8001 at /api/v2/. Any non-200 code or any exception yields str_tv(false, ip),
     * never null. An empty 200 body makes fromJson return null, and the resulting exception lands
     * in the same offline result.
     */
    public static str_tv getSamsungTvInfo(String ipAddress) {
        try {
            HttpRequest httpRequest = new HttpRequest();
            String url = "http://" + ipAddress + ":8001/api/v2/";
            str_http_response response = httpRequest.GET(url, new HashMap<String, String>(), false);
            if (response.getCode() == HttpURLConnection.HTTP_OK) {
                Gson gson = new Gson();
                str_tv info = gson.fromJson(response.getData(), str_tv.class);
                info.setIp(true, ipAddress);
                return info;
            } else {
                return new str_tv(false, ipAddress);
            }
        } catch (Exception e) {
            return new str_tv(false, ipAddress);
        }
    }

    /**
     * Returns true only on HTTP 200. HttpRequest reports failures as code 0, so they also give
     * false.
     */
    public static boolean openApp(String ip, String id, String id2) {
        try {
            HttpRequest httpRequest = new HttpRequest();
            String url = String.format("http://%1$s:8001/api/v2/applications/%2$s", ip, id);
            // This single id is launched through /ws/apps/ with id2, not through
            // /api/v2/applications/ with id.
            if (id.equals("11101200001")) url = String.format("http://%1$s:8001/ws/apps/%2$s", ip, id2);
            str_http_response response = httpRequest.POST(url, new HashMap<String, String>());
            return response.getCode() == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            return false;
        }
    }

}
