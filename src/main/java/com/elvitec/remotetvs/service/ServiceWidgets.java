/*
 * Runs as a foreground service that relays widget and notification actions to a TV over a
 * WebSocketSamsung connection, then stops itself when idle. Each start intent names a command in
 * the cmd extra: a mode change refreshes the widgets, a key is queued in cmdBuffer and sent once
 * the socket connects, a sleep request connects with a power-off key after a delay, and a close or
 * empty intent shuts the service down. Key and sleep commands start a one-second idle tick that
 * stops the service about 20 seconds after the last command, and key commands also start a
 * four-second reconnect loop. All delayed work is posted to one Handler made in onCreate, and the
 * socket callbacks update isTvOn and drain the queue.
 */
package com.elvitec.remotetvs.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.bosphere.filelogger.FL;
import com.connectsdk.samsung.WebSocketSamsung;
import com.connectsdk.samsung.old.Command;
import com.connectsdk.samsung.struct.str_app_data_item;
import com.connectsdk.samsung.struct.str_app_icon_data;
import com.connectsdk.samsung.struct.str_tv;
import com.elvitec.remotetvs.AppTv;
import com.elvitec.remotetvs.R;
import com.elvitec.remotetvs.utils.Preferences;
import com.elvitec.remotetvs.utils.Utils;
import com.elvitec.remotetvs.widget.WidgetControls;
import com.stealthcopter.networktools.WakeOnLan;

import java.util.ArrayList;
import java.util.List;

public class ServiceWidgets extends Service {

    private static final String             TAG                           = "ServiceWidgets";
    /**
     * Extra key whose string value selects the branch in onStartCommand; each SERVICE_COMMAND_*
     * constant is one such value, and the SERVICE_PARAM_* keys carry that branch's argument.
     */
    public static final  String             SERVICE_COMMAND               = "cmd";
    public static final  String             SERVICE_COMMAND_SLEEP         = "cmd_sleep";
    public static final  String             SERVICE_COMMAND_NOTIFICATION_CLOSE = "cmd_close";
    public static final  String             SERVICE_COMMAND_KEY           = "cmd_key";
    public static final  String             SERVICE_PARAM_KEY             = "p_key";
    public static final  String             SERVICE_COMMAND_MAIN_MODE     = "cmd_main_mode";
    public static final  String             SERVICE_PARAM_MAIN_MODE       = "p_mode";

    /**
     * Idle limit in milliseconds: stopWidgetLeftTic stops the service once this much time has
     * passed since timeLastCmd.
     */
    private int                             timeService                   = 20 * 1000;

    private WifiManager.WifiLock            wwl;                                       //wifi lock
    private WifiManager                     wm;
    private PowerManager                    pm;
    private PowerManager.WakeLock           pwl;

    private WebSocketSamsung webSocket;

    private boolean                         isTvOn;
    /**
     * Gates checkTv: the reconnect loop only runs after stopWidgetLeft has set this.
     */
    private boolean                         isServiceWork;
    private long                            timeLastCmd;
    /**
     * Commands waiting for a connected socket, sent from the front of the list one at a time by
     * sendCommandFromBuffer.
     */
    private List<Command> cmdBuffer;
    private Handler                         handler;
    /**
     * Each runnable field holds the single pending post of its loop, so rescheduling cancels the
     * previous post first and two chains of the same loop never run at once.
     */
    private Runnable                        runnableLastCmd;
    private Runnable                        runnableBuffer;
    private Runnable                        runnableCheckTv;

    // Preferences
    private Preferences preferences;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");

        // Going foreground first matters because a service launched through getForegroundService,
        // as the close button does on API 26+, must call startForeground promptly.
        showNotification(true);

        handler         = new Handler();
        preferences = new Preferences(getApplicationContext());
        cmdBuffer       = new ArrayList<>();

