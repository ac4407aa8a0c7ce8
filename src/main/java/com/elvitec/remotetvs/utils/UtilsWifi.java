/*
 * Asks Android for a Wi-Fi network and binds the whole process to it once it is available, so the
 * app's sockets use Wi-Fi even when another network is the default. wifiRequired registers the
 * request and wifiFree undoes it. isRequest makes a repeated call of either one a logged no-op, so
 * the callback is registered at most once.
 */
package com.elvitec.remotetvs.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.Log;

public class UtilsWifi {

    private final String TAG = "UtilsWifi";

    /**
     * Set while the requested Wi-Fi network is available, from the callback.
     */
    private boolean isLock = false;

    /**
     * True from the request until wifiFree, while the callback stays registered.
     */
    private boolean isRequest = false;

    private final ConnectivityManager connectivityManager;

    private final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            // Binding here routes the process's new connections over this network until wifiFree.
            connectivityManager.bindProcessToNetwork(network);
            isLock = true;
            Log.i(TAG, "onAvailable");
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            Log.i(TAG, "onLost");
            isLock = false;
        }
    };

    public UtilsWifi(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public void wifiRequired() {
        if (isRequest) {
            Log.i(TAG, "wifiRequired (!)");
            return;
        }
        isRequest = true;
        connectivityManager.requestNetwork(new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(), callback);
        Log.i(TAG, "wifiRequired");
    }

    public void wifiFree() {
        if (!isRequest) {
            Log.i(TAG, "wifiFree (!)");
            return;
        }
        // Unbinds before unregistering so the process goes back to the default network.
        connectivityManager.bindProcessToNetwork(null);
        connectivityManager.unregisterNetworkCallback(callback);
        isLock = false;
        isRequest = false;
        Log.i(TAG, "wifiFree");
    }

}
