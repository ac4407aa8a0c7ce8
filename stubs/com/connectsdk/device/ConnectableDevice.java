/*
 * Stand-in for Connect SDK (com.connectsdk), which no registry serves here: only the members the
 * app calls. A device and the services discovery found on it. Connecting makes it ready, which its
 * listeners are told on the main thread.
 */
package com.connectsdk.device;

import android.os.Handler;
import android.os.Looper;

import com.connectsdk.service.DeviceService;
import com.connectsdk.service.config.ServiceDescription;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConnectableDevice {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, DeviceService> services = new ConcurrentHashMap<>();
    private final List<ConnectableDeviceListener> listeners = new CopyOnWriteArrayList<>();
    private final String id;
    private final String ipAddress;
    private final String friendlyName;
    private final String modelName;
    private final String modelNumber;
    private DeviceService.PairingType pairingType = DeviceService.PairingType.NONE;
    private volatile boolean connected;

    public ConnectableDevice(String ipAddress, String friendlyName, String modelName, String modelNumber) {
        this.id = UUID.randomUUID().toString();
        this.ipAddress = ipAddress;
        this.friendlyName = friendlyName;
        this.modelName = modelName;
        this.modelNumber = modelNumber;
    }

    public ConnectableDevice(ServiceDescription description) {
        this.id = description.uuid != null ? description.uuid : UUID.randomUUID().toString();
        this.ipAddress = description.ipAddress;
        this.friendlyName = description.friendlyName;
        this.modelName = description.modelName;
        this.modelNumber = description.modelNumber;
    }

    public void addService(DeviceService service) {
        services.put(service.getServiceName(), service);
    }

    public String getId() {
        return id;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getLastKnownIPAddress() {
        return ipAddress;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getModelName() {
        return modelName;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setPairingType(DeviceService.PairingType pairingType) {
        this.pairingType = pairingType;
    }

    public void addListener(ConnectableDeviceListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ConnectableDeviceListener listener) {
        listeners.remove(listener);
    }

    public DeviceService getServiceByName(String name) {
        return services.get(name);
    }

    public String getConnectedServiceNames() {
        return connected ? String.join(", ", services.keySet()) : "";
    }

    public List<String> getCapabilities() {
        List<String> capabilities = new ArrayList<>();
        for (DeviceService service : services.values()) capabilities.addAll(service.getCapabilities());
        return capabilities;
    }

    public boolean hasCapability(String capability) {
        return getCapabilities().contains(capability);
    }

    public <T> T getCapability(Class<T> controllerClass) {
        for (DeviceService service : services.values()) {
            if (controllerClass.isInstance(service)) return controllerClass.cast(service);
        }
        return null;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Marks the device connected and posts onDeviceReady at once, without contacting any service;
     * in Connect SDK, connect() connects each of the device's services and reports the device
     * ready only once they are connected.
     */
    public void connect() {
        connected = true;
        handler.post(() -> {
            for (ConnectableDeviceListener listener : listeners) listener.onDeviceReady(this);
        });
    }

    public void disconnect() {
        if (!connected) return;
        connected = false;
        handler.post(() -> {
            for (ConnectableDeviceListener listener : listeners) listener.onDeviceDisconnected(this);
        });
    }
}
