/*
 * Runs one blocking HTTP request with OkHttp and returns its status code and body as
 * str_http_response instead of throwing. Both methods append params to the URL as a URL-encoded
 * query string and log the URL and the body. They report any failure as code 0 with an empty body.
 * A failure after the status arrives keeps that code with an empty body.
 */
package com.elvitec.remotetvs.utils;

import android.util.Log;

import com.elvitec.remotetvs.struct.str_http_response;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpRequest {

    public str_http_response GET(String url, HashMap<String, String> params, boolean longTimeout) {
        String response = "";
        int code = 0;
        try {
            String data = "";
            // Null or empty params add nothing, so no bare "?" is appended.
            if (params != null && !params.isEmpty()) {
                data = "?" + getPostDataString(params);
            }
            url += data;
            Log.i("HTTP", url);
            // longTimeout picks 12 seconds for connect, write and read, otherwise 10.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(longTimeout ? 12 : 10, TimeUnit.SECONDS)
                    .writeTimeout(longTimeout ? 12 : 10, TimeUnit.SECONDS)
                    .readTimeout(!longTimeout ? 10 : 12, TimeUnit.SECONDS)
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();
            Response result = client.newCall(request).execute();
            code = result.code();
            // Any exception here, a null body included, lands in the catch, leaving code 0 or the
            // code already read.
            response = result.body().string();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("HTTP", response + " ");
        return new str_http_response(code, response);
    }

    public str_http_response POST(String url, HashMap<String, String> params) {
        String response = "";
        int code = 0;
        try {
            String data = "";
            if (params != null && !params.isEmpty()) {
                // Params go in the query, not the body, just as with GET.
                data = "?" + getPostDataString(params);
            }
            url += data;
            Log.i("HTTP", url);
            MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
            // The body is always empty JSON; the request carries nothing else.
            RequestBody body = RequestBody.create(MEDIA_TYPE, "");
            // A default client, so OkHttp's own timeouts apply rather than GET's.
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            Response result = client.newCall(request).execute();
            code = result.code();
            response = result.body().string();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("HTTP", response + " ");
        return new str_http_response(code, response);
    }

    private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        // Pairs come in HashMap order, not insertion order. URLEncoder turns a space into +, so
        // {pin=12 34} gives pin=12+34, and a null key or value throws.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first)
                first = false;
            else
                result.append("&");
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }

}
