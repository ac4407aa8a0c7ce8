/*
 * Runs a TV remote screen: it keeps one WebSocketSamsung connection to the chosen TV, plus a
 * Connect SDK ConnectableDevice at the same IP that is used only for DIAL app launches, and swaps
 * the main, connect and settings fragments in MAIN_FRAME. Key presses from the fragments enter
 * sendBtnCommand, pass the premium check, queue in cmdBuffer and drain every 100 ms through
 * sendCommandFromBuffer. Each queued command goes to the socket, or to the wearable through
 * CommonWear while the TV has not answered. onResume registers the Wearable listeners, connects to
 * the default TV and starts an 8-second reconnect check; onPause unregisters them and arms a
 * three-minute timer that ends the check and closes both connections. Data items from the wearable
 * replace the saved TV list, tokens, default TV and premium state in Preferences, and power keys
 * also send Wake-on-LAN packets.
 */
package com.elvitec.remotetvs.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.splashscreen.SplashScreen;
import androidx.fragment.app.Fragment;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.samsung.UtilsTv;
import com.connectsdk.samsung.WebSocketSamsung;
import com.connectsdk.samsung.old.Command;
import com.connectsdk.samsung.struct.str_app_data_item;
import com.connectsdk.samsung.struct.str_app_icon_data;
import com.connectsdk.samsung.struct.str_tv;
import com.connectsdk.samsung.struct.str_ws_send_cmd_launch_app;
import com.connectsdk.service.DIALService;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.sessions.LaunchSession;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elvitec.remotetvs.AppTv;
import com.elvitec.remotetvs.R;
import com.elvitec.remotetvs.async.AsyncOpenApp;
import com.elvitec.remotetvs.common.CommonWear;
import com.elvitec.remotetvs.fragment.FragmentConnect;
import com.elvitec.remotetvs.fragment.FragmentMain;
import com.elvitec.remotetvs.fragment.FragmentMainSettings;
import com.elvitec.remotetvs.fragment.FragmentMainSettingsPremium;
import com.elvitec.remotetvs.fragment.FragmentSettingsDebug;
import com.elvitec.remotetvs.struct.str_support;
import com.elvitec.remotetvs.utils.Preferences;
import com.elvitec.remotetvs.utils.UtilsWifi;
import com.stealthcopter.networktools.WakeOnLan;

import java.util.ArrayList;
import java.util.List;

public class ActivityMain extends ActivityBaseRemoveAds {

    private final String TAG = "ActivityMain";

    /**
     * Socket session with the TV; its getCurrentTv() is null until connectToTv has handed it a TV,
     * and many branches below test that to decide between connecting and sending.
     */
    private WebSocketSamsung webSocket;
    private Preferences preferences;

    private FragmentMain fragmentMain;
    private UtilsWifi utilsWifi;
    /**
     * Connect SDK device at the current TV's IP, set only by connect and cleared on disconnect,
     * connection failure or device disconnect; launchAppDial reads its DIAL service.
     */
    private ConnectableDevice mDevice;

    private ConnectableDeviceListener connectDevice;

    /**
     * Commands waiting to be sent; a command is added before any connection attempt, so keys
     * pressed while disconnected are sent by onConnect once the socket is up.
     */
    private List<Command> cmdBuffer;

    /**
     * True from onConnect until onDisconnect; while false, sendCommandFromBuffer routes commands
     * to the wearable instead of the socket.
     */
    private boolean isResponse;
    /**
     * Set in onResume and cleared by the three-minute pause timer; checkTv stops rescheduling
     * itself once it is false.
     */
    private boolean isServiceWork;

    private Runnable runnableServiceStop;
    private Runnable runnableCheckTv;
    private Runnable runnableBuffer;
    private Runnable runnableConnect;

    /**
     * Created on the activity's thread, so every delayed runnable below runs on the main thread
     * alongside the lifecycle callbacks and needs no locking for the shared fields.
     */
    final private Handler handler = new Handler();
    private boolean isConnecting = false;

    /**
     * Set by onConnect and by a successful Wake-on-LAN send, cleared by onDisconnect; its value is
     * stored per TV through setAppPower.
     */
    private boolean isTvOn;
    /**
     * Set only when startup found no default TV and showed the connect screen; the first TV list
     * from the wearable uses it to put the main screen back.
     */
    private boolean isConnect;