        // Connecting flushes the queued keys, a received token is saved per device, and a
        // disconnect only clears isTvOn; the other events are ignored.
        webSocket  = new WebSocketSamsung(getApplicationContext(), preferences.getDebug()) {
            @Override
            public void onConnect(@Nullable str_tv info) {
                isTvOn = true;
                sendCommandFromBuffer();
            }

            @Override
            public void onApps(@Nullable List<str_app_data_item> apps) {}

            @Override
            public void onToken(@Nullable String deviceID, @Nullable String token) {
                // Both values are needed to store the token under its device, so a partial
                // callback is dropped.
                if (deviceID == null || token == null) { return; }
                preferences.setToken(deviceID, token);
            }

            @Override
            public void onDisconnect() {
                isTvOn = false;
            }

            @Override
            public void onApiWorks(@Nullable str_tv infoTv) {}

            @Override
            public void onAppIcon(@Nullable str_app_icon_data icon) {}

            @Override
            public void onVoiceEnable(String id, boolean isEnable) {}

            @Override
            public void onTouchEnable(String id, boolean isEnable) {}
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {

            if (intent == null) {
                Log.i(TAG, "Service UP!");
            }

            // Replaces notification 7 with the custom view that has a close button.
            showNotification(false);
            // A null intent, as a sticky restart may deliver, maps to none, which stops the
            // service below.
            final String cmd = (intent == null) ? "none" : intent.getStringExtra(SERVICE_COMMAND);
            Log.i("cmd", "" + cmd);

            if (cmd.equals(SERVICE_COMMAND_MAIN_MODE)) {
                // Mode 1 is used when the extra is absent; this branch starts no idle timer, so
                // the service stops 400 ms later.
                final int p_main_mode = intent.getIntExtra(SERVICE_PARAM_MAIN_MODE, 1);
                preferences.setMainMode(p_main_mode);
                refreshWidget();
                handler.postDelayed(this::stopForeground, 400);
            }

            if (cmd.equals(SERVICE_COMMAND_KEY)) {
                final Command p_sent_key = (Command)  intent.getSerializableExtra(SERVICE_PARAM_KEY);
                // stopWidgetLeft must run before checkTv: it sets isServiceWork, without which
                // checkTv returns at once and the reconnect loop never starts.
                stopWidgetLeft();
                checkTv();

                Log.i(TAG, "key: " + p_sent_key.getCommand());

                // The key is queued even when a socket exists; onConnect or sendCommandFromBuffer
                // sends it.
                cmdBuffer.add(p_sent_key);

                // With no TV yet, the current id is used, falling back to the default id when
                // current is null or empty, and is looked up among the saved devices; if no id or
                // no matching device is found, the service stops and the queued key is not sent.
                if (webSocket.getCurrentTv() == null) {
                    String d = ((AppTv) getApplication()).getPreferences().getCurrent();
                    if (d == null || d.equals("")) {
                        d = ((AppTv) getApplication()).getPreferences().getDefault();
                    }
                    if (d == null) {
                        stopForeground();
                    } else {
                        final List<str_tv> devices = preferences.getDevices();
                        str_tv tv = null;
                        // Linear search that ends at the first device whose id matches.
                        for (int i = 0; tv == null && i < devices.size(); i++) {
                            if (devices.get(i).getId().equals(d)) {
                                tv = devices.get(i);
                            }
                        }

                        if (tv == null) {
                            stopForeground();
                        } else {
                            connectToTv(tv);
                        }

                    }

                } else {
                    sendCommandFromBuffer();
                }
            }

            if (cmd.equals(SERVICE_COMMAND_SLEEP)) {
                Log.i(TAG, "SLEEP");

                // Read before setSleepMode resets the stored sleep settings.
                final String idTv = preferences.getSleepModeUuid();

                preferences.setSleepMode(false, "", "", "");

                if (idTv == null) {
                    stopForeground();
                } else {
                    final List<str_tv> devices = preferences.getDevices();
                    str_tv tv = null;
                    for (int i = 0; tv == null && i < devices.size(); i++) {
                        if (devices.get(i).getId().equals(idTv)) {
                            tv = devices.get(i);
                        }
                    }

                    if (tv == null) {
                        stopForeground();
                        return START_STICKY_COMPATIBILITY;
                    }

                    // Both locks stay held while the delayed connect runs. stopWidget releases
                    // them once the idle limit passes, and the wake lock also expires after 5
                    // minutes.
                    powerLock(true);
                    wifiLock(true);
                    stopWidgetLeft();
                    // Effectively final copy so the lambda can capture the found TV.
                    final str_tv tvCopy = tv;
                    // After 5 seconds the socket connects with Command.KEY_POWEROFF passed as the
                    // extra argument to connect.
                    handler.postDelayed(() -> {
                        final String token = ((AppTv) getApplication()).getPreferences().getToken(tvCopy.getId());
                        String key = ((AppTv) getApplication()).getPreferences().getTokenKey(tvCopy.getId());
                        String session = ((AppTv) getApplication()).getPreferences().getTokenSession(tvCopy.getId());

                        // When a key is stored, key and session are sent joined by <:>, so key k1
                        // and session s1 give k1<:>s1; otherwise the stored token is passed.
                        if (key.length() != 0) {

                            webSocket.connect(tvCopy, key + "<:>" + session, Utils.getDeviceName(), Command.KEY_POWEROFF);

                        } else {

                            webSocket.connect(tvCopy, token, Utils.getDeviceName(), Command.KEY_POWEROFF);

                        }
                    }, 5 * 1000);
                }
            }

            if (cmd.equals(SERVICE_COMMAND_NOTIFICATION_CLOSE)) {
                // The close button's intent carries id 1, so only an intent without the id extra,
                // read as -1, is ignored here.
                final int id = intent.getIntExtra("id", -1);
                if (id != -1) {
                    stopForeground();
                }
            }

            if (cmd.equals("none")) {
                stopForeground();
            }

        } catch (Exception e) {
            // A failure in any branch is only printed; the sticky return below still applies.
            e.printStackTrace();
        }


        // START_STICKY_COMPATIBILITY asks the system to restart the service after it is killed,
        // and such a restart may arrive with a null intent.
        return START_STICKY_COMPATIBILITY;
    }

