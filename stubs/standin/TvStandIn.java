/*
 * Stand-in for a Samsung TV on this machine (a device these machines lack), and for the pairing
 * server that does the H/J TVs' handshake cryptography (the app maker's, which is not reached).
 * On 127.0.0.1 it answers what the app sends to a TV and prints each request it gets:
 *   UDP 1900  SSDP search: replies for DIAL and the DLNA media renderer, LOCATION the description
 *   TCP 8080  the device description (DIAL Application-URL header), DIAL launches, DLNA AVTransport
 *             calls, the PIN page and the pairing steps 0 to 2
 *   TCP 8001  GET /api/v2/ (the TV info), the apps (/api/v2/applications/id), POST /ws/apps/name
 *   TCP 8000  the H/J start-service and socket.io handshake
 *   TCP 55000 the legacy remote handshake (A to F models)
 *   UDP 9     Wake-on-LAN magic packets
 *   TCP 8090  the pairing server: hello_server, hello_client, ack_server, ack_client, session
 * Settings (system properties, or the Config fields): tv.name, tv.model, tv.mac, tv.api (false: the
 * TV does not answer :8001, so it is no supported TV), tv.host (another loopback address, for a
 * second TV). Run alone:
 *   java -cp target/classes standin.TvStandIn
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs a fake Samsung TV on loopback and records what the app sends it. start() opens HTTP servers
 * on 8080, 8001 (only when config.api is true), 8000 and 8090, UDP listeners on 1900 and 9, and a
 * TCP listener on 55000, all bound to config.host. Most requests are passed to log(), which adds
 * them to the shared requests list and prints them. The PIN flow links the handlers. A POST to the
 * CloudPINPage picks a random four-digit pin. The 8090 pairing server stores the typed pin per
 * request_id in helloByRequest and returns SHA-256 hashes built from it. The 8080 pairing steps 1
 * and 2 accept only bodies that contain the hash built from the shown pin. close() closes every
 * server and socket, then joins the UDP and legacy threads.
 */
public class TvStandIn implements Closeable {
    public static final String HOST = "127.0.0.1";

    /** What the stand-in TV is. */
    public static class Config {
        public String name = System.getProperty("tv.name", "[TV] Stand-in");
        public String model = System.getProperty("tv.model", "UE55RU7100");
        public String mac = System.getProperty("tv.mac", "aa:bb:cc:dd:ee:ff");
        public boolean api = Boolean.parseBoolean(System.getProperty("tv.api", "true"));
        public String host = System.getProperty("tv.host", HOST);
    }

    private final Config config;
    private final String host;
    private final String uuid;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<Closeable> closeables = new ArrayList<>();
    private final List<Thread> threads = new ArrayList<>();
    private volatile Socket legacyClient;
    private final Map<String, String> helloByRequest = new HashMap<>();
    private volatile String pin;

    private static final String[][] APPS = {{"11101200001", "Netflix"}, {"3201907018807", "Netflix"}, {"3201512006785", "Prime Video"},
            {"3201910019365", "Prime Video"}, {"3201901017640", "Disney+"}, {"111299001912", "YouTube"}};

    public TvStandIn(Config config) {
        this.config = config;
        this.host = config.host;
        this.uuid = "uuid:" + config.mac.replace(":", "") + "-0000-1000-8000-standin";
    }

    public static void main(String[] args) throws Exception {
        TvStandIn tv = new TvStandIn(new Config()).start();
        System.out.println("TV stand-in \"" + tv.config.name + "\" (" + tv.config.model + ") on " + tv.host + "; Ctrl-C stops it");
        Thread.currentThread().join();
    }

    /** Every request received so far, as printed. */
    public List<String> requests() {
        return requests;
    }

    /** The PIN the TV shows, or null while it shows none. */
    public String pin() {
        return pin;
    }

    private void log(String line) {
        requests.add(line);
        System.out.println("TV stand-in: " + line);
    }

    public TvStandIn start() throws IOException {
        http(8080, this::handle8080);
        if (config.api) http(8001, this::handle8001);
        http(8000, this::handle8000);
        http(8090, this::handlePairingServer);
        udp(1900, this::ssdp);
        udp(9, this::wakeOnLan);
        legacy();
        return this;
    }

