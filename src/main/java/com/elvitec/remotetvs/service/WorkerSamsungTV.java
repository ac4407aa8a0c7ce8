/*
 * Keeps a TV on the local network under remote control for as long as one WorkManager run lasts,
 * with a foreground notification. doWork registers CommandReceiver, which turns broadcasts from
 * the app and the notification buttons into socket writes, and then blocks in lockProcess until
 * isStop is set. Keys sent while no TV is connected wait in cmdBuffer while findTv restarts
 * Connect SDK discovery, and the discovery handlers fill devices and call connectToTv and connect
 * for the default or last TV. A second Connect SDK link in mDevice serves volume, mute, DIAL
 * launches and media playback. Periodic checks on one main-looper handler share this state.
 */
package com.elvitec.remotetvs.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.ForegroundInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bosphere.filelogger.FL;
import com.bosphere.filelogger.FLConfig;
import com.connectsdk.core.MediaInfo;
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
import com.connectsdk.samsung.struct.str_ws_send_cmd_click;
import com.connectsdk.samsung.struct.str_ws_send_cmd_get_app;
import com.connectsdk.samsung.struct.str_ws_send_cmd_get_app_icon;
import com.connectsdk.samsung.struct.str_ws_send_cmd_launch_app;
import com.connectsdk.samsung.struct.str_ws_send_cmd_text;
import com.connectsdk.service.DIALService;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.sessions.LaunchSession;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.elvitec.remotetvs.R;
import com.elvitec.remotetvs.activity.ActivityShortcutApp;
import com.elvitec.remotetvs.activity.ActivitySplash;
import com.elvitec.remotetvs.struct.str_room;
import com.elvitec.remotetvs.struct.str_support;
import com.elvitec.remotetvs.async.AsyncGetSamsungTvInfo;
import com.elvitec.remotetvs.util.AppLauncher;
import com.elvitec.remotetvs.utils.Preferences;
import com.elvitec.remotetvs.util.MediaServer;
import com.elvitec.remotetvs.utils.Utils;
import com.elvitec.remotetvs.widget.WidgetControls;
import com.stealthcopter.networktools.WakeOnLan;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * One instance lives for one WorkManager run. Its fields are touched from the worker thread in
 * doWork and from the main thread, where both the handler runnables and CommandReceiver run.
 */
public class WorkerSamsungTV extends Worker {

    private final String TAG = "WorkerSamsungTV";

    /**
     * The control channel to the TV. Keys, text, pointer moves and app requests are written here
     * as Command values or JSON strings, and getCurrentTv() is the TV the rest of the class treats
     * as selected.
     */
    final WebSocketSamsung webSocket;
    /**
     * Connect SDK device for the selected TV, kept apart from webSocket. Only connect sets it, and
     * only when the device IP equals the stored current IP; disconnect, failure, removal or a new
     * link clear it.
     */
    private ConnectableDevice mDevice;
    /**
     * Kept so that the same listener instance can be removed from mDevice before that device is
     * disconnected.
     */
    private ConnectableDeviceListener connectDevice;
    /**
     * Set by onStopped and workerStop and cleared by workerRun. lockProcess polls it, and
     * connectToTv returns at once while it is true.
     */
    private boolean isStop;

    /**
     * Every delayed or repeated step goes through this main-looper handler, so the loops run one
     * at a time on the same thread as the receiver.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable runnableConnect;
    /**
     * Holds the pending checkTv post, so each reschedule can remove the old one and keep a single
     * watchdog loop.
     */
    private Runnable runnableCheckTv;
    /**
     * Guard inside connect. It is set and cleared within the same call.
     */
    private boolean isConnecting = false;

    /**
     * 1000 * 60 * 5 = 300000 ms, which is 5 minutes. widgetLeft stops the worker once this long
     * has passed since timeLastCmd.
     */
    private final int timeService = 1000 * 60 * 5;
    /**
     * 1000 * 60 * 4 = 240000 ms, which is 4 minutes. serverRun stops the media server once the
     * pref_mediaserver stamp is older than this.
     */
    private final int timeMediaServer = 1000 * 60 * 4;

    // media
    private MediaServer mediaServer;
    /**
     * The pending serverRun post. serverRun removes it before posting again, so one check runs per
     * second.
     */
    private Runnable runnableMediaServer;
    private String mediaTitle = "";
    private long mediaDuration = -1;
    private long mediaPosition = -1;
    /**
     * Set back to Unknown when serverRun stops the media server.
     */
    private MediaControl.PlayStateStatus mediaPlayState = MediaControl.PlayStateStatus.Unknown;

    /**
     * Time in ms of the last command that counts toward the idle stop. A value of 0 or less turns
     * the stop off: cmd_background sets it from p_time, which defaults to -1, cmd_connect
     * refreshes it only when it is already above 0, and cmd_key also refreshes it for widget keys.
     */
    private long timeLastCmd;
    /**
     * Record whether the last powerLock or wifiLock call with lock set to true succeeded.
     * onStopped releases a lock only when its flag is set.
     */
    private boolean lockPower, lockWifi;
    /**
     * Set by cmd_connect and cmd_key and cleared by both stop bodies. While it is false checkTv
     * returns without rescheduling, so the watchdog stops.
     */
    private boolean isServiceWork;
    private PowerManager powerManager;
    private PowerManager.WakeLock powerWakeLock;
    private Runnable runnableLastCmd;
    private WifiManager wifiManager;
    private WifiManager.WifiLock wifiWakeLock;
    private ServiceSubscription<VolumeControl.VolumeListener> serviceVolume;
    private ServiceSubscription<VolumeControl.MuteListener> serviceMute;
    /**
     * Non-null once getForegroundInfoAsync has run. From then on refreshNotification waits for
     * setForegroundAsync, and workerStop also closes the worker and cancels the work.
     */
    private ListenableFuture<ForegroundInfo> featureListener;
    private Runnable runnableBuffer;

    final Preferences preferences;
    /**
     * Starts false and becomes true after a Wake-on-LAN send returns without an exception.
     */
    boolean isTvOn;
    /**
     * Queue of commands waiting for a connected TV, drained from the head by
     * sendCommandFromBuffer. connectToTv empties it whenever a power key is queued, before it
     * wakes the TV.
     */
    private final List<Command> cmdBuffer;
    private CommandReceiver commandReceiver;
    /**
     * TVs seen by discovery in this round, one entry per IP: each handler removes an entry with
     * the same IP before it adds its own. A placeholder is added before an async lookup starts, so
     * a repeat announcement of that IP returns early.
     */
    private final List<str_tv> devices;
    private final DiscoveryManagerListener discoveryManager;
    /**
     * Connect SDK devices for the discovered TVs. findTv clears it together with devices before
     * discovery restarts.
     */
    final List<ConnectableDevice> devicesConnect;
    final List<str_app_icon_data> appIcons;
    /**
     * Set when an app-list task is started. A request that finds it set returns without starting
     * another task.
     */
    boolean appsProgress = false;

    /**
     * WorkManager builds a new worker for each run, so each run starts marked inactive with the
     * current TV reset; workerRun marks it active later. The discovery listener is only built here
     * and is added to DiscoveryManager in startDiscovery.
     */
    public WorkerSamsungTV(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

        Log.i(TAG, "create");

        preferences = new Preferences(context);
        preferences.setWorkerActive(false);
        preferences.setWorkerState(1);

        isTvOn = false;

        FL.init(
                new FLConfig.Builder(context)
                        .minLevel(1)
                        .logToFile(true)
                        .retentionPolicy(1)
                        .maxFileCount(168)
                        .maxTotalSize(32 * 1024 * 1024)
                        .build()
        );
        FL.setEnabled(preferences.getDebug());

        FL.d(TAG, "-------------------");
        FL.d(TAG, "Create");
        FL.d(TAG, "Version: 1.3.7");
        FL.d(TAG, "-------------------");

        cmdBuffer = new ArrayList<>();
        devices = new ArrayList<>();
        devicesConnect = new ArrayList<>();

        // The current TV is cleared at creation and is stored again by the next connectToTv.
        preferences.setCurrent("", "", "", false, false);
        appIcons = new ArrayList<>();

        webSocket = new TvWebSocket(this, getApplicationContext(), preferences.getDebug());

        // Receives Connect SDK discovery events once startDiscovery adds it. Each added device is
        // routed by the model id that UtilsTv derives from its model name.
        discoveryManager = new DiscoveryManagerListener() {
            @Override
            public void onDeviceAdded(DiscoveryManager manager, ConnectableDevice device) {
                Log.i(TAG, "onDeviceAdded: " + device.getFriendlyName() + ", " + device.getIpAddress());

                // The model id picks the path: A to F are built straight from discovery data, H
                // and J go to checkDeviceHJ, and any other id goes to checkDevice for a lookup by
                // IP through AsyncGetSamsungTvInfo.
                String modelId = UtilsTv.modelId(device.getModelName());
                // setCustomKey overwrites the value of the same key, so a crash report carries
                // only the last device seen.
                FirebaseCrashlytics.getInstance().setCustomKey("device_found", device.getModelName() + " | id: " + modelId);

                if (modelId.equalsIgnoreCase("A") || modelId.equalsIgnoreCase("B") ||
                        modelId.equalsIgnoreCase("C") || modelId.equalsIgnoreCase("D") ||
                        modelId.equalsIgnoreCase("E") || modelId.equalsIgnoreCase("F")) {
                    Log.i("DEBUG", "Old model: " + device.getModelName());
                    // No lookup is made for ids A to F. The str_tv is filled from the discovered
                    // IP, id, name and model, and an older entry with the same IP is replaced.
                    str_tv tv = new str_tv(true, device.getIpAddress(), device.getId(), device.getFriendlyName(), device.getModelName(), device.getModelNumber());
                    for (int i = 0; i < devices.size(); i++) {
                        if (devices.get(i).getIp().equals(device.getIpAddress())) {
                            devices.remove(i);
                            break;
                        }
                    }
                    devices.add(tv);
                    devicesConnect.add(device);

                    // A paired TV keeps its id when it gets a new IP. An entry with the same id
                    // and a different IP takes the new IP on both the str_tv and its device, and
                    // the list is saved only if something changed; a paired id X at the old IP and
                    // a discovered X at a new one give one write.
                    List<str_tv> listPairing = preferences.getDevices();
                    boolean save = false;
                    for (int i = 0; i < listPairing.size(); i++) {
                        if (listPairing.get(i).getId().equals(tv.getId())) {
                            if (!listPairing.get(i).getIp().equals(tv.getIp())) {
                                listPairing.get(i).setIp(true, tv.getIp());
                                listPairing.get(i).getDevice().setIp(tv.getIp());
                                save = true;
                            }
                        }
                    }

                    if (save)
                        preferences.setDevices(listPairing);

                    // The first branch runs when the socket is connected to a current TV whose id
                    // differs from this device or whose IP equals it, and then only links Connect
                    // SDK when this device's last known IP is the current TV's IP. Anything else
                    // falls to the second branch, including the current TV showing up with the
                    // same id at a new IP.
                    if (webSocket.isConnect() && webSocket.getCurrentTv() != null && (webSocket.getCurrentTv() == null || !webSocket.getCurrentTv().getId().equals(device.getId()) || webSocket.getCurrentTv().getIp().equals(device.getIpAddress()))) {
                        if (webSocket.getCurrentTv() != null && webSocket.getCurrentTv().getIp().equals(device.getLastKnownIPAddress())) {
                            connectPost(device);
                        }
                    } else {
                        // normal
                        String lastTv2 = preferences.getCurrent();
                        // Only the default TV or the last used one is connected. The socket is
                        // reopened only when it points at another IP, but the Connect SDK link is
                        // requested either way; connectToTv stores the new IP as current first,
                        // which connect needs because it links only the device at that IP.
                        if ((tv.getId().equals(preferences.getDefault()) || lastTv2.equals(tv.getId()))) {
                            if (webSocket.getCurrentTv() == null || !webSocket.getCurrentTv().getIp().equals(tv.getIp())) {
                                connectToTv(tv);
                            } else {
                                Log.i(TAG, "checkDevice tv already connect to " + webSocket.getCurrentTv().getIp());
                            }
                            connectPost(device);
                        }
                    }

                    AppLauncher.notifyTvUpdate(getApplicationContext());
                    return;
                }

                if (modelId.equalsIgnoreCase("H") || modelId.equalsIgnoreCase("J")) {
                    Log.i(TAG, "HJ model: " + device.getModelName());
                    checkDeviceHJ(device);
                    return;
                }

                checkDevice(device);
            }

            @Override
            public void onDeviceUpdated(DiscoveryManager manager, ConnectableDevice device) {
                Log.i(TAG, "onDeviceUpdated: " + device.getFriendlyName() + ", " + device.getIpAddress());
                if (webSocket.getCurrentTv() != null && webSocket.getCurrentTv().getIp().equals(device.getLastKnownIPAddress())) {
                    connectPost(device);
                }
            }

            @Override
            public void onDeviceRemoved(DiscoveryManager manager, ConnectableDevice device) {
                Log.i(TAG, "onDeviceRemoved: " + device.getFriendlyName() + ", " + device.getIpAddress());
                for (int i = 0; i < devices.size(); i++) {
                    if (devices.get(i).getIp().equals(device.getIpAddress())) {
                        devices.remove(i);
                        getSamsungDevices();
                        break;
                    }
                }

                if (webSocket.getCurrentTv() != null && webSocket.getCurrentTv().getIp().equals(device.getLastKnownIPAddress())) {
                    // disconnect
                    Log.i(TAG, "unreg device vol & mute");
                    if (serviceVolume != null) {
                        serviceVolume.unsubscribe();
                        serviceVolume = null;
                    }
                    if (serviceMute != null) {
                        serviceMute.unsubscribe();
                        serviceMute = null;
                    }
                    if (mDevice != null) {
                        if (connectDevice != null)
                            mDevice.removeListener(connectDevice);
                        Log.i(TAG, "disconnect " + mDevice.getFriendlyName());
                        mDevice.disconnect();
                        mDevice = null;
                    }
                }
            }

            @Override
            public void onDiscoveryFailed(DiscoveryManager manager, ServiceCommandError error) {
                Log.e(TAG, "onDiscoveryFailed", error);
            }
        };
    }

