/*
 * Stand-in for Connect SDK (com.connectsdk), which no registry serves here: only the members the
 * app calls. SSDP: an M-SEARCH for each search target goes to the SSDP group every few seconds, and
 * each answer's LOCATION is fetched for the device description (friendly name, model, UDN) and
 * the DIAL Application-URL header. The system property "ssdp.address", when set, replaces the
 * group address, so that runs and tests search this machine.
 */
package com.connectsdk.discovery.provider;

import com.connectsdk.discovery.DiscoveryProvider;
import com.connectsdk.service.config.ServiceDescription;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SSDPDiscoveryProvider implements DiscoveryProvider {
    public static final String SSDP_ADDRESS = "239.255.255.250";
    public static final int SSDP_PORT = 1900;
    private static final long SEARCH_INTERVAL_MS = 10000;

    private final List<String> filters = new CopyOnWriteArrayList<>();
    private volatile Thread thread;
    private volatile DatagramSocket socket;

    @Override
    public void addFilter(String searchTarget) {
        if (!filters.contains(searchTarget)) filters.add(searchTarget);
    }

    @Override
    public synchronized void start(Listener listener) {
        if (thread != null) return;
        thread = new Thread(() -> run(listener), "SSDPDiscoveryProvider");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public synchronized void stop() {
        Thread t = thread;
        thread = null;
        if (socket != null) socket.close();
        if (t != null) t.interrupt();
    }

    /**
     * Only replies to this socket's own M-SEARCH are read, and the seen set reports each LOCATION
     * and ST pair at most once per start; Connect SDK's provider also listens for NOTIFY
     * announcements on the group and reports services that leave.
     */
    private void run(Listener listener) {
        Set<String> seen = new HashSet<>();
        try (DatagramSocket s = new DatagramSocket()) {
            socket = s;
            s.setSoTimeout(500);
            InetAddress group = InetAddress.getByName(System.getProperty("ssdp.address", SSDP_ADDRESS));
            long nextSearch = 0;
            byte[] buffer = new byte[4096];
            while (thread == Thread.currentThread()) {
                if (System.currentTimeMillis() >= nextSearch) {
                    for (String st : filters) {
                        byte[] search = ("M-SEARCH * HTTP/1.1\r\nHOST: " + SSDP_ADDRESS + ":" + SSDP_PORT + "\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: "
                                + st + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                        s.send(new DatagramPacket(search, search.length, group, SSDP_PORT));
                    }
                    nextSearch = System.currentTimeMillis() + SEARCH_INTERVAL_MS;
                }
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    s.receive(packet);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                String answer = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                String location = header(answer, "LOCATION");
                String st = header(answer, "ST");
                if (location == null || st == null || !filters.contains(st) || !seen.add(location + " " + st)) continue;
                ServiceDescription description = describe(location, st, packet.getAddress().getHostAddress());
                if (description != null) listener.onServiceFound(description);
            }
        } catch (Exception e) {
            if (thread != null) e.printStackTrace();
        }
    }

    private static String header(String message, String name) {
        for (String line : message.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().toUpperCase(Locale.ROOT).equals(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1).trim() : null;
    }

    private static ServiceDescription describe(String location, String st, String sender) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] b = new byte[4096];
                for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            }
            ServiceDescription d = new ServiceDescription();
            d.descriptionXml = out.toString("UTF-8");
            d.location = location;
            d.serviceFilter = st;
            String host = new URL(location).getHost();
            d.ipAddress = host.isEmpty() ? sender : host;
            d.applicationURL = connection.getHeaderField("Application-URL");
            d.friendlyName = tag(d.descriptionXml, "friendlyName");
            d.modelName = tag(d.descriptionXml, "modelName");
            d.modelNumber = tag(d.descriptionXml, "modelNumber");
            d.uuid = tag(d.descriptionXml, "UDN");
            connection.disconnect();
            return d;
        } catch (Exception e) {
            return null;
        }
    }
}
