/*
 * Controls a TV over one of three transports, picked from the model id that UtilsTv.modelId
 * derives from the device's model name. The first is a raw TCP socket on port 55000 that uses a
 * RequestBuilder handshake. The second is a socket.io websocket on port 8000 whose payloads are
 * AES/ECB encrypted with a key and session id taken from the token. The third is a plain websocket
 * on 8001 or a TLS websocket on 8002. The three-argument connect keeps a session open and reports
 * through the abstract callbacks, while the four-argument connect sends one command and then drops
 * the session. Preferences holds the connect and hold flags shared by callers and worker threads,
 * and the per-TV key, session id and DUID that write and onMessage depend on.
 */
package com.connectsdk.samsung;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.bosphere.filelogger.FL;
import com.bosphere.filelogger.FLConfig;
import com.connectsdk.samsung.crypto.AES2;
import com.connectsdk.samsung.old.Command;
import com.connectsdk.samsung.old.RequestBuilder;
import com.connectsdk.samsung.struct.str_app_data_item;
import com.connectsdk.samsung.struct.str_app_icon_data;
import com.connectsdk.samsung.struct.str_data_guid;
import com.connectsdk.samsung.struct.str_data_init;
import com.connectsdk.samsung.struct.str_tv;
import com.connectsdk.samsung.struct.str_ws;
import com.connectsdk.samsung.struct.str_ws_app;
import com.connectsdk.samsung.struct.str_ws_app_icon;
import com.connectsdk.samsung.struct.str_ws_channel_connect;
import com.connectsdk.samsung.struct.str_ws_hj_duid;
import com.connectsdk.samsung.struct.str_ws_hj_response;
import com.connectsdk.samsung.struct.str_ws_hj_response_decrypt;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses receive results through the abstract on* methods. Connect and disconnect callbacks
 * are mostly posted to the main looper, but the app, icon, token, touch and voice callbacks are
 * called directly from onMessage on whichever thread the websocket library delivers messages on.
 */
public abstract class WebSocketSamsung {
    private static final String TAG = "WebSocketSamsung";

    /**
     * Persisted state shared across threads: the connect flag read by connectToCurrent and
     * isConnect, the hold flag that makes connect return early, and the per-TV AES key, session id
     * and DUID.
     */
    final private Preferences preferences;

    /**
     * Bound to the main looper, so posted callbacks run on the UI thread and postDelayed steps run
     * in order of their delays.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Assigned only by the legacy connect paths; sendCommand, sendText and the legacy branch of
     * write dereference it, so a legacy connect must come first.
     */
    private RequestBuilder requestBuilder;

    private final Gson gson;
    /**
     * Milliseconds for both the legacy socket connect and its ordinary reads.
     */
    private final int SO_TIMEOUT = 3000;
    /**
     * Five minutes, applied only while authenticateOld waits for the TV's reply and restored to
     * SO_TIMEOUT afterwards.
     */
    private final int SO_AUTHENTICATE_TIMEOUT = 300000;
    /**
     * The three reference payloads that authenticateOld compares the reply against with
     * Arrays.equals; a reply matching none of them leaves isAllow unchanged.
     */
    private final char[] ALLOWED = {};
    private final char[] DENIED = {};
    private final char[] TIMEOUT = {'e', 0};

    /**
     * Set by authenticateOld; sendOld re-runs authentication before sending whenever this is
     * false.
     */
    private boolean isAllow = false;

    /**
     * The legacy socket and its streams, replaced by connectOld() and closed by disconnectOld; the
     * streams use the platform default charset.
     */
    private BufferedWriter out;
    private BufferedReader in;
    private Socket socket;
    /**
     * The websocket for both the socket.io and the 8001/8002 paths, replaced on each connect and
     * set to null by disconnect when it closes it.
     */
    private WebSocketTvClient client;

    /**
     * Remembered by the three-argument connect so connectToCurrent can repeat it; currentToken is
     * also overwritten when the TV issues a new token.
     */
    private String currentToken;
    private String currentName;
    private str_tv currentTv;

    /**
     * Clears both flags so a fresh instance can always connect, whatever the stored flags held.
     * The file logger keeps at most 168 files and 33554432 bytes (32 MiB) in total, and
     * setDebugMode only toggles it on or off.
     */
    public WebSocketSamsung(Context context, boolean setDebugMode) {
        preferences = new Preferences(context);
        gson = new Gson();
        preferences.setConnect(false);
        preferences.setHold(false);

        FLConfig config = new FLConfig.Builder(context)
                .minLevel(1)
                .logToFile(true)
                .retentionPolicy(1)
                .maxFileCount(168)
                .maxTotalSize(33554432L)
                .build();

        FL.init(config);
        FL.setEnabled(setDebugMode);

        FL.d(TAG, "-------------------");
        FL.d(TAG, "Create");
        FL.d(TAG, "-------------------");
    }

    public void setDebugMode(boolean debugMode) {
        FL.setEnabled(debugMode);
    }

    /**
     * Posted after the socket is open, or after legacy authentication returns; isAllow may still
     * be false at that point.
     */
    public abstract void onConnect(str_tv tv);

    public abstract void onDisconnect();

    public abstract void onApps(List<str_app_data_item> apps);

    public abstract void onAppIcon(str_app_icon_data icon);

    /**
     * Called from onMessage when a channel-connect event carries a token; the same value replaces
     * currentToken.
     */
    public abstract void onToken(String tvId, String token);

    public abstract void onVoiceEnable(String tvId, boolean enable);

    public abstract void onTouchEnable(String tvId, boolean enable);

    /**
     * Posted once after a websocket connect succeeds, and again after every legacy command that is
     * written and flushed.
     */
    public abstract void onApiWorks(str_tv tv);

    /**
     * Repeats the last three-argument connect with the remembered TV, token and name. It is
     * skipped while the connect flag is set, and it needs currentTv to be set, because connect
     * dereferences tv at once.
     */
    public void connectToCurrent() {
        Log.i("WebSocketSamsung", "connectToCurrent");

        FL.d(TAG, "-------------------");
        FL.d(TAG, "connectToCurrent try...");

        if (!preferences.getConnect()) {
            connect(currentTv, currentToken, currentName);
        } else {
            Log.i("WebSocketSamsung", "Already wait connect");
            FL.d(TAG, "Already wait connect");
        }
        FL.d(TAG, "-------------------");
    }

