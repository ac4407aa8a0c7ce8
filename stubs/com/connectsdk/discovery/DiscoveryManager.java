/*
 * Stand-in for Connect SDK (com.connectsdk), which no registry serves here: only the members the
 * app calls. The shared discovery: each registered service class searches through its provider, and the
 * services found are gathered into one ConnectableDevice per IP address. Listeners are told on
 * the main thread.
 */
package com.connectsdk.discovery;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.config.ServiceDescription;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DiscoveryManager implements DiscoveryProvider.Listener {
    private static DiscoveryManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, ConnectableDevice> allDevices = new ConcurrentHashMap<>();
    private final List<DiscoveryManagerListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<Class<? extends DiscoveryProvider>, DiscoveryProvider> providers = new HashMap<>();
    private final Map<String, Class<? extends DeviceService>> services = new HashMap<>();
    private PairingLevel pairingLevel = PairingLevel.OFF;
    private boolean searching;

    /**
     * The context is ignored in this stub; Connect SDK's DiscoveryManager keeps it for its network
     * and discovery work.
     */
    public static synchronized void init(Context context) {
        instance = new DiscoveryManager();
    }

    public static synchronized DiscoveryManager getInstance() {
        if (instance == null) throw new Error("Call DiscoveryManager.init(Context) first");
        return instance;
    }

    public static synchronized boolean isInstance() {
        return instance != null;
    }

    public static synchronized void destroy() {
        if (instance != null) instance.stop();
        instance = null;
    }

    /**
     * Stored but never read in this stub; in Connect SDK the pairing level decides whether
     * services may start pairing with a device.
     */
    public void setPairingLevel(PairingLevel pairingLevel) {
        this.pairingLevel = pairingLevel;
    }

    public void registerDeviceService(Class<? extends DeviceService> deviceClass, Class<? extends DiscoveryProvider> discoveryClass) {
        try {
            String filter = (String) deviceClass.getMethod("discoveryFilter").invoke(null);
            DiscoveryProvider provider = providers.get(discoveryClass);
            if (provider == null) {
                provider = discoveryClass.newInstance();
                providers.put(discoveryClass, provider);
            }
            provider.addFilter(filter);
            services.put(filter, deviceClass);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addListener(DiscoveryManagerListener listener) {
        listeners.add(listener);
        for (ConnectableDevice device : allDevices.values()) {
            handler.post(() -> listener.onDeviceAdded(this, device));
        }
    }

    public void removeListener(DiscoveryManagerListener listener) {
        listeners.remove(listener);
    }

    public Map<String, ConnectableDevice> getAllDevices() {
        return allDevices;
    }

    public synchronized void start() {
        if (searching) return;
        searching = true;
        for (DiscoveryProvider provider : providers.values()) provider.start(this);
    }

    public synchronized void stop() {
        searching = false;
        for (DiscoveryProvider provider : providers.values()) provider.stop();
    }

    public synchronized boolean isSearching() {
        return searching;
    }

    /**
     * This stub only adds or updates devices: it never calls onDeviceRemoved or onDiscoveryFailed,
     * whereas Connect SDK reports devices whose services are lost.
     */
    @Override
    public void onServiceFound(ServiceDescription description) {
        Class<? extends DeviceService> serviceClass = services.get(description.serviceFilter);
        if (serviceClass == null) return;
        DeviceService service;
        try {
            service = serviceClass.newInstance();
        } catch (Exception e) {
            return;
        }
        service.setServiceDescription(description);
        handler.post(() -> {
            ConnectableDevice device = allDevices.get(description.ipAddress);
            boolean added = device == null;
            if (added) {
                device = new ConnectableDevice(description);
                allDevices.put(description.ipAddress, device);
            }
            device.addService(service);
            for (DiscoveryManagerListener listener : listeners) {
                if (added) listener.onDeviceAdded(this, device);
                else listener.onDeviceUpdated(this, device);
            }
        });
    }

    public enum PairingLevel {
        OFF, ON
    }
}
