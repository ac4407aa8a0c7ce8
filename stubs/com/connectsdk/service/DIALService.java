/*
 * Stand-in for Connect SDK (com.connectsdk), which no registry serves here: only the members the
 * app calls. DIAL: an app is launched by a POST to the device's application URL plus the app name; the
 * device answers 201 with the running app's address.
 */
package com.connectsdk.service;

import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.sessions.LaunchSession;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DIALService extends DeviceService implements Launcher {
    public static final String ID = "DIAL";

    public static String discoveryFilter() {
        return "urn:dial-multiscreen-org:service:dial:1";
    }

    @Override
    public String getServiceName() {
        return ID;
    }

    @Override
    public List<String> getCapabilities() {
        return new ArrayList<>(Arrays.asList(Application, Netflix, YouTube));
    }

    public void launchApp(String appName, AppLaunchListener listener) {
        NETWORK.execute(() -> {
            try {
                String base = description.applicationURL.endsWith("/") ? description.applicationURL : description.applicationURL + "/";
                HttpURLConnection connection = (HttpURLConnection) new URL(base + appName).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                connection.getOutputStream().close();
                int code = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                if (code == HttpURLConnection.HTTP_CREATED || code == HttpURLConnection.HTTP_OK) {
                    UI.post(() -> listener.onSuccess(new LaunchSession(appName, location)));
                } else {
                    UI.post(() -> listener.onError(new ServiceCommandError(code, "DIAL launch of " + appName + " answered " + code)));
                }
            } catch (Exception e) {
                UI.post(() -> listener.onError(new ServiceCommandError(0, String.valueOf(e))));
            }
        });
    }

    /**
     * Both launchNetflix and launchYouTube ignore contentId in this stub, so the app starts from
     * an empty POST body; Connect SDK's DIALService sends the content id in the launch request.
     */
    public void launchNetflix(String contentId, AppLaunchListener listener) {
        launchApp("Netflix", listener);
    }

    public void launchYouTube(String contentId, AppLaunchListener listener) {
        launchApp("YouTube", listener);
    }
}