    /**
     * Handles model ids other than A to F, H and J. The placeholder blocks a second lookup for the
     * same IP until the entry is removed, and the placeholder is cached at once; the lookup result
     * replaces it only when the result is positive and its own model id is also outside those
     * groups.
     */
    public void checkDevice(ConnectableDevice device) {
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getIp().equals(device.getIpAddress())) {
                return;
            }
        }

        devices.add(new str_tv(false, device.getIpAddress()));
        getSamsungDevices();
        devicesConnect.add(device);
        new AsyncGetSamsungTvInfo(getApplicationContext(), device.getIpAddress()) {
            @Override
            public void onPostExecute(str_tv tv) {
                // A negative result leaves the placeholder in place, so this IP is not looked up
                // again in this discovery round.
                if (tv.isSamsung()) {
                    String modelId = UtilsTv.modelId(tv.getDevice().getModelName());
                    FirebaseCrashlytics.getInstance().setCustomKey("device_check", device.getModelName() + " | id: " + modelId);
                    FirebaseCrashlytics.getInstance().setCustomKey("device_check_response", tv.toString());

                    // This model id comes from the lookup result, not from discovery, and H, J and
                    // A to F results are dropped here with the placeholder kept.
                    if (modelId.equalsIgnoreCase("H") || modelId.equalsIgnoreCase("J")) {
                        Log.i("DEBUG", "Not support: " + tv.getDevice().getModelName());
                        return;
                    }

                    if (modelId.equalsIgnoreCase("A") || modelId.equalsIgnoreCase("B") ||
                            modelId.equalsIgnoreCase("C") || modelId.equalsIgnoreCase("D") ||
                            modelId.equalsIgnoreCase("E") || modelId.equalsIgnoreCase("F")) {
                        Log.i("DEBUG", "Old model: " + tv.getDevice().getModelName());
                        return;
                    }

                    for (int i = 0; i < devices.size(); i++) {
                        if (devices.get(i).getIp().equals(device.getIpAddress())) {
                            devices.remove(i);
                            break;
                        }
                    }
                    devices.add(tv);

                    getSamsungDevices();

                    List<str_tv> listPairing = preferences.getDevices();
                    boolean save = false;
                    for (int i = 0; i < listPairing.size(); i++) {
                        if (listPairing.get(i).getId().equals(tv.getId())) {
                            if (!listPairing.get(i).getIp().equals(tv.getIp())) {
                                listPairing.get(i).setIp(true, tv.getIp());
                                listPairing.get(i).getDevice().setIp(tv.getIp());
                                save = true;
                            }
                        }
                    }

                    if (save)
                        preferences.setDevices(listPairing);

                    // Same connect decision as in onDeviceAdded, applied to the looked-up TV.
                    if (webSocket.isConnect() && webSocket.getCurrentTv() != null && (webSocket.getCurrentTv() == null || !webSocket.getCurrentTv().getId().equals(device.getId()) || webSocket.getCurrentTv().getIp().equals(device.getIpAddress()))) {
                        if (webSocket.getCurrentTv() != null && webSocket.getCurrentTv().getIp().equals(device.getLastKnownIPAddress())) {
                            connectPost(device);
                        }
                    } else {
                        // normal
                        String lastTv2 = preferences.getCurrent();
                        if ((tv.getId().equals(preferences.getDefault()) || lastTv2.equals(tv.getId()))) {
                            if (webSocket.getCurrentTv() == null || !webSocket.getCurrentTv().getIp().equals(tv.getIp())) {
                                connectToTv(tv);
                            } else {
                                Log.i(TAG, "checkDevice tv already connect to " + webSocket.getCurrentTv().getIp());
                            }
                            connectPost(device);
                        }
                    }

                    AppLauncher.notifyTvUpdate(getApplicationContext());
                }

                Log.i("DEBUG", "--- CUR DEVICES ---");
                for (int i = 0; i < devices.size(); i++) {
                    Log.i("DEBUG", devices.get(i).getIp() + " | " + devices.get(i).isSamsung() + " | " + devices.get(i).getName() + " | " + devices.get(i).getId());
                }
            }
        };

    }

    /**
     * For model ids H and J the lookup decides where the str_tv comes from: a positive result is
     * used as it is, and any other result is replaced by a str_tv built from discovery data, so
     * these TVs are listed either way.
     */
    public void checkDeviceHJ(ConnectableDevice device) {
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getIp().equals(device.getIpAddress())) {
                return;
            }
        }

        devices.add(new str_tv(false, device.getIpAddress()));
        devicesConnect.add(device);
        new AsyncGetSamsungTvInfo(getApplicationContext(), device.getIpAddress()) {
            @Override
            public void onPostExecute(str_tv tv) {
                if (tv.isSamsung()) {
                    for (int i = 0; i < devices.size(); i++) {
                        if (devices.get(i).getIp().equals(device.getIpAddress())) {
                            devices.remove(i);
                            break;
                        }
                    }
                    devices.add(tv);

                    getSamsungDevices();

                    List<str_tv> listPairing = preferences.getDevices();
                    boolean save = false;
                    for (int i = 0; i < listPairing.size(); i++) {
                        if (listPairing.get(i).getId().equals(tv.getId())) {
                            if (!listPairing.get(i).getIp().equals(tv.getIp())) {
                                listPairing.get(i).setIp(true, tv.getIp());
                                listPairing.get(i).getDevice().setIp(tv.getIp());
                                save = true;
                            }
                        }
                    }

                    if (save)
                        preferences.setDevices(listPairing);

                    if (webSocket.isConnect() && webSocket.getCurrentTv() != null && (webSocket.getCurrentTv() == null || !webSocket.getCurrentTv().getId().equals(device.getId()) || webSocket.getCurrentTv().getIp().equals(device.getIpAddress()))) {
                        if (webSocket.getCurrentTv() != null && webSocket.getCurrentTv().getIp().equals(device.getLastKnownIPAddress())) {
                            connectPost(device);
                        }
                    } else {
                        // normal
                        String lastTv2 = preferences.getCurrent();
                        if ((tv.getId().equals(preferences.getDefault()) || lastTv2.equals(tv.getId()))) {
                            if (webSocket.getCurrentTv() == null || !webSocket.getCurrentTv().getIp().equals(tv.getIp())) {
                                connectToTv(tv);
                            } else {
                                Log.i(TAG, "checkDevice tv already connect to " + webSocket.getCurrentTv().getIp());
                            }
                            connectPost(device);
                        }
                    }

                    AppLauncher.notifyTvUpdate(getApplicationContext());
                } else {
                    // Without a positive result the TV is described from discovery data, as for
                    // ids A to F.
                    str_tv tv2 = new str_tv(true, device.getIpAddress(), device.getId(), device.getFriendlyName(), device.getModelName(), device.getModelNumber());
                    for (int i = 0; i < devices.size(); i++) {
                        if (devices.get(i).getIp().equals(device.getIpAddress())) {
                            devices.remove(i);
                            break;
                        }
                    }
                    devices.add(tv2);

                    getSamsungDevices();

                    devicesConnect.add(device);

                    List<str_tv> listPairing = preferences.getDevices();
                    boolean save = false;
                    for (int i = 0; i < listPairing.size(); i++) {
                        if (listPairing.get(i).getId().equals(tv2.getId())) {
                            if (!listPairing.get(i).getIp().equals(tv2.getIp())) {
                                listPairing.get(i).setIp(true, tv2.getIp());
                                listPairing.get(i).getDevice().setIp(tv2.getIp());
                                save = true;
                            }
                        }
                    }

                    if (save)
                        preferences.setDevices(listPairing);

                    if (webSocket.isConnect() && webSocket.getCurrentTv() != null && (webSocket.getCurrentTv() == null || !webSocket.getCurrentTv().getId().equals(device.getId()) || webSocket.getCurrentTv().getIp().equals(device.getIpAddress()))) {
                        if (webSocket.getCurrentTv() != null && webSocket.getCurrentTv().getIp().equals(device.getLastKnownIPAddress())) {
                            connectPost(device);
                        }
                    } else {
                        // normal
                        String lastTv2 = preferences.getCurrent();
                        if ((tv2.getId().equals(preferences.getDefault()) || lastTv2.equals(tv2.getId()))) {
                            if (webSocket.getCurrentTv() == null || !webSocket.getCurrentTv().getIp().equals(tv2.getIp())) {
                                connectToTv(tv2);
                            } else {
                                Log.i(TAG, "checkDevice tv already connect to " + webSocket.getCurrentTv().getIp());
                            }
                            connectPost(device);
                        }
                    }

                    AppLauncher.notifyTvUpdate(getApplicationContext());
                }

                Log.i("DEBUG", "--- CUR DEVICES ---");
                for (int i = 0; i < devices.size(); i++) {
                    Log.i("DEBUG", devices.get(i).getIp() + " | " + devices.get(i).isSamsung() + " | " + devices.get(i).getName() + " | " + devices.get(i).getId());
                }
            }
        };

    }

    /**
     * Makes tv the current TV and opens the socket to it. A connected Connect SDK device is
     * dropped first, since connect links only the device at the stored current IP; then default
     * and current are stored, the UI is told, buffered power keys are handled and the socket
     * connects with the saved credentials.
     */
    public void connectToTv(str_tv tv) {
        if (isStop)
            return;

        Log.i(TAG, "connectToTv try.. " + tv.getIp());

        if (mDevice != null && mDevice.isConnected()) {
            if (serviceVolume != null) {
                serviceVolume.unsubscribe();
                serviceVolume = null;
            }
            if (serviceMute != null) {
                serviceMute.unsubscribe();
                serviceMute = null;
            }
            if (connectDevice != null)
                mDevice.removeListener(connectDevice);
            mDevice.disconnect();
            mDevice = null;
        }

        boolean isFrameSupport = false;
        // isFrameSupport ends true only when the stored support JSON parses and its frame field is
        // the string "true"; a null string, a parse error or a null field leaves it false.
        try {
            if (tv.getIsSupport() != null) {
                str_support data = new Gson().fromJson(tv.getIsSupport(), str_support.class);
                if (data.getFrameTVSupport().equals("true")) {
                    isFrameSupport = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // save last tv id for cmd>connect
        String nameTv = preferences.getDefault();
        // The default is set on the first connect and refreshed for the same TV, so connecting to
        // another TV does not replace an existing default.
        if (nameTv.equals("") || nameTv.equals(tv.getId()))
            preferences.setDefault(tv.getId(), tv.getIp(), tv.getDevice().getWifiMac());

        preferences.setCurrent(tv.getId(), tv.getIp(), tv.getDevice().getWifiMac(), isFrameSupport, tv.getDevice().isVoiceSupport());

        Context context = getApplicationContext();
        // setPackage keeps the try_connect broadcast inside this app.
        Intent intent = new Intent("action_tv");
        intent.putExtra("command", "try_connect");
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);

        refreshWidget();
        refreshNotification();

        // exec commands from CommandReceiver:key
        FL.d(TAG, "connectToTv");
        // Any of these four keys empties the whole buffer, so keys queued with it are dropped, and
        // the TV is woken by Wake-on-LAN.
        if (cmdBuffer.contains(Command.KEY_POWER) || cmdBuffer.contains(Command.KEY_POWERON) || cmdBuffer.contains(Command.KEY_WIDGET_POWER) || cmdBuffer.contains(Command.KEY_WIDGET_POWER_LONG)) {
            FL.d(TAG, "POWER contains");
            cmdBuffer.clear();
            turnOn(tv);
        }

        // KEY_POWER_LONG is taken from the buffer, written to a socket that has a TV, and this TV
        // is woken.
        if (cmdBuffer.contains(Command.KEY_POWER_LONG)) {
            FL.d(TAG, "KEY_POWER_LONG contains");
            // remove(Object) takes out only the first KEY_POWER_LONG. When one of the four power
            // keys was queued as well, the buffer was already emptied above and this block is
            // skipped.
            cmdBuffer.remove(Command.KEY_POWER_LONG);
            if (webSocket.getCurrentTv() != null) {
                // A TV stored with the frame flag gets KEY_POWER_LONG itself; any other gets plain
                // KEY_POWER.
                if (preferences.getCurrentFrameSupport())
                    webSocket.write(Command.KEY_POWER_LONG);
                else
                    webSocket.write(Command.KEY_POWER);
            }

            turnOn(tv);
        }

        // A non-empty token key replaces the plain token with key and session joined by "<:>": key
        // K and session S give "K<:>S". sleepConnect builds the token the same way.
        String token = preferences.getToken(tv.getId());
        String auth = preferences.getTokenKey(tv.getId());
        String auth2 = preferences.getTokenSession(tv.getId());
        if (auth.length() != 0) {
            token = auth + "<:>" + auth2;
        }

        webSocket.connect(tv, token, Utils.getDeviceName());
    }

    /**
     * Tears down the Connect SDK link and closes the socket. With no current TV, or a current TV
     * without a device, it returns before either step and leaves mDevice as it is.
     */
    public void deviceDisconnect() {
        Log.i(TAG, "deviceDisconnect");

        if (webSocket.getCurrentTv() == null || webSocket.getCurrentTv().getDevice() == null) {
            return;
        }

        if (serviceVolume != null) {
            serviceVolume.unsubscribe();
            serviceVolume = null;
        }
        if (serviceMute != null) {
            serviceMute.unsubscribe();
            serviceMute = null;
        }
        if (mDevice != null) {
            if (connectDevice != null)
                mDevice.removeListener(connectDevice);
            Log.i(TAG, "disconnect " + mDevice.getFriendlyName());
            mDevice.disconnect();
            mDevice = null;
        }

        FL.d(TAG, "deviceDisconnect: -> disconnect()");
        webSocket.disconnect();
    }

    @SuppressLint("WakelockTimeout")
    private void getPowerLock() {
        if (powerManager == null) {
            powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                powerWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "RemoteTV:LockPower");
                powerWakeLock.setReferenceCounted(true);
            }
        }
    }

    @SuppressLint("WakelockTimeout")
    private void powerLock(boolean lock) {
        getPowerLock();
        if (powerWakeLock == null)
            return;

        try {
            if (lock)
                powerWakeLock.acquire(1000 * 60 * 5);
            else
                powerWakeLock.release();
            lockPower = lock;
        } catch (Exception ignored) {
        }
    }

    /**
     * Created once. WIFI_MODE_FULL_HIGH_PERF keeps the radio in high-performance mode while held,
     * and reference counting pairs each acquire with a release.
     */
    private void getWifiLock() {
        if (wifiManager == null) {
            wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                wifiWakeLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "RemoteTV:LockWiFi");
                wifiWakeLock.setReferenceCounted(true);
            }
        }
    }

    @SuppressLint("WakelockTimeout")
    private void wifiLock(boolean lock) {
        getWifiLock();
        if (wifiWakeLock == null)
            return;

        try {
            if (lock)
                wifiWakeLock.acquire();
            else
                wifiWakeLock.release();
            lockWifi = lock;
        } catch (Exception ignored) {
        }
    }

    /**
     * findTv posts this after stopping the previous search. The listener is added before start, so
     * the first onDeviceAdded of the new search already reaches it.
     */
    private void startDiscovery() {
        if (!DiscoveryManager.isInstance()) {
            DiscoveryManager.init(getApplicationContext());
        }

        DiscoveryManager.getInstance().addListener(discoveryManager);
        DiscoveryManager.getInstance().getAllDevices().clear();
        DiscoveryManager.getInstance().start();
    }

    /**
     * The locks are released only when their flags say they are held. isStop also ends
     * lockProcess. The worker no longer listens, so the active flag is cleared here.
     */
    @Override
    public void onStopped() {
        Log.i(TAG, "onStopped");
        isStop = true;
        preferences.setWorkerActive(false);
        if (lockWifi)
            wifiLock(false);
        if (lockPower)
            powerLock(false);
        try {
            getApplicationContext().unregisterReceiver(commandReceiver);
        } catch (Exception ignored) {
        }
        super.onStopped();
    }

    /**
     * Socket watchdog, run again every 8000 ms while isServiceWork is true. When a current TV
     * exists but the socket is down, it prefers the same-id entry in devices, which carries the IP
     * discovery last saw, over the socket's stored TV, clears the hold and reconnects.
     */
    private void checkTv() {
        if (!isServiceWork)
            return;

        try {
            if (webSocket.getCurrentTv() != null && !webSocket.isConnect()) {
                str_tv tv = null;
                for (int i = 0; i < devices.size(); i++) {
                    // Entries with a null id are skipped before the id comparison.
                    if ((devices.get(i).getId() != null) && devices.get(i).getId().equals(webSocket.getCurrentTv().getId())) {
                        tv = devices.get(i);
                        break;
                    }
                }
                if (tv == null)
                    tv = webSocket.getCurrentTv();

                if (tv != null) {
                    webSocket.setHold(false);
                    connectToTv(tv);
                }
                Log.i(TAG, "checkTv false");
            } else {
                Log.i(TAG, "checkTv true");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The reschedule comes after the try, so an exception in one pass does not end the loop.
        // Removing the old post keeps one pending check even though cmd_connect and cmd_key call
        // checkTv directly.
        if (runnableCheckTv != null)
            handler.removeCallbacks(runnableCheckTv);
        runnableCheckTv = this::checkTv;
        handler.postDelayed(runnableCheckTv, 1000 * 8);
    }

    /**
     * Idle timer polled every 1000 ms. It stops the worker only when no media server runs,
     * timeLastCmd is above 0 and more than timeService has passed: with timeLastCmd at 1,000,000
     * the first poll after 1,300,000 stops it, and it does not reschedule after that.
     */
    private void widgetLeft() {
        if (mediaServer == null && timeLastCmd > 0 && System.currentTimeMillis() > timeLastCmd + timeService) {
            Log.i(TAG, "widgetLeft: stop");
            stopConnectForeground();
            return;
        }

        if (runnableLastCmd != null)
            handler.removeCallbacks(runnableLastCmd);
        runnableLastCmd = this::widgetLeft;
        handler.postDelayed(runnableLastCmd, 1000);
    }

    /**
     * Keeps the media server alive for timeMediaServer after the pref_mediaserver stamp that
     * cmd_show_content writes. Each pass either stops the server and returns, which ends the loop,
     * or makes sure it exists and polls again in 1000 ms; a stamp at 10,000 ms stops it on the
     * first pass after 250,000 ms.
     */
    private void serverRun() {
        Log.i(TAG, "MediaServer check");
        // A missing stamp reads as 0, so its age is the whole clock value and the server is
        // stopped.
        if (System.currentTimeMillis() - preferences.context.getSharedPreferences("pref.dat", Context.MODE_PRIVATE).getLong("pref_mediaserver", 0L) > timeMediaServer) {
            Log.i(TAG, "MediaServer Stop.");

            if (mediaServer != null) {
                mediaServer.stop();
                mediaServer = null;
                mediaPlayState = MediaControl.PlayStateStatus.Unknown;
                wifiLock(false);
                powerLock(false);
            }
            return;
        }

        if (mediaServer == null) {
            // The locks are taken only when the server is created here, once per start. If the
            // constructor throws, mediaServer stays null and the next pass tries again.
            try {
                mediaServer = new MediaServer(getApplicationContext());
                wifiLock(true);
                powerLock(true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (runnableMediaServer != null)
            handler.removeCallbacks(runnableMediaServer);
        runnableMediaServer = this::serverRun;
        handler.postDelayed(runnableMediaServer, 1000);
    }

    /**
     * Writes the merged device list as JSON under pref_devices1 in cache_devices_file.dat.
     * Discovered entries that pass the flag test come first; a paired TV with the same id lends
     * them its room id, and a paired TV not discovered is appended. Discovered [id1] with paired
     * [id1 in room 3, id2] gives [id1 with room 3, id2].
     */
    private void getSamsungDevices() {
        List<str_tv> devices_list = new ArrayList<>();

        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).isSamsung()) { // is samsung
                devices_list.add(devices.get(i));
            }
        }

        List<str_tv> listPairing = preferences.getDevices();
        for (int i = 0; i < listPairing.size(); i++) {
            boolean add = true;
            // add also ends the inner loop, so the scan stops at the first id match.
            for (int j = 0; add && j < devices_list.size(); j++) {
                if (listPairing.get(i).getId().equals(devices_list.get(j).getId())) {
                    devices_list.get(j).setRoomId(listPairing.get(i).getRoomId());
                    add = false;
                }
            }

            if (add) { // not added in list
                devices_list.add(listPairing.get(i));
            }
        }

        Gson gson = new Gson();
        SharedPreferences.Editor editor = preferences.context.getSharedPreferences("cache_devices_file.dat", Context.MODE_PRIVATE).edit();
        editor.putString("pref_devices1", gson.toJson(devices_list));
        editor.apply();
    }

    /**
     * Sends ACTION_APPWIDGET_UPDATE with every WidgetControls id so that each placed widget
     * redraws. With no widgets placed nothing is sent, and errors are printed and ignored.
     */
    private void refreshWidget() {
        try {
            Log.i(TAG, "refreshWidget");
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
            int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(getApplicationContext(), WidgetControls.class));
            if (ids != null && ids.length > 0) {
                Intent updateIntent = new Intent(getApplicationContext(), WidgetControls.class);
                updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);

                getApplicationContext().sendBroadcast(updateIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            Log.i(TAG, "doWork");
            setForegroundAsync(createForegroundInfo());
            workerRun();
            lockProcess();
            workerClose();
            return Result.success();
        } catch (Exception e) {
            return Result.failure();
        }
    }

    @NonNull
    @Override
    public ListenableFuture<ForegroundInfo> getForegroundInfoAsync() {
        featureListener = new ListenableFuture<ForegroundInfo>() {
            @Override
            public void addListener(Runnable runnable, Executor executor) {
                Log.i(TAG, "getForegroundInfoAsync: addListener");
                workerRun();
            }

            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                Log.i(TAG, "getForegroundInfoAsync: cancel");
                return false;
            }

            @Override
            public boolean isCancelled() {
                Log.i(TAG, "getForegroundInfoAsync: isCancelled");
                return false;
            }

            @Override
            public boolean isDone() {
                Log.i(TAG, "getForegroundInfoAsync: isDone");
                return false;
            }

            @Override
            public ForegroundInfo get() throws ExecutionException, InterruptedException {
                Log.i(TAG, "getForegroundInfoAsync: get");
                return createForegroundInfo();
            }

            @Override
            public ForegroundInfo get(long timeout, @NonNull TimeUnit unit) throws ExecutionException, InterruptedException, TimeoutException {
                Log.i(TAG, "getForegroundInfoAsync: get");
                return createForegroundInfo();
            }
        };
        return featureListener;
    }

    /**
     * Reposts the notification so that it shows the current room and button state. Before
     * getForegroundInfoAsync has run the post is not awaited; after that the call blocks on the
     * returned future and logs any failure.
     */
    final void refreshNotification() {
        if (featureListener == null) {
            setForegroundAsync(createForegroundInfo());
        } else {
            try {
                setForegroundAsync(createForegroundInfo()).get();
            } catch (Throwable t) {
                Log.e(TAG, "NOTIFICATION UPD Something bad happened", t);
            }
        }
    }

    /**
     * Notification id 1339 is fixed, so each refresh replaces the same notification. From SDK 34 a
     * foreground service type must be passed, here the connected-device type.
     */
    private ForegroundInfo createForegroundInfo() {
        if (Build.VERSION.SDK_INT >= 34) {
            return new ForegroundInfo(1339, createNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        } else {
            return new ForegroundInfo(1339, createNotification());
        }
    }

    /**
     * Builds the small and expanded custom views. Every PendingIntent uses its own request code:
     * 600 to 604, 610 and 699 for the small view, 700 to 727 for the expanded one. Intents that
     * differ only in extras would otherwise share one PendingIntent under FLAG_UPDATE_CURRENT.
     * From SDK 31 a mutability flag is required, hence FLAG_IMMUTABLE.
     */
    private Notification createNotification() {
        Log.i(TAG, "createForegroundInfo");
        createNotificationChannel();

        // On SDK 26 and above the channel importance set in createNotificationChannel governs; the
        // builder priority applies on older releases.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "sn_app").setCategory("service").setPriority(NotificationCompat.PRIORITY_HIGH).setSmallIcon(R.mipmap.ic_statusbar_icon);

        if (Build.VERSION.SDK_INT >= 24) {
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
        }

        RemoteViews notificationLayout = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification_app_small);
        RemoteViews notificationLayoutExpanded = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification_app_large);

        // The same open-app intent backs the content area of both views, under request codes 604
        // and 717.
        Intent intentNotification = new Intent(getApplicationContext(), ActivitySplash.class);
        intentNotification.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Intent intentPremium = new Intent(getApplicationContext(), ActivitySplash.class);
        intentPremium.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intentPremium.putExtra("p_premium", true);

        // Request code 699 is shared by every control that leads to the premium screen.
        PendingIntent pIntentGoPremium;
        if (Build.VERSION.SDK_INT >= 31) {
            pIntentGoPremium = PendingIntent.getActivity(getApplicationContext(), 699, intentPremium, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pIntentGoPremium = PendingIntent.getActivity(getApplicationContext(), 699, intentPremium, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // The close button broadcasts cmd_disconnect on the receiver's action, and CommandReceiver
        // answers it with stopForeground; setPackage keeps it inside the app.
        Intent broadcastIntent = new Intent("a_worker_samsung_tv");
        broadcastIntent.setPackage(getApplicationContext().getPackageName());
        broadcastIntent.putExtra("cmd", "cmd_disconnect");
        notificationLayout.setOnClickPendingIntent(R.id.NOTIFICATION_CLOSE, Build.VERSION.SDK_INT >= 31 ? PendingIntent.getBroadcast(getApplicationContext(), 610, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) : PendingIntent.getBroadcast(getApplicationContext(), 610, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        // Premium decides whether the small-view buttons send key broadcasts or all open the
        // splash screen with p_premium set.
        if (preferences.getPremium()) {
            notificationLayout.setOnClickPendingIntent(R.id.NOTIFICATION_POWER, getIntentKey(getApplicationContext(), Command.KEY_WIDGET_POWER, 600));
            notificationLayout.setOnClickPendingIntent(R.id.NOTIFICATION_VOLUME_UP, getIntentKey(getApplicationContext(), Command.KEY_VOLUP, 601));
            notificationLayout.setOnClickPendingIntent(R.id.NOTIFICATION_VOLUME_DOWN, getIntentKey(getApplicationContext(), Command.KEY_VOLDOWN, 602));
            notificationLayout.setOnClickPendingIntent(R.id.NOTIFICATION_VOLUME_MUTE, getIntentKey(getApplicationContext(), Command.KEY_MUTE, 603));
        } else {
            notificationLayout.setOnClickPendingIntent(R.id.NOTIFICATION_POWER, pIntentGoPremium);
            notificationLayout.setOnClickPendingIntent(R.id.NOTIFICATION_VOLUME_UP, pIntentGoPremium);
            notificationLayout.setOnClickPendingIntent(R.id.NOTIFICATION_VOLUME_DOWN, pIntentGoPremium);
            notificationLayout.setOnClickPendingIntent(R.id.NOTIFICATION_VOLUME_MUTE, pIntentGoPremium);
        }

        notificationLayout.setOnClickPendingIntent(R.id.NOTIFICATION_CONTENT, Build.VERSION.SDK_INT >= 31 ? PendingIntent.getActivity(getApplicationContext(), 604, intentNotification, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) : PendingIntent.getActivity(getApplicationContext(), 604, intentNotification, PendingIntent.FLAG_UPDATE_CURRENT));

        // The device line shows the localized name of the room whose id equals the current TV's
        // roomId. When no room matches, the layout's own text is left.
        if (webSocket.getCurrentTv() != null) {
            List<str_room> rooms = preferences.getRooms();
            for (int i = 0; i < rooms.size(); i++) {
                if (rooms.get(i).getId() == webSocket.getCurrentTv().getRoomId()) {
                    notificationLayout.setTextViewText(R.id.NOTIFICATION_DEVICE, rooms.get(i).getNameLocalize(getApplicationContext()));
                    notificationLayoutExpanded.setTextViewText(R.id.NOTIFICATION_DEVICE, rooms.get(i).getNameLocalize(getApplicationContext()));
                    break;
                }
            }
        } else {
            notificationLayout.setTextViewText(R.id.NOTIFICATION_DEVICE, "");
            notificationLayoutExpanded.setTextViewText(R.id.NOTIFICATION_DEVICE, "");
        }

        notificationLayoutExpanded.setOnClickPendingIntent(R.id.NOTIFICATION_CLOSE, Build.VERSION.SDK_INT >= 31 ? PendingIntent.getBroadcast(getApplicationContext(), 725, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) : PendingIntent.getBroadcast(getApplicationContext(), 725, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        // The app buttons depend on the current paired TV: none for model ids A to F, three fixed
        // ones for H and J, and for other models those whose ids appear in the cached app list.
        // With no matching paired TV all four stay hidden.
        String lastTv = preferences.getCurrent();
        List<str_tv> listDevices = preferences.getDevices();
        str_tv tv = null;
        for (int i = 0; i < listDevices.size(); i++) {
            if (listDevices.get(i).getId().equals(lastTv)) {
                tv = listDevices.get(i);
                break;
            }
        }

        boolean showAppNetflix = false;
        boolean showAppPrime = false;
        boolean showAppDisney = false;
        boolean showAppYoutube = false;
        if (tv != null) {
            String modelId = UtilsTv.modelId(tv.getDevice().getModelName());
            if (modelId.equalsIgnoreCase("A") || modelId.equalsIgnoreCase("B") ||
                    modelId.equalsIgnoreCase("C") || modelId.equalsIgnoreCase("D") ||
                    modelId.equalsIgnoreCase("E") || modelId.equalsIgnoreCase("F")) {
                // no apps for old
            } else if (modelId.equalsIgnoreCase("H") || modelId.equalsIgnoreCase("J")) {
                showAppNetflix = true;
                showAppPrime = true;
                showAppYoutube = true;
            } else {
                lastTv = preferences.getCurrent();
                List<str_app_data_item> apps = preferences.getApps(lastTv);
                // Some buttons are matched by two ids, and either one in the cached list shows
                // that button.
                for (int i = 0; i < apps.size(); i++) {
                    if (apps.get(i).getAppId().equals("11101200001")) {
                        showAppNetflix = true;
                    }
                    if (apps.get(i).getAppId().equals("3201907018807")) {
                        showAppNetflix = true;
                    }
                    if (apps.get(i).getAppId().equals("3201512006785")) {
                        showAppPrime = true;
                    }
                    if (apps.get(i).getAppId().equals("3201910019365")) {
                        showAppPrime = true;
                    }
                    if (apps.get(i).getAppId().equals("3201901017640")) {
                        showAppDisney = true;
                    }
                    if (apps.get(i).getAppId().equals("111299001912")) {
                        showAppYoutube = true;
                    }
                }
            }
        }
        notificationLayoutExpanded.setViewVisibility(R.id.NOTIFICATION_NETFLIX, showAppNetflix ? View.VISIBLE : View.GONE);
        notificationLayoutExpanded.setViewVisibility(R.id.NOTIFICATION_PRIME, showAppPrime ? View.VISIBLE : View.GONE);
        notificationLayoutExpanded.setViewVisibility(R.id.NOTIFICATION_DISNEY, showAppDisney ? View.VISIBLE : View.GONE);
        notificationLayoutExpanded.setViewVisibility(R.id.NOTIFICATION_YOUTUBE, showAppYoutube ? View.VISIBLE : View.GONE);

        // The frame button follows the frame flag that connectToTv stored with the current TV.
        notificationLayoutExpanded.setViewVisibility(R.id.NOTIFICATION_FRAME, preferences.getCurrentFrameSupport() ? View.VISIBLE : View.GONE);

        if (preferences.getPremium()) {
            notificationLayoutExpanded.setOnClickPendingIntent(R.id.NOTIFICATION_POWER, getIntentKey(getApplicationContext(), Command.KEY_WIDGET_POWER, 700));
            notificationLayoutExpanded.setOnClickPendingIntent(R.id.NOTIFICATION_VOLUME_UP, getIntentKey(getApplicationContext(), Command.KEY_VOLUP, 701));
            notificationLayoutExpanded.setOnClickPendingIntent(R.id.NOTIFICATION_VOLUME_DOWN, getIntentKey(getApplicationContext(), Command.KEY_VOLDOWN, 702));
            notificationLayoutExpanded.setOnClickPendingIntent(R.id.NOTIFICATION_VOLUME_MUTE, getIntentKey(getApplicationContext(), Command.KEY_MUTE, 703));
            notificationLayoutExpanded.setOnClickPendingIntent(R.id.NOTIFICATION_MUTE, getIntentKey(getApplicationContext(), Command.KEY_MUTE, 727));
            notificationLayoutExpanded.setOnClickPendingIntent(R.id.NOTIFICATION_NAVIGATION_TOP, getIntentKey(getApplicationContext(), Command.KEY_UP, 704));
            notificationLayoutExpanded.setOnClickPendingIntent(R.id.NOTIFICATION_NAVIGATION_BOTTOM, getIntentKey(getApplicationContext(), Command.KEY_DOWN, 705));
            notificationLayoutExpanded.setOnClickPendingIntent(R.id.NOTIFICATION_NAVIGATION_LEFT, getIntentKey(getApplicationContext(), Command.KEY_LEFT, 706));
            notificationLayoutExpanded.setOnClickPendingIntent(R.id.NOTIFICATION_NAVIGATION_RIGHT, getIntentKey(getApplicationContext(), Command.KEY_RIGHT, 707));
            notificationLayoutExpanded.setOnClickPendingIntent(R.id.NOTIFICATION_NAVIGATION_CENTER, getIntentKey(getApplicationContext(), Command.KEY_ENTER, 708));
            notificationLayoutExpanded.setOnClickPendingIntent(R.id.NOTIFICATION_CH_UP, getIntentKey(getApplicationContext(), Command.KEY_CHUP, 709));
            notificationLayoutExpanded.setOnClickPendingIntent(R.id.NOTIFICATION_CH_DOWN, getIntentKey(getApplicationContext(), Command.KEY_CHDOWN, 710));
            notificationLayoutExpanded.setOnClickPendingIntent(R.id.NOTIFICATION_HOME, getIntentKey(getApplicationContext(), Command.KEY_HOME, 711));
            notificationLayoutExpanded.setOnClickPendingIntent(R.id.NOTIFICATION_BACK, getIntentKey(getApplicationContext(), Command.KEY_RETURN, 712));
            notificationLayoutExpanded.setOnClickPendingIntent(R.id.NOTIFICATION_BLUE, getIntentKey(getApplicationContext(), Command.KEY_CYAN, 713));
            notificationLayoutExpanded.setOnClickPendingIntent(R.id.NOTIFICATION_YELLOW, getIntentKey(getApplicationContext(), Command.KEY_YELLOW, 714));
            notificationLayoutExpanded.setOnClickPendingIntent(R.id.NOTIFICATION_GREEN, getIntentKey(getApplicationContext(), Command.KEY_GREEN, 715));
            notificationLayoutExpanded.setOnClickPendingIntent(R.id.NOTIFICATION_RED, getIntentKey(getApplicationContext(), Command.KEY_RED, 716));

            notificationLayoutExpanded.setOnClickPendingIntent(R.id.NOTIFICATION_NETFLIX, getIntentKey(getApplicationContext(), Command.APP_NETFLIX, 721));
            notificationLayoutExpanded.setOnClickPendingIntent(R.id.NOTIFICATION_PRIME, getIntentKey(getApplicationContext(), Command.APP_PRIME, 722));
            notificationLayoutExpanded.setOnClickPendingIntent(R.id.NOTIFICATION_YOUTUBE, getIntentKey(getApplicationContext(), Command.APP_YOUTUBE, 723));
            notificationLayoutExpanded.setOnClickPendingIntent(R.id.NOTIFICATION_DISNEY, getIntentKey(getApplicationContext(), Command.APP_DISNEY, 724));
            notificationLayoutExpanded.setOnClickPendingIntent(R.id.NOTIFICATION_FRAME, getIntentKey(getApplicationContext(), Command.KEY_WIDGET_POWER_LONG, 726));
        } else {
            notificationLayoutExpanded.setOnClickPendingIntent(R.id.NOTIFICATION_POWER, pIntentGoPremium);
            notificationLayoutExpanded.setOnClickPendingIntent(R.id.NOTIFICATION_VOLUME_UP, pIntentGoPremium);
            notificationLayoutExpanded.setOnClickPendingIntent(R.id.NOTIFICATION_VOLUME_DOWN, pIntentGoPremium);
            notificationLayoutExpanded.setOnClickPendingIntent(R.id.NOTIFICATION_VOLUME_MUTE, pIntentGoPremium);
            notificationLayoutExpanded.setOnClickPendingIntent(R.id.NOTIFICATION_MUTE, pIntentGoPremium);
            notificationLayoutExpanded.setOnClickPendingIntent(R.id.NOTIFICATION_NAVIGATION_TOP, pIntentGoPremium);
            notificationLayoutExpanded.setOnClickPendingIntent(R.id.NOTIFICATION_NAVIGATION_BOTTOM, pIntentGoPremium);
            notificationLayoutExpanded.setOnClickPendingIntent(R.id.NOTIFICATION_NAVIGATION_LEFT, pIntentGoPremium);
            notificationLayoutExpanded.setOnClickPendingIntent(R.id.NOTIFICATION_NAVIGATION_RIGHT, pIntentGoPremium);
            notificationLayoutExpanded.setOnClickPendingIntent(R.id.NOTIFICATION_NAVIGATION_CENTER, pIntentGoPremium);
            notificationLayoutExpanded.setOnClickPendingIntent(R.id.NOTIFICATION_CH_UP, pIntentGoPremium);
            notificationLayoutExpanded.setOnClickPendingIntent(R.id.NOTIFICATION_CH_DOWN, pIntentGoPremium);
            notificationLayoutExpanded.setOnClickPendingIntent(R.id.NOTIFICATION_HOME, pIntentGoPremium);
            notificationLayoutExpanded.setOnClickPendingIntent(R.id.NOTIFICATION_BACK, pIntentGoPremium);
            notificationLayoutExpanded.setOnClickPendingIntent(R.id.NOTIFICATION_BLUE, pIntentGoPremium);
            notificationLayoutExpanded.setOnClickPendingIntent(R.id.NOTIFICATION_YELLOW, pIntentGoPremium);
            notificationLayoutExpanded.setOnClickPendingIntent(R.id.NOTIFICATION_GREEN, pIntentGoPremium);
            notificationLayoutExpanded.setOnClickPendingIntent(R.id.NOTIFICATION_RED, pIntentGoPremium);

            notificationLayoutExpanded.setOnClickPendingIntent(R.id.NOTIFICATION_NETFLIX, pIntentGoPremium);
            notificationLayoutExpanded.setOnClickPendingIntent(R.id.NOTIFICATION_PRIME, pIntentGoPremium);
            notificationLayoutExpanded.setOnClickPendingIntent(R.id.NOTIFICATION_YOUTUBE, pIntentGoPremium);
            notificationLayoutExpanded.setOnClickPendingIntent(R.id.NOTIFICATION_DISNEY, pIntentGoPremium);
            notificationLayoutExpanded.setOnClickPendingIntent(R.id.NOTIFICATION_FRAME, pIntentGoPremium);
        }

        notificationLayoutExpanded.setOnClickPendingIntent(R.id.NOTIFICATION_CONTENT, Build.VERSION.SDK_INT >= 31 ? PendingIntent.getActivity(getApplicationContext(), 717, intentNotification, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) : PendingIntent.getActivity(getApplicationContext(), 717, intentNotification, PendingIntent.FLAG_UPDATE_CURRENT));

        // From SDK 31 the custom views are wrapped in the system decoration through
        // DecoratedCustomViewStyle; older versions show the layouts as they are.
        if (Build.VERSION.SDK_INT >= 31) {
            builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle()).setCustomContentView(notificationLayout).setCustomBigContentView(notificationLayoutExpanded);
        } else {
            builder.setCustomContentView(notificationLayout).setCustomBigContentView(notificationLayoutExpanded);
        }

        return builder.build();
    }

    /**
     * FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same request
     * code, so each rebuild refreshes the key carried by that button.
     */
    private PendingIntent getIntentKey(Context context, Command cmd, int requestCode) {
        Intent intent = AppLauncher.getCommandIntent(context, cmd);
        PendingIntent pIntent;
        if (Build.VERSION.SDK_INT >= 31) {
            pIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pIntent;
    }

    /**
     * Runs on every notification build. Creating a channel id that already exists updates it
     * rather than adding a second channel.
     */
    private void createNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getApplicationContext().getString(R.string.notification_channel_id_app);
            String description = getApplicationContext().getString(R.string.notification_channel_desc_app);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel("sn_app", name, importance);
            mChannel.setDescription(description);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Sends the head of cmdBuffer, removes it and calls itself again 100 ms later until the buffer
     * is empty. For [KEY_VOLUP, KEY_VOLUP, KEY_MUTE] the sends go out at 0, 100 and 200 ms and the
     * call at 300 ms returns; a direct call cancels the pending one, so one drain chain runs.
     */
    final void sendCommandFromBuffer() {
        if (cmdBuffer.size() == 0)
            return;

        switch (cmdBuffer.get(0)) {
            case APP_NETFLIX:
                openAppKey("netflix", "3201907018807");
                break;
            case APP_PRIME:
                openAppKey("amazon", "3201910019365");
                break;
            case APP_YOUTUBE:
                openAppKey("youtube", "111299001912");
                break;
            case APP_BROWSER:
                openAppKey(null, "3201907018784");
                break;
            case APP_DISNEY:
                // This case launches from the cached app list of the current TV. When the list
                // lacks the id, the command is removed without anything being sent.
                String lastTv = preferences.getCurrent();
                List<str_app_data_item> apps = preferences.getApps(lastTv);
                for (int i = 0; i < apps.size(); i++) {
                    if (apps.get(i).getAppId().equals("3201901017640")) {
                        launchApp(apps.get(i));
                        break;
                    }
                }
                break;
            default:
                sendCommand(cmdBuffer.get(0));
                break;
        }
        // The head is removed after dispatch whatever happened, so a failed send is not retried.
        cmdBuffer.remove(0);

        if (runnableBuffer != null)
            handler.removeCallbacks(runnableBuffer);
        runnableBuffer = this::sendCommandFromBuffer;
        handler.postDelayed(runnableBuffer, 100);
    }

    /**
     * KEY_POWER_LONG goes out as itself to a TV with the frame flag and as KEY_POWER otherwise.
     * Every power key is followed by Wake-on-LAN to the current TV; a null current TV makes turnOn
     * throw, and the catch absorbs it.
     */
    private void sendCommand(Command key) {
        try {
            if (key == Command.KEY_POWER_LONG) {
                if (preferences.getCurrentFrameSupport())
                    webSocket.write(key);
                else
                    webSocket.write(Command.KEY_POWER);

                turnOn(webSocket.getCurrentTv());
                return;
            }
            if (key == Command.KEY_POWERON || key == Command.KEY_POWER || key == Command.KEY_WIDGET_POWER || key == Command.KEY_WIDGET_POWER_LONG) {
                webSocket.write(key);
                turnOn(webSocket.getCurrentTv());
            } else {
                webSocket.write(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The text goes in one message and the end-of-input message follows 200 ms later. A write that
     * throws skips the end message, since the post comes after the write.
     */
    public void sendText(String text) {
        try {
            Gson gson = new Gson();
            str_ws_send_cmd_text data = new str_ws_send_cmd_text(text);
            String request = gson.toJson(data);

            webSocket.write(request);
            handler.postDelayed(this::sendTextEnd, 200);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendTextEnd() {
        // finish the text input on the tv
        String msg = "{\"method\":\"ms.remote.control\",\"params\":{\"TypeOfRemote\":\"SendInputEnd\"}}";
        try {
            webSocket.write(msg);
        } catch (Exception ignored) {
        }
    }

    /**
     * The item's isRunHttp flag picks the channel. Flagged items go to DIAL for two ids and
     * otherwise to a raw request on port 8001 of the current IP, GET for two getTizen values and
     * POST for the rest; unflagged items go as a socket launch message.
     */
    public void launchApp(str_app_data_item data) {
        if (data.isRunHttp()) {
            try {
                switch (data.getAppId()) {
                    case "3201512006785": // PRIME
                        launchAppDial("amazon");
                        break;
                    case "11101200001": // NETFLIX
                        launchAppDial("netflix");
                        break;
                    default:
                        String ip = preferences.getCurrentIp();
                        // The socket work runs on its own thread because the platform forbids
                        // network I/O on the main thread, where the receiver calls this.
                        new Thread() {
                            @Override
                            public void run() {
                                String err;
                                // The request is a request line and a blank line only. The
                                // outcome, OK or the exception message, goes only to the log.
                                try (Socket socket = new Socket()) {
                                    socket.connect(new InetSocketAddress(ip, 8001));
                                    Writer out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
                                    if (preferences.getTizen() == Preferences.TIZEN_2020 || preferences.getTizen() == 3) {
                                        out.write("GET /api/v2/applications/" + data.getAppId() + " HTTP/1.1\r\n\r\n");
                                    } else {
                                        out.write("POST /api/v2/applications/" + data.getAppId() + " HTTP/1.1\r\n\r\n");
                                    }
                                    out.flush();
                                    out.close();
                                    socket.close();
                                    err = "OK";
                                } catch (Exception e) {
                                    err = e.getMessage();
                                    Log.e("DEBUG", ": " + e.getMessage());
                                    e.printStackTrace();
                                }
                                FL.d(TAG, "APP_RUN: " + data.getAppId() + " | " + err);
                            }
                        }.start();
                }
            } catch (Exception e) {
                e.printStackTrace();
                FL.d(TAG, "APP_RUN error: " + e.getMessage());
            }
        } else {
            try {
                Gson gson = new Gson();
                str_ws_send_cmd_launch_app data_click = new str_ws_send_cmd_launch_app(data);
                String request = gson.toJson(data_click);

                webSocket.write(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts an app through the DIAL service of mDevice. With no Connect SDK device, or no DIAL
     * service, the exception is caught and logged; a key other than the three handled does
     * nothing. Results arrive only in the log.
     */
    private void launchAppDial(String app) {
        try {
            FL.d(TAG, "APP_RUN list services: " + mDevice.getConnectedServiceNames());

            DIALService service = (DIALService) mDevice.getServiceByName("DIAL");

            switch (app) {
                case "amazon":
                    service.launchApp("AmazonInstantVideo", new Launcher.AppLaunchListener() {
                        @Override
                        public void onError(ServiceCommandError error) {
                            FL.d(TAG, "APP_AMAZON error: " + error.getMessage());
                            Log.i("DEBUG", "error: " + error.getMessage());
                        }

                        @Override
                        public void onSuccess(LaunchSession launchSession) {
                            Log.i("DEBUG", "success");
                            FL.d(TAG, "APP_AMAZON OK");
                        }
                    });
                    break;
                case "netflix":
                    service.launchNetflix("", new Launcher.AppLaunchListener() {
                        @Override
                        public void onError(ServiceCommandError error) {
                            FL.d(TAG, "APP_NETFLIX error: " + error.getMessage());
                            Log.i("DEBUG", "error: " + error.getMessage());
                        }

                        @Override
                        public void onSuccess(LaunchSession launchSession) {
                            Log.i("DEBUG", "success");
                            FL.d(TAG, "APP_NETFLIX OK");
                        }
                    });
                    break;
                case "youtube":
                    service.launchYouTube("", new Launcher.AppLaunchListener() {
                        @Override
                        public void onError(ServiceCommandError error) {
                            FL.d(TAG, "APP_YOUTUBE error: " + error.getMessage());
                            Log.i("DEBUG", "error: " + error.getMessage());
                        }

                        @Override
                        public void onSuccess(LaunchSession launchSession) {
                            Log.i("DEBUG", "success");
                            FL.d(TAG, "APP_YOUTUBE OK");
                        }
                    });
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            FL.d(TAG, "APP_RUN error: " + e.getMessage());
        }
    }

    /**
     * Refreshes the app list of the current TV. With no connected socket it clears the loading
     * flag and reports the TV off; otherwise it finds the paired entry for the current id and
     * picks the loader by model id, doing nothing for A to F or when the TV is not paired.
     */
    public void getApps(boolean onlyGet, boolean fromUser) {
        if (webSocket.getCurrentTv() == null || !webSocket.isConnect() || !webSocket.isConnectWs()) {
            Log.i(TAG, "getApps: tv is off.");
            FL.d(TAG, "getApps: tv is off.");
            preferences.setAppsLoading(false, false);
            AppLauncher.notifyTvOff(getApplicationContext());
            return;
        }

        String lastTv = preferences.getCurrent();
        List<str_tv> listDevices = preferences.getDevices();
        str_tv tv = null;
        for (int i = 0; i < listDevices.size(); i++) {
            if (listDevices.get(i).getId().equals(lastTv)) {
                tv = listDevices.get(i);
                break;
            }
        }
        if (tv == null)
            return;
        String modelId = UtilsTv.modelId(tv.getDevice().getModelName());

        if (modelId.equalsIgnoreCase("A") || modelId.equalsIgnoreCase("B") ||
                modelId.equalsIgnoreCase("C") || modelId.equalsIgnoreCase("D") ||
                modelId.equalsIgnoreCase("E") || modelId.equalsIgnoreCase("F")) {
            // not connect old devices
            return;
        } else if (modelId.equalsIgnoreCase("H") || modelId.equalsIgnoreCase("J")) {
            getAppsHJ(tv, onlyGet, fromUser);
        } else {
            getAppsTizen2016plus(tv, onlyGet, fromUser);
        }
    }

    /**
     * Opens an app on the current paired TV. H and J models use DIAL with keyApp, so a null key
     * does nothing there; other models outside A to F go through launchApp.
     */
    private void openAppKey(String keyApp, String idApp) {
        String lastTv = preferences.getCurrent();
        List<str_tv> listDevices = preferences.getDevices();
        str_tv tv = null;
        for (int i = 0; i < listDevices.size(); i++) {
            if (listDevices.get(i).getId().equals(lastTv)) {
                tv = listDevices.get(i);
                break;
            }
        }
        if (tv == null)
            return;
        String modelId = UtilsTv.modelId(tv.getDevice().getModelName());

        if (modelId.equalsIgnoreCase("A") || modelId.equalsIgnoreCase("B") ||
                modelId.equalsIgnoreCase("C") || modelId.equalsIgnoreCase("D") ||
                modelId.equalsIgnoreCase("E") || modelId.equalsIgnoreCase("F")) {
            // not connect old devices
            return;
        } else if (modelId.equalsIgnoreCase("H") || modelId.equalsIgnoreCase("J")) {
            if (keyApp == null)
                return;

            launchAppDial(keyApp);
        } else {
            int tizenType = preferences.getTizen();
            FL.d(TAG, "--run--apps--");
            FL.d(TAG, "model name: " + tv.getDevice().getModelName());
            FL.d(TAG, "tizen type: " + tizenType);
            // For the type tested here three ids are swapped for others and the item is built with
            // false as its last argument; any other type keeps the id and passes true.
            if (tizenType == Preferences.TIZEN_2016_2019) {
                FL.d(TAG, "tizen run: TIZEN_2016_2019 | appId: " + idApp);
                str_app_data_item data;
                switch (idApp) {
                    case "3201907018807": // NETFLIX
                        data = new str_app_data_item("11101200001", 0, null, null, false);
                        break;
                    case "3201910019365": // PRIME
                        data = new str_app_data_item("3201512006785", 0, null, null, false);
                        break;
                    case "3201907018784": // BROWSER
                        data = new str_app_data_item("org.tizen.browser", 0, null, null, false);
                        break;
                    default:
                        data = new str_app_data_item(idApp, 0, null, null, false);
                        break;
                }
                launchApp(data);
            } else { // TIZEN_UNKNOWN | TIZEN_2020
                FL.d(TAG, "tizen run: TIZEN_UNKNOWN or TIZEN_2020 | appId: " + idApp);
                launchApp(new str_app_data_item(idApp, 0, null, null, true));
            }
        }
    }

    /**
     * The loading flag is set before the appsProgress check, so a request during a running load
     * still marks loading; its second argument is true when nothing is cached or the user asked.
     * The cached list is cleared before SaveAppsTask starts with the stored MAC, IP, model and
     * country.
     */
    private void getAppsHJ(str_tv tv, boolean onlyGet, boolean fromUser) {
        List<str_app_data_item> dataApps = preferences.getApps(tv.getId());
        boolean isNoCache = false;
        if (dataApps.size() == 0)
            isNoCache = true;

        preferences.setAppsLoading(true, isNoCache || fromUser);

        if (appsProgress)
            return;
        appsProgress = true;

        String mac = preferences.context.getSharedPreferences("pref.dat", Context.MODE_PRIVATE).getString("pref_tv_current_mac", "");
        String ip = preferences.getCurrentIp();
        String model = tv.getDevice().getModelName();
        String location = tv.getDevice().getCountryCode();
        preferences.setApps(tv.getId(), null);

        new SaveAppsTask(this, getApplicationContext(), mac, ip, model, location, onlyGet, tv);
    }

    /**
     * Two separate checks on the stored type: one sends the socket app-list request now, the other
     * schedules the second loader 3000 ms later. Each constant turns off one of them, and a value
     * equal to neither, such as an unknown type, runs both.
     */
    private void getAppsTizen2016plus(str_tv tv, boolean onlyGet, boolean fromUser) {
        List<str_app_data_item> dataApps = preferences.getApps(tv.getId());
        boolean isNoCache = false;
        if (dataApps.size() == 0)
            isNoCache = true;

        preferences.setAppsLoading(true, isNoCache || fromUser);

        int tizenType = preferences.getTizen();
        FL.d(TAG, "--get--apps--");
        FL.d(TAG, "model name: " + tv.getDevice().getModelName());
        FL.d(TAG, "tizen type: " + tizenType);
        if (tizenType != Preferences.TIZEN_2020) {
            FL.d(TAG, "try get apps: TIZEN_2016_2019");
            try {
                FL.d(TAG, "getApps");

                Gson gson = new Gson();
                str_ws_send_cmd_get_app data_get = new str_ws_send_cmd_get_app();
                String body = gson.toJson(data_get);
                webSocket.write(body);
            } catch (Exception e) {
                e.printStackTrace();
                FL.d(TAG, "getApps error: " + e.getMessage());
            }
        }

        if (tizenType != Preferences.TIZEN_2016_2019) {
            handler.postDelayed(() -> getAppsTizen2020(tv, onlyGet), 3000);
        }
    }

    public void getAppIcon(String appId) {
        try {
            Gson gson = new Gson();
            str_ws_send_cmd_get_app_icon data = new str_ws_send_cmd_get_app_icon(appId);
            String request = gson.toJson(data);

            webSocket.write(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The type is read again when the delayed call runs, and a load already in progress still
     * wins.
     */
    private void getAppsTizen2020(str_tv tv, boolean onlyGet) {
        try {
            FL.d(TAG, "try get apps: TIZEN_2020");
            if (preferences.getTizen() == Preferences.TIZEN_2016_2019) // only for tizen 2020
                return;

            if (appsProgress) {
                Log.i(TAG, "app already loading...");
                return;
            }
            appsProgress = true;

            String mac = preferences.context.getSharedPreferences("pref.dat", Context.MODE_PRIVATE).getString("pref_tv_current_mac", "");
            String ip = preferences.getCurrentIp();
            String model = tv.getDevice().getModelName();
            String location = tv.getDevice().getCountryCode();
            preferences.setApps(tv.getId(), null);

            new SaveAppsTizen2020Task(this, getApplicationContext(), mac, ip, model, location, onlyGet, tv);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void mouseClick() {
        try {
            Gson gson = new Gson();
            str_ws_cmd_mouse_click data_click = new str_ws_cmd_mouse_click(true);
            String request = gson.toJson(data_click);

            webSocket.write(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each move carries the current time in ms as a string.
     */
    public void trackMove(int x, int y) {
        try {
            Gson gson = new Gson();
            str_ws_cmd_move com = new str_ws_cmd_move(x, y, String.valueOf(System.currentTimeMillis()));
            String request = gson.toJson(com);

            webSocket.write(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A fixed pointer script on the handler: a move of 0,0 now, moves of -1000,-1000 at 50 and 100
     * ms, a move of 400,50 at 150 ms and a click at 200 ms. The 50 ms steps keep the messages in
     * that order.
     */
    public void mouseBrowseSearch() {
        trackMove(0, 0);

        handler.postDelayed(this::mouseBrowseReset, 50);
        handler.postDelayed(this::mouseBrowseMoveReset, 100);
        handler.postDelayed(this::mouseBrowseMove, 150);
        handler.postDelayed(this::mouseClick, 200);
    }

    private void mouseBrowseMove() {
        trackMove(400, 50);
    }

    private void mouseBrowseReset() {
        trackMove(-1000, -1000);
    }

    private void mouseBrowseMoveReset() {
        trackMove(-1000, -1000);
    }

    /**
     * Unregistering a receiver that is not registered throws, and that is ignored. The locks are
     * released once each. A worker that WorkManager stopped cleared the active flag in onStopped,
     * and leaves it to the worker that may replace it. The handler's loops and the media server
     * end with the worker.
     */
    public void workerClose() {
        try {
            getApplicationContext().unregisterReceiver(commandReceiver);
        } catch (Exception ignored) {
        }
        if (!isStopped())
            preferences.setWorkerActive(false);
        powerLock(false);
        wifiLock(false);
        handler.post(() -> {
            handler.removeCallbacksAndMessages(null);
            if (mediaServer != null) {
                mediaServer.stop();
                mediaServer = null;
            }
        });
    }

    /**
     * Clears isStop so lockProcess blocks, takes both locks and registers CommandReceiver as not
     * exported, so only this app's broadcasts reach it. The active flag is set last, once the
     * receiver can take commands.
     */
    public void workerRun() {
        isStop = false;
        powerLock(true);
        wifiLock(true);

        commandReceiver = new CommandReceiver();
        IntentFilter intentFilter = new IntentFilter("a_worker_samsung_tv");
        ContextCompat.registerReceiver(getApplicationContext(), commandReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        preferences.setWorkerActive(true);
    }

    /**
     * Picks a TV to connect and restarts discovery. DLNA and DIAL are registered with SSDP
     * discovery, then the choice is the paired TV with id, else the socket's current TV, else the
     * paired default; a found id returns before the restart, and every other path clears devices
     * and devicesConnect and restarts the search on the handler.
     */
    @SuppressWarnings("unchecked")
    private void findTv(String id) {
        if (!DiscoveryManager.isInstance()) {
            DiscoveryManager.init(getApplicationContext());
        }

        Map<String, String> serviceList = new HashMap<>();
        serviceList.put("com.connectsdk.service.DLNAService", "com.connectsdk.discovery.provider.SSDPDiscoveryProvider");
        serviceList.put("com.connectsdk.service.DIALService", "com.connectsdk.discovery.provider.SSDPDiscoveryProvider");

        for (Map.Entry<String, String> entry : serviceList.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            try {
                // Classes are resolved by name; a missing class is printed and skipped and the
                // other service stays registered.
                DiscoveryManager.getInstance().registerDeviceService((Class<? extends DeviceService>) Class.forName(key), (Class<? extends DiscoveryProvider>) Class.forName(value));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        DiscoveryManager.getInstance().setPairingLevel(DiscoveryManager.PairingLevel.ON);

        if (id != null) {
            List<str_tv> list = preferences.getDevices();
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getId().equals(id)) {
                    webSocket.setHold(false);
                    connectToTv(list.get(i));
                    return;
                }
            }
        } else if (webSocket.getCurrentTv() != null) {
            webSocket.setHold(false);
            connectToTv(webSocket.getCurrentTv());
        } else {
            String tv_id = preferences.getDefault();
            if (tv_id != null) {
                List<str_tv> list = preferences.getDevices();
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).getId().equals(tv_id)) {
                        webSocket.setHold(false);
                        connectToTv(list.get(i));
                        break;
                    }
                }
            }
        }

        devices.clear();
        devicesConnect.clear();
        // A running search is stopped and its listener removed first, so startDiscovery adds the
        // listener once more.
        if (DiscoveryManager.getInstance().isSearching()) {
            DiscoveryManager.getInstance().removeListener(discoveryManager);
            DiscoveryManager.getInstance().stop();
        }
        handler.post(this::startDiscovery);
    }

    //-----------------------------------------------------------------------------------
    //
    // RECEIVER
    //
    //-----------------------------------------------------------------------------------
    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    public class CommandReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String cmd = intent.getStringExtra("cmd");
                Log.i(TAG, "CMD: " + cmd);

                switch (cmd) {
                    case "cmd_muse_browse_search":
                        mouseBrowseSearch();
                        break;

                    case "cmd_app_open":
                        // Without a connected TV only three known ids are queued as app commands
                        // before findTv; any other id is not kept.
                        str_app_data_item data = (str_app_data_item) intent.getSerializableExtra("p_app");
                        if (webSocket.getCurrentTv() == null || !webSocket.isConnect()) {
                            String id_app = data.getAppId();
                            switch (id_app) {
                                case "3201910019365": // PRIME
                                    cmdBuffer.add(Command.APP_PRIME);
                                    break;
                                case "3201907018807": // NETFLIX
                                    cmdBuffer.add(Command.APP_NETFLIX);
                                    break;
                                case "3201901017640": // DISNEY
                                    cmdBuffer.add(Command.APP_DISNEY);
                                    break;
                            }
                            findTv(null);
                            return;
                        }
                        launchApp(data);
                        break;

                    // Same as cmd_app_open, but p_app holds a DIAL key; only two keys are queued
                    // while disconnected.
                    case "cmd_app_open_hj":
                        String id_app = intent.getStringExtra("p_app");
                        if (webSocket.getCurrentTv() == null || !webSocket.isConnect()) {
                            switch (id_app) {
                                case "amazon": // PRIME
                                    cmdBuffer.add(Command.APP_PRIME);
                                    break;
                                case "netflix": // NETFLIX
                                    cmdBuffer.add(Command.APP_NETFLIX);
                                    break;
                            }
                            findTv(null);
                            return;
                        }
                        launchAppDial(id_app);
                        break;

                    case "cmd_logs":
                        // Applies the current debug preference to the socket.
                        webSocket.setDebugMode(preferences.getDebug());
                        break;

                    case "cmd_apps_get":
                        boolean onlyGet = intent.getBooleanExtra("p_no_cache", false);
                        boolean fromUser = intent.getBooleanExtra("p_from_user", false);
                        getApps(onlyGet, fromUser);
                        break;

                    case "cmd_connect":
                        // Starts the idle and watchdog loops, then returns when the socket already
                        // has a TV and either no device was asked for or it is the same one.
                        // Otherwise findTv connects to the requested id.
                        isServiceWork = true;
                        if (timeLastCmd > 0)
                            timeLastCmd = System.currentTimeMillis();

                        widgetLeft();
                        checkTv();

                        String deviceId = intent.getStringExtra("p_device");
                        if (webSocket.getCurrentTv() != null) {
                            if (deviceId == null || webSocket.getCurrentTv().getId().equals(deviceId)) {
                                return;
                            }
                        }
                        Log.i(TAG, "CONNECT to device id: " + deviceId);
                        findTv(deviceId);
                        break;

                    case "cmd_disconnect":
                        stopForeground();
                        break;

                    case "cmd_voice":
                        // Reads the stored voice flag for the current TV: when set it sends a
                        // Release of KEY_BT_VOICE, otherwise a Press. The flag is not changed
                        // here.
                        Preferences p = preferences;
                        String device = preferences.getCurrent();
                        boolean enable = p.context.getSharedPreferences("pref.dat", Context.MODE_PRIVATE).getBoolean("pref_tv_voice_enable" + device, false);
                        str_ws_send_cmd_click data_click;
                        Gson gson = new Gson();
                        if (enable) {
                            try {
                                FL.d(TAG, "disableVoice");
                                data_click = new str_ws_send_cmd_click("KEY_BT_VOICE", "Release");
                                String request = gson.toJson(data_click);
                                webSocket.write(request);
                            } catch (Exception e) {
                                e.printStackTrace();
                                FL.d(TAG, "disableVoice error: " + e.getMessage());
                            }
                        } else {
                            try {
                                FL.d(TAG, "enableVoice");
                                data_click = new str_ws_send_cmd_click("KEY_BT_VOICE", "Press");
                                String request = gson.toJson(data_click);
                                webSocket.write(request);
                            } catch (Exception e) {
                                e.printStackTrace();
                                FL.d(TAG, "enableVoice error: " + e.getMessage());
                            }
                        }
                        break;

                    case "cmd_text":
                        String text = intent.getStringExtra("p_text");
                        sendText(text);
                        break;

                    case "cmd_key":
                        // Every key is queued first. With a connected socket it is sent at once
                        // through the buffer; otherwise findTv starts a connection and the key
                        // waits. Widget keys restart the idle clock even when it was off.
                        Command key = (Command) intent.getSerializableExtra("p_key");
                        boolean isWidget = intent.getBooleanExtra("p_widget", false);
                        Log.i(TAG, "key: " + key.getCommand() + ", isWidget: " + isWidget);

                        isServiceWork = true;
                        if (timeLastCmd > 0 || isWidget)
                            timeLastCmd = System.currentTimeMillis();

                        widgetLeft();
                        checkTv();

                        cmdBuffer.add(key);
                        if (webSocket.getCurrentTv() == null || !webSocket.isConnect()) {
                            findTv(null);
                            return;
                        }
                        sendCommandFromBuffer();
                        break;

                    case "cmd_background":
                        // Sets the idle clock directly; without p_time it becomes -1, which turns
                        // the idle stop off until a widget key sets it.
                        long time = intent.getLongExtra("p_time", -1);
                        timeLastCmd = time;
                        break;

                    case "cmd_muse_click":
                        mouseClick();
                        break;

                    case "cmd_muse_move":
                        int x = intent.getIntExtra("p_x", 0);
                        int y = intent.getIntExtra("p_y", 0);
                        trackMove(x, y);
                        break;

                    case "cmd_show_content":
                        // Casting needs the local media server. When none runs the
                        // pref_mediaserver stamp is written, serverRun starts the server and
                        // playback waits 3000 ms; with a server running playback is posted with no
                        // delay. The stamp is written only on start, so the 4-minute window counts
                        // from there.
                        String media_url = intent.getStringExtra("p_content");
                        String media_mime = intent.getStringExtra("p_mime_type");
                        String media_name = intent.getStringExtra("p_name");
                        try {
                            Log.i(TAG, media_url);
                            MediaInfo info = new MediaInfo.Builder(media_url, media_mime).setTitle(media_name).setDescription("").build();

                            boolean hts = mediaServer != null;
                            if (!hts) {
                                SharedPreferences.Editor editor = preferences.context.getSharedPreferences("pref.dat", Context.MODE_PRIVATE).edit();
                                editor.putLong("pref_mediaserver", System.currentTimeMillis());
                                editor.apply();

                                serverRun();
                            }

                            mediaTitle = media_name;

                            if (hts) {
                                handler.postDelayed(() -> playMediaInfo(info), 0);
                            } else {
                                handler.postDelayed(() -> playMediaInfo(info), 3000);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case "cmd_sleep":
                        // Sleep mode is cleared first, so it fires once. The stored sleep id is
                        // looked up among the paired TVs; with none found the worker stops,
                        // otherwise both locks are taken and sleepConnect runs 25000 ms later.
                        Log.i(TAG, "SLEEP");
                        FL.d(TAG, "SLEEP");
                        String sleep_tv = preferences.context.getSharedPreferences("pref.dat", Context.MODE_PRIVATE).getString("pref_tv_sleep_uuid", "");
                        preferences.setSleepMode(false, "", "", "");
                        if (sleep_tv == null) {
                            FL.d(TAG, "sleep: tv == null");
                            stopForeground();
                            return;
                        }
                        List<str_tv> listDevices = preferences.getDevices();
                        str_tv device_sleep = null;
                        // device_sleep in the loop condition ends the scan at the first match.
                        for (int i = 0; device_sleep == null && i < listDevices.size(); i++) {
                            if (listDevices.get(i).getId().equals(sleep_tv)) {
                                device_sleep = listDevices.get(i);
                            }
                        }
                        if (device_sleep == null) {
                            FL.d(TAG, "sleep: device == null");
                            stopForeground();
                            return;
                        }
                        // keep the worker awake until the sleep command is sent
                        powerLock(true);
                        wifiLock(true);
                        str_tv finalSleep_device = device_sleep;
                        handler.postDelayed(() -> sleepConnect(finalSleep_device), 25000);
                        break;
                }
            } catch (Exception ignored) {
            }
        }

        /**
         * Connects with the saved credentials and KEY_POWEROFF as the extra argument, then 4000 ms
         * later releases the Wi-Fi lock and stops the worker.
         */
        private void sleepConnect(str_tv tv) {
            FL.d(TAG, "sleep: try... " + tv.getName());

            String token = preferences.getToken(tv.getId());
            String auth = preferences.getTokenKey(tv.getId());
            String auth2 = preferences.getTokenSession(tv.getId());
            if (auth.length() != 0) {
                token = auth + "<:>" + auth2;
            } else {
                FL.d(TAG, "sleep: token: " + (token != null && token.length() != 0 ? "set" : "empty"));
            }

            webSocket.connect(tv, token, Utils.getDeviceName(), Command.KEY_POWEROFF);

            // The Wi-Fi lock taken for the sleep command is given back before the worker stops.
            handler.postDelayed(() -> {
                wifiLock(false);
                stopForeground();
            }, 4000);
        }

        /**
         * Plays through the MediaPlayer capability of mDevice. With no Connect SDK device nothing
         * happens, and errors in the call are printed.
         */
        private void playMediaInfo(MediaInfo info) {
            try {
                if (mDevice != null) {
                    mDevice.getCapability(MediaPlayer.class).playMedia(info, true, new MediaPlayer.LaunchListener() {
                        @Override
                        public void onError(ServiceCommandError error) {
                            Log.i(TAG, error.getMessage(), error);
                        }

                        @Override
                        public void onSuccess(MediaPlayer.MediaLaunchObject object) {
                            Log.i(TAG, "Media load");
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps doWork's thread inside the run. The flag is checked every 5000 ms, so a stop takes up
     * to 5 s to reach workerClose; an interrupt only cuts one sleep short.
     */
    private void lockProcess() {
        while (!isStop) {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets isStop so lockProcess returns. Once getForegroundInfoAsync has run it also closes here
     * and cancels all work tagged with TAG; doWork still runs workerClose after lockProcess
     * returns.
     */
    private void workerStop() {
        isStop = true;
        if (featureListener != null) {
            workerClose();
            WorkManager.getInstance(getApplicationContext()).cancelAllWorkByTag(TAG);
        }
    }

    /**
     * Wake-on-LAN needs the TV's Wi-Fi MAC. With one it is sent on a new thread, as it is network
     * I/O; with none a long toast tells the user that switching on is not supported.
     */
    private void turnOn(str_tv tv) {
        if (tv.getDevice().getWifiMac() != null && tv.getDevice().getWifiMac().length() > 0) {
            new Thread(() -> sendWakeOnLan(tv)).start();
        } else {
            FL.d(TAG, "WakeOnLan not support");
            Toast.makeText(getApplicationContext(), R.string.switch_on_not_support, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends the magic packet to the limited broadcast address with the MAC in upper case. When the
     * TV has no device object the default MAC from pref.dat is used, and isTvOn is set only after
     * the send returns.
     */
    private void sendWakeOnLan(str_tv tv) {
        try {
            FL.d(TAG, "WakeOnLan START");
            String mac;
            if (tv.getDevice() == null) {
                mac = preferences.context.getSharedPreferences("pref.dat", Context.MODE_PRIVATE).getString("pref_tv_default_mac", "");
            } else {
                mac = tv.getDevice().getWifiMac();
            }
            FL.d(TAG, "WakeOnLan try... ip: 255.255.255.255, mac: " + mac.toUpperCase());
            Log.i(TAG, "WakeOnLan try... ip: 255.255.255.255, mac: " + mac.toUpperCase());
            WakeOnLan.sendWakeOnLan("255.255.255.255", mac.toUpperCase());
            FL.d(TAG, "WakeOnLan OK");
            Log.i(TAG, "WakeOnLan OK");
            isTvOn = true;
        } catch (Exception e) {
            e.printStackTrace();
            FL.d(TAG, "WakeOnLan error: " + e.getMessage());
        }
    }

    /**
     * Publishes launcher shortcuts on SDK 25 and above: two fixed ones whose p_app id depends on
     * the boolean argument, plus one for each item whose id equals the single id checked in the
     * loop. Each opens ActivityShortcutApp with cmd_app_open.
     */
    final void addShortcut(List<str_app_data_item> items, boolean isTizen2016) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager shortcutManager = getApplicationContext().getSystemService(ShortcutManager.class);
            List<ShortcutInfo> shortcuts = new ArrayList<>();
            String id;
            Intent intent;

            id = "11101200001";
            intent = new Intent(getApplicationContext(), ActivityShortcutApp.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("cmd", "cmd_app_open");
            intent.putExtra("p_app", isTizen2016 ? "3201907018807" : "11101200001");
            // ShortcutInfo requires its intent to carry an action; joining id and name with ",,,"
            // gives each shortcut its own.
            intent.setAction(id + ",,," + "Netflix");
            String appName = "Netflix";
            shortcuts.add(new ShortcutInfo.Builder(getApplicationContext(), id)
                    .setShortLabel(appName)
                    .setLongLabel(appName)
                    .setIcon(Icon.createWithResource(getApplicationContext(), R.mipmap.ic_shortcut_netflix))
                    .setIntent(intent)
                    .build());

            id = "3201512006785";
            intent = new Intent(getApplicationContext(), ActivityShortcutApp.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("cmd", "cmd_app_open");
            intent.putExtra("p_app", isTizen2016 ? "3201910019365" : "3201512006785");
            intent.setAction(id + ",,," + "Amazon Video");
            appName = "Amazon Video";
            shortcuts.add(new ShortcutInfo.Builder(getApplicationContext(), id)
                    .setShortLabel(appName)
                    .setLongLabel(appName)
                    .setIcon(Icon.createWithResource(getApplicationContext(), R.mipmap.ic_shortcut_prime))
                    .setIntent(intent)
                    .build());

            for (int i = 0; i < items.size(); i++) {
                id = items.get(i).getAppId();

                intent = new Intent(getApplicationContext(), ActivityShortcutApp.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("cmd", "cmd_app_open");
                intent.putExtra("p_app", items.get(i).getAppId());
                intent.setAction(items.get(i).getAppId() + ",,," + items.get(i).getName());

                appName = items.get(i).getName();
                if (items.get(i).getAppId().equals("3201901017640")) { // DISNEY
                    shortcuts.add(new ShortcutInfo.Builder(getApplicationContext(), id)
                            .setShortLabel(appName)
                            .setLongLabel(appName)
                            .setIcon(Icon.createWithResource(getApplicationContext(), R.mipmap.ic_shortcut_disney))
                            .setIntent(intent)
                            .build());
                }
            }

            // addDynamicShortcuts updates a shortcut whose id already exists, so repeated calls
            // refresh the fixed shortcuts rather than add copies.
            shortcutManager.addDynamicShortcuts(shortcuts);
        }
    }

    @SuppressLint("RestrictedApi")
    private void stopForegroundBody() {
        isServiceWork = false;
        FL.d(TAG, "stopForeground: -> deviceDisconnect()");
        deviceDisconnect();
        workerStop();
    }

    @SuppressLint("RestrictedApi")
    private void stopConnectForegroundBody() {
        isServiceWork = false;
        FL.d(TAG, "deviceDisconnect: -> deviceDisconnect()");
        deviceDisconnect();
        workerStop();
    }

    /**
     * Destroys discovery at once when a manager exists, then queues the disconnect behind the
     * handler work already posted.
     */
    private void stopForeground() {
        Log.i(TAG, "stopForeground");
        if (DiscoveryManager.isInstance()) {
            DiscoveryManager.getInstance().removeListener(discoveryManager);
            DiscoveryManager.getInstance().stop();
            DiscoveryManager.destroy();
        }
        handler.post(this::stopForegroundBody);
    }

    /**
     * Reached from widgetLeft. It clears the socket hold, then stops discovery and queues the
     * disconnect as stopForeground does.
     */
    private void stopConnectForeground() {
        Log.i(TAG, "stopConnectForeground");
        webSocket.setHold(false);
        DiscoveryManager.getInstance().removeListener(discoveryManager);
        DiscoveryManager.getInstance().stop();
        DiscoveryManager.destroy();
        handler.post(this::stopConnectForegroundBody);
    }

    /**
     * The discovery handlers go through here, and it calls connect directly.
     */
    final void connectPost(ConnectableDevice device) {
        connect(device);
    }

    /**
     * Opens the Connect SDK link for device, used for volume and mute updates, DIAL and media
     * playback. A link already up at the same IP is kept, an older link is torn down first, and a
     * device whose IP is not the stored current IP is not linked.
     */
    private void connect(ConnectableDevice device) {
        Log.i(TAG, "connect");
        if (runnableConnect != null)
            handler.removeCallbacks(runnableConnect);

        if (mDevice != null && mDevice.isConnected() && mDevice.getIpAddress().equalsIgnoreCase(device.getIpAddress())) {
            Log.i(TAG, "Already connect " + device.getFriendlyName());
            return;
        }

        if (isConnecting) {
            Log.i(TAG, "isConnecting please wait");
            return;
        }
        isConnecting = true;

        Log.i(TAG, "try connect... " + device.getFriendlyName());

        // remove previous device services
        if (mDevice != null && mDevice.isConnected()) {
            if (serviceVolume != null) {
                serviceVolume.unsubscribe();
                serviceVolume = null;
            }
            if (serviceMute != null) {
                serviceMute.unsubscribe();
                serviceMute = null;
            }
            if (connectDevice != null)
                mDevice.removeListener(connectDevice);
            Log.i(TAG, "disconnect " + mDevice.getFriendlyName());
            mDevice.disconnect();
            mDevice = null;
        }

        Log.i(TAG, "handler try connect... " + device.getFriendlyName() + ", " + device.getIpAddress());

        // connect only to the current tv
        String lastTv = preferences.getCurrentIp();
        // Only the TV that connectToTv stored as current is linked, which keeps mDevice and the
        // socket on the same TV.
        if (device.getIpAddress().equals(lastTv)) {
            mDevice = device;
            connectDevice = new ConnectableDeviceListener() {
                @Override
                public void onDeviceReady(ConnectableDevice device) {
                    Log.i(TAG, "onDeviceReady: " + device.getFriendlyName() + ", " + device.getIpAddress());

                    // Volume and mute are subscribed only when the device reports those
                    // capabilities. Each new value is stored in pref.dat and broadcast on
                    // action_tv inside this app, as tv_vol or tv_mute.
                    if (device.getCapabilities() != null && device.hasCapability("VolumeControl.Subscribe")) {
                        VolumeControl capability = device.getCapability(VolumeControl.class);
                        serviceVolume = capability.subscribeVolume(new VolumeControl.VolumeListener() {
                            @Override
                            public void onError(ServiceCommandError error) {
                                Log.e(TAG, "subscribeVolume onError", error);
                            }

                            @Override
                            public void onSuccess(Float volume) {
                                Log.i(TAG, "VOL: " + volume);
                                SharedPreferences.Editor editor = preferences.context.getSharedPreferences("pref.dat", Context.MODE_PRIVATE).edit();
                                editor.putFloat("pref_cur_vol", volume);
                                editor.apply();
                                Context context = getApplicationContext();
                                Intent intent = new Intent("action_tv");
                                intent.putExtra("command", "tv_vol");
                                intent.putExtra("p_vol", volume);
                                intent.setPackage(context.getPackageName());
                                context.sendBroadcast(intent);
                            }
                        });
                    }

                    if (device.getCapabilities() != null && device.hasCapability("VolumeControl.Mute.Subscribe")) {
                        VolumeControl capability = device.getCapability(VolumeControl.class);
                        serviceMute = capability.subscribeMute(new VolumeControl.MuteListener() {

                            @Override
                            public void onError(ServiceCommandError error) {
                                Log.e(TAG, "subscribeMute onError", error);
                            }

                            @Override
                            public void onSuccess(Boolean mute) {
                                Log.i(TAG, "mute: " + mute);

                                SharedPreferences.Editor editor = preferences.context.getSharedPreferences("pref.dat", Context.MODE_PRIVATE).edit();
                                editor.putBoolean("pref_cur_mute", mute);
                                editor.apply();
                                Context context = getApplicationContext();
                                Intent intent = new Intent("action_tv");
                                intent.putExtra("command", "tv_mute");
                                intent.putExtra("p_mute", mute);
                                intent.setPackage(context.getPackageName());
                                context.sendBroadcast(intent);
                            }
                        });
                    }
                }

                @Override
                public void onDeviceDisconnected(ConnectableDevice device) {
                    Log.i(TAG, "mDevice onDeviceDisconnected: " + device.getFriendlyName() + ", " + device.getIpAddress());
                    mDevice = null;
                }

                @Override
                public void onPairingRequired(ConnectableDevice device, DeviceService service, DeviceService.PairingType pairingType) {
                }

                @Override
                public void onCapabilityUpdated(ConnectableDevice device, List<String> added, List<String> removed) {
                }

                @Override
                public void onConnectionFailed(ConnectableDevice device, ServiceCommandError error) {
                    Log.e(TAG, "mDevice ConnectableDevice: " + device.getFriendlyName() + ", " + device.getIpAddress(), error);
                    mDevice = null;
                }
            };
            mDevice.addListener(connectDevice);
            mDevice.connect();
        }

        // Cleared in the same call that set it, so the guard covers only this one call.
        isConnecting = false;
    }

}
