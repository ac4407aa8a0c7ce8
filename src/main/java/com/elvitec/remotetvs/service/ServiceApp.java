/*
 * Runs as a foreground Android service that keeps one TV under remote control. Intents carrying a
 * "cmd" extra are dispatched in onStartCommand: key presses are queued and drained to the socket
 * link, and the other commands are sent directly. A ConnectSDK discovery scan fills the shared
 * device lists. A matching TV is linked twice, once through the socket wrapper for commands and
 * once through a ConnectSDK device for volume and mute. Socket callbacks save state in Preferences
 * and notify the UI through "action_tv" broadcasts. Main-thread handler loops re-check the link
 * every 4 s and stop the service after an idle period.
 */
package com.elvitec.remotetvs.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.bosphere.filelogger.FL;
import com.bosphere.filelogger.FLConfig;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.discovery.DiscoveryProvider;
import com.connectsdk.samsung.UtilsTv;
import com.connectsdk.samsung.WebSocketSamsung;
import com.connectsdk.samsung.old.Command;
import com.connectsdk.samsung.struct.str_app_data_item;
import com.connectsdk.samsung.struct.str_app_icon_data;
import com.connectsdk.samsung.struct.str_tv;
import com.connectsdk.samsung.struct.str_ws_cmd_mouse_click;
import com.connectsdk.samsung.struct.str_ws_cmd_move;
import com.connectsdk.samsung.struct.str_ws_send_cmd_get_app;
import com.connectsdk.samsung.struct.str_ws_send_cmd_get_app_icon;
import com.connectsdk.samsung.struct.str_ws_send_cmd_launch_app;
import com.connectsdk.samsung.struct.str_ws_send_cmd_text;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.elvitec.remotetvs.AppTv;
import com.elvitec.remotetvs.R;
import com.elvitec.remotetvs.activity.ActivityShortcutApp;
import com.elvitec.remotetvs.activity.ActivitySplash;
import com.elvitec.remotetvs.async.AsyncGetSamsungTvInfo;
import com.elvitec.remotetvs.async.AsyncOpenApp;
import com.elvitec.remotetvs.struct.str_room;
import com.elvitec.remotetvs.utils.Preferences;
import com.elvitec.remotetvs.utils.Utils;
import com.stealthcopter.networktools.WakeOnLan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceApp extends Service {

    private static final String TAG = "ServiceApp";
    /**
     * The "cmd" extra picks the branch in onStartCommand, and the "p_" keys name the extras each
     * branch reads. The notification buttons and app shortcuts built below use the same strings,
     * so renaming one here breaks those senders.
     */
    public static final String SERVICE_COMMAND = "cmd";
    public static final String SERVICE_PARAM_KEY = "p_key";
    public static final String SERVICE_PARAM_TEXT = "p_text";
    public static final String SERVICE_PARAM_X = "p_x";
    public static final String SERVICE_PARAM_Y = "p_y";
    public static final String SERVICE_PARAM_TIME = "p_time";
    public static final String SERVICE_PARAM_APP = "p_app";
    public static final String SERVICE_PARAM_DEVICE = "p_device";
    public static final String SERVICE_COMMAND_KEY = "cmd_key";
    public static final String SERVICE_COMMAND_TEXT = "cmd_text";
    public static final String SERVICE_COMMAND_APPS = "cmd_apps_get";
    public static final String SERVICE_COMMAND_APP_OPEN = "cmd_app_open";
    public static final String SERVICE_COMMAND_CONNECT = "cmd_connect";
    public static final String SERVICE_COMMAND_DISCONNECT = "cmd_disconnect";
    public static final String SERVICE_COMMAND_MOUSE_MOVE = "cmd_muse_move";
    public static final String SERVICE_COMMAND_MOUSE_CLICK = "cmd_muse_click";
    public static final String SERVICE_COMMAND_APP_BACKGROUND= "cmd_background";
    public static final String SERVICE_COMMAND_LOGS  = "cmd_logs";
    /**
     * Built with the no-argument constructor while the service is created on the main thread, so
     * it posts to the main looper. The buffer drain, the 4 s TV check, the 1 s idle check, the 2 s
     * delayed connect and the deferred teardown therefore run there one at a time.
     */
    private Handler handler = new Handler();

    /**
     * Socket link that carries key, text, app and pointer commands. Its current TV is what most
     * methods test to decide whether a TV has been chosen.
     */
    private WebSocketSamsung webSocket;
    /**
     * ConnectSDK device used only for volume and mute state. connect sets it after a 2 s delay,
     * and connect or deviceDisconnect clears it together with the two subscriptions.
     */
    private ConnectableDevice mDevice;
    /**
     * Filled by DeviceConnectListener when the device is ready, which is why these have package
     * access. Each one is unsubscribed and nulled before mDevice is dropped, so updates from the
     * old TV stop.
     */
    ServiceSubscription<VolumeControl.VolumeListener> serviceVolume;
    ServiceSubscription<VolumeControl.MuteListener> serviceMute;
    private ConnectableDeviceListener connectDevice;
    /**
     * Keys waiting to be written, oldest first. onStartCommand appends to it,
     * sendCommandFromBuffer removes from the front, and connectToTv empties it when a power key is
     * queued.
     */
    private List<Command> cmdBuffer;
    private Runnable runnableBuffer;
    private Runnable runnableCheckTv;
    private boolean isTvOn;
    private PowerManager pm;
    private PowerManager.WakeLock pwl;
    private WifiManager wm;
    private WifiManager.WifiLock wwl;
    private boolean isServiceWork;
    /**
     * Static so that getSamsungDevices can read the latest scan without a service reference.
     * onCreate replaces it with a fresh list, findTv empties it before each scan, and each add
     * during discovery first removes any entry with the same IP.
     */
    private static List<str_tv> devices;
    /**
     * ConnectableDevice objects from the current scan. connectToTv matches them by IP to start the
     * volume and mute link, and findTv empties the list before each scan.
     */
    private List<ConnectableDevice> devicesConnect;
    Preferences preferences;
    /**
     * Icon cache that lasts as long as the service. onApps matches it by icon path so that icons
     * already fetched are not requested again.
     */
    private List<str_app_icon_data> appIcons;
    /**
     * Guards connect between the call and its delayed run two seconds later. Any other device
     * offered in that window is ignored rather than queued.
     */
    private boolean isConnecting = false;
    private Runnable runnableLastCmd;
    /**
     * Time in ms of the last background command, zero until one arrives. While it is zero or
     * below, widgetLeft never stops the service. Once it is positive, connect and key commands
     * reset it to the current time.
     */
    private long timeLastCmd;
    /**
     * Five minutes in ms. It is both the idle limit in widgetLeft and the power-lock timeout, so a
     * held lock lapses on its own after the same span.
     */
    private final int timeService = 300000;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        preferences = new Preferences(getApplicationContext());
        // Called with silent set so that the service enters the foreground, with a plain
        // notification, before any other setup. A service started with startForegroundService must
        // call startForeground within a few seconds or the system ends it.
        showNotification(true);
        // Log files are capped at 24 * 7 = 168 files and 32 * 1024 * 1024 = 33,554,432 bytes in
        // total. File logging is then switched on or off from the app's debug preference.
        FLConfig flConfig = new FLConfig.Builder(this)
                .minLevel(1)
                .logToFile(true)
                .retentionPolicy(1)
                .maxFileCount(24 * 7)
                .maxTotalSize(32 * 1024 * 1024)
                .build();
        FL.init(flConfig);
        FL.setEnabled(((AppTv) getApplication()).getPreferences().getDebug());
        FL.d(TAG, "-------------------", new Object[0]);
        FL.d(TAG, "Create", new Object[0]);
        FL.d(TAG, "Version: 1.1.22", new Object[0]);
        FL.d(TAG, "-------------------", new Object[0]);
        this.cmdBuffer = new ArrayList<>();
        // Assigning the static list here drops whatever an earlier instance of the service had
        // found.
        this.devices = new ArrayList<>();
        this.devicesConnect = new ArrayList<>();
        // Empty id, IP and MAC mark that no TV is current until onConnect or connectToTv records
        // one. checkDevice and connect compare against these stored values.
        this.preferences.setCurrent("", "", "");
        this.appIcons = new ArrayList<>();
        // The socket wrapper reports through these overrides. Each one updates Preferences and,
        // where the UI must react, sends an "action_tv" broadcast whose "command" extra names the
        // event.
        this.webSocket = new WebSocketSamsung(getApplicationContext(), this.preferences.getDebug()) {

            @Override
            public void onApiWorks(str_tv tv) {
                // The API flag is set only when a token is already stored for this TV's id. An
                // empty token leaves the flag as it was.
                String token = ServiceApp.this.preferences.getToken(tv.getId());
                if (token.length() != 0) {
                    ServiceApp.this.preferences.setApiWorks(true);
                }
            }

            @Override
            public void onConnect(str_tv tv) {
                Log.i(ServiceApp.TAG, "onConnect");
                // Power state and the current TV are saved before the broadcast, so a receiver
                // that reads Preferences on it sees the new TV. Next the app list is requested,
                // and only then are keys queued while disconnected sent, one every 100 ms.
                ServiceApp.this.isTvOn = true;
                ServiceApp.this.preferences.setAppPower(tv.getDeviceListId(), ServiceApp.this.isTvOn);
                ServiceApp.this.preferences.setCurrent(tv.getId(), tv.getIp(), tv.getDevice().getWifiMac());
                Intent mIntent = new Intent("action_tv");
                mIntent.putExtra("command", "connect");
                ServiceApp.this.sendBroadcast(mIntent);
                ServiceApp.this.getApps();
                ServiceApp.this.sendCommandFromBuffer();
            }

            @Override
            public void onDisconnect() {
                Log.i(ServiceApp.TAG, "onDisconnect");
                ServiceApp.this.isTvOn = false;
                // The power state is stored against the current TV's list id, or -1 when no TV is
                // current. The broadcast carries the same "connect" command as onConnect, so
                // receivers learn that the link changed but not in which direction.
                ServiceApp.this.preferences.setAppPower((ServiceApp.this.webSocket.getCurrentTv() == null ? -1 : ServiceApp.this.webSocket.getCurrentTv().getDeviceListId()), ServiceApp.this.isTvOn);
                Intent mIntent = new Intent("action_tv");
                mIntent.putExtra("command", "connect");
                ServiceApp.this.sendBroadcast(mIntent);
            }

            @Override
            public void onToken(String m, String token) {
                // Tokens are stored per key m. A null key or token is dropped, so a stored token
                // is never overwritten with null.
                if (m == null || token == null)
                    return;
                ServiceApp.this.preferences.setToken(m, token);
            }


            @Override
            public void onApps(List<str_app_data_item> apps) {

                // For each app the icon cache is searched by icon path. A hit copies the base64
                // image into the item and ends the inner loop; a miss requests the icon, whose
                // reply arrives later in onAppIcon. Example: for apps with icons p1 and p2 where
                // only p1 is cached, p1 is filled at once and one request goes out for p2.
                for (int i = 0; i < apps.size(); i++) {
                    boolean findImage = true;
                    for (int j = 0; findImage == true && j < ServiceApp.this.appIcons.size(); j++) {
                        if (apps.get(i).getIcon().equals(ServiceApp.this.appIcons.get(j).getIconPath())) {
                            apps.get(i).setBaseIcon(ServiceApp.this.appIcons.get(j).getImageBase64());
                            findImage = false;
                        }
                    }
                    if (findImage) {
                        ServiceApp.this.getAppIcon(apps.get(i).getIcon());
                    }
                }
                ServiceApp.this.preferences.setApps(apps);
                // Launcher shortcuts exist from API 25. Each shortcut intent opens
                // ActivityShortcutApp and carries the same cmd and p_app extras that this service
                // reads for an app-open command.
                if (Build.VERSION.SDK_INT >= 25) {
                    ShortcutManager shortcutManager = ServiceApp.this.getSystemService(ShortcutManager.class);
                    List<ShortcutInfo> shortcuts = new ArrayList<>();
                    for (int i = 0; i < apps.size(); i++) {
                        Intent mIntent = new Intent(ServiceApp.this.getApplicationContext(), ActivityShortcutApp.class);
                        mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        mIntent.putExtra(ServiceApp.SERVICE_COMMAND, ServiceApp.SERVICE_COMMAND_APP_OPEN);
                        mIntent.putExtra(ServiceApp.SERVICE_PARAM_APP, apps.get(i).getAppId());
                        // ShortcutInfo requires its intent to have an action. Here the action also
                        // carries the app id and name, joined by ",,,".
                        mIntent.setAction(apps.get(i).getAppId() + ",,," + apps.get(i).getName());
                        // Only apps whose id equals one of these three fixed ids get a shortcut,
                        // each with its own bundled icon. Every other app is skipped.
                        if (apps.get(i).getAppId().equals("3201901017640")) {
                            shortcuts.add(new ShortcutInfo.Builder(ServiceApp.this.getApplicationContext(), apps.get(i).getAppId())
                                    .setShortLabel(apps.get(i).getName())
                                    .setLongLabel(apps.get(i).getName())
                                    .setIcon(Icon.createWithResource(ServiceApp.this.getApplicationContext(), R.mipmap.ic_shortcut_disney))
                                    .setIntent(mIntent)
                                    .build());
                        }
                        if (apps.get(i).getAppId().equals("11101200001")) {
                            shortcuts.add(new ShortcutInfo.Builder(ServiceApp.this.getApplicationContext(), apps.get(i).getAppId())
                                    .setShortLabel(apps.get(i).getName())
                                    .setLongLabel(apps.get(i).getName())
                                    .setIcon(Icon.createWithResource(ServiceApp.this.getApplicationContext(), R.mipmap.ic_shortcut_netflix))
                                    .setIntent(mIntent)
                                    .build());
                        }
                        if (apps.get(i).getAppId().equals("3201512006785")) {
                            shortcuts.add(new ShortcutInfo.Builder(ServiceApp.this.getApplicationContext(), apps.get(i).getAppId())
                                    .setShortLabel(apps.get(i).getName())
                                    .setLongLabel(apps.get(i).getName())
                                    .setIcon(Icon.createWithResource(ServiceApp.this.getApplicationContext(), R.mipmap.ic_shortcut_prime))
                                    .setIntent(mIntent)
                                    .build());
                        }
                    }
                    // Passing the list replaces all dynamic shortcuts. An app that is no longer
                    // reported loses its shortcut, and an empty list removes them all.
                    shortcutManager.setDynamicShortcuts(shortcuts);
                }
                Intent mIntent = new Intent("action_tv");
                mIntent.putExtra("command", "apps");
                ServiceApp.this.sendBroadcast(mIntent);
            }


            @Override
            public void onAppIcon(str_app_icon_data icon) {
                // A fetched icon is cached and then copied into the first saved app with the same
                // icon path. Other apps sharing that path stay without an image until the next
                // onApps fills them from the cache. With no saved list the loop runs zero times
                // and setApps receives null.
                if (!ServiceApp.this.appIcons.contains(icon)) {
                    ServiceApp.this.appIcons.add(icon);
                }
                List<str_app_data_item> apps = ServiceApp.this.preferences.getApps();
                for (int i = 0; i < (apps == null ? 0 : apps.size()); i++) {
                    if (apps.get(i).getIcon().equals(icon.getIconPath())) {
                        apps.get(i).setBaseIcon(icon.getImageBase64());
                        break;
                    }
                }
                ServiceApp.this.preferences.setApps(apps);
                Intent mIntent = new Intent("action_tv");
                mIntent.putExtra("command", "apps");
                ServiceApp.this.sendBroadcast(mIntent);
            }

            @Override
            public void onVoiceEnable(String id, boolean isEnable) { }

            @Override
            public void onTouchEnable(String id, boolean isEnable) { }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if(intent==null) {
                Log.i(TAG, "Service UP!");
            }
            // Each start rebuilds the full notification, so the button targets follow the current
            // premium setting and the current TV's room.
            showNotification(false);

            // A null intent means the system restarted the service on its own. It maps to "none",
            // which matches no branch, so only the notification is refreshed.
            String cmd = (intent == null ? "none" : intent.getStringExtra(ServiceApp.SERVICE_COMMAND));
            Log.i("cmd", cmd + "");
            // The background timestamp comes from the intent and defaults to -1 when absent. Like
            // zero, -1 leaves the idle stop disabled.
            if (cmd.equals(ServiceApp.SERVICE_COMMAND_APP_BACKGROUND)) {
                this.timeLastCmd = intent.getLongExtra(ServiceApp.SERVICE_PARAM_TIME, -1);
            }

            if (cmd.equalsIgnoreCase(ServiceApp.SERVICE_COMMAND_LOGS)) {
                // Re-reads the debug preference into the socket wrapper, so its logging follows a
                // change made while the service runs.
                webSocket.setDebugMode(preferences.getDebug());
            }
            if (cmd.equals(ServiceApp.SERVICE_COMMAND_CONNECT)) {
                // A connect request marks the service as working, which checkTv needs in order to
                // keep looping. It refreshes the idle timestamp if one is set and restarts both
                // the 1 s idle check and the 4 s link check.
                this.isServiceWork = true;
                if (this.timeLastCmd > 0) {
                    this.timeLastCmd = System.currentTimeMillis();
                }
                this.widgetLeft();
                this.checkTv();
                String tvId = intent.getStringExtra(ServiceApp.SERVICE_PARAM_DEVICE);
                // Discovery runs only when no TV is current or a different TV id is asked for.
                // Example: with current TV t1, a tvId of t2 calls findTv(t2), while t1 or null
                // does nothing more.
                if (this.webSocket.getCurrentTv() == null || (tvId == null ? false : !this.webSocket.getCurrentTv().getId().equals(tvId))) {
                    findTv(tvId);
                }
            }
            if (cmd.equals(ServiceApp.SERVICE_COMMAND_DISCONNECT)) {
                // The notification's close button sends this command, which ends the service
                // through stopForeground().
                stopForeground();
            }
            if (cmd.equals(ServiceApp.SERVICE_COMMAND_KEY)) {
                this.isServiceWork = true;
                if (this.timeLastCmd > 0) {
                    this.timeLastCmd = System.currentTimeMillis();
                }
                this.widgetLeft();
                this.checkTv();
                // The key arrives as a serialized Command and is always queued first. It is then
                // sent at once when a TV is current; otherwise it waits until discovery connects
                // and onConnect drains the queue.
                com.connectsdk.samsung.old.Command key = (com.connectsdk.samsung.old.Command) intent.getSerializableExtra(ServiceApp.SERVICE_PARAM_KEY);
                Log.i("ServiceApp", "key: " + key.getCommand());
                cmdBuffer.add(key);
                if (this.webSocket.getCurrentTv() == null) {
                    findTv(null);
                } else {
                    sendCommandFromBuffer();
                }
            }
            if (cmd.equals(ServiceApp.SERVICE_COMMAND_TEXT)) {
                // Text, app-list, app-launch and pointer commands are written straight to the
                // socket, with no queue and no connect attempt.
                String text = intent.getStringExtra(ServiceApp.SERVICE_PARAM_TEXT);
                sendText(text);
            }
            if (cmd.equals(ServiceApp.SERVICE_COMMAND_APPS)) {
                getApps();
            }
            if (cmd.equals(ServiceApp.SERVICE_COMMAND_APP_OPEN)) {
                str_app_data_item app = (str_app_data_item) intent.getSerializableExtra(ServiceApp.SERVICE_PARAM_APP);
                launchApp(app);
            }
            if (cmd.equals(ServiceApp.SERVICE_COMMAND_MOUSE_CLICK)) {
                mouseClick();
            }
            if (cmd.equals(ServiceApp.SERVICE_COMMAND_MOUSE_MOVE)) {
                // Missing coordinates default to 0.
                int x = intent.getIntExtra(ServiceApp.SERVICE_PARAM_X, 0);
                int y = intent.getIntExtra(ServiceApp.SERVICE_PARAM_Y, 0);
                trackMove(x, y);
            }
        } catch (Exception e) {
            // An exception in any branch is printed and swallowed. The remaining branches for that
            // start are skipped, but the service keeps running.
            e.printStackTrace();
        }
        // Zero is START_STICKY_COMPATIBILITY, under which the system may restart the service after
        // killing it; that restart is where the null intent above comes from.
        return 0;
    }

    private void stopForeground() {
        Log.i("ServiceApp", "stopForeground");
        // Discovery is torn down at once, removing the listener first so that no callback lands
        // during the stop. destroy drops the shared manager, which findTv later re-creates through
        // its isInstance check.
        DiscoveryManager.getInstance().removeListener(this.discoveryManager);
        DiscoveryManager.getInstance().stop();
        DiscoveryManager.destroy();
        // The disconnect and stop are posted so they run on the main thread after the current
        // message. Clearing isServiceWork first makes a pending checkTv run exit without
        // reconnecting.
        this.handler.post(() -> {
            this.isServiceWork = false;
            deviceDisconnect();
            stopForeground(true);
            stopSelf();
        });
    }

    @Override
    public void onDestroy() {
        powerLock(false);
        wifiLock(false);
        // The once-a-second idle check and the other loops end with the service.
        this.handler.removeCallbacksAndMessages(null);
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    private void findTv(String tvId) {
        // Connects to a chosen TV and restarts discovery. The manager is created on demand,
        // because stopForeground destroys it. DLNA and DIAL services are registered with SSDP
        // discovery through reflection, and a missing class is only printed, leaving the other
        // registration in place.
        if (!DiscoveryManager.isInstance()) {
            DiscoveryManager.init(getApplicationContext());
        }
        HashMap<String, String> discoveryProviders = new HashMap<>();
        discoveryProviders.put("com.connectsdk.service.DLNAService", "com.connectsdk.discovery.provider.SSDPDiscoveryProvider");
        discoveryProviders.put("com.connectsdk.service.DIALService", "com.connectsdk.discovery.provider.SSDPDiscoveryProvider");

        for (Map.Entry<String, String> entry : discoveryProviders.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            try {
                DiscoveryManager.getInstance().registerDeviceService((Class<DeviceService>) Class.forName(key), (Class<DiscoveryProvider>) Class.forName(value));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        DiscoveryManager.getInstance().setPairingLevel(DiscoveryManager.PairingLevel.ON);
        // The TV is chosen in this order: the saved device with the requested id, else the TV
        // already current, else the saved default. When nothing matches, the connection is left to
        // the discovery callbacks. The socket's hold is released only for an explicitly requested
        // TV.
        if (tvId != null) {
            List<str_tv> list = preferences.getDevices();
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getId().equals(tvId)) {
                    this.webSocket.setHold(false);
                    connectToTv(list.get(i));
                    break;
                }
            }
        } else {
            if (this.webSocket.getCurrentTv() != null) {
                connectToTv(this.webSocket.getCurrentTv());
            } else {
                // Try connect to default device
                String defDevice = preferences.getDefault();
                if (defDevice != null) {
                    List<str_tv> list = preferences.getDevices();
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).getId().equals(defDevice)) {
                            connectToTv(list.get(i));
                            break;
                        }
                    }
                }
            }
        }
        // The connect attempt above matched devicesConnect from the previous scan. Both lists are
        // emptied only afterwards, so the new scan rebuilds them from nothing.
        this.devices.clear();
        this.devicesConnect.clear();
        // A running scan is stopped first, so the restart below begins from a stopped manager.
        if (DiscoveryManager.getInstance().isSearching()) {
            DiscoveryManager.getInstance().removeListener(this.discoveryManager);
            DiscoveryManager.getInstance().stop();
        }
        // Posted so that the listener is added and the scan started on a later main-loop turn,
        // after the stop. The manager's own device map is emptied along with the local lists.
        this.handler.post(() -> {
            DiscoveryManager.getInstance().addListener(this.discoveryManager);
            DiscoveryManager.getInstance().getAllDevices().clear();
            DiscoveryManager.getInstance().start();
        });
    }

    public void deviceDisconnect() {
        Log.i("ServiceApp", "deviceDisconnect");
        // Returns early when no TV is current or its device details are missing, leaving mDevice
        // and the subscriptions as they are.
        if (this.webSocket.getCurrentTv() == null || this.webSocket.getCurrentTv().getDevice() == null) {
            return;
        }
        // Subscriptions are cancelled first, then the listener is removed before the disconnect so
        // it gets no further callbacks, and the socket closes last.
        if (this.serviceVolume != null) {
            this.serviceVolume.unsubscribe();
            this.serviceVolume = null;
        }
        if (this.serviceMute != null) {
            this.serviceMute.unsubscribe();
            this.serviceMute = null;
        }
        if (this.mDevice != null) {
            if (this.connectDevice != null) {
                this.mDevice.removeListener(this.connectDevice);
            }
            Log.i("ServiceApp", "disconnect " + this.mDevice.getFriendlyName());
            this.mDevice.disconnect();
            this.mDevice = null;
        }
        this.webSocket.disconnect();
    }

    public void getApps() {
        try {
            // Sends a get-apps request whose reply arrives later in onApps. Errors also go to the
            // file log, since this runs after every connect.
            FL.d(TAG, "getApps", new Object[0]);
            Gson gson = new Gson();
            str_ws_send_cmd_get_app data = new str_ws_send_cmd_get_app();
            this.webSocket.write(gson.toJson(data));
        } catch (Exception e) {
            e.printStackTrace();
            FL.d(TAG, "getApps error: " + e.getMessage(), new Object[0]);
        }
    }

    public void getAppIcon(String appPath) {
        try {
            Gson gson = new Gson();
            // Asks for one icon by its path; the reply comes back through onAppIcon.
            str_ws_send_cmd_get_app_icon data = new str_ws_send_cmd_get_app_icon(appPath);
            this.webSocket.write(gson.toJson(data));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void launchApp(str_app_data_item app) {
        // Apps the TV lists over HTTP only are launched over HTTP, as the other engines do.
        if (app.isRunHttp()) {
            new AsyncOpenApp(preferences.getCurrentIp(), app.getAppId(), app.getName()) {
                @Override
                public void onPostExecute(Boolean result) {
                    FL.d(TAG, "APP_RUN http: " + app.getAppId() + " | " + result, new Object[0]);
                }
            };
            // The HTTP path returns here, so the app is not also launched over the socket.
            return;
        }
        try {
            Gson gson = new Gson();
            // Otherwise the launch request is serialized from the app item and written to the
            // socket.
            str_ws_send_cmd_launch_app data = new str_ws_send_cmd_launch_app(app);
            this.webSocket.write(gson.toJson(data));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendText(String text) {
        try {
            Gson gson = new Gson();
            str_ws_send_cmd_text data = new str_ws_send_cmd_text(text);
            this.webSocket.write(gson.toJson(data));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void trackMove(int x, int y) {
        try {
            Gson gson = new Gson();
            // Each move carries the x and y values plus the current time in ms as a string.
            str_ws_cmd_move data = new str_ws_cmd_move(x, y, String.valueOf(System.currentTimeMillis()));
            String json = gson.toJson(data);
            this.webSocket.write(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void mouseClick() {
        try {
            Gson gson = new Gson();
            str_ws_cmd_mouse_click data = new str_ws_cmd_mouse_click(true);
            String json = gson.toJson(data);
            this.webSocket.write(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void checkDevice(ConnectableDevice device) {
        // Handles discovered devices whose model id is outside the A to F and H/J groups. An IP
        // already in devices, including one still being looked up, ends the call, so repeated
        // discovery events for one address cause only one lookup.
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getIp().equals(device.getIpAddress())) {
                return;
            }
        }
        // A placeholder holding just the IP is added before the async lookup, which is what makes
        // the check above skip repeats. The ConnectableDevice is kept for connectToTv.
        this.devices.add(new str_tv(false, device.getIpAddress()));
        this.devicesConnect.add(device);
        new AsyncGetSamsungTvInfo(getApplicationContext(), device.getIpAddress()) {

            @Override
            public void onPostExecute(str_tv tv) {
                // A result where isSamsung() is false skips everything below except the debug log,
                // so the placeholder stays.
                if (tv.isSamsung()) {
                    // The model id comes from the model name the TV itself reported, which can
                    // differ from the discovery data. The device and the raw response are recorded
                    // as Crashlytics keys.
                    String device_id = UtilsTv.modelId(tv.getDevice().getModelName());

                    FirebaseCrashlytics.getInstance().setCustomKey("device_check", device.getModelName() + " | id: " + device_id);
                    FirebaseCrashlytics.getInstance().setCustomKey("device_check_response", tv.toString());

                    // H and J model ids, and then A to F, are dropped here with the placeholder
                    // kept, so no connection and no find broadcast follow.
                    if (device_id.equalsIgnoreCase("H") || device_id.equalsIgnoreCase("J")) {
                        Log.i("DEBUG", "Not support: " + tv.getDevice().getModelName());
                        return;
                    }
                    if (device_id.equalsIgnoreCase("A") || device_id.equalsIgnoreCase("B") ||
                            device_id.equalsIgnoreCase("C") || device_id.equalsIgnoreCase("D") || device_id.equalsIgnoreCase("E") || device_id.equalsIgnoreCase("F")) {
                        Log.i("DEBUG", "Old model: " + tv.getDevice().getModelName());
                        return;
                    }

                    // The placeholder with this IP is replaced by the full TV record.
                    for (int i = 0; i < devices.size(); i++) {
                        if (devices.get(i).getIp().equals(device.getIpAddress())) {
                            devices.remove(i);
                            break;
                        }
                    }
                    devices.add(tv);

                    // A saved TV with the same id but a different IP gets the new IP in both its
                    // record and its nested device, and the list is saved once, only if anything
                    // changed. Example: saved t1 at one IP and found t1 at another moves the saved
                    // entry to the new IP.
                    List<str_tv> list = preferences.getDevices();
                    boolean changed = false;
                    for (int j = 0; j < list.size(); j++) {
                        if (list.get(j).getId().equals(tv.getId()) && !list.get(j).getIp().equals(tv.getIp())) {
                            list.get(j).setIp(true, tv.getIp());
                            list.get(j).getDevice().setIp(tv.getIp());
                            changed = true;
                        }
                    }
                    if (changed) {
                        preferences.setDevices(list);
                    }

                    // This branch runs when the socket is connected to a TV, unless that TV has
                    // this device's id at another IP. It then starts only the volume and mute
                    // link, and only if the connected TV's IP equals the device's last known IP.
                    if (webSocket.isConnect() && webSocket.getCurrentTv() != null &&
                            (webSocket.getCurrentTv() == null || !webSocket.getCurrentTv().getId().equals(device.getId()) || webSocket.getCurrentTv().getIp().equals(device.getIpAddress()))) {
                        if (webSocket.getCurrentTv() != null && webSocket.getCurrentTv().getIp().equals(device.getLastKnownIPAddress())) {
                            connect(device);
                        }
                    } else {
                        // Otherwise, a TV that is the default or the current one gets a socket
                        // connection, unless the current TV already has its IP. In either case the
                        // ConnectSDK link is started as well.
                        String curTv = preferences.getCurrent();
                        if (tv.getId().equals(preferences.getDefault()) || curTv.equals(tv.getId())) {
                            if (webSocket.getCurrentTv() != null && webSocket.getCurrentTv().getIp().equals(tv.getIp())) {
                                Log.i("ServiceApp", "checkDevice tv already connect to " + webSocket.getCurrentTv().getIp());
                            } else {
                                connectToTv(tv);
                            }
                            connect(device);
                        }
                    }

                    // Tells the UI the device list changed; it is sent only for accepted results.
                    Intent mIntent = new Intent("action_tv");
                    mIntent.putExtra("command", "find");
                    sendBroadcast(mIntent);
                }
                // Runs for every lookup result, accepted or not, and lists all entries,
                // placeholders included.
                Log.i("DEBUG", "--- CUR DEVICES ---");
                for (int i = 0; i < ServiceApp.this.devices.size(); i++) {
                    Log.i("DEBUG", ServiceApp.this.devices.get(i).getIp() + " | " + ServiceApp.this.devices.get(i).isSamsung() + " | " + ServiceApp.this.devices.get(i).getName() + " | " + ServiceApp.this.devices.get(i).getId());
                }
            }
        };
    }

    /**
     * Receives discovery callbacks once findTv adds it. findTv and stopForeground remove it before
     * stopping the scan.
     */
    private DiscoveryManagerListener discoveryManager = new DiscoveryManagerListener() {

        @Override
        public void onDeviceAdded(DiscoveryManager manager, ConnectableDevice device) {
            Log.i(TAG, "onDeviceAdded: " + device.getFriendlyName() + ", " + device.getIpAddress());
            // Devices are sorted by the model id taken from their discovery model name. A to F and
            // H/J are built from discovery data at once, and every other id goes through
            // checkDevice, which asks the TV itself.
            String device_id = UtilsTv.modelId(device.getModelName());
            FirebaseCrashlytics.getInstance().setCustomKey("device_found", device.getModelName() + " | id: " + device_id);
            if (device_id.equalsIgnoreCase("A") || device_id.equalsIgnoreCase("B") ||
                    device_id.equalsIgnoreCase("C") || device_id.equalsIgnoreCase("D") || device_id.equalsIgnoreCase("E") || device_id.equalsIgnoreCase("F")) {
                Log.i("DEBUG", "Old model: " + device.getModelName());

                // A to F models become TV records straight from the discovery fields and replace
                // any entry with the same IP. The rest of this branch repeats checkDevice's accept
                // path: saved IP update, connection choice and find broadcast.
                str_tv tv = new str_tv(true, device.getIpAddress(), device.getId(), device.getFriendlyName(), device.getModelName(), device.getModelNumber());
                for (int i = 0; i < ServiceApp.this.devices.size(); i++) {
                    if (ServiceApp.this.devices.get(i).getIp().equals(device.getIpAddress())) {
                        ServiceApp.this.devices.remove(i);
                        break;
                    }
                }
                ServiceApp.this.devices.add(tv);

                ServiceApp.this.devicesConnect.add(device);

                List<str_tv> list = ServiceApp.this.preferences.getDevices();
                boolean changed = false;
                for (int j = 0; j < list.size(); j++) {
                    if (list.get(j).getId().equals(tv.getId()) && !list.get(j).getIp().equals(tv.getIp())) {
                        list.get(j).setIp(true, tv.getIp());
                        list.get(j).getDevice().setIp(tv.getIp());
                        changed = true;
                    }
                }
                if (changed) {
                    ServiceApp.this.preferences.setDevices(list);
                }

                if (ServiceApp.this.webSocket.isConnect() && ServiceApp.this.webSocket.getCurrentTv() != null &&
                        (ServiceApp.this.webSocket.getCurrentTv() == null || !ServiceApp.this.webSocket.getCurrentTv().getId().equals(device.getId()) || ServiceApp.this.webSocket.getCurrentTv().getIp().equals(device.getIpAddress()))) {
                    if (ServiceApp.this.webSocket.getCurrentTv() != null && ServiceApp.this.webSocket.getCurrentTv().getIp().equals(device.getLastKnownIPAddress())) {
                        ServiceApp.this.connect(device);
                    }
                } else {
                    String curTv = ServiceApp.this.preferences.getCurrent();
                    if (tv.getId().equals(ServiceApp.this.preferences.getDefault()) || curTv.equals(tv.getId())) {
                        if (ServiceApp.this.webSocket.getCurrentTv() != null && ServiceApp.this.webSocket.getCurrentTv().getIp().equals(tv.getIp())) {
                            Log.i("ServiceApp", "checkDevice tv already connect to " + ServiceApp.this.webSocket.getCurrentTv().getIp());
                        } else {
                            ServiceApp.this.connectToTv(tv);
                        }
                        ServiceApp.this.connect(device);
                    }
                }

                Intent mIntent = new Intent("action_tv");
                mIntent.putExtra("command", "find");
                ServiceApp.this.sendBroadcast(mIntent);
            } else if (device_id.equalsIgnoreCase("H") || device_id.equalsIgnoreCase("J")) {
                Log.i("ServiceApp", "HJ model: " + device.getModelName());

                str_tv tv = new str_tv(true, device.getIpAddress(), device.getId(), device.getFriendlyName(), device.getModelName(), device.getModelNumber());
                for (int i = 0; i < ServiceApp.this.devices.size(); i++) {
                    if (ServiceApp.this.devices.get(i).getIp().equals(device.getIpAddress())) {
                        ServiceApp.this.devices.remove(i);
                        break;
                    }
                }
                ServiceApp.this.devices.add(tv);

                ServiceApp.this.devicesConnect.add(device);

                List<str_tv> list = ServiceApp.this.preferences.getDevices();
                boolean changed = false;
                for (int j = 0; j < list.size(); j++) {
                    if (list.get(j).getId().equals(tv.getId()) && !list.get(j).getIp().equals(tv.getIp())) {
                        list.get(j).setIp(true, tv.getIp());
                        list.get(j).getDevice().setIp(tv.getIp());
                        changed = true;
                    }
                }
                if (changed) {
                    ServiceApp.this.preferences.setDevices(list);
                }

                if (ServiceApp.this.webSocket.isConnect() && ServiceApp.this.webSocket.getCurrentTv() != null &&
                        (ServiceApp.this.webSocket.getCurrentTv() == null || !ServiceApp.this.webSocket.getCurrentTv().getId().equals(device.getId()) || ServiceApp.this.webSocket.getCurrentTv().getIp().equals(device.getIpAddress()))) {
                    if (ServiceApp.this.webSocket.getCurrentTv() != null && ServiceApp.this.webSocket.getCurrentTv().getIp().equals(device.getLastKnownIPAddress())) {
                        ServiceApp.this.connect(device);
                    }
                } else {
                    String curTv = ServiceApp.this.preferences.getCurrent();
                    if (tv.getId().equals(ServiceApp.this.preferences.getDefault()) || curTv.equals(tv.getId())) {
                        if (ServiceApp.this.webSocket.getCurrentTv() != null && ServiceApp.this.webSocket.getCurrentTv().getIp().equals(tv.getIp())) {
                            Log.i("ServiceApp", "checkDevice tv already connect to " + ServiceApp.this.webSocket.getCurrentTv().getIp());
                        } else {
                            ServiceApp.this.connectToTv(tv);
                        }
                        ServiceApp.this.connect(device);
                    }
                }

                Intent mIntent = new Intent("action_tv");
                mIntent.putExtra("command", "find");
                ServiceApp.this.sendBroadcast(mIntent);
            } else {
                // Any other model id goes to the async lookup.
                ServiceApp.this.checkDevice(device);
            }
        }

        @Override
        public void onDeviceUpdated(DiscoveryManager manager, ConnectableDevice device) {
            Log.i(TAG, "onDeviceUpdated: " + device.getFriendlyName() + ", " + device.getIpAddress());
        }

        @Override
        public void onDeviceRemoved(DiscoveryManager manager, ConnectableDevice device) {
            Log.i(TAG, "onDeviceRemoved: " + device.getFriendlyName() + ", " + device.getIpAddress());
            // A device that leaves is removed from devices by IP.
            for (int i = 0; i < ServiceApp.this.devices.size(); i++) {
                if (ServiceApp.this.devices.get(i).getIp().equals(device.getIpAddress())) {
                    ServiceApp.this.devices.remove(i);
                    break;
                }
            }
        }

        @Override
        public void onDiscoveryFailed(DiscoveryManager manager, ServiceCommandError error) {
            Log.e(TAG, "onDiscoveryFailed", error);
        }
    };

    private void connect(ConnectableDevice device) {
        // Starts the ConnectSDK link used for volume and mute. A device with mDevice's IP counts
        // as already linked, and a call made while another is pending is dropped.
        if (this.mDevice != null && this.mDevice.getIpAddress().equalsIgnoreCase(device.getIpAddress())) {
            Log.i("ServiceApp", "Already connect " + device.getFriendlyName());
            return;
        }
        if (this.isConnecting) {
            Log.i("ServiceApp", "isConnecting please wait");
            return;
        }
        this.isConnecting = true;
        Log.i("ServiceApp", "try connect... " + device.getFriendlyName());
        // A linked previous device is released now, in the order subscriptions, then listener,
        // then disconnect, so nothing of the old link remains when the delay ends.
        if(this.mDevice != null && this.mDevice.isConnected()) {
            if (this.serviceVolume != null) {
                this.serviceVolume.unsubscribe();
                this.serviceVolume = null;
            }
            if (this.serviceMute != null) {
                this.serviceMute.unsubscribe();
                this.serviceMute = null;
            }
            if (this.connectDevice != null) {
                this.mDevice.removeListener(this.connectDevice);
            }
            Log.i("ServiceApp", "disconnect " + this.mDevice.getFriendlyName());
            this.mDevice.disconnect();
            this.mDevice = null;
        }
        // After 2000 ms the device is linked only if its IP still equals the current IP in
        // Preferences, so a TV switched away from during the wait is skipped. The listener is
        // attached before connect so that onDeviceReady is not missed.
        handler.postDelayed(() -> {
            if (this.mDevice != null && this.mDevice.getIpAddress().equalsIgnoreCase(device.getIpAddress())) {
                Log.i("ServiceApp", "handler Already connect " + device.getFriendlyName());
                return;
            }
            Log.i("ServiceApp", "handler try connect... " + device.getFriendlyName() + ", " + device.getIpAddress());
            String curIp = this.preferences.getCurrentIp();
            if(device.getIpAddress().equals(curIp)) {
                this.mDevice = device;
                this.connectDevice = new DeviceConnectListener(this);
                this.mDevice.addListener(this.connectDevice);
                this.mDevice.connect();
            }
            // Cleared whether or not a link was made, so the next call can go ahead.
            this.isConnecting = false;
        }, 2000);
    }

    public void connectToTv(str_tv device) {
        // Makes a TV current and opens the socket to it, then starts the ConnectSDK link if the
        // last scan found a device at its IP.
        Log.i("ServiceApp", "connectToTv try.. " + device.getIp());

        String devId = this.preferences.getDefault();
        // The TV becomes the default when none is stored or when it already is the default, which
        // refreshes the stored IP and MAC. A different TV's default is kept.
        if (devId.equals("") || devId.equals(device.getId())) {
            this.preferences.setDefault(device.getId(), device.getIp(), device.getDevice().getWifiMac());
        }
        this.preferences.setCurrent(device.getId(), device.getIp(), device.getDevice().getWifiMac());

        FL.d(TAG, "connectToTv", new Object[0]);
        // A queued power key is handled by Wake-on-LAN instead of the socket. The whole queue is
        // cleared, other keys included, so none of them is sent once the connection comes up.
        if (this.cmdBuffer.contains(com.connectsdk.samsung.old.Command.KEY_POWER) || this.cmdBuffer.contains(com.connectsdk.samsung.old.Command.KEY_POWERON)) {
            FL.d(TAG, "POWER contains", new Object[0]);
            this.cmdBuffer.clear();
            turnOn(device);
        }
        String token = this.preferences.getToken(device.getId());
        String tokenKey = this.preferences.getTokenKey(device.getId());
        String tokenSession = this.preferences.getTokenSession(device.getId());
        // When a token key is stored, the credential is the key and session joined by "<:>", so k
        // and s give "k<:>s". Otherwise the plain token is passed, and it may be empty.
        if (tokenKey.length() != 0) {
            this.webSocket.connect(device, tokenKey + "<:>" + tokenSession, Utils.getDeviceName());
        } else {
            this.webSocket.connect(device, token, Utils.getDeviceName());
        }

        // The UI hears about the attempt before any result arrives.
        Intent i = new Intent("action_tv");
        i.putExtra("command", "try_connect");
        ServiceApp.this.sendBroadcast(i);
        // The first scanned device with the same IP gets the volume and mute link. With no match,
        // only the socket is used.
        for (int j = 0; j < this.devicesConnect.size(); j++) {
            if (this.devicesConnect.get(j).getIpAddress().equals(device.getIp())) {
                connect(this.devicesConnect.get(j));
                break;
            }
        }
    }

    private void turnOn(str_tv device) {
        // Sends Wake-on-LAN only when the TV record has a non-empty Wi-Fi MAC. Otherwise a long
        // toast says that power-on is not supported.
        if (device.getDevice().getWifiMac() != null && device.getDevice().getWifiMac().length() > 0) {
            // The network sends run on a new thread because Android forbids network calls on the
            // main thread.
            new Thread(() -> {
                try {
                    FL.d(TAG, "WakeOnLan START", new Object[0]);
                    String mac = (device.getDevice() == null ? preferences.getDefaultMac() : device.getDevice().getWifiMac());
                    String ip = (device.getDevice() == null ? preferences.getDefaultIp() : device.getDevice().getIp());
                    FL.d(TAG, "WakeOnLan try... ip: 255.255.255.255, mac: " + mac.toUpperCase(), new Object[0]);
                    // The magic packet goes to the limited broadcast address twice, through two
                    // senders: once with the MAC upper-cased and its colons kept, and once with
                    // the colons stripped. isTvOn is set only if both calls return without error.
                    WakeOnLan.sendWakeOnLan("255.255.255.255", mac.toUpperCase());
                    Utils.wakeup("255.255.255.255", mac.replace(":", ""));
                    FL.d(TAG, "WakeOnLan OK", new Object[0]);
                    this.isTvOn = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    FL.d(TAG, "WakeOnLan error: " + e.getMessage(), new Object[0]);
                }
            }).start();
        } else {
            FL.d(TAG, "WakeOnLan not support", new Object[0]);
            Toast.makeText(getApplicationContext(), R.string.switch_on_not_support, 1).show();
        }
    }

    private void sendCommandFromBuffer() {
        // Sends the oldest queued key, removes it and schedules itself 100 ms later, replacing any
        // pending run so only one drain chain exists. An empty queue ends the chain. Example:
        // three queued keys are sent at 0, 100 and 200 ms, and the run at 300 ms finds the queue
        // empty.
        if (this.cmdBuffer.size() == 0) {
            return;
        }
        sendCommand(this.cmdBuffer.get(0));
        this.cmdBuffer.remove(0);
        if (this.runnableBuffer != null) {
            this.handler.removeCallbacks(this.runnableBuffer);
        }
        this.runnableBuffer = () -> sendCommandFromBuffer();
        this.handler.postDelayed(this.runnableBuffer, 100);
    }

    private void sendCommand(com.connectsdk.samsung.old.Command command) {
        try {
            if (command == com.connectsdk.samsung.old.Command.KEY_POWERON || command == com.connectsdk.samsung.old.Command.KEY_POWER) {
                this.webSocket.write(command);
                // also send Wake-on-LAN
                turnOn(this.webSocket.getCurrentTv());
            } else {
                this.webSocket.write(command);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static List<str_tv> getSamsungDevices(Preferences mPreferences) {
        // Builds the device list for the UI. Scanned entries whose isSamsung() is true come first.
        // Each saved TV then either lends its room id to the scanned entry with the same id or,
        // with no match, is appended as saved. The scanned objects are shared with the static
        // list, so setRoomId changes them there too. Example: scanned t1, with t1 saved in room 3
        // and t5 also saved, gives t1 with room 3, then t5.
        List<str_tv> devices = new ArrayList<>();
        for (int i = 0; ServiceApp.devices != null && i < ServiceApp.devices.size(); i++) {
            if (ServiceApp.devices.get(i).isSamsung()) {
                devices.add(ServiceApp.devices.get(i));
            }
        }
        List<str_tv> list = mPreferences.getDevices();
        for (int j = 0; j < list.size(); j++) {
            boolean isEqual = true;
            for (int k = 0; isEqual && k < devices.size(); k++) {
                if (list.get(j).getId().equals(devices.get(k).getId())) {
                    devices.get(k).setRoomId(list.get(j).getRoomId());
                    isEqual = false;
                }
            }
            if (isEqual) {
                devices.add(list.get(j));
            }
        }
        return devices;
    }

    private void getWifiLock() {
        // Created once. Mode 3 is WIFI_MODE_FULL_HIGH_PERF, and because the lock is reference
        // counted, each acquire needs one matching release before the lock is let go.
        if (this.wm == null) {
            this.wm = (WifiManager) getApplicationContext().getSystemService("wifi");
            if (this.wm != null) {
                this.wwl = this.wm.createWifiLock(3, "RemoteTV:LockWiFi");
                this.wwl.setReferenceCounted(true);
            }
        }
    }

    private void getPowerLock() {
        // Created once as a partial wake lock, which keeps the CPU running, with ON_AFTER_RELEASE
        // set. Like the Wi-Fi lock, it is reference counted.
        if (this.pm == null) {
            this.pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (this.pm != null) {
                this.pwl = this.pm.newWakeLock(PowerManager.ON_AFTER_RELEASE | PowerManager.PARTIAL_WAKE_LOCK, "RemoteTV:LockPower");
                this.pwl.setReferenceCounted(true);
            }
        }
    }

    private void wifiLock(boolean lock) {
        getWifiLock();
        // With no lock available this does nothing. Exceptions from acquire or release, such as
        // releasing a lock that is not held, are printed and ignored.
        if (this.wwl == null) {
            return;
        }
        try {
            if (lock) {
                this.wwl.acquire();
            } else {
                this.wwl.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void powerLock(boolean lock) {
        getPowerLock();
        if (this.pwl == null) {
            return;
        }
        try {
            if (lock) {
                // Taken with a timeout of timeService, so the lock lapses after 300000 ms even
                // without a release.
                this.pwl.acquire(this.timeService);
            } else {
                this.pwl.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkTv() {
        // Runs every 4 s while isServiceWork is set. Once that flag is cleared, the next run
        // returns without rescheduling, which ends the loop. With no current TV, or with a live
        // socket, it only logs.
        if (!this.isServiceWork) {
            return;
        }
        try {
            if (this.webSocket.getCurrentTv() == null || this.webSocket.isConnect()) {
                Log.i("ServiceApp", "checkTv true");
            } else {
                // When the link has dropped, the scanned record with the current TV's id is
                // preferred because it holds the address from the latest scan. Otherwise the
                // current record itself is used to reconnect.
                str_tv tv = null;
                for (int i = 0; i < ServiceApp.devices.size(); i++) {
                    if (ServiceApp.devices.get(i).getId() != null) {
                        if (ServiceApp.devices.get(i).getId().equals(this.webSocket.getCurrentTv().getId())) {
                            tv = ServiceApp.devices.get(i);
                            break;
                        }
                    }
                }
                if (tv == null) {
                    tv = this.webSocket.getCurrentTv();
                }
                if (tv != null) {
                    connectToTv(tv);
                }
                Log.i("ServiceApp", "checkTv false");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any pending run is removed before posting, so repeated calls from connect and key
        // commands keep a single loop instead of stacking up.
        if (this.runnableCheckTv != null) {
            this.handler.removeCallbacks(this.runnableCheckTv);
        }
        this.runnableCheckTv = () -> checkTv();
        this.handler.postDelayed(this.runnableCheckTv, 4000);
    }

    private void widgetLeft() {
        // Stops the service once more than timeService ms have passed since the background
        // timestamp, checking every 1000 ms. Example: a timestamp of 1,000,000 stops the service
        // on the first check after 1,300,000. With the timestamp at zero or below, it only
        // reschedules.
        if (this.timeLastCmd > 0) {
            if ((System.currentTimeMillis() > this.timeLastCmd + timeService)) {
                Log.i("ServiceApp", "widgetLeft: stop");
                stopForeground();
                return;
            }
        }
        if (this.runnableLastCmd != null) {
            this.handler.removeCallbacks(this.runnableLastCmd);
        }
        this.runnableLastCmd = () -> widgetLeft();
        this.handler.postDelayed(this.runnableLastCmd, (timeService == 30000 ? 1000 : 1000));
    }

    private void showNotification(boolean silent) {
        // From API 26, notifications need a channel. Creating the "sn_app" id again does not add a
        // second channel, so this runs on every call.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel adminChannel = new NotificationChannel("sn_app", "App", NotificationManager.IMPORTANCE_LOW);
            adminChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            adminChannel.setShowBadge(false);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(adminChannel);
        }

        // The silent form, used at creation, has only an icon and a title. The full form uses
        // custom small and large layouts with remote-control buttons.
        if (silent) {
            final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ServiceApp.this, "sn_app")
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(R.mipmap.ic_stat_notf_icon)
                    .setContentTitle(getString(R.string.notifications_foreground_app));
            if (Build.VERSION.SDK_INT >= 24) {
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            }
            startForeground(8, notificationBuilder.build());
        } else {
            try {
                final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ServiceApp.this, "sn_app")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.mipmap.ic_statusbar_icon);
                if (Build.VERSION.SDK_INT >= 24) {
                    notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                }
                RemoteViews rwSmall = new RemoteViews(getPackageName(), R.layout.notification_app_small);
                RemoteViews rwLarge = new RemoteViews(getPackageName(), R.layout.notification_app_large);
                Intent wIntent = new Intent(getApplicationContext(), ActivitySplash.class);
                wIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                Intent pIntent = new Intent(getApplicationContext(), ActivitySplash.class);
                pIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                pIntent.putExtra("p_premium", true);
                // Without premium, each control button opens the splash screen with p_premium set
                // instead of sending a key.
                PendingIntent pPremiumIntent = PendingIntent.getActivity(getApplicationContext(), 699, pIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                // The close button starts this service with the disconnect command. From API 26
                // this uses a foreground-service pending intent, as the buttons built by
                // getIntentKey do.
                Intent cINtent = new Intent(getApplicationContext(), ServiceApp.class);
                cINtent.putExtra(ServiceApp.SERVICE_COMMAND, ServiceApp.SERVICE_COMMAND_DISCONNECT);
                PendingIntent pdClose;
                if (Build.VERSION.SDK_INT >= 26) {
                    pdClose = PendingIntent.getForegroundService(getApplicationContext(), 610, cINtent, PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    pdClose = PendingIntent.getService(getApplicationContext(), 610, cINtent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                rwSmall.setOnClickPendingIntent(R.id.NOTIFICATION_CLOSE, pdClose);
                rwLarge.setOnClickPendingIntent(R.id.NOTIFICATION_CLOSE, pdClose);
                if (preferences.getPremium()) {
                    rwSmall.setOnClickPendingIntent(R.id.NOTIFICATION_POWER, getIntentKey(getApplicationContext(), com.connectsdk.samsung.old.Command.KEY_POWER, 600));
                    rwSmall.setOnClickPendingIntent(R.id.NOTIFICATION_VOLUME_UP, getIntentKey(getApplicationContext(), com.connectsdk.samsung.old.Command.KEY_VOLUP, 601));
                    rwSmall.setOnClickPendingIntent(R.id.NOTIFICATION_VOLUME_DOWN, getIntentKey(getApplicationContext(), com.connectsdk.samsung.old.Command.KEY_VOLDOWN, 602));
                    rwSmall.setOnClickPendingIntent(R.id.NOTIFICATION_VOLUME_MUTE, getIntentKey(getApplicationContext(), com.connectsdk.samsung.old.Command.KEY_MUTE, 603));
                } else {
                    rwSmall.setOnClickPendingIntent(R.id.NOTIFICATION_POWER, pPremiumIntent);
                    rwSmall.setOnClickPendingIntent(R.id.NOTIFICATION_VOLUME_UP, pPremiumIntent);
                    rwSmall.setOnClickPendingIntent(R.id.NOTIFICATION_VOLUME_DOWN, pPremiumIntent);
                    rwSmall.setOnClickPendingIntent(R.id.NOTIFICATION_VOLUME_MUTE, pPremiumIntent);
                }
                rwSmall.setOnClickPendingIntent(R.id.NOTIFICATION_CONTENT, PendingIntent.getActivity(getApplicationContext(), 604, wIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                // The device line shows the localized name of the room whose id equals the current
                // TV's room id. With no matching room the layout's text is kept, and with no
                // current TV the line is blanked.
                if (this.webSocket.getCurrentTv() != null) {
                    List<str_room> rooms = preferences.getRooms();
                    for (int i = 0; i < rooms.size(); i++) {
                        if (rooms.get(i).getId() == this.webSocket.getCurrentTv().getRoomId()) {
                            rwSmall.setTextViewText(R.id.NOTIFICATION_DEVICE, rooms.get(i).getNameLocalize(getApplicationContext()));
                            rwLarge.setTextViewText(R.id.NOTIFICATION_DEVICE, rooms.get(i).getNameLocalize(getApplicationContext()));
                            break;
                        }
                    }
                } else {
                    rwSmall.setTextViewText(R.id.NOTIFICATION_DEVICE, "");
                    rwLarge.setTextViewText(R.id.NOTIFICATION_DEVICE, "");
                }
                if (preferences.getPremium()) {
                    rwLarge.setOnClickPendingIntent(R.id.NOTIFICATION_POWER, getIntentKey(getApplicationContext(), com.connectsdk.samsung.old.Command.KEY_POWER, 700));
                    rwLarge.setOnClickPendingIntent(R.id.NOTIFICATION_VOLUME_UP, getIntentKey(getApplicationContext(), com.connectsdk.samsung.old.Command.KEY_VOLUP, 701));
                    rwLarge.setOnClickPendingIntent(R.id.NOTIFICATION_VOLUME_DOWN, getIntentKey(getApplicationContext(), com.connectsdk.samsung.old.Command.KEY_VOLDOWN, 702));
                    rwLarge.setOnClickPendingIntent(R.id.NOTIFICATION_MUTE, getIntentKey(getApplicationContext(), com.connectsdk.samsung.old.Command.KEY_MUTE, 703));
                    rwLarge.setOnClickPendingIntent(R.id.NOTIFICATION_VOLUME_MUTE, getIntentKey(getApplicationContext(), com.connectsdk.samsung.old.Command.KEY_MUTE, 718));
                    rwLarge.setOnClickPendingIntent(R.id.NOTIFICATION_NAVIGATION_TOP, getIntentKey(getApplicationContext(), com.connectsdk.samsung.old.Command.KEY_UP, 704));
                    rwLarge.setOnClickPendingIntent(R.id.NOTIFICATION_NAVIGATION_BOTTOM, getIntentKey(getApplicationContext(), com.connectsdk.samsung.old.Command.KEY_DOWN, 705));
                    rwLarge.setOnClickPendingIntent(R.id.NOTIFICATION_NAVIGATION_LEFT, getIntentKey(getApplicationContext(), com.connectsdk.samsung.old.Command.KEY_LEFT, 706));
                    rwLarge.setOnClickPendingIntent(R.id.NOTIFICATION_NAVIGATION_RIGHT, getIntentKey(getApplicationContext(), com.connectsdk.samsung.old.Command.KEY_RIGHT, 707));
                    rwLarge.setOnClickPendingIntent(R.id.NOTIFICATION_NAVIGATION_CENTER, getIntentKey(getApplicationContext(), com.connectsdk.samsung.old.Command.KEY_ENTER, 708));
                    rwLarge.setOnClickPendingIntent(R.id.NOTIFICATION_CH_UP, getIntentKey(getApplicationContext(), com.connectsdk.samsung.old.Command.KEY_CHUP, 709));
                    rwLarge.setOnClickPendingIntent(R.id.NOTIFICATION_CH_DOWN, getIntentKey(getApplicationContext(), com.connectsdk.samsung.old.Command.KEY_CHDOWN, 710));
                    rwLarge.setOnClickPendingIntent(R.id.NOTIFICATION_HOME, getIntentKey(getApplicationContext(), com.connectsdk.samsung.old.Command.KEY_HOME, 711));
                    rwLarge.setOnClickPendingIntent(R.id.NOTIFICATION_BACK, getIntentKey(getApplicationContext(), com.connectsdk.samsung.old.Command.KEY_RETURN, 712));
                    rwLarge.setOnClickPendingIntent(R.id.NOTIFICATION_BLUE, getIntentKey(getApplicationContext(), com.connectsdk.samsung.old.Command.KEY_BLUE, 713));
                    rwLarge.setOnClickPendingIntent(R.id.NOTIFICATION_YELLOW, getIntentKey(getApplicationContext(), com.connectsdk.samsung.old.Command.KEY_YELLOW, 714));
                    rwLarge.setOnClickPendingIntent(R.id.NOTIFICATION_GREEN, getIntentKey(getApplicationContext(), com.connectsdk.samsung.old.Command.KEY_GREEN, 715));
                    rwLarge.setOnClickPendingIntent(R.id.NOTIFICATION_RED, getIntentKey(getApplicationContext(), com.connectsdk.samsung.old.Command.KEY_RED, 716));
                } else {
                    rwLarge.setOnClickPendingIntent(R.id.NOTIFICATION_POWER, pPremiumIntent);
                    rwLarge.setOnClickPendingIntent(R.id.NOTIFICATION_VOLUME_UP, pPremiumIntent);
                    rwLarge.setOnClickPendingIntent(R.id.NOTIFICATION_VOLUME_DOWN, pPremiumIntent);
                    rwLarge.setOnClickPendingIntent(R.id.NOTIFICATION_MUTE, pPremiumIntent);
                    rwLarge.setOnClickPendingIntent(R.id.NOTIFICATION_VOLUME_MUTE, pPremiumIntent);
                    rwLarge.setOnClickPendingIntent(R.id.NOTIFICATION_NAVIGATION_TOP, pPremiumIntent);
                    rwLarge.setOnClickPendingIntent(R.id.NOTIFICATION_NAVIGATION_BOTTOM, pPremiumIntent);
                    rwLarge.setOnClickPendingIntent(R.id.NOTIFICATION_NAVIGATION_LEFT, pPremiumIntent);
                    rwLarge.setOnClickPendingIntent(R.id.NOTIFICATION_NAVIGATION_RIGHT, pPremiumIntent);
                    rwLarge.setOnClickPendingIntent(R.id.NOTIFICATION_NAVIGATION_CENTER, pPremiumIntent);
                    rwLarge.setOnClickPendingIntent(R.id.NOTIFICATION_CH_UP, pPremiumIntent);
                    rwLarge.setOnClickPendingIntent(R.id.NOTIFICATION_CH_DOWN, pPremiumIntent);
                    rwLarge.setOnClickPendingIntent(R.id.NOTIFICATION_HOME, pPremiumIntent);
                    rwLarge.setOnClickPendingIntent(R.id.NOTIFICATION_BACK, pPremiumIntent);
                    rwLarge.setOnClickPendingIntent(R.id.NOTIFICATION_BLUE, pPremiumIntent);
                    rwLarge.setOnClickPendingIntent(R.id.NOTIFICATION_YELLOW, pPremiumIntent);
                    rwLarge.setOnClickPendingIntent(R.id.NOTIFICATION_GREEN, pPremiumIntent);
                    rwLarge.setOnClickPendingIntent(R.id.NOTIFICATION_RED, pPremiumIntent);
                }
                rwLarge.setOnClickPendingIntent(R.id.NOTIFICATION_CONTENT, PendingIntent.getActivity(getApplicationContext(), 717, wIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                notificationBuilder.setCustomContentView(rwSmall).setCustomBigContentView(rwLarge);
                // Every path uses the same id 8, so each call replaces the one notification rather
                // than adding another.
                startForeground(8, notificationBuilder.build());
            } catch (Exception e) {
                e.printStackTrace();
                // If building the custom layouts throws, the service still stays in the foreground
                // with the plain notification.
                final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ServiceApp.this, "sn_app")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.mipmap.ic_stat_notf_icon)
                        .setContentTitle(getString(R.string.notifications_foreground_app));
                if (Build.VERSION.SDK_INT >= 24) {
                    notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                }
                startForeground(8, notificationBuilder.build());
            }
        }
    }

    /**
     * Wraps a key in a start intent for this service. rcType must be unique per button: 600–603
     * for the small layout and 700–716 and 718 for the large one.
     */
    private PendingIntent getIntentKey(Context context, com.connectsdk.samsung.old.Command key, int rcType) {
        // Intents that differ only in their extras count as equal for PendingIntent. Each button
        // therefore needs its own request code; with a shared code, FLAG_UPDATE_CURRENT would
        // rewrite every button to the last key set.
        Intent intent = new Intent(context, ServiceApp.class);
        intent.putExtra(ServiceApp.SERVICE_COMMAND, ServiceApp.SERVICE_COMMAND_KEY);
        intent.putExtra(ServiceApp.SERVICE_PARAM_KEY, key);
        if (Build.VERSION.SDK_INT >= 26) {
            return PendingIntent.getForegroundService(context, rcType, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return PendingIntent.getService(context, rcType, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
