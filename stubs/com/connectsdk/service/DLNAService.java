/*
 * Stand-in for Connect SDK (com.connectsdk), which no registry serves here: only the members the
 * app calls. DLNA media renderer: a media file is played by the AVTransport calls SetAVTransportURI
 * and Play, sent to the control URL that the device description names.
 */
package com.connectsdk.service;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.sessions.LaunchSession;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DLNAService extends DeviceService implements MediaPlayer {
    public static final String ID = "DLNA";
    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";

    public static String discoveryFilter() {
        return "urn:schemas-upnp-org:device:MediaRenderer:1";
    }

    @Override
    public String getServiceName() {
        return ID;
    }

    /**
     * Only Play_Video is listed, so hasCapability is false for every other capability; Connect
     * SDK's DLNAService also lists image, audio and playback-control capabilities.
     */
    @Override
    public List<String> getCapabilities() {
        List<String> list = new ArrayList<>();
        list.add(Play_Video);
        return list;
    }

    private String controlUrl() throws Exception {
        Matcher m = Pattern.compile("<serviceType>" + Pattern.quote(AV_TRANSPORT) + "</serviceType>.*?<controlURL>([^<]+)</controlURL>",
                Pattern.DOTALL).matcher(description.descriptionXml);
        if (!m.find()) throw new IllegalStateException("no AVTransport service");
        return new URL(new URL(description.location), m.group(1).trim()).toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private void soap(String url, String action, String arguments) throws Exception {
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + " xmlns:u=\"" + AV_TRANSPORT + "\">"
                + "<InstanceID>0</InstanceID>" + arguments + "</u:" + action + "></s:Body></s:Envelope>";
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
        connection.setRequestProperty("SOAPACTION", "\"" + AV_TRANSPORT + "#" + action + "\"");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        int code = connection.getResponseCode();
        connection.disconnect();
        if (code != HttpURLConnection.HTTP_OK) throw new IllegalStateException(action + " answered " + code);
    }

    @Override
    public void playMedia(MediaInfo mediaInfo, boolean shouldLoop, LaunchListener listener) {
        NETWORK.execute(() -> {
            try {
                String url = controlUrl();
                soap(url, "SetAVTransportURI", "<CurrentURI>" + escape(mediaInfo.getUrl()) + "</CurrentURI><CurrentURIMetaData>"
                        + escape("<DIDL-Lite><item><dc:title>" + escape(mediaInfo.getTitle()) + "</dc:title><res protocolInfo=\"http-get:*:"
                        + mediaInfo.getMimeType() + ":*\">" + escape(mediaInfo.getUrl()) + "</res></item></DIDL-Lite>")
                        + "</CurrentURIMetaData>");
                soap(url, "Play", "<Speed>1</Speed>");
                UI.post(() -> listener.onSuccess(new MediaLaunchObject(new LaunchSession(mediaInfo.getUrl(), url))));
            } catch (Exception e) {
                UI.post(() -> listener.onError(new ServiceCommandError(0, String.valueOf(e))));
            }
        });
    }
}