    /**
     * Posted rather than run inline so it executes after the handler's current work; the inner
     * stopForeground(true) is the framework overload, which removes notification 7 before stopSelf
     * ends the service.
     */
    private void stopForeground() {
        handler.post(() -> {
            webSocket.disconnect();
            stopForeground(true);
            stopSelf();
        });
    }

    @Override
    public void onDestroy() {
        // The reconnect and idle loops end with the service.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Sends ACTION_APPWIDGET_UPDATE with every placed WidgetControls id so the provider's update
     * runs for them; nothing is sent when no widget is placed.
     */
    private void refreshWidget() {
        Log.i(TAG, "refreshWidget");

        final int[] appWidgetIds = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), WidgetControls.class));
        if (appWidgetIds != null && appWidgetIds.length > 0) {
            final Intent intent = new Intent(getApplication(), WidgetControls.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            sendBroadcast(intent);
        }
    }

    /**
     * Creates the high-performance Wi-Fi lock on first use only; if the system service is
     * unavailable, wm stays null and the next call tries again.
     */
    private void getWifiLock() {
        if (wm == null) {
            wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if (wm != null) {
                wwl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "RemoteTV:LockWiFi");
                // Reference counted: each acquire needs its own release, and a release with no
                // matching acquire throws, which wifiLock catches.
                wwl.setReferenceCounted(true);
            }
        }
    }

    private void getPowerLock() {
        if (pm == null) {
            pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

            if (pm != null) {
                // Partial lock keeps the CPU running; it is reference counted like the Wi-Fi lock.
                pwl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "RemoteTV:LockPower");
                pwl.setReferenceCounted(true);
            }
        }
    }

    /**
     * a is true to acquire and false to release; the sleep branch acquires once and stopWidget
     * releases once.
     */
    private void wifiLock(boolean a) {
        getWifiLock();
        if (wwl == null) { return; }

        try {
            if (a) {
                wwl.acquire();
            } else {
                wwl.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void powerLock(boolean a) {
        getPowerLock();
        if (pwl == null) { return; }
        try {
            if (a) {
                // The timeout lets the system drop this acquire after 5 minutes even if stopWidget
                // never runs; a release after that may throw and is caught below.
                pwl.acquire(1000 * 60 * 5 /*5 minutes*/);
            } else {
                pwl.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts or extends the idle window: each key or sleep command moves timeLastCmd to now, so
     * the service stops timeService after the most recent one.
     */
    private void stopWidgetLeft() {
        isServiceWork = true;
        timeLastCmd = System.currentTimeMillis();
        stopWidgetLeftTic();
    }

    /**
     * Wake-on-LAN is attempted only when the device record has a Wi-Fi MAC; otherwise a toast
     * tells the user.
     */
    private void turnOn(final str_tv tv) {
        if (tv.getDevice().getWifiMac()  == null || tv.getDevice().getWifiMac().length() <= 0) {
            //Switch on not support
            Toast.makeText(getApplicationContext(), R.string.switch_on_not_support, Toast.LENGTH_LONG).show();
        } else {

            // The network sends run on a new thread. Example: MAC aa:bb:cc:dd:ee:ff goes to
            // WakeOnLan as AA:BB:CC:DD:EE:FF and to Utils.wakeup as aabbccddeeff, both to the
            // broadcast address.
            new Thread(() -> {
                try {
                    FL.d(TAG, "---turnOn---START");
                    final String mac = (tv.getDevice()  == null) ? preferences.getDefaultMac() : tv.getDevice().getWifiMac();
                    final String ip = (tv.getDevice()  == null) ? preferences.getDefaultIp() : tv.getDevice().getIp();

                    FL.d(TAG, "WakeOnLan try... ip: " + "255.255.255.255" + ", mac: " + mac.toUpperCase());
                    WakeOnLan.sendWakeOnLan("255.255.255.255", mac.toUpperCase());

                    //send wakeup
                    Utils.wakeup("255.255.255.255", mac.replace(":", ""));
                    isTvOn = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
        }
    }

    public void connectToTv(final str_tv tv) {
        Log.i(TAG, "connectToTv try.. " + tv.getIp());

        // This TV becomes the default when none is set, or has its stored ip and MAC refreshed
        // when it already is the default.
        final String id = preferences.getDefault();

        if (id.equals("") || id.equals(tv.getId())) {
            preferences.setDefault(tv.getId(), tv.getIp(), tv.getDevice().getWifiMac());
        }

        FL.d(TAG, "connectToTv");

        // A queued power key is handled by Wake-on-LAN rather than the socket; clear drops every
        // queued command, not only the power key, and the connect below still goes ahead.
        if (cmdBuffer.contains(Command.KEY_POWER) || cmdBuffer.contains(Command.KEY_POWERON)) {

            FL.d(TAG, "POWER contains");

            cmdBuffer.clear();

            turnOn(tv);
        }

        final String token = preferences.getToken(tv.getId());
        String key = preferences.getTokenKey(tv.getId());
        String session = preferences.getTokenSession(tv.getId());

        // Same key<:>session versus token choice as the sleep branch, without the extra command.
        if (key.length() != 0) {

            webSocket.connect(tv, key + "<:>" + session, Utils.getDeviceName());

        } else {

            webSocket.connect(tv, token, Utils.getDeviceName());

        }
    }

    /**
     * Sends the head of the queue and reposts itself every 100 ms until the queue is empty, where
     * the chain ends without reposting. Example: three queued keys go out at about 0, 100 and 200
     * ms, and the call at 300 ms returns at once.
     */
    private void sendCommandFromBuffer() {
        if (cmdBuffer.size() == 0) { return; }

        // The head is removed only after sendCommand, which catches its own exceptions, so a
        // failed write still drops the command.
        final Command command = cmdBuffer.get(0);
        sendCommand(command);
        cmdBuffer.remove(0);
        if (runnableBuffer != null) {
            handler.removeCallbacks(runnableBuffer);
            runnableBuffer = null;
        }
        runnableBuffer = () -> {
            sendCommandFromBuffer();
        };
        handler.postDelayed(runnableBuffer, 100);
    }

    private void sendCommand(final Command key) {
        try {
            // Power keys are written to the socket and also sent as Wake-on-LAN to the current TV.
            if (key == Command.KEY_POWERON || key == Command.KEY_POWER) {
                webSocket.write(key);

                //WakeUp
                turnOn(webSocket.getCurrentTv());
            } else {
                webSocket.write(key);
                // isTvOn is set only when the socket reports a connection after the write.
                if (webSocket.isConnect()) {
                    isTvOn = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every 4 seconds, if a TV is known but the socket is down, connectToTv is called again; each
     * run reschedules itself, so the loop lasts until onDestroy clears the handler.
     */
    private void checkTv() {
        if (!isServiceWork) { return; }

        Log.i(TAG, "checkTv");

        // tic
        if (webSocket.getCurrentTv() != null) {
            if (!webSocket.isConnect()) {
                connectToTv(webSocket.getCurrentTv());
            }
        }

        if (runnableCheckTv != null) {
            handler.removeCallbacks(runnableCheckTv);
            runnableCheckTv = null;
        }

        runnableCheckTv = () -> {
            checkTv();
        };
        handler.postDelayed(runnableCheckTv, 4 * 1000);
    }

    /**
     * Checks once per second: with the 20 s limit, a last command at time t stops the service at
     * the first tick after t + 20 s, so 20 to 21 seconds later; a timeLastCmd of 0 never stops it.
     */
    private void stopWidgetLeftTic() {
        if (timeLastCmd > 0 && System.currentTimeMillis() > timeLastCmd + timeService) {
            Log.i(TAG, "widgetLeft: stop");
            stopWidget();
        } else {
            // tic
            if (runnableLastCmd != null) {
                handler.removeCallbacks(runnableLastCmd);
                runnableLastCmd = null;
            }

            runnableLastCmd = () -> {
                stopWidgetLeftTic();
            };
            handler.postDelayed(runnableLastCmd, 1 * 1000);
        }
    }

    /**
     * Releases both locks before stopping; on the key path no lock was acquired, so these releases
     * throw and are caught inside powerLock and wifiLock.
     */
    private void stopWidget() {
        Log.i(TAG, "stopWidget!");

        powerLock(false);
        wifiLock(false);
        stopForeground();
    }

    /**
     * Builds the plain titled notification when isForeground is true, as in onCreate, or the
     * custom view with a close button for each start command; both use id 7, so the later call
     * replaces the earlier one.
     */
    final private void showNotification(boolean isForeground) {

        Log.i(TAG, "showNotification!");

        final String notf_channel_id = "sn_widgets_01";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists keeps the existing one, so this runs on every
            // call.
            final NotificationChannel notificationChannel = new NotificationChannel(notf_channel_id, "Widget", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PRIVATE);
            notificationChannel.setShowBadge(false);
            getSystemService(NotificationManager.class).createNotificationChannel(notificationChannel);
        }

        if (isForeground) {

            final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, notf_channel_id)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(R.mipmap.ic_stat_notf_icon);

            mBuilder.setContentTitle(this.getString(R.string.notifications_foreground));

            if (Build.VERSION.SDK_INT >= 24) {
                mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            }

            startForeground(7, mBuilder.build());

        } else {
            try {
                final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, notf_channel_id)
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.mipmap.ic_stat_notf_icon);

                if (Build.VERSION.SDK_INT >= 24) {
                    mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                }

                final Intent resultIntent;
                final int id = 1;
                // Tapping the close button starts this service again with cmd_close and id 1,
                // which reaches the stopForeground branch.
                resultIntent = new Intent(getApplicationContext(), ServiceWidgets.class);
                resultIntent.putExtra(ServiceWidgets.SERVICE_COMMAND, ServiceWidgets.SERVICE_COMMAND_NOTIFICATION_CLOSE);
                resultIntent.putExtra("id", id);

                final PendingIntent resultPendingIntent;
                // API 26+ uses getForegroundService so the start is allowed while the app is in
                // the background; request code 910 with FLAG_UPDATE_CURRENT reuses one
                // PendingIntent across calls.
                if (Build.VERSION.SDK_INT >= 26) {
                    resultPendingIntent = PendingIntent.getForegroundService(getApplicationContext(), 910, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    resultPendingIntent = PendingIntent.getService(getApplicationContext(), 910, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification_widget_small);
                remoteViews.setTextViewText(R.id.NOTIFICATION_DEVICE, getString(R.string.notifications_foreground));
                remoteViews.setOnClickPendingIntent(R.id.NOTIFICATION_CLOSE, resultPendingIntent);
                mBuilder.setCustomContentView(remoteViews);

                startForeground(7, mBuilder.build());
            } catch (Exception e) {
                // If the custom notification cannot be built or posted, the plain titled one is
                // used so startForeground is still called.
                e.printStackTrace();

                final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, notf_channel_id)
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.mipmap.ic_stat_notf_icon);
                mBuilder.setContentTitle(this.getString(R.string.notifications_foreground));
                if (Build.VERSION.SDK_INT >= 24) {
                    mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                }
                startForeground(7, mBuilder.build());
            }
        }
    }
}