    @Override
    public void close() {
        for (Closeable c : closeables) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
        // A port is free only once the thread that receives or accepts on it has left that call.
        for (Thread thread : threads) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    // ---- HTTP ----

    private interface Handler {
        void handle(HttpExchange exchange, String method, String path, Map<String, String> query, String body) throws Exception;
    }

    private void http(int port, Handler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", exchange -> {
            try {
                String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                String path = exchange.getRequestURI().getPath();
                log(exchange.getRequestMethod() + " :" + port + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body));
                handler.handle(exchange, exchange.getRequestMethod(), path, query(exchange.getRequestURI().getRawQuery()), body);
            } catch (Exception e) {
                reply(exchange, 500, "text/plain", String.valueOf(e));
            } finally {
                exchange.close();
            }
        });
        server.start();
        closeables.add(() -> server.stop(0));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static void reply(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String sha256(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private String info() {
        String support = "{\"FrameTVSupport\":\"false\",\"TokenAuthSupport\":\"true\",\"remote_available\":\"true\",\"remote_touchPad\":\"true\",\"remote_voiceControl\":\"true\"}";
        return "{\"id\":" + json(uuid) + ",\"name\":" + json(config.name) + ",\"type\":\"Samsung SmartTV\",\"uri\":\"http://" + host + ":8001/api/v2/\","
                + "\"version\":\"2.0.25\",\"remote\":\"1.0\",\"isSupport\":" + json(support) + ",\"device\":{\"id\":" + json(uuid) + ",\"name\":" + json(config.name)
                + ",\"modelName\":" + json(config.model) + ",\"model\":\"19_MUSEL_UHD\",\"wifiMac\":" + json(config.mac) + ",\"ip\":\"" + host + "\","
                + "\"countryCode\":\"DE\",\"TokenAuthSupport\":\"true\",\"FrameTVSupport\":\"false\",\"VoiceSupport\":\"true\",\"PowerState\":\"on\",\"OS\":\"Tizen\"}}";
    }

    private void handle8001(HttpExchange exchange, String method, String path, Map<String, String> query, String body) throws Exception {
        if (path.equals("/api/v2/") || path.equals("/api/v2")) {
            reply(exchange, 200, "application/json", info());
        } else if (path.startsWith("/api/v2/applications/")) {
            String id = path.substring("/api/v2/applications/".length());
            for (String[] app : APPS) {
                if (app[0].equals(id)) {
                    if (method.equals("POST")) log("launch app " + id + " (" + app[1] + ")");
                    reply(exchange, 200, "application/json", "{\"id\":" + json(id) + ",\"name\":" + json(app[1]) + ",\"running\":" + method.equals("POST") + ",\"version\":\"1.0\",\"visible\":true}");
                    return;
                }
            }
            reply(exchange, 404, "application/json", "{\"message\":\"Not found\"}");
        } else if (path.startsWith("/ws/apps/") && method.equals("POST")) {
            log("launch app " + path.substring("/ws/apps/".length()));
            reply(exchange, 200, "text/plain", "");
        } else {
            reply(exchange, 404, "text/plain", "");
        }
    }

    private void handle8080(HttpExchange exchange, String method, String path, Map<String, String> query, String body) throws Exception {
        if (path.equals("/dd.xml")) {
            exchange.getResponseHeaders().set("Application-URL", "http://" + host + ":8080/ws/app/");
            reply(exchange, 200, "text/xml", "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                    + "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType><friendlyName>" + config.name + "</friendlyName>"
                    + "<manufacturer>Samsung Electronics</manufacturer><modelName>" + config.model + "</modelName><modelNumber>AllShare1.0</modelNumber>"
                    + "<UDN>" + uuid + "</UDN><serviceList><service><serviceType>urn:schemas-upnp-org:service:AVTransport:1</serviceType>"
                    + "<serviceId>urn:upnp-org:serviceId:AVTransport</serviceId><controlURL>/dmr/control/AVTransport</controlURL>"
                    + "<eventSubURL>/dmr/event/AVTransport</eventSubURL><SCPDURL>/dmr/AVTransport.xml</SCPDURL></service></serviceList></device></root>");
        } else if (path.startsWith("/ws/app/") && method.equals("POST")) {
            String app = path.substring("/ws/app/".length());
            log("DIAL launch " + app);
            exchange.getResponseHeaders().set("Location", "http://" + host + ":8080/ws/app/" + app + "/run");
            reply(exchange, 201, "text/plain", "");
        } else if (path.equals("/dmr/control/AVTransport")) {
            log("DLNA " + exchange.getRequestHeaders().getFirst("SOAPACTION"));
            reply(exchange, 200, "text/xml", "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body/></s:Envelope>");
        } else if (path.equals("/ws/apps/CloudPINPage") && method.equals("POST")) {
            pin = String.format(Locale.ROOT, "%04d", new SecureRandom().nextInt(10000));
            log("shows PIN " + pin);
            reply(exchange, 201, "text/plain", "http://" + host + ":8080/ws/apps/CloudPINPage/run");
        } else if (path.equals("/ws/apps/CloudPINPage/run") && method.equals("DELETE")) {
            log("hides the PIN");
            pin = null;
            reply(exchange, 200, "text/plain", "");
        } else if (path.equals("/ws/pairing")) {
            pairingStep(exchange, query, body);
        } else {
            reply(exchange, 404, "text/plain", "");
        }
    }

    private void pairingStep(HttpExchange exchange, Map<String, String> query, String body) throws Exception {
        String step = query.getOrDefault("step", "");
        switch (step) {
            case "0":
                reply(exchange, 200, "application/json", "{\"auth_data\":{\"auth_type\":\"SPC\"}}");
                return;
            case "1":
                String shown = pin;
                if (shown == null || !body.contains(sha256("hello:" + shown))) {
                    log("pairing step 1 refused: wrong PIN");
                    reply(exchange, 401, "application/json", "{\"message\":\"wrong PIN\"}");
                    return;
                }
                String clientHello = sha256("client:" + shown);
                reply(exchange, 200, "application/json", "{\"auth_data\":" + json("{\"auth_type\":\"SPC\",\"request_id\":\"0\",\"GeneratorClientHello\":\"" + clientHello + "\"}") + "}");
                return;
            case "2":
                if (pin == null || !body.contains(sha256("ack:" + pin))) {
                    log("pairing step 2 refused");
                    reply(exchange, 401, "application/json", "{\"message\":\"refused\"}");
                    return;
                }
                log("paired");
                reply(exchange, 200, "application/json", "{\"auth_data\":" + json("{\"request_id\":\"0\",\"ClientAckMsg\":\"" + sha256("clientack:" + pin) + "\",\"session_id\":\"1\"}") + "}");
                return;
            default:
                reply(exchange, 400, "text/plain", "");
        }
    }

    private void handle8000(HttpExchange exchange, String method, String path, Map<String, String> query, String body) throws Exception {
        if (path.startsWith("/socket.io/1/")) {
            reply(exchange, 200, "text/plain", Long.toHexString(System.nanoTime()) + ":60:60:websocket");
        } else {
            reply(exchange, 200, "text/plain", "");
        }
    }

    /**
     * The pairing server: its hello holds a hash of the PIN the user typed, which the TV checks
     * against the PIN it shows; once both acks went through it hands out the session's AES key.
     */
    private void handlePairingServer(HttpExchange exchange, String method, String path, Map<String, String> query, String body) throws Exception {
        String request = query.getOrDefault("request_id", "");
        String template = "http://{IpOfTv}:8080/ws/pairing?step=%s&app_id=com.elvitec.remotetvs&device_id={SameIdOfYourChoice}";
        switch (path) {
            case "/hello_server":
                helloByRequest.put(request, query.getOrDefault("pin", ""));
                reply(exchange, 200, "application/json", "{\"url\":" + json(String.format(template, "1")) + ",\"data\":"
                        + json("{\"auth_Data\":{\"auth_type\":\"SPC\",\"GeneratorServerHello\":\"" + sha256("hello:" + query.getOrDefault("pin", "")) + "\"}}") + "}");
                return;
            case "/hello_client":
            case "/ack_client":
                reply(exchange, helloByRequest.containsKey(request) ? 200 : 404, "application/json", "{}");
                return;
            case "/ack_server":
                String typed = helloByRequest.get(request);
                if (typed == null) {
                    reply(exchange, 404, "application/json", "{}");
                    return;
                }
                reply(exchange, 200, "application/json", "{\"url\":" + json(String.format(template, "2")) + ",\"data\":"
                        + json("{\"auth_Data\":{\"auth_type\":\"SPC\",\"request_id\":\"0\",\"ServerAckMsg\":\"" + sha256("ack:" + typed) + "\"}}") + "}");
                return;
            case "/session":
                if (!helloByRequest.containsKey(request)) {
                    reply(exchange, 404, "application/json", "{}");
                    return;
                }
                byte[] key = new byte[16];
                new SecureRandom().nextBytes(key);
                reply(exchange, 200, "application/json", "{\"key\":" + json(Base64.getEncoder().encodeToString(key)) + "}");
                return;
            default:
                reply(exchange, 404, "application/json", "{}");
        }
    }

    // ---- UDP ----

    private interface Datagram {
        void handle(DatagramSocket socket, DatagramPacket packet) throws IOException;
    }

    private void udp(int port, Datagram handler) throws IOException {
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(host), port));
        closeables.add(socket);
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[4096];
            while (!socket.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                    handler.handle(socket, packet);
                } catch (SocketException e) {
                    return;
                } catch (IOException e) {
                    log("UDP :" + port + " error " + e);
                }
            }
        }, "TvStandIn-udp-" + port);
        thread.setDaemon(true);
        thread.start();
        threads.add(thread);
    }

    private void ssdp(DatagramSocket socket, DatagramPacket packet) throws IOException {
        String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
        if (!message.startsWith("M-SEARCH")) return;
        String st = null;
        for (String line : message.split("\r\n")) {
            if (line.toUpperCase(Locale.ROOT).startsWith("ST:")) st = line.substring(3).trim();
        }
        log("SSDP search " + st);
        if (!"urn:dial-multiscreen-org:service:dial:1".equals(st) && !"urn:schemas-upnp-org:device:MediaRenderer:1".equals(st) && !"ssdp:all".equals(st)) return;
        byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: http://" + host + ":8080/dd.xml\r\nSERVER: Linux/4.1 UPnP/1.0 Samsung\r\nST: "
                + st + "\r\nUSN: " + uuid + "::" + st + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
    }

    private void wakeOnLan(DatagramSocket socket, DatagramPacket packet) {
        byte[] data = packet.getData();
        if (packet.getLength() < 102) return;
        StringBuilder mac = new StringBuilder();
        for (int i = 6; i < 12; i++) mac.append(i > 6 ? ":" : "").append(String.format("%02x", data[i] & 0xff));
        log("Wake-on-LAN magic packet for " + mac);
    }

    // ---- legacy TCP 55000 ----

    private void legacy() throws IOException {
        ServerSocket server = new ServerSocket(55000, 5, InetAddress.getByName(host));
        closeables.add(server);
        closeables.add(() -> {
            Socket client = legacyClient;
            if (client != null) client.close();
        });
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    legacyClient = socket;
                    socket.setSoTimeout(3000);
                    byte[] buffer = new byte[1024];
                    int n = socket.getInputStream().read(buffer);
                    log("legacy remote handshake, " + n + " bytes");
                    String app = "iapp.samsung";
                    byte[] reply = new byte[]{0x00, (byte) app.length(), 0x00};
                    OutputStream out = socket.getOutputStream();
                    out.write(reply);
                    out.write(app.getBytes(StandardCharsets.US_ASCII));
                    out.write(new byte[]{0x04, 0x00, 0x64, 0x00, 0x01, 0x00});
                    out.flush();
                    while (socket.getInputStream().read(buffer) > 0) log("legacy remote key packet");
                } catch (IOException e) {
                    if (server.isClosed()) return;
                }
            }
        }, "TvStandIn-legacy");
        thread.setDaemon(true);
        thread.start();
        threads.add(thread);
    }
}
