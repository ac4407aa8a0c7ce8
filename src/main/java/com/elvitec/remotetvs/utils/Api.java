/*
 * Wraps the HTTP calls this app makes to a Samsung TV, on ports 8001 and 8080, and to a separate
 * pairing server. getSamsungTvInfo and openApp report failure by value and never throw. The
 * pairing methods throw, so a caller can stop the handshake at the failing step. The pairing calls
 * share one request id and go in this sequence: pairing opens it on the TV, helloServer turns the
 * PIN into the server's hello, pairingStep1 posts a hello to the TV, helloClient passes the TV's
 * answer back, ackServer, pairingStep2 and ackClient do the same for the acks, and session fetches
 * the result.
 */
package com.elvitec.remotetvs.utils;

import com.connectsdk.samsung.struct.str_tv;
import com.google.gson.Gson;
import com.elvitec.remotetvs.struct.str_api_response_step_1;
import com.elvitec.remotetvs.struct.str_api_response_step_2;
import com.elvitec.remotetvs.struct.str_api_server_hello;
import com.elvitec.remotetvs.struct.str_http_response;

import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Api {

    /**
     * GETs the TV's info from /api/v2/ on port 8001 with the shorter timeouts. Only a 200 is
     * parsed into str_tv and stamped with setIp(true, ipAddress). Any other code gives a str_tv
     * built with false, and so does any exception, such as Gson returning null for an empty body.
     * That includes the 0 HttpRequest reports when the request itself fails.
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

    public static boolean openApp(String ip, String id, String id2) {
        try {
            HttpRequest httpRequest = new HttpRequest();
            String url = String.format("http://%1$s:8001/api/v2/applications/%2$s", ip, id);
            // This one id is opened through the /ws/apps/ path named by id2 instead of the
            // applications path named by id.
            if (id.equals("11101200001")) url = String.format("http://%1$s:8001/ws/apps/%2$s", ip, id2);
            str_http_response response = httpRequest.POST(url, new HashMap<String, String>());
            // Only an exact 200 counts; any other 2xx, or the 0 of a failed request, returns
            // false.
            return response.getCode() == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The pairing server that does the H and J TVs' handshake cryptography. The system property
     * "pairing.server" sets its address.
     */
    public static String pairingServer() {
        // Falls back to a local address when the property is unset; it is read on each call, so a
        // changed property applies to the next request.
        return System.getProperty("pairing.server", "http://127.0.0.1:8090");
    }

    private static String call(String method, String url, String body) throws IOException {
        // A null body is needed for GET and DELETE, which OkHttp rejects with a body; an empty
        // string still sends an empty JSON body with POST.
        RequestBody requestBody = body == null ? null : RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body);
        Request request = new Request.Builder().url(url).method(method, requestBody).build();
        // A new client with OkHttp's default timeouts is built per call, and try-with-resources
        // closes the response.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            String text = response.body() == null ? "" : response.body().string();
            // Any non-2xx throws with method, URL, code and body text, so callers such as
            // requestPin get the TV's answer in the message.
            if (!response.isSuccessful()) throw new IOException(method + " " + url + " answered " + response.code() + " " + text);
            return text;
        }
    }

    private static str_api_server_hello server(String path, HashMap<String, String> params) throws IOException {
        // Uses the 12-second timeouts; params become the query string, and a non-200, including 0
        // for a failed request, throws.
        str_http_response response = new HttpRequest().GET(pairingServer() + path, params, true);
        if (response.getCode() != HttpURLConnection.HTTP_OK) throw new IOException(path + " answered " + response.getCode());
        return new Gson().fromJson(response.getData(), str_api_server_hello.class);
    }

    private static HashMap<String, String> params(String... pairs) {
        HashMap<String, String> map = new HashMap<>();
        // Takes alternating keys and values, so the count must be even or pairs[i + 1] throws;
        // params("request_id", "r1", "pin", "1234") gives {request_id=r1, pin=1234}.
        for (int i = 0; i < pairs.length; i += 2) map.put(pairs[i], pairs[i + 1]);
        return map;
    }

    /**
     * Shows the PIN on the TV.
     */
    public static String requestPin(String ip) {
        try {
            call("POST", "http://" + ip + ":8080/ws/apps/CloudPINPage", "");
            // Null means success, so callers test for null and show any other value as the error.
            return null;
        } catch (IOException e) {
            return e.getMessage();
        }
    }

    /**
     * Hides the PIN on the TV.
     */
    public static String hidePin(String ip) {
        try {
            call("DELETE", "http://" + ip + ":8080/ws/apps/CloudPINPage/run", null);
            // Unlike requestPin this never returns null: "hidden" on success, the error message
            // otherwise.
            return "hidden";
        } catch (IOException e) {
            return e.getMessage();
        }
    }

    /**
     * Step 0: the TV opens a pairing for this request id.
     */
    public static void pairing(String requestId, String ip) throws IOException {
        // The request id goes as device_id; the body is ignored and only a failure, thrown by
        // call, matters.
        call("GET", "http://" + ip + ":8080/ws/pairing?step=0&app_id=com.elvitec.remotetvs&device_id=" + requestId + "&type=1", null);
    }

    public static str_api_server_hello helloServer(String requestId, String pin) throws IOException {
        return server("/hello_server", params("request_id", requestId, "pin", pin));
    }

    /**
     * Step 1: the server's hello to the TV; the TV answers with its own hello.
     */
    public static str_api_response_step_1 pairingStep1(String url, String data) throws Exception {
        // auth_data is itself a JSON string, so it is parsed twice: by org.json to pull it out,
        // then by Gson; a missing key throws JSONException, hence throws Exception.
        String authData = new JSONObject(call("POST", url, data)).getString("auth_data");
        return new str_api_response_step_1(new Gson().fromJson(authData, str_api_response_step_1.Auth_Data.class));
    }

    public static void helloClient(String requestId, String generatorClientHello) throws IOException {
        server("/hello_client", params("request_id", requestId, "client_hello", generatorClientHello));
    }

    public static str_api_server_hello ackServer(String requestId) throws IOException {
        return server("/ack_server", params("request_id", requestId));
    }

    /**
     * Step 2: the server's ack to the TV; the TV answers with its ack and the session id.
     */
    public static str_api_response_step_2 pairingStep2(String url, String requestId, String data) throws Exception {
        // The URL carries a {RequestId} placeholder that is filled with the request id before the
        // post.
        String authData = new JSONObject(call("POST", url.replace("{RequestId}", requestId), data)).getString("auth_data");
        return new str_api_response_step_2(new Gson().fromJson(authData, str_api_response_step_2.Auth_Data.class));
    }

    public static void ackClient(String requestId, String clientAckMsg) throws IOException {
        server("/ack_client", params("request_id", requestId, "client_ack", clientAckMsg));
    }

    /**
     * The session's AES key, once both acks went through.
     */
    public static str_api_server_hello session(String requestId) throws IOException {
        // Only meaningful after ackClient has gone through.
        return server("/session", params("request_id", requestId));
    }

}
