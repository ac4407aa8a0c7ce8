/*
 * Stand-in for Connect SDK (com.connectsdk), which no registry serves here: only the members the
 * app calls. A service of a device, made from what discovery found; it knows its name and its
 * capabilities.
 */
package com.connectsdk.service;

import android.os.Handler;
import android.os.Looper;

import com.connectsdk.service.config.ServiceDescription;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DeviceService {
    protected static final ExecutorService NETWORK = Executors.newCachedThreadPool();
    protected static final Handler UI = new Handler(Looper.getMainLooper());

    protected ServiceDescription description;

    public void setServiceDescription(ServiceDescription description) {
        this.description = description;
    }

    public String getServiceName() {
        return getClass().getSimpleName();
    }

    public List<String> getCapabilities() {
        return new ArrayList<>();
    }

    public enum PairingType {
        NONE, FIRST_SCREEN, PIN_CODE, MIXED
    }
}