    /**
     * One-shot variant: it routes like the three-argument connect but does not store the token or
     * the name, and each branch sends the command and then ends the session.
     */
    public void connect(str_tv tv, String token, String name, Command command) {
        if (preferences.getHold()) {
            FL.d(TAG, "connect: already wait...");
            return;
        }

        // The model id is recomputed on every call; write and isConnect use the same tests to stay
        // on the transport chosen here.
        final String id = UtilsTv.modelId(tv.getDevice().getModelName());

        // The outer test sends one set of ids to the legacy socket; among the rest, the inner test
        // picks the socket.io path, and every other id goes to connectNew.
        if (!(id.equalsIgnoreCase("") || id.equalsIgnoreCase("") || id.equalsIgnoreCase("") || id.equalsIgnoreCase("") || id.equalsIgnoreCase("") || id.equalsIgnoreCase(""))) {
            if (!(id.equalsIgnoreCase("") || id.equalsIgnoreCase(""))) {
                connectNew(tv, token, name, command);
            } else {
                // For the socket.io path the token must hold aesKey<:>sessionId; a token without
                // the separator throws to the caller. For example, "k9==<:>42" stores key "k9=="
                // and session id "42", and the session id must later parse as an int.
                String aesKey = token.split("<:>")[0];
                String sessionId = token.split("<:>")[1];
                preferences.setAesKey(tv.getId(), aesKey);
                preferences.setSessionId(tv.getId(), sessionId);
                connectHJ(tv, token, name, command);
            }
        } else {
            connectOld(tv, token, name, command);
        }
    }

    /**
     * Long-lived variant. It stores token and name for connectToCurrent, and each transport sets
     * currentTv itself.
     */
    public void connect(str_tv tv, String token, String name) {
        if (preferences.getHold()) {
            FL.d(TAG, "connect: already wait...");
            return;
        }

        currentToken = token;
        currentName = name;

        final String id = UtilsTv.modelId(tv.getDevice().getModelName());

        if (!(id.equalsIgnoreCase("") || id.equalsIgnoreCase("") || id.equalsIgnoreCase("") || id.equalsIgnoreCase("") || id.equalsIgnoreCase("") || id.equalsIgnoreCase(""))) {
            if (!(id.equalsIgnoreCase("") || id.equalsIgnoreCase(""))) {
                connectNew(tv, token, name);
            } else {
                FL.d(TAG, "socket_connect ---------");
                FL.d(TAG, "socket_connect --start--");
                FL.d(TAG, "socket_connect ---------");
                FL.d(TAG, "socket_connect " + tv.getName() + " | " + tv.getId());
                // token format: aesKey<:>sessionId
                String aesKey = token.split("<:>")[0];
                String sessionId = token.split("<:>")[1];
                // The key and session id are stored per TV id before connectHJ because
                // getInitialize, getSecondTv, GetDUID and onMessage read them back from
                // preferences, not from the token.
                preferences.setAesKey(tv.getId(), aesKey);
                preferences.setSessionId(tv.getId(), sessionId);
                connectHJ(tv, token, name);
            }
        } else {
            connectOld(tv, token, name);
        }
    }

    /**
     * The worker first calls disconnect so that no earlier socket or websocket stays open, then
     * opens port 55000 and authenticates. Any failure posts onDisconnect. This path never touches
     * the hold flag.
     */
    private void connectOld(str_tv tv, String token, String name) {
        Thread thread = new Thread(() -> {
            try {
                FL.d(TAG, "connectOld: -> disconnect()");
                disconnect();
                currentTv = tv;
                requestBuilder = new RequestBuilder("Elvitec", name, tv.getIp());
                connectOld();
                authenticateOld();
                handler.post(() -> {
                    onConnect(currentTv);
                });
            } catch (Exception e) {
                e.printStackTrace();
                handler.post(() -> onDisconnect());
            }
        });

        thread.start();
    }

    /**
     * Same handshake as the long-lived variant, then one command. KEY_POWER is sent as
     * KEY_POWEROFF on this transport, and onDisconnect is called directly on the worker thread,
     * not posted.
     */
    private void connectOld(str_tv tv, String token, String name, Command command) {
        Thread thread = new Thread(() -> {
            try {
                disconnect();

                currentTv = tv;

                requestBuilder = new RequestBuilder("Elvitec", name, tv.getIp());

                connectOld();

                authenticateOld();

                if (command == Command.KEY_POWER) {
                    sendOld(requestBuilder.getCommandString(Command.KEY_POWEROFF));
                } else {
                    sendOld(requestBuilder.getCommandString(command));
                }

                onDisconnect();
            } catch (Exception e) {
                e.printStackTrace();
                handler.post(() -> onDisconnect());
            }
        });
        thread.start();
    }

    /**
     * Both flags are raised before the worker starts, so a second connect arriving meanwhile
     * returns early on hold. The worker closes any previous websocket, asks the TV to start its
     * companion service, performs the socket.io handshake over HTTP and then opens the websocket.
     */
    private void connectHJ(str_tv tv, String token, String name) {
        currentTv = tv;

        preferences.setConnect(true);
        preferences.setHold(true);

        Thread thread = new Thread(() -> {
            try {
                if (client != null) {
                    client.closeBlocking();
                    client.close();
                }

                if (tv == null) {
                    FL.d(TAG, "socket_connect tv: null");
                } else {
                    FL.d(TAG, "socket_connect tv: " + tv.toString());
                }

                OkHttpClient clientHttp = new OkHttpClient();

                try {
                    // Only logged; if this request fails or returns an error code, the handshake
                    // below still runs.
                    String urlCommon = "http://" + tv.getIp() + ":8000/common/1.0.0/service/startService?appID=com.samsung.companion";
                    FL.d(TAG, "socket_connect >> " + urlCommon);
                    Response response = clientHttp.newCall(new Request.Builder().url(urlCommon).get().build()).execute();
                    int code = response.code();
                    if (code == 200) {
                        String responseString = response.body().string();
                        FL.d(TAG, "socket_connect << [" + code + "]" + responseString);
                    } else {
                        try {
                            String r = response.body().string();
                            FL.d(TAG, "socket_connect << [" + code + "]" + r);
                        } catch (Exception ignored) {

                        }
                    }
                } catch (Exception e) {
                    FL.d(TAG, "socket_connect skip: service/startService");
                }
                // The current time in the query makes each handshake URL distinct.
                String url = "http://" + tv.getIp() + ":8000/socket.io/1/?t=" + System.currentTimeMillis();
                FL.d("socket_connect", ">> " + url);
                Response response = clientHttp.newCall(new Request.Builder().url(url).get().build()).execute();
                int code = response.code();
                // The body is read before the status check, so an error body is also split below
                // and used as a session id.
                String responseString = response.body().string();
                if (code == 200) {
                    FL.d(TAG, "socket_connect << [" + code + "]" + responseString);
                } else {
                    try {
                        FL.d(TAG, "socket_connect << [" + code + "]" + responseString);
                    } catch (Exception ignored) {

                    }
                }

                // A socket.io handshake body starts with the session id followed by
                // colon-separated fields, so "ab12:60:60:websocket" yields "ab12", which names the
                // websocket path below.
                String handshake0 = responseString.split(":")[0];
                FL.d(TAG, "socket_connect handshake0: " + handshake0);
                String url2 = "";
                url2 += tv.getIp() + ":8000/socket.io/1/websocket/" + handshake0;
                FL.d(TAG, "socket_connect ws: " + url2);
                client = new WebSocketTvClient(new URI(url2));
                // Blocks this worker until the opening handshake finishes or fails; the socket.io
                // exchange then continues in onMessage once the TV sends "1::".
                client.connectBlocking();

                FL.d(TAG, "socket_connect ---------");
                FL.d(TAG, "socket_connect ---DONE--");
                FL.d(TAG, "socket_connect ---------");

                // Posted in this order, so onConnect always runs before onApiWorks.
                handler.post(() -> onConnect(currentTv));
                handler.post(() -> onApiWorks(currentTv));

                BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));

                preferences.setConnect(true);
                preferences.setHold(true);


                // The worker stays in this loop while the websocket is open; it leaves when the
                // socket closes or a call in the loop throws.
                while (client.isOpen()) {
                    reader.readLine();
                }

                FL.d(TAG, "socket_connect ---------");
                FL.d(TAG, "socket_connect ---CLOSE--");
                FL.d(TAG, "socket_connect ---------");

                if (client != null) {
                    client.closeBlocking();
                    client.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                FL.d(TAG, "socket_connect ---------");
                FL.d(TAG, "socket_connect error: " + e.getMessage());
                FL.d(TAG, "socket_connect ---------");
            }

            // Reached after a normal close or any exception; clearing both flags here is what lets
            // the next connect or connectToCurrent proceed.
            handler.post(() -> onDisconnect());

            preferences.setConnect(false);
            preferences.setHold(false);
        });