    //get data tvs from wear
    private final DataClient.OnDataChangedListener wearData = new DataClient.OnDataChangedListener() {
        @Override
        public void onDataChanged(DataEventBuffer dataEventBuffer) {
            Log.d(TAG, "onDataChanged(): " + dataEventBuffer);
            for (DataEvent event : dataEventBuffer) {
                // Only changed items are read; deleted data items are ignored.
                if(event.getType() == DataEvent.TYPE_CHANGED) {
                    String path = event.getDataItem().getUri().getPath();
                    Log.i(TAG, "path: " + path);
                    if("/tv_list".equals(path)) {
                        DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
                        String defaultTv = dataMapItem.getDataMap().getString("id", "");
                        String defaultTvIp = dataMapItem.getDataMap().getString("ip", "");
                        String defaultTvMac = dataMapItem.getDataMap().getString("mac", "");
                        long time = dataMapItem.getDataMap().getLong("time", 0L);
                        // The list is applied only when its time is newer than the stored default
                        // time, so an older or repeated item (equal time) does not overwrite newer
                        // settings.
                        if(preferences.getDefaultTime() < time) {
                            // The device list arrives as a JSON string under "devices"; a missing
                            // key yields an empty string for Gson.
                            List<str_tv> data = new Gson().fromJson(dataMapItem.getDataMap().getString("devices", ""),
                                    new TypeToken<List<str_tv>>(){}.getType());
                            preferences.setDevices(data);
                            for (int i = 0; i < data.size(); i++) {
                                // Per-TV secrets use keys built from the device id, e.g. id "tv1"
                                // reads "tv1_code", "tv1_sessionId", "tv1_key" and "tv1_name";
                                // missing keys store empty strings.
                                String token = dataMapItem.getDataMap().getString(data.get(i).getId() + "_code", "");
                                String sessionId = dataMapItem.getDataMap().getString(data.get(i).getId() + "_sessionId", "");
                                String deviceKey = dataMapItem.getDataMap().getString(data.get(i).getId() + "_key", "");
                                String tokenName = dataMapItem.getDataMap().getString(data.get(i).getId() + "_name", "");
                                preferences.setToken(data.get(i).getId(), token);
                                preferences.setToken(data.get(i).getId(), sessionId, deviceKey);
                                // There is one stored token name, not one per TV, so the last
                                // device in the list decides its value.
                                preferences.setTokenName(tokenName);
                                if(data.get(i).getId().equals(defaultTv)) {
                                    // The default is written only for the device whose id matches
                                    // "id", together with the item's time, which later items are
                                    // compared against.
                                    preferences.setDefault(defaultTv, defaultTvIp, defaultTvMac, time);
                                }
                            }
                            fragmentMain.refreshTvs();
                            // Reconnects, since the default TV may have changed.
                            connectResume();
                        }

                        // Runs even when the list was stale, so an older item still swaps the
                        // connect screen for the main one.
                        if(isConnect) {
                            isConnect = false;
                            // Pops the connect screen first so the back stack again holds only the
                            // main fragment.
                            getSupportFragmentManager().popBackStackImmediate();
                            getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.MAIN_FRAME, fragmentMain, "f_main")
                                    .addToBackStack("f_main")
                                    .commitAllowingStateLoss();
                        }

                    }
                    if("/premium_status".equals(path)) {
                        DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
                        // Missing keys leave premium off and the Tizen type 0.
                        boolean premium = dataMapItem.getDataMap().getBoolean("premium", false);
                        int tizenType = dataMapItem.getDataMap().getInt("tizenType", 0);
                        preferences.setPremium(premium);
                        preferences.setTizen(tizenType);
                    }
                }
            }
        }
    };
    /**
     * Messages and capability changes from the wearable are only logged.
     */
    private void onWearMessage(MessageEvent messageEvent) {
        Log.d(TAG, "onMessageReceived: " + messageEvent);
    }
    private final MessageClient.OnMessageReceivedListener wearMessage = this::onWearMessage;
    private void onWearCapability(CapabilityInfo capabilityInfo) {
        Log.d(TAG, "onCapabilityChanged: " + capabilityInfo);
    }
    private final CapabilityClient.OnCapabilityChangedListener wearCapability = this::onWearCapability;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The night mode the settings store, as the splash applies it: the settings restart this
        // activity directly.
        boolean oldSdk = Build.VERSION.SDK_INT == 24 || Build.VERSION.SDK_INT == 25;
        switch (((AppTv) getApplication()).getPreferences().getNightModeSetting()) {
            case 1: AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO); break;
            case 2: AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES); break;
            case 3: AppCompatDelegate.setDefaultNightMode(oldSdk ? AppCompatDelegate.MODE_NIGHT_NO : AppCompatDelegate.MODE_NIGHT_AUTO_TIME); break;
            case 4: AppCompatDelegate.setDefaultNightMode(oldSdk ? AppCompatDelegate.MODE_NIGHT_NO : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM); break;
        }
        SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        DiscoveryManager.init(getApplicationContext());
        // Pairing is enabled so Connect SDK services that need it can pair.
        DiscoveryManager.getInstance().setPairingLevel(DiscoveryManager.PairingLevel.ON);

        preferences = new Preferences(getApplicationContext());
        // Clears the current TV so nothing stale counts as connected until connectToTv or
        // onConnect sets it again.
        preferences.setCurrent("", "", "", false, false);

        utilsWifi = new UtilsWifi(ActivityMain.this);

        cmdBuffer = new ArrayList<>();

        webSocket = new WebSocketSamsung(getApplicationContext(), preferences.getDebug()) {
            @Override
            public void onApiWorks(str_tv tv) { }
            @Override
            public void onConnect(str_tv tv) {
                Log.i(TAG, "onConnect");
                isTvOn = true;
                isResponse = true;
                // Records per TV that it answered, keyed by its device-list id.
                preferences.setAppPower(tv.getDeviceListId(), isTvOn);
                boolean isFrameSupport = false;
                try {
                    // Frame support counts only when the TV's support JSON parses and its
                    // FrameTVSupport field equals "true"; a null field, bad JSON or missing field
                    // leaves it false.
                    isFrameSupport = tv.getIsSupport() != null && new Gson().fromJson(tv.getIsSupport(), str_support.class).getFrameTVSupport().equals("true");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                preferences.setCurrent(tv.getId(), tv.getIp(), tv.getDevice().getWifiMac(), isFrameSupport, tv.getDevice().isVoiceSupport());
                // Flushes commands queued while the socket was down.
                sendCommandFromBuffer();
                ConnectableDevice tvtemp = new ConnectableDevice(tv.getIp(), tv.getName(), tv.getDevice().getModelName(), tv.getDevice().getModel());
                // A second connection is made through Connect SDK to the same IP, so DIAL launches
                // can reach this TV.
                connectPost(tvtemp);
                fragmentMain.refreshApps(tv);
            }
            @Override
            public void onDisconnect() {
                Log.i(TAG, "onDisconnect");
                isResponse = false;
                isTvOn = false;
                // With no current TV the power flag is stored under id -1.
                preferences.setAppPower(webSocket.getCurrentTv() == null ? -1L : webSocket.getCurrentTv().getDeviceListId(), isTvOn);
            }
            @Override
            public void onToken(String id, String token) {
                // Tokens are kept only when both values are present.
                if (id != null && token != null)
                    preferences.setToken(id, token);
            }
            @Override
            public void onApps(List<str_app_data_item> apps) {
                // Apps are stored under the socket's current TV, which getApps later reads by the
                // same id.
                preferences.setApps(getCurrentTv().getId(), apps);
            }
            @Override
            public void onAppIcon(str_app_icon_data appIcon) { }
            @Override
            public void onVoiceEnable(String id, boolean isEnable) { }
            @Override
            public void onTouchEnable(String id, boolean isEnable) { }
        };

        fragmentMain = FragmentMain.newInstance();
        // The main fragment is always the first back stack entry, tagged "f_main", which toHome
        // and onBackPressed rely on.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.MAIN_FRAME, fragmentMain, "f_main")
                .addToBackStack("f_main")
                .commitAllowingStateLoss();

        // An empty default id means no TV has been chosen yet.
        if(preferences.getDefault().length() == 0) {
            isConnect = true;
            // Pops the main screen so the connect screen replaces it instead of stacking over it.
            getSupportFragmentManager().popBackStackImmediate();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.MAIN_FRAME, FragmentConnect.newInstance(), "f_connect")
                    .addToBackStack("f_connect")
                    .commitAllowingStateLoss();
            // The pairing wizard opens over the connect screen.
            startActivity(new Intent(getApplicationContext(), ActivityTutorial.class));
        } else {
            // With a default TV, asks the wearable for its TV list so newer settings from it can
            // arrive.
            CommonWear.getTvList(ActivityMain.this);
        }

        // The splash, the settings and the widgets open a screen over the main one.
        if (getIntent().getBooleanExtra("p_settings", false)) {
            showScreen(FragmentMainSettings.newInstance(), "f_main_settings");
        } else if (getIntent().getBooleanExtra("p_debug", false)) {
            showScreen(FragmentSettingsDebug.newInstance(), "f_main_settings_debug");
        } else if (getIntent().getBooleanExtra("p_premium", false)) {
            showScreen(FragmentMainSettingsPremium.newInstance(), "f_main_settings_premium");
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Coming back within three minutes cancels the pending shutdown, keeping the connection
        // open.
        if(runnableServiceStop != null)
            handler.removeCallbacks(runnableServiceStop);

        // Asks UtilsWifi to hold Wi-Fi; the pause timer releases it with wifiFree.
        utilsWifi.wifiRequired();

        Wearable.getDataClient(this).addListener(wearData);
        Wearable.getMessageClient(this).addListener(wearMessage);
        Wearable.getCapabilityClient(this).addListener(
                wearCapability, Uri.parse("wear://"), CapabilityClient.FILTER_REACHABLE);

        // Must be set before checkTv, which returns at once while it is false.
        isServiceWork = true;
        connectResume();

        // Each resume starts the check again; checkTv removes its previous callback, so only one
        // loop runs.
        checkTv();

        CommonWear.getPremium(ActivityMain.this);
    }

    @Override
    protected void onPause() {
        Wearable.getDataClient(this).removeListener(wearData);
        Wearable.getMessageClient(this).removeListener(wearMessage);
        Wearable.getCapabilityClient(this).removeListener(wearCapability);

        // stop the connection if the activity stays paused for three minutes
        if(runnableServiceStop != null)
            handler.removeCallbacks(runnableServiceStop);
        // After 180000 ms this ends the checkTv loop, closes both connections and releases Wi-Fi;
        // it clears its own field so onResume has nothing to cancel.
        runnableServiceStop = () -> {
            isServiceWork = false;
            disconnect();
            runnableServiceStop = null;
            utilsWifi.wifiFree();
        };
        handler.postDelayed(runnableServiceStop, 1000 * 60 * 3L);


        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // With only the main fragment left, popping it would leave MAIN_FRAME empty, so the
        // activity finishes instead.
        if(getSupportFragmentManager().getBackStackEntryCount() > 1)
            super.onBackPressed();
        else
            finish();
    }

    /**
     * Brings the connection in line with the stored default TV: with no default it asks the
     * wearable for the TV list and stops.
     */
    public void connectResume() {
        String id = preferences.getDefault();
        if(id.length() == 0) {
            CommonWear.getTvList(ActivityMain.this);
            return;
        }
        // A socket on another TV is closed first, together with the Connect SDK device if one
        // exists.
        if(webSocket.getCurrentTv() != null && !webSocket.getCurrentTv().getId().equals(id)) {
            webSocket.disconnect();
            if(mDevice != null)
                disconnect();
        }
        // Already connected to the default TV: nothing to do.
        if(webSocket.getCurrentTv() != null && webSocket.getCurrentTv().getId().equals(id) && webSocket.isConnect())
            return;
        findTv(null);
    }

    /**
     * Closes the socket if it has a TV and drops the Connect SDK device, detaching the listener
     * first so its callbacks do not run for this deliberate disconnect.
     */
    private void disconnect() {
        if (webSocket.getCurrentTv() != null)
            webSocket.disconnect();
        if (mDevice != null) {
            if (connectDevice != null)
                mDevice.removeListener(connectDevice);
            mDevice.disconnect();
            mDevice = null;
        }
    }

    /**
     * Connects to the saved TV with the given id; with null, to the current TV
     * or else to the default one.
     *
     * @param id
     */
    public void findTv(String id) {
        // An id that is not in the saved list connects nothing.
        if (id != null) {
            List<str_tv> devices = preferences.getDevices();
            for (int i = 0; i < devices.size(); i++) {
                if (devices.get(i).getId().equals(id)) {
                    // Hold is cleared before every connect call made here.
                    webSocket.setHold(false);
                    connectToTv(devices.get(i));
                    break;
                }
            }
        } else {
            if (webSocket.getCurrentTv() != null) {
                webSocket.setHold(false);
                connectToTv(webSocket.getCurrentTv());
            } else {
                String currentId = preferences.getDefault();
                // When the default id matches no saved device, nothing is connected.
                if(currentId != null) {
                    List<str_tv> devices = preferences.getDevices();
                    for (int i = 0; i < devices.size(); i++) {
                        if (devices.get(i).getId().equals(currentId)) {
                            webSocket.setHold(false);
                            connectToTv(devices.get(i));
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Makes the given TV current and connects the socket to it; onConnect continues once the TV
     * answers.
     */
    public void connectToTv(str_tv tv) {
        Log.i(TAG, "connectToTv try.. " + tv.getIp());
        // A connected Connect SDK device belongs to the previous TV and is dropped; connect builds
        // a new one after onConnect.
        if(mDevice != null && mDevice.isConnected()) {
            if (connectDevice != null)
                mDevice.removeListener(connectDevice);
            mDevice.disconnect();
            mDevice = null;
        }
        boolean isFrameSupport = false;
        try {
            isFrameSupport = tv.getIsSupport() != null && new Gson().fromJson(tv.getIsSupport(), str_support.class).getFrameTVSupport().equals("true");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Current TV details are stored before the socket connects, so openAppKey, connect and the
        // power keys can use them at once.
        preferences.setCurrent(tv.getId(), tv.getIp(), tv.getDevice().getWifiMac(), isFrameSupport, tv.getDevice().isVoiceSupport());
        fragmentMain.refreshTvs();

        // Any queued power key empties the whole buffer and wakes the TV by LAN, since a TV that
        // is being connected to may be off.
        if(cmdBuffer.contains(Command.KEY_POWER) || cmdBuffer.contains(Command.KEY_POWERON)
                || cmdBuffer.contains(Command.KEY_WIDGET_POWER) || cmdBuffer.contains(Command.KEY_WIDGET_POWER_LONG)) {
            cmdBuffer.clear();
            turnOn(tv);
        }
        // Frame TVs get the long power key; other models get the plain power key. It goes to a
        // socket that has a TV, is taken from the buffer, and this TV is woken.
        if(cmdBuffer.contains(Command.KEY_POWER_LONG)) {
            // Only the first KEY_POWER_LONG is removed; the socket write may fail when the TV is
            // not reachable, and the Wake-on-LAN packet is sent as well.
            cmdBuffer.remove(Command.KEY_POWER_LONG);
            if(webSocket.getCurrentTv() != null) {
                if(preferences.getCurrentFrameSupport())
                    webSocket.write(Command.KEY_POWER_LONG);
                else
                    webSocket.write(Command.KEY_POWER);
            }
            turnOn(tv);
        }

        // Credentials are read per TV id; the token name is shared by all TVs.
        String name = preferences.getTokenName();
        String token = preferences.getToken(tv.getId());
        String key = preferences.getTokenKey(tv.getId());
        String session = preferences.getTokenSession(tv.getId());
        // A stored device key means the TV uses key and session, joined with "<:>", e.g. key "k1"
        // and session "s1" give "k1<:>s1"; otherwise the plain token is sent.
        if(key.length() != 0)
            webSocket.connect(tv, key + "<:>" + session, name);
        else
            webSocket.connect(tv, token, name);
    }

    /**
     * Called from onConnect with a device built from the TV answering on the socket.
     */
    private void connectPost(ConnectableDevice tempTv) {

        connect(tempTv);
    }

    private void connect(ConnectableDevice tempTv) {
        Log.i(TAG, "connect");

        // Cancels any pending connect runnable before starting.
        if(runnableConnect != null)
            handler.removeCallbacks(runnableConnect);

        // Matching is by IP, ignoring case, so a second onConnect for the same TV keeps the
        // existing device.
        if(mDevice != null && mDevice.isConnected() &&
                mDevice.getIpAddress().equalsIgnoreCase(tempTv.getIpAddress())) {
            Log.i(TAG, "Already connect " + tempTv.getFriendlyName());
            return;
        }

        if(isConnecting) {
            Log.i(TAG, "isConnecting please wait");
            return;
        }
        // Set and cleared within this one main-thread call.
        isConnecting = true;

        Log.i(TAG, "try connect... " + tempTv.getFriendlyName());

        if(mDevice != null && mDevice.isConnected()) {
            if (connectDevice != null)
                mDevice.removeListener(connectDevice);
            Log.i(TAG, "disconnect " + mDevice.getFriendlyName());
            mDevice.disconnect();
            mDevice = null;
        }

        Log.i(TAG, "handler try connect... " + tempTv.getFriendlyName() + ", " + tempTv.getIpAddress());

        // only connect the device that matches the current TV
        String ip = preferences.getCurrentIp();
        // onConnect always passes a device at the TV's own IP, which connectToTv stored as
        // current, so a device for another address is ignored and mDevice stays null.
        if(tempTv.getIpAddress().equals(ip)) {
            mDevice = tempTv;
            connectDevice = new ConnectableDeviceListener() {
                @Override
                public void onCapabilityUpdated(ConnectableDevice connectableDevice, List<String> list, List<String> list1) { }
                @Override
                public void onPairingRequired(ConnectableDevice connectableDevice, DeviceService deviceService, DeviceService.PairingType pairingType) { }
                @Override
                public void onConnectionFailed(ConnectableDevice connectableDevice, ServiceCommandError error) {
                    Log.e(TAG, "mDevice ConnectableDevice: " + connectableDevice.getFriendlyName() + ", " + connectableDevice.getIpAddress(), error);
                    // Clearing mDevice makes the next onConnect build a new device; until then
                    // launchAppDial cannot reach DIAL.
                    mDevice = null;
                }
                @Override
                public void onDeviceDisconnected(ConnectableDevice connectableDevice) {
                    Log.i(TAG, "mDevice onDeviceDisconnected: " + connectableDevice.getFriendlyName() + ", " + connectableDevice.getIpAddress());
                    mDevice = null;
                }
                @Override
                public void onDeviceReady(ConnectableDevice connectableDevice) {
                    Log.i(TAG, "onDeviceReady: " + connectableDevice.getFriendlyName() + ", " + connectableDevice.getIpAddress());
                }
            };
            mDevice.addListener(connectDevice);
            // Mixed pairing lets Connect SDK pair with either PIN or first-screen confirmation.
            mDevice.setPairingType(DeviceService.PairingType.MIXED);
            mDevice.connect();
        }

        isConnecting = false;
    }

    /**
     * Sends a Wake-on-LAN packet to the TV's Wi-Fi MAC address.
     *
     * @param device
     */
    private void turnOn(final str_tv device) {
        // A TV without a stored Wi-Fi MAC cannot be woken and only gets the toast.
        if (device.getDevice().getWifiMac() != null && device.getDevice().getWifiMac().length() > 0) {
            // The packet is sent on its own thread because Android forbids network calls on the
            // main thread.
            Thread thread = new Thread(() -> {
                try {
                    String macAddress;
                    if(device.getDevice() == null)
                        macAddress = preferences.getDefaultMac();
                    else
                        macAddress = device.getDevice().getWifiMac();
                    Log.i(TAG, "WakeOnLan try... ip: 255.255.255.255, mac: " + macAddress.toUpperCase());
                    // Broadcast to the whole local network with the MAC in upper case; failures
                    // are only printed.
                    WakeOnLan.sendWakeOnLan("255.255.255.255", macAddress.toUpperCase());
                    Log.i(TAG, "WakeOnLan OK");
                    isTvOn = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            thread.start();
        } else {
            Toast.makeText(getApplicationContext(), R.string.switch_on_not_support, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Entry point for every remote key: checks premium, queues the command and either connects or
     * starts draining the queue.
     */
    public void sendBtnCommand(Command command) {
        if(isFinishing())
            return;
        // volume keys are free, every other command needs premium
        switch (command) {
            case KEY_VOLUP:
            case KEY_VOLDOWN:
                break;
            default:
                if(!preferences.getPremium()) {
                    // Without premium, any key other than volume opens the premium screen and the
                    // command is dropped, not queued.
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.MAIN_FRAME, FragmentMainSettingsPremium.newInstance(), "f_main_settings_premium")
                            .addToBackStack("f_main_settings_premium")
                            .commitAllowingStateLoss();
                    return;
                }
                break;
        }
        cmdBuffer.add(command);
        if(webSocket.getCurrentTv() == null) {
            Log.i(TAG, "tv == null... try connect to current...");
            // No TV on the socket yet: findTv connects, and onConnect later flushes the queued
            // command.
            findTv(null);
        } else {
            sendCommandFromBuffer();
        }
    }

    /**
     * Sends the first buffered command, directly or through the wear channel,
     * and schedules the next one.
     */
    private void sendCommandFromBuffer() {
        // An empty buffer ends the 100 ms draining chain.
        if(cmdBuffer.size() == 0)
            return;
        switch (cmdBuffer.get(0)) {
            case APP_NETFLIX:
                // Before the TV answers, app keys are handed to the wearable instead.
                if(!isResponse) {
                    CommonWear.setTvCmd(getApplicationContext(), Command.APP_NETFLIX);
                    break;
                }
                // The key selects the DIAL app for H and J series; the path is the app id for
                // other models.
                openAppKey("netflix", "3201907018807");
                break;
            case APP_PRIME:
                if(!isResponse) {
                    CommonWear.setTvCmd(getApplicationContext(), Command.APP_PRIME);
                    break;
                }
                openAppKey("amazon", "3201910019365");
                break;
            case APP_DISNEY:
                if(!isResponse) {
                    CommonWear.setTvCmd(getApplicationContext(), Command.APP_DISNEY);
                    break;
                }
                // The app is launched only if the current TV's stored app list, filled by onApps,
                // contains this id; otherwise nothing is opened.
                String idtemp = preferences.getCurrent();
                List<str_app_data_item> appsTemp = preferences.getApps(idtemp);
                for (int i = 0; i < appsTemp.size(); i++) {
                    if(appsTemp.get(i).getAppId().equals("3201901017640")) {
                        launchApp(appsTemp.get(i));
                        break;
                    }
                }
                break;
            case KEY_POWER:
            case KEY_POWERON:
            case KEY_WIDGET_POWER:
            case KEY_WIDGET_POWER_LONG:
                // A TV that does not answer is woken on LAN, as sendCommand does when it answers;
                // the key goes on as any other.
                if(!isResponse)
                    turnOn(webSocket.getCurrentTv());
            default:
                if(!isResponse) {
                    Log.i(TAG, "try send(phone-> tv) cmd: " + cmdBuffer.get(0));
                    CommonWear.setTvCmd(getApplicationContext(), cmdBuffer.get(0));
                    break;
                }
                sendCommand(cmdBuffer.get(0));
                break;
        }
        // The head is removed only after it was handled, whichever branch ran, so every command is
        // tried once and never retried.
        cmdBuffer.remove(0);
        if(runnableBuffer != null)
            handler.removeCallbacks(runnableBuffer);
        runnableBuffer = this::sendCommandFromBuffer;
        // One command leaves every 100 ms; removing the old callback keeps a single chain even
        // when onConnect and sendBtnCommand both start draining.
        handler.postDelayed(runnableBuffer, 100);
    }

    private void sendCommand(Command command) {
        try {
            // All four power keys go to the socket and also send Wake-on-LAN, so a TV that is off
            // still receives a wake packet.
            if(command == Command.KEY_POWERON || command == Command.KEY_POWER ||
                    command == Command.KEY_WIDGET_POWER || command == Command.KEY_WIDGET_POWER_LONG) {
                webSocket.write(command);
                turnOn(webSocket.getCurrentTv());
            } else if(command == Command.KEY_POWER_LONG) {
                // Frame TVs get the long power key, other models the plain one.
                if(preferences.getCurrentFrameSupport())
                    webSocket.write(command);
                else
                    webSocket.write(Command.KEY_POWER);
                turnOn(webSocket.getCurrentTv());
            } else
                webSocket.write(command);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens an app on the current TV in the way its model series supports.
     *
     * @param key
     * @param path
     */
    private void openAppKey(String key, String path) {
        // The current TV is looked up in the saved list because model and device data are stored
        // there; an unknown current id opens nothing.
        str_tv tv = null;

        String id = preferences.getCurrent();
        List<str_tv> list = preferences.getDevices();
        for (int i = 0; i < list.size(); i++) {
            if(list.get(i).getId().equals(id)) {
                tv = list.get(i);
                break;
            }
        }
        if(tv == null)
            return;

        // UtilsTv.modelId reduces the model name to a series code; series A to F get no app launch
        // here.
        String modelId = UtilsTv.modelId(tv.getDevice().getModelName());
        if(!modelId.equalsIgnoreCase("A") && !modelId.equalsIgnoreCase("B") &&
                !modelId.equalsIgnoreCase("C") && !modelId.equalsIgnoreCase("D") &&
                !modelId.equalsIgnoreCase("E") && !modelId.equalsIgnoreCase("F")) {
            // H and J series use DIAL with the app's name.
            if(modelId.equalsIgnoreCase("H") || modelId.equalsIgnoreCase("J")) {
                launchAppDial(key);
            } else {
                // With the Tizen 2016–2019 setting stored, the two known paths are replaced by
                // other ids and the item is built with its last flag false; every other model
                // builds the item from the path with the flag true.
                if(preferences.getTizen() == Preferences.TIZEN_2016_2019) {
                    str_app_data_item app;
                    switch (path) {
                        case "3201907018807":
                            app = new str_app_data_item("11101200001", 0, null, null, false);
                            break;
                        case "3201910019365":
                            app = new str_app_data_item("3201512006785", 0, null, null, false);
                            break;
                        default:
                            app = new str_app_data_item(path, 0, null, null, false);
                            break;
                    }
                    launchApp(app);
                } else {
                    launchApp(new str_app_data_item(path, 0, null, null, true));
                }
            }
        }
    }

    /**
     * Launches one app: items whose isRunHttp is true go through DIAL or AsyncOpenApp, other items
     * are sent as a launch command on the socket.
     */
    public void launchApp(final str_app_data_item app) {

        if(app.isRunHttp()) {
            try {
                // Two ids are routed to DIAL by name; every other id is given to AsyncOpenApp with
                // the current IP.
                switch (app.getAppId()) {
                    case "11101200001": // 3201907018807
                        launchAppDial("netflix");
                        break;
                    case "3201512006785": // 3201910019365
                        launchAppDial("amazon");
                        break;
                    default:
                        String ip = preferences.getCurrentIp();
                        new AsyncOpenApp(ip, app.getAppId(), app.getName()) {
                            @Override
                            public void onPostExecute(Boolean result) {
                            }
                        };
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                Gson gson = new Gson();
                // The item is wrapped in the socket's launch-app message and sent as JSON.
                str_ws_send_cmd_launch_app launch = new str_ws_send_cmd_launch_app(app);
                webSocket.write(gson.toJson(launch));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void launchAppDial(String name) {
        try {
            // Any exception, including one from a null mDevice, is caught and printed, so a failed
            // DIAL launch does nothing visible.
            DIALService dialService = (DIALService) mDevice.getServiceByName("DIAL");
            // Only "amazon", "netflix" and "youtube" are known; any other name launches nothing.
            switch (name) {
                case "amazon":
                    dialService.launchApp("AmazonInstantVideo", new Launcher.AppLaunchListener() {
                        @Override
                        public void onSuccess(LaunchSession launchSession) { Log.i("DEBUG", "success"); }
                        @Override
                        public void onError(ServiceCommandError error) { Log.i("DEBUG", "error: " + error.getMessage()); }
                    });
                    break;
                case "netflix":
                    // Netflix and YouTube are started with an empty content id; results are only
                    // logged.
                    dialService.launchNetflix("",new Launcher.AppLaunchListener() {
                        @Override
                        public void onSuccess(LaunchSession launchSession) { Log.i("DEBUG", "success"); }
                        @Override
                        public void onError(ServiceCommandError error) { Log.i("DEBUG", "error: " + error.getMessage()); }
                    });
                    break;
                case "youtube":
                    dialService.launchYouTube("", new Launcher.AppLaunchListener() {
                        @Override
                        public void onSuccess(LaunchSession launchSession) { Log.i("DEBUG", "success"); }
                        @Override
                        public void onError(ServiceCommandError error) { Log.i("DEBUG", "error: " + error.getMessage()); }
                    });
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the frame and puts the screen on the back stack under its tag, so Back returns to
     * the screen below.
     */
    private void showScreen(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.MAIN_FRAME, fragment, tag)
                .addToBackStack(tag)
                .commitAllowingStateLoss();
    }

    /**
     * A short vibration for a pressed key, when the haptic setting is on.
     */
    public void haptic() {
        if (!preferences.getHaptic()) return;
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates for 20 ms.
        if (vibrator != null) vibrator.vibrate(20L);
    }

    /**
     * Back to the main screen, closing every screen opened over it.
     */
    public void toHome() {
        // Flag 0 pops down to the "f_main" entry but keeps it, so the main screen stays visible.
        getSupportFragmentManager().popBackStack("f_main", 0);
    }

    /**
     * Reconnects to the current TV if its socket dropped; repeats every 8 seconds.
     */
    private void checkTv() {
        // The loop stops here after the pause timer has cleared isServiceWork, and onResume
        // restarts it.
        if(!isServiceWork)
            return;
        try {
            // Nothing to check when no TV was ever chosen; a live socket needs no action.
            if(webSocket.getCurrentTv() == null || webSocket.isConnect()) {
                Log.i(TAG, "checkTv true");
            } else {
                str_tv tv = webSocket.getCurrentTv();
                if(tv != null) {
                    webSocket.setHold(false);
                    // Only the TV already held by the socket is reconnected, not the stored
                    // default.
                    connectToTv(tv);
                }
                Log.i(TAG, "checkTv false");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Removing the old callback first stops repeated onResume calls from running several
        // loops.
        if(runnableCheckTv != null)
            handler.removeCallbacks(runnableCheckTv);
        runnableCheckTv = this::checkTv;
        handler.postDelayed(runnableCheckTv, 1000 * 8);
    }

}