        thread.start();
    }

    /**
     * One-shot socket.io variant that connects like connectHJ and then sends a single command.
     */
    private void connectHJ(str_tv tv, String token, String name, Command command) {
        currentTv = tv;

        preferences.setConnect(true);
        preferences.setHold(true);

        Thread thread = new Thread(() -> {
            try {
                if (client != null) {
                    client.closeBlocking();
                    client.close();
                }

                OkHttpClient clientHttp = new OkHttpClient();

                try {
                    String urlCommon = "http://" + tv.getIp() + ":8000/common/1.0.0/service/startService?appID=com.samsung.companion";
                    clientHttp.newCall(new Request.Builder().url(urlCommon).get().build()).execute().close();
                } catch (Exception ignored) {

                }
                String url = "http://" + tv.getIp() + ":8000/socket.io/1/?t=" + System.currentTimeMillis();
                Response response = clientHttp.newCall(new Request.Builder().url(url).get().build()).execute();
                String responseString = response.body().string();

                String handshake0 = responseString.split(":")[0];
                String url2 = "";
                url2 += tv.getIp() + ":8000/socket.io/1/websocket/" + handshake0;
                client = new WebSocketTvClient(new URI(url2));
                client.connectBlocking();

                handler.post(() -> onConnect(currentTv));

                final BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));

                // write reads the DUID that onMessage stores after the GetDUID reply; if no DUID
                // is stored when this runs 1000 ms later, write returns without sending anything.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        write(command, true);
                    }
                }, 1000);

                preferences.setConnect(true);
                preferences.setHold(true);

                while (client.isOpen()) {
                    reader.readLine();
                }

                if (client != null) {
                    client.closeBlocking();
                    client.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            handler.post(() -> onDisconnect());

            preferences.setConnect(false);
            preferences.setHold(false);
        });

        thread.start();
    }

    /**
     * Sets the guard that both connect overloads check first; while it is true every connect call
     * returns immediately.
     */
    public void setHold(boolean hold) {
        preferences.setHold(hold);
    }

    /**
     * Long-lived connect for the 8001/8002 transport. The flags are raised before the worker
     * starts, as in connectHJ, and are cleared only when the worker ends.
     */
    private void connectNew(str_tv tv, String token, String name) {
        FL.d(TAG, "connectNew " + tv.getName());
        preferences.setConnect(true);
        preferences.setHold(true);

        Thread thread = new Thread(() -> {
            try {
                currentTv = tv;

                OkHttpClient clientHttp = new OkHttpClient();
                try {
                    // A probe of the REST endpoint whose result and failure are both ignored.
                    String urlCommon = "http://" + tv.getIp() + ":8001/api/v2/";
                    clientHttp.newCall(new Request.Builder().url(urlCommon).get().build()).execute().close();
                } catch (Exception ignored) {

                }

                name.getBytes(StandardCharsets.UTF_8);

                // After closing the previous websocket the worker pauses 1000 ms before opening a
                // new one.
                if (client != null) {
                    client.closeBlocking();
                    client.close();
                    Thread.sleep(1000);
                }

                // Devices without token auth get a plain websocket on 8001; token devices get TLS
                // on 8002, with the token appended when it is non-empty. A null token throws at
                // isEmpty and ends in onDisconnect.
                if (!tv.getDevice().isTokenAuthSupport()) {
                    String url = "";
                    url += tv.getDevice().getIp() + ":8001/api/v2/channels/samsung.remote.control?name=" + "U2Ftc3VuZ1JlbW90ZVR2";

                    FL.d(TAG, "url " + url);

                    client = new WebSocketTvClient(new URI(url));
                    // The library pings and drops the connection if nothing is heard for 15
                    // seconds.
                    client.setConnectionLostTimeout(15);
                    client.setReuseAddr(true);

                    Log.i("WebSocketSamsung", "url: " + url);
                } else {
                    String url = "";

                    if (token.isEmpty()) {
                        url += tv.getDevice().getIp() + ":8002/api/v2/channels/samsung.remote.control?name=" + "U2Ftc3VuZ1JlbW90ZVR2";
                    } else {
                        url += tv.getDevice().getIp() + ":8002/api/v2/channels/samsung.remote.control?name=" + "U2Ftc3VuZ1JlbW90ZVR2" + "&token=" + token;
                    }
                    Log.i("WebSocketSamsung", "url: " + url);
                    FL.d(TAG, "url " + url);

                    client = new WebSocketTvClient(new URI(url));
                    client.setConnectionLostTimeout(15);
                    client.setReuseAddr(true);

                    // the TV presents a self-signed certificate on the secure port
                    TrustManager[] trustAllCerts = new TrustManager[]{
                            new X509TrustManager() {
                                public X509Certificate[] getAcceptedIssuers() {
                                    return new X509Certificate[]{};
                                }

                                public void checkClientTrusted(X509Certificate[] certs, String authType) {
                                }

                                public void checkServerTrusted(X509Certificate[] certs, String authType) {
                                }
                            }
                    };

                    // The context's socket factory creates an unconnected TLS socket, and
                    // setSocket makes the client connect through it instead of opening its own.
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    sslContext.init(null, trustAllCerts, new SecureRandom());
                    Socket socket = sslContext.getSocketFactory().createSocket();
                    client.setSocket(socket);
                }

                client.connectBlocking();

                handler.post(() -> onConnect(currentTv));
                handler.post(() -> onApiWorks(currentTv));

                BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));

                preferences.setConnect(true);
                preferences.setHold(true);

                while (client.isOpen()) {
                    reader.readLine();
                }

                if (client != null) {
                    client.closeBlocking();
                    client.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                FL.d(TAG, "Exception " + e.getMessage());
            } catch (AssertionError e) {
                e.printStackTrace();
                FL.d(TAG, "AssertionError " + e.getMessage());
            }

            handler.post(() -> onDisconnect());

            preferences.setConnect(false);
            preferences.setHold(false);
        });

        thread.start();
    }

    /**
     * One-shot variant for the 8001/8002 transport. It does not close an earlier client, it checks
     * the token for null as well as empty, and it posts no onDisconnect of its own: write with
     * diss true posts it after sending.
     */
    private void connectNew(str_tv tv, String token, String name, Command command) {
        preferences.setConnect(true);
        preferences.setHold(true);

        Thread thread = new Thread(() -> {
            try {
                currentTv = tv;

                if (!tv.getDevice().isTokenAuthSupport()) {
                    String url = "";
                    url += tv.getDevice().getIp() + ":8001/api/v2/channels/samsung.remote.control?name=" + "U2Ftc3VuZ1JlbW90ZVR2";
                    client = new WebSocketTvClient(new URI(url));
                    client.setReuseAddr(true);
                } else {
                    String url = "";

                    if (token != null && !token.isEmpty()) {
                        url += tv.getDevice().getIp() + ":8002/api/v2/channels/samsung.remote.control?name=" + "U2Ftc3VuZ1JlbW90ZVR2" + "&token=" + token;
                    } else {
                        url += tv.getDevice().getIp() + ":8002/api/v2/channels/samsung.remote.control?name=" + "U2Ftc3VuZ1JlbW90ZVR2";
                    }

                    client = new WebSocketTvClient(new URI(url));
                    client.setReuseAddr(true);

                    TrustManager[] trustAllCerts = new TrustManager[]{
                            new X509TrustManager() {
                                public X509Certificate[] getAcceptedIssuers() {
                                    return new X509Certificate[]{};
                                }

                                public void checkClientTrusted(X509Certificate[] certs, String authType) {
                                }

                                public void checkServerTrusted(X509Certificate[] certs, String authType) {
                                }
                            }
                    };

                    SSLContext sslContext = SSLContext.getInstance("");
                    sslContext.init(null, trustAllCerts, new SecureRandom());
                    Socket socket = sslContext.getSocketFactory().createSocket();
                    client.setSocket(socket);
                }
                client.connectBlocking();

                handler.post(() -> onConnect(currentTv));

                BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));

                // Called straight after connectBlocking on this worker. write starts its own
                // thread, sends the command, then posts onDisconnect and calls disconnect, which
                // ends the loop below.
                write(command, true);

                preferences.setConnect(true);
                preferences.setHold(true);

                while (client.isOpen()) {
                    reader.readLine();
                }

                if (client != null) {
                    client.closeBlocking();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            preferences.setConnect(false);
            preferences.setHold(false);
        });

        thread.start();
    }

    /**
     * Uses RFC 6455 framing, no extra headers and a 15000 ms connect timeout. All three websocket
     * paths use it, so onMessage handles both JSON events and socket.io frames.
     */
    class WebSocketTvClient extends WebSocketClient {
        public WebSocketTvClient(URI serverURI) {
            super(serverURI, new Draft_6455(), null, 15000);
        }

        @Override
        public void onOpen(ServerHandshake handshakedata) {
            Log.i("WebSocketSamsung", "Connected");
            FL.d(TAG, "WebSocket Connected");
        }

        /**
         * Handles each frame in two stages. The first parses it as a JSON event and returns when
         * the event name is one it handles. Frames that fail that parse, or carry another event,
         * fall through to the socket.io handling in the second try.
         */
        @Override
        public void onMessage(String message) {
            try {
                Log.i(TAG, message);
                FL.d(TAG, "onMessage read < " + message);
                switch (gson.fromJson(message, str_ws.class).getEvent()) {
                    case "ed.installedApp.get":
                        str_ws_app apps_list = gson.fromJson(message, str_ws_app.class);

                        FL.d(TAG, "onMessage ------------------ ");
                        FL.d(TAG, "onMessage apps_list > " + message);
                        FL.d(TAG, "onMessage ------------------ ");

                        onApps(apps_list.getData().getData());
                        return;
                    case "ed.apps.icon":
                        str_ws_app_icon icon = gson.fromJson(message, str_ws_app_icon.class);

                        FL.d(TAG, "onMessage ------------------ ");
                        FL.d(TAG, "onMessage icon > " + icon.getData().getIconPath());
                        FL.d(TAG, "onMessage base64 > " + icon.getData().getImageBase64());
                        FL.d(TAG, "onMessage ------------------ ");
                        onAppIcon(icon.getData());
                        return;
                    case "ms.channel.connect":
                        // Token was received.
                        FL.d(TAG, "onMessage ------------------ ");
                        FL.d(TAG, "onMessage connect > " + message);
                        FL.d(TAG, "onMessage ------------------ ");

                        // A missing token leaves currentToken and the callbacks untouched, so a
                        // channel connect without a token is ignored.
                        str_ws_channel_connect response = gson.fromJson(message, str_ws_channel_connect.class);
                        if (response.getData().getToken() != null) {
                            currentToken = response.getData().getToken();
                            onToken(currentTv.getId(), response.getData().getToken());
                        }
                        return;
                    // These events use currentTv's id, so currentTv must be set whenever the
                    // socket is open.
                    case "ms.remote.touchEnable":
                        onTouchEnable(currentTv.getId(), true);
                        return;
                    case "ms.remote.touchDisable":
                        onTouchEnable(currentTv.getId(), false);
                        return;
                    case "ms.voiceApp.standby":
                        onVoiceEnable(currentTv.getId(), true);
                        return;
                    case "ms.voiceApp.hide":
                        onVoiceEnable(currentTv.getId(), false);
                        return;
                }
            } catch (Exception e) {
                Log.e(TAG, "WebSocketTvClient error:", e);
                try {
                    String id = UtilsTv.modelId(currentTv.getDevice().getModelName());
                    if (id.equalsIgnoreCase("") || id.equalsIgnoreCase("") || id.equalsIgnoreCase("") || id.equalsIgnoreCase("") || id.equalsIgnoreCase("")) {
                    } else {
                        if (!id.equalsIgnoreCase("")) {
                            if (!(id.equalsIgnoreCase("") || id.equalsIgnoreCase(""))) {
                                FL.d(TAG, "onMessage error > " + e.getMessage());
                            }
                        }
                    }
                } catch (Exception ignored) {

                }
            }

            try {
                // Socket.io frames: "1::" is the connect frame, answered by joining the companion
                // endpoint; "2::" is the heartbeat and is echoed back; the endpoint
                // acknowledgement starts the session. The RemoteControl registration is sent at
                // once, SecondTv after 200 ms and GetDUID after 400 ms, so the three requests
                // leave in that order.
                if (message.equals("1::")) {
                    write("1::/com.samsung.companion");
                    FL.d(TAG, "onMessage write > 1::/com.samsung.companion");
                } else if (message.equals("2::")) {
                    write("2::");
                    FL.d(TAG, "onMessage > 2::");
                } else if (message.equals("1::/com.samsung.companion")) {
                    getInitialize();
                    handler.postDelayed(() -> getSecondTv(), 200);
                    handler.postDelayed(() -> GetDUID(), 400);
                } else if (message.startsWith("5::/com.samsung.companion")) {
                    // Event frames carry JSON after the endpoint prefix, and their args field
                    // holds the ciphertext as a bracketed list of decimal byte values.
                    message = message.replace("5::/com.samsung.companion:", "");
                    str_ws_hj_response response = gson.fromJson(message, str_ws_hj_response.class);

                    String aesKey = preferences.getAesKey(currentTv.getId());
                    String data_crypto = response.getArgs();
                    data_crypto = data_crypto.replace("[", "").replace("]", "");
                    String[] datas = data_crypto.split(",");
                    byte[] data_bytes = new byte[datas.length];
                    // Each value is cast to a signed byte, so "[12,255,3]" becomes 0x0C, 0xFF (-1
                    // as a Java byte) and 0x03 before decryption.
                    for (int i = 0; i < datas.length; ++i) {
                        data_bytes[i] = (byte) Integer.parseInt(datas[i]);
                    }
                    // The stored key is Base64-decoded with the default flags and used for AES/ECB
                    // with PKCS5 padding, the same transform used to encrypt the requests.
                    byte[] key_bytes = Base64.decode(aesKey, 0);
                    byte[] decryptECBv2 = AES2.decryptECBv2(key_bytes, data_bytes, "AES/ECB/PKCS5Padding");
                    String responseDecrypt = new String(decryptECBv2, StandardCharsets.UTF_8);
                    FL.d(TAG, "onMessage response: " + responseDecrypt);

                    str_ws_hj_response_decrypt responseDecryptObject = gson.fromJson(responseDecrypt, str_ws_hj_response_decrypt.class);
                    // Only the reply whose plugin and api fields match the GetDUID request is
                    // acted on; its result becomes the per-TV DUID that the socket.io branch of
                    // write needs.
                    if (responseDecryptObject.getPlugin().equals("NNavi")) {
                        if (responseDecryptObject.getApi().equals("GetDUID")) {
                            str_ws_hj_duid duidObject = gson.fromJson(responseDecrypt, str_ws_hj_duid.class);
                            String duid = duidObject.getResult();
                            preferences.setDuid(currentTv.getId(), duid);
                            FL.d(TAG, "onMessage DUID: " + duid);
                            FL.d(TAG, "ALL PARAMS | DUID: " + duid);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    String id = UtilsTv.modelId(currentTv.getDevice().getModelName());
                    if (!id.equalsIgnoreCase("") && !id.equalsIgnoreCase("") && !id.equalsIgnoreCase("") && !id.equalsIgnoreCase("") && !id.equalsIgnoreCase("") && !id.equalsIgnoreCase("")) {
                        if (id.equalsIgnoreCase("") || id.equalsIgnoreCase("")) {
                            FL.d(TAG, "onMessage ERROR " + e.getMessage());
                            String DUID;

                            if (currentTv != null) {
                                FL.d(TAG, "onMessage ERROR tv: " + currentTv.getDevice().getModelName());
                                DUID = preferences.getDuid(currentTv.getId());
                            } else {
                                FL.d(TAG, "onMessage ERROR tv = null");
                                DUID = "NONE";
                            }
                            FL.d(TAG, "ERROR ALL PARAMS | DUID: " + DUID);
                        }
                    }
                } catch (Exception ignored) {

                }
            }

        }

        /**
         * Only logs; the connect workers notice the closure through client.isOpen in their wait
         * loops.
         */
        @Override
        public void onClose(int code, String reason, boolean remote) {
            Log.i(TAG, "Disconnected");
        }

        @Override
        public void onError(Exception ex) {
            Log.e(TAG, "Error", ex);
        }
    }

    /**
     * Sends raw text, used for socket.io replies. A closed or missing client drops the message
     * silently; the check is repeated on the worker because client can be replaced or nulled in
     * between.
     */
    public void write(String message) {
        if (client == null) return;
        if (!client.isOpen()) return;

        Thread thread = new Thread(() -> {
            try {
                if (client == null) return;
                if (!client.isOpen()) return;

                client.send(message);
                Log.i("WebSocketSamsung", "--> | " + message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        thread.start();
    }

    /**
     * Sends one key without ending the session.
     */
    public void write(Command command) {
        FL.d("app", "key to send: " + command.getCommand());
        write(command, false);
    }

    /**
     * Sends a key over the transport chosen by the same model-id tests as connect, so currentTv
     * must be set. When diss is true the websocket branches post onDisconnect and then disconnect
     * after sending; the legacy branch ignores diss.
     */
    public void write(Command command, boolean diss) {
        final String id = UtilsTv.modelId(currentTv.getDevice().getModelName());

        if (!(id.equalsIgnoreCase("") || id.equalsIgnoreCase("") || id.equalsIgnoreCase("") || id.equalsIgnoreCase("") || id.equalsIgnoreCase("") || id.equalsIgnoreCase(""))) {
            if (!(id.equalsIgnoreCase("") || id.equalsIgnoreCase(""))) {
                if (client == null) return;
                if (!client.isOpen()) return;

                Thread thread = new Thread(() -> {
                    try {
                        if (client == null) return;
                        if (!client.isOpen()) return;

                        // A hard reboot holds power down for 5500 ms between press and release,
                        // and a long press holds it for 3500 ms. Both block this worker thread,
                        // not the caller.
                        if (command == Command.KEY_POWER_HARD_REBOOT) {
                            FL.d(TAG, "cmd " + Command.KEY_POWER_HARD_REBOOT.getCommand());
                            Log.i("WebSocketSamsung", "cmd | " + Command.KEY_POWER_HARD_REBOOT.getCommand());

                            client.send(Command.KEY_POWER.getCommandNewPress());
                            FL.d(TAG, "--> | " + Command.KEY_POWER.getCommandNewPress());
                            Log.i("WebSocketSamsung", "--> | " + Command.KEY_POWER.getCommandNewPress());

                            Thread.sleep(5500);

                            client.send(Command.KEY_POWER.getCommandNewRelease());
                            FL.d(TAG, "--> | " + Command.KEY_POWER.getCommandNewRelease());
                            Log.i("WebSocketSamsung", "--> | " + Command.KEY_POWER.getCommandNewRelease());
                        } else if (command == Command.KEY_POWER_LONG) {
                            FL.d(TAG, "cmd | " + Command.KEY_POWER_LONG.getCommand());
                            Log.i("WebSocketSamsung", "cmd | " + Command.KEY_POWER_LONG.getCommand());

                            client.send(Command.KEY_POWER.getCommandNewPress());
                            FL.d(TAG, "--> | " + Command.KEY_POWER.getCommandNewPress());
                            Log.i("WebSocketSamsung", "--> | " + Command.KEY_POWER.getCommandNewPress());

                            Thread.sleep(3500);

                            client.send(Command.KEY_POWER.getCommandNewRelease());
                            FL.d(TAG, "--> | " + Command.KEY_POWER.getCommandNewRelease());
                            Log.i("WebSocketSamsung", "--> | " + Command.KEY_POWER.getCommandNewRelease());
                        } else if (command == Command.KEY_POWEROFF) {
                            client.send(Command.KEY_POWER.getCommandNew());
                            FL.d(TAG, "--> | " + Command.KEY_POWER.getCommandNew());
                            Log.i("WebSocketSamsung", "--> | " + Command.KEY_POWER.getCommandNew());
                        } else if (command == Command.KEY_WIDGET_POWER) {
                            if (currentTv.getDevice().isFrameTVSupport()) {
                                client.send(Command.KEY_POWER.getCommandNewPress());
                                FL.d(TAG, "from widget --> | " + Command.KEY_POWER.getCommandNewPress());
                                Log.i("WebSocketSamsung", "from widget --> | " + Command.KEY_POWER.getCommandNewPress());
                            } else {
                                client.send(Command.KEY_POWER.getCommandNew());
                                FL.d(TAG, "from widget --> | " + Command.KEY_POWER.getCommandNew());
                                Log.i("WebSocketSamsung", "from widget --> | " + Command.KEY_POWER.getCommandNew());
                            }
                        } else if (command == Command.KEY_WIDGET_POWER_LONG) {
                            if (currentTv.getDevice().isFrameTVSupport()) {
                                client.send(Command.KEY_POWER.getCommandNew());
                                FL.d(TAG, "from widget --> | " + Command.KEY_POWER.getCommandNew());
                                Log.i("WebSocketSamsung", "from widget --> | " + Command.KEY_POWER.getCommandNew());
                            } else {
                                client.send(Command.KEY_POWER.getCommandNewPress());
                                FL.d(TAG, "from widget --> | " + Command.KEY_POWER.getCommandNewPress());
                                Log.i("WebSocketSamsung", "from widget --> | " + Command.KEY_POWER.getCommandNewPress());
                            }
                        } else {
                            client.send(command.getCommandNew());
                            FL.d(TAG, "--> | " + command.getCommandNew());
                            Log.i("WebSocketSamsung", "--> | " + command.getCommandNew());
                        }

                        if (diss) {
                            handler.post(() -> {
                                onDisconnect();
                            });

                            disconnect();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                thread.start();
            } else {
                if (client == null) return;
                if (!client.isOpen()) return;

                Thread thread = new Thread(() -> {
                    try {
                        if (client == null) return;
                        if (!client.isOpen()) return;

                        // Power and power-off both send KEY_POWER and then KEY_POWEROFF, each
                        // after re-joining the endpoint. Counting the sleeps, 350, 350, 2000, 350
                        // and 350 ms, the sequence takes about 3400 ms.
                        if (command == Command.KEY_POWER || command == Command.KEY_POWEROFF) {
                            client.send("1::/com.samsung.companion");
                            Log.i("WebSocketSamsung", "--> | 1::/com.samsung.companion");
                            FL.d("cmd_send", "1::/com.samsung.companion");
                            Thread.sleep(350);

                            String DUID = preferences.getDuid(currentTv.getId());
                            String SESSION_ID = preferences.getSessionId(currentTv.getId());
                            String AES_KEY = preferences.getAesKey(currentTv.getId());

                            // Without a stored DUID the command cannot be encrypted. The worker
                            // returns before sending, so diss is never acted on and the session
                            // stays up.
                            if (DUID == null || (DUID != null && DUID.length() == 0)) {
                                FL.d("cmd_send", "!!!!!!!!!!!!!!!duid id empty!!!!!!!!!!!!!!!");
                                return;
                            }

                            String cmdKey = Command.KEY_POWER.getCommandJH(DUID, AES_KEY, SESSION_ID);
                            client.send(cmdKey);
                            Log.i("WebSocketSamsung", "--> | " + cmdKey);
                            FL.d("cmd_send", cmdKey);
                            Thread.sleep(350);

                            Thread.sleep(2000);
                            client.send("1::/com.samsung.companion");
                            Log.i("WebSocketSamsung", "--> | 1::/com.samsung.companion");
                            FL.d("cmd_send", "1::/com.samsung.companion");
                            Thread.sleep(350);

                            String cmd = Command.KEY_POWEROFF.getCommandJH(DUID, AES_KEY, SESSION_ID);
                            client.send(cmd);
                            Log.i("WebSocketSamsung", "--> | " + cmd);
                            FL.d(TAG, "cmd_send: " + cmd);
                            Thread.sleep(350);
                        } else {
                            String DUID = preferences.getDuid(currentTv.getId());
                            String SESSION_ID = preferences.getSessionId(currentTv.getId());
                            String AES_KEY = preferences.getAesKey(currentTv.getId());

                            if (DUID == null || (DUID != null && DUID.length() == 0)) {
                                FL.d("cmd_send", "!!!!!!!!!!!!!!!duid id empty!!!!!!!!!!!!!!!");
                                return;
                            }

                            String cmd = command.getCommandJH(DUID, AES_KEY, SESSION_ID);
                            client.send(cmd);
                            FL.d(TAG, "cmd_send: " + cmd);
                            Log.i("WebSocketSamsung", "--> | " + cmd);
                        }

                        if (diss) {
                            handler.post(() -> {
                                onDisconnect();
                            });

                            disconnect();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        FL.d("cmd_send", "-----------");
                        FL.d("cmd_send", "error: " + e.getMessage());
                        FL.d("cmd_send", "-----------");
                    }
                });
                thread.start();
            }
        } else {
            Thread thread = new Thread(() -> {
                try {
                    // As in connectOld, KEY_POWER becomes KEY_POWEROFF on the legacy socket.
                    if (command == Command.KEY_POWER) {
                        sendOld(requestBuilder.getCommandString(Command.KEY_POWEROFF));
                    } else {
                        sendOld(requestBuilder.getCommandString(command));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            thread.start();
        }
    }

    /**
     * For the legacy model set it reports live socket state. For all others it returns the stored
     * flag, which the websocket workers keep true until they finish and which disconnectOld
     * clears.
     */
    public boolean isConnect() {
        if (currentTv != null) {
            final String id = UtilsTv.modelId(currentTv.getDevice().getModelName());

            if (id.equalsIgnoreCase("") || id.equalsIgnoreCase("") || id.equalsIgnoreCase("") || id.equalsIgnoreCase("") || id.equalsIgnoreCase("") || id.equalsIgnoreCase("")) {
                return socket != null && socket.isConnected() && !socket.isClosed();
            }
        }

        return preferences.getConnect();
    }

    public boolean isConnectWs() {
        if (client == null) return false;

        return client.isOpen();
    }

    /**
     * Always runs disconnectOld, which clears the connect flag, then closes the websocket. client
     * is nulled only if it was still open and close did not throw. The waiting three-argument
     * connect worker then finishes, posting onDisconnect and clearing the hold flag.
     */
    public void disconnect() {
        FL.d(TAG, "-----------");
        FL.d(TAG, "---disconnect---");
        FL.d(TAG, "-----------");

        try {
            disconnectOld();

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (client != null) {
            if (!client.isClosed()) {
                try {
                    client.close();
                    client = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds and sends the RemoteControl registerPush request. Any failure, such as a missing key,
     * a non-numeric session id or a null client, is only logged.
     */
    private void getInitialize() {
        try {
            Gson gson = new Gson();

            FL.d("init", "-----------");
            FL.d("init", "---start---");
            FL.d("init", "-----------");

            str_data_init initializePacket = new str_data_init("", "RemoteControl");
            String jData = gson.toJson(initializePacket);
            FL.d("init", "jData: " + jData);
            String sessionId = preferences.getSessionId(currentTv.getId());
            String aesKey = preferences.getAesKey(currentTv.getId());
            byte[] key_bytes = Base64.decode(aesKey, 0);
            byte[] encryptECBv2 = AES2.encryptECBv2(key_bytes, jData, "AES/ECB/PKCS5Padding");
            int[] body_int = new int[encryptECBv2.length];
            //byte to int
            for (int i = 0; i < encryptECBv2.length; ++i) {
                int temp = encryptECBv2[i];
                // Turns a signed byte into 0..255, so -3 becomes 253, matching the decimal list
                // format that onMessage parses back.
                if (temp < 0) temp += 256;
                body_int[i] = temp;
            }
            int session_int = Integer.parseInt(sessionId);
            String body = "[";
            // PKCS5 padding yields at least one 16-byte block, so the array is never empty and the
            // last index is valid. Three bytes give "[12,255,3]".
            for (int i = 0; i < body_int.length - 1; ++i)
                body += (body_int[i] + ",");
            body += (body_int[body_int.length - 1] + "]");
            JSONObject data_body = new JSONObject();
            data_body.put("Session_Id", session_int);
            // body is put as a string holding the bracketed list, not as a JSON array.
            data_body.put("body", body);

            JSONArray data_array = new JSONArray();
            data_array.put(data_body);

            JSONObject json_object = new JSONObject();

            json_object.put("name", "registerPush");
            json_object.put("args", data_array);
            String json = "5::/com.samsung.companion:" + json_object.toString();
            FL.d("init", "json: " + json);

            client.send(json);

            FL.d("init", "---SEND---");
            FL.d("init", "-----------");
        } catch (Exception e) {
            FL.d("init", "-----------");
            FL.d("init", "error: " + e.getMessage());
            FL.d("init", "-----------");
        }
    }

    /**
     * Same encryption and framing as getInitialize, but it registers "SecondTv".
     */
    private void getSecondTv() {
        try {
            Gson gson = new Gson();

            FL.d("secondTv", "-----------");
            FL.d("secondTv", "---start---");
            FL.d("secondTv", "-----------");

            str_data_init initializePacket = new str_data_init("", "SecondTv");
            String jData = gson.toJson(initializePacket);
            FL.d("secondTv", "jData: " + jData);
            String sessionId = preferences.getSessionId(currentTv.getId());
            String aesKey = preferences.getAesKey(currentTv.getId());
            byte[] key_bytes = Base64.decode(aesKey, 0);
            byte[] encryptECBv2 = AES2.encryptECBv2(key_bytes, jData, "AES/ECB/PKCS5Padding");
            int[] body_int = new int[encryptECBv2.length];
            //byte to int
            for (int i = 0; i < encryptECBv2.length; ++i) {
                int temp = encryptECBv2[i];
                if (temp < 0) temp += 256;
                body_int[i] = temp;
            }
            int session_int = Integer.parseInt(sessionId);
            String body = "[";
            for (int i = 0; i < body_int.length - 1; ++i)
                body += (body_int[i] + ",");
            body += (body_int[body_int.length - 1] + "]");
            JSONObject data_body = new JSONObject();
            data_body.put("Session_Id", session_int);
            data_body.put("body", body);

            JSONArray data_array = new JSONArray();
            data_array.put(data_body);

            JSONObject json_object = new JSONObject();

            json_object.put("name", "registerPush");
            json_object.put("args", data_array);
            String json = "5::/com.samsung.companion:" + json_object.toString();
            FL.d("secondTv", "json: " + json);

            client.send(json);

            FL.d("secondTv", "---SEND---");
            FL.d("secondTv", "-----------");
        } catch (Exception e) {
            FL.d("secondTv", "-----------");
            FL.d("secondTv", "error: " + e.getMessage());
            FL.d("secondTv", "-----------");
        }
    }

    /**
     * Same framing, but with a callCommon request carrying the GetDUID packet; onMessage decrypts
     * the reply and stores the DUID.
     */
    private void GetDUID() {
        try {
            Gson gson = new Gson();

            FL.d("GetDUID", "-----------");
            FL.d("GetDUID", "---start---");
            FL.d("GetDUID", "-----------");

            str_data_guid GetDUIDInsideTizen = new str_data_guid();
            String jData = gson.toJson(GetDUIDInsideTizen);
            FL.d("GetDUID", "jData: " + jData);
            String sessionId = preferences.getSessionId(currentTv.getId());
            String aesKey = preferences.getAesKey(currentTv.getId());
            byte[] keyBytes = Base64.decode(aesKey, 0);
            byte[] encryptECBv2 = AES2.encryptECBv2(keyBytes, jData, "AES/ECB/PKCS5Padding");
            int[] body_int = new int[encryptECBv2.length];
            //byte to int
            for (int i = 0; i < encryptECBv2.length; ++i) {
                int temp = encryptECBv2[i];
                if (temp < 0) temp += 256;
                body_int[i] = temp;
            }
            int session_int = Integer.parseInt(sessionId);
            String body = "[";
            for (int i = 0; i < body_int.length - 1; ++i)
                body += (body_int[i] + ",");
            body += (body_int[body_int.length - 1] + "]");
            JSONObject data_body = new JSONObject();
            data_body.put("Session_Id", session_int);
            data_body.put("body", body);

            JSONArray data_array = new JSONArray();
            data_array.put(data_body);

            JSONObject json_object = new JSONObject();

            json_object.put("name", "callCommon");
            json_object.put("args", data_array);
            String json = "5::/com.samsung.companion:" + json_object.toString();
            FL.d("GetDUID", "json: " + json);

            client.send(json);

            FL.d("GetDUID", "---SEND---");
            FL.d("GetDUID", "-----------");
        } catch (Exception e) {
            e.printStackTrace();
            FL.d("GetDUID", "-----------");
            FL.d("GetDUID", "error: " + e.getMessage());
            FL.d("GetDUID", "-----------");
        }
    }

    /**
     * Opens port 55000 with a 3000 ms limit for connecting and for each read, and sets the connect
     * flag that connectToCurrent and isConnect read.
     */
    private void connectOld() throws IOException {
        InetSocketAddress address = new InetSocketAddress(currentTv.getIp(), 55000);

        Log.i("WebSocketSamsung", "connecting... ");
        socket = new Socket();
        socket.setSoTimeout(SO_TIMEOUT);
        socket.connect(address, SO_TIMEOUT);
        out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
        in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        Log.i("WebSocketSamsung", "connected");

        preferences.setConnect(true);
    }

    /**
     * Empties the reader buffer.
     *
     * @param reader Reader
     * @throws IOException - network or stream exception
     */
    private void emptyReaderBuffer(Reader reader) throws IOException {
        Log.i("WebSocketSamsung", "Emptying reader buffer.");

        // Reads whole messages while characters are ready, so frames already waiting are consumed
        // before authenticateOld writes its request.
        while (reader.ready()) {
            readMessage(reader);
        }
    }

    /**
     * Reads a (textual) message from given reader.
     *
     * @param reader Reader
     * @return Payload as char array
     * @throws IOException - network or stream exception
     */
    private char[] readMessage(Reader reader) throws IOException {
        // A message is one lead character, then two length-prefixed fields: a response string and
        // the payload. End of stream on the lead character becomes an IOException.
        int c = reader.read();
        if (c == -1) {
            throw new IOException("End of stream has been reached (TV could have powered off).");
        }
        String response = new String(readCharArray(reader));
        char[] payload = readCharArray(reader);
        Log.i("WebSocketSamsung", "Message: first byte: " + Integer.toHexString(c)
                + ", response: " + response + ", payload: " + readable(payload));
        return payload;
    }

    /**
     * Translates char array into a hex-formatted string.
     *
     * @param c Character array
     * @return Formatted string
     */
    private String readable(char[] c) {
        // Renders each char in hex without padding, so {0x64, 0x00} gives "64 0". An empty array
        // throws at c[0].
        String s = Integer.toHexString(c[0]);
        for (int i = 1; i < c.length; i++) {
            s += " " + Integer.toHexString(c[i]);
        }
        return s;
    }

    private void disconnectOld() throws IOException {
        // Closes the socket only if it connected, but clears the connect flag on every call. Since
        // disconnect calls this first, every disconnect clears the flag on all transports.
        if (socket != null && socket.isConnected()) {
            Log.i("WebSocketSamsung", "closing... ");
            socket.close();
            Log.i("WebSocketSamsung", "closed");
        }

        preferences.setConnect(false);
        FL.d("disconnectOld", "disconnected");
    }

    private char[] readCharArray(Reader reader) throws IOException {
        // The length is one char read from the stream, so a stream that has ended gives -1 and the
        // allocation throws. For the chars 5, x, 'h', 'e', 'l', 'l', 'o' the result is "hello".
        int len = reader.read();
        reader.read(); // skip the char following the length
        char[] c = new char[len];
        reader.read(c);
        return c;
    }

    /**
     * Reads a message from given reader, as long as the message is determined to be relevant (i.e. does not start with '\n').
     *
     * @param reader Reader
     * @return Payload as char array
     * @throws IOException - network or stream exception
     */
    private char[] readRelevantMessage(Reader reader) throws IOException {
        char[] payload = readMessage(reader);
        // Payloads starting with '\n' are skipped; reading continues until another payload arrives
        // or the read times out.
        while (payload[0] == '\n') {
            Log.i("WebSocketSamsung", "Message is not relevant, waiting for new message.");
            payload = readMessage(reader);
        }
        return payload;
    }

    public void authenticateOld() throws IOException {
        FL.d("authenticateOld", "");

        // Stale input is drained first so the reply read below belongs to this request.
        emptyReaderBuffer(in);

        String firstPart = requestBuilder.getFirstPart();
        writeString(out, firstPart);

        Log.i("WebSocketSamsung", firstPart);

        String secondPart = requestBuilder.getSecondPart();
        writeString(out, secondPart);

        Log.i("WebSocketSamsung", secondPart);

        out.flush();
        // A reply that does not arrive within five minutes throws SocketTimeoutException, and the
        // reset to SO_TIMEOUT is then skipped.
        socket.setSoTimeout(SO_AUTHENTICATE_TIMEOUT);
        char[] payload = readRelevantMessage(in);
        socket.setSoTimeout(SO_TIMEOUT);

        if (Arrays.equals(payload, ALLOWED)) {
            FL.d("authenticateOld", "ALLOWED");
            Log.i("WebSocketSamsung", "Authentication response: access granted.");
            isAllow = true;
        } else if (Arrays.equals(payload, DENIED)) {
            FL.d("authenticateOld", "DENIED");
            Log.i("WebSocketSamsung", "Authentication response: access denied.");
            isAllow = false;
        } else if (Arrays.equals(payload, TIMEOUT)) {
            FL.d("authenticateOld", "TIMEOUT");
            Log.i("WebSocketSamsung", "Authentication response: timeout.");
            isAllow = false;
        }
    }

    private void sendOld(String cmd) {
        try {
            // Authenticates lazily, and returns without sending if access is still not granted.
            if (!isAllow) {
                FL.d("sendOld", "AUTH needed");
                authenticateOld();
                if (!isAllow) return;
            }
            FL.d("sendOld", "");

            // The builder's second part is written before every command, then both are flushed
            // together.
            String secondPart = requestBuilder.getSecondPart();
            Log.i("WebSocketSamsung", secondPart);
            writeString(out, secondPart);

            Log.i("WebSocketSamsung", cmd);
            writeString(out, cmd);
            out.flush();
            FL.d("sendOld", "done");

            handler.post(() -> {
                onApiWorks(currentTv);
            });
        } catch (IOException e) {
            // Covers failures from authentication as well as from writing. disconnect clears the
            // connect flag, so the connectToCurrent call that follows reconnects, on a new worker
            // thread, with the remembered TV.
            Log.e("WebSocketSamsung", "network exception", e);
            disconnect();
            connectToCurrent();
        }
    }

    /**
     * Does not flush; callers flush once after writing all their parts.
     */
    private void writeString(Writer writer, String str) throws IOException {
        writer.write(str);
    }

    /**
     * Passes the command through unchanged, so unlike write, KEY_POWER is not swapped for
     * KEY_POWEROFF here. Needs a prior legacy connect.
     */
    public void sendCommand(Command command) {
        sendOld(requestBuilder.getCommandString(command));
    }

    public void sendText(String text) {
        sendOld(requestBuilder.getTextString(text));
    }

    public str_tv getCurrentTv() {
        return currentTv;
    }

    /**
     * Changes the target for write, isConnect and connectToCurrent without connecting.
     */
    public void setCurrentTv(str_tv tv) {
        currentTv = tv;
    }

    /**
     * After this, isConnect falls back to the stored flag, and write and connectToCurrent throw
     * until a TV is set again.
     */
    public void clearCurrentTv() {
        currentTv = null;
    }
}
