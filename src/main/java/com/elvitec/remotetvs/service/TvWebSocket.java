/*
 * Receives events from the Samsung socket and turns each one into worker state. That state is the
 * raw "pref.dat" keys, the Preferences helper, the cached app icons, shortcuts, the notification,
 * the widget, and package-local "action_tv" broadcasts. onApps and onAppIcon work together. onApps
 * reuses cached icons and requests the missing ones. Each requested icon later arrives in
 * onAppIcon, which patches it into the stored app list. onConnect and onDisconnect write the power
 * state in the same three places.
 */
package com.elvitec.remotetvs.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.bosphere.filelogger.FL;
import com.connectsdk.samsung.WebSocketSamsung;
import com.connectsdk.samsung.struct.str_app_data_item;
import com.connectsdk.samsung.struct.str_app_icon_data;
import com.connectsdk.samsung.struct.str_tv;
import com.google.gson.Gson;
import com.elvitec.remotetvs.struct.str_support;
import com.elvitec.remotetvs.util.AppLauncher;
import com.elvitec.remotetvs.utils.Preferences;

import java.util.List;

class TvWebSocket extends WebSocketSamsung {

    final WorkerSamsungTV worker;

    public TvWebSocket(WorkerSamsungTV worker, Context context, boolean enableResize) {
        super(context, enableResize);
        this.worker = worker;
    }

    @Override
    public void onApiWorks(str_tv tv) {
        // Only ever sets the flag to true, and nothing here clears it.
        SharedPreferences preferences = worker.preferences.context.getSharedPreferences("pref.dat", Context.MODE_PRIVATE);
        preferences.edit().putBoolean("pref_api_works", true).apply();
    }

    @Override
    public void onAppIcon(str_app_icon_data appIconData) {
        // Adds the icon to the worker cache unless an equal entry is already there, so that onApps
        // can reuse it.
        if (!worker.appIcons.contains(appIconData)) {
            worker.appIcons.add(appIconData);
        }

        List<str_app_data_item> apps = worker.preferences.getApps(getCurrentTv().getId());
        // Puts the base64 image into the first stored app whose icon path matches, then writes the
        // whole list back. With no match, the list is saved unchanged.
        for (int i = 0; apps != null && i < apps.size(); i++) {
            if (apps.get(i).getIcon().equals(appIconData.getIconPath())) {
                apps.get(i).setBaseIcon(appIconData.getImageBase64());
                break;
            }
        }

        worker.preferences.setApps(getCurrentTv().getId(), apps);
        AppLauncher.updateWidget(worker.getApplicationContext());
    }

    @Override
    public void onApps(List<str_app_data_item> apps) {
        // Reuse already received icons; request the missing ones from the TV
        for (int i = 0; i < apps.size(); i++) {
            boolean foundIcon = false;
            // Stops at the first cached icon with the same path. An app with no match triggers a
            // request, and the answer comes back through onAppIcon.
            for (int j = 0; !foundIcon && j < worker.appIcons.size(); j++) {
                if (apps.get(i).getIcon().equals(worker.appIcons.get(j).getIconPath())) {
                    apps.get(i).setBaseIcon(worker.appIcons.get(j).getImageBase64());
                    foundIcon = true;
                }
            }

            if (!foundIcon) {
                worker.getAppIcon(apps.get(i).getIcon());
            }
        }
        // Receiving the list here always marks the TV as TIZEN_2016_2019, overwriting any earlier
        // type.
        FL.d("WorkerSamsungTV", "set tizen type: TIZEN_2016_2019");
        SharedPreferences preferences = worker.preferences.context.getSharedPreferences("pref.dat", Context.MODE_PRIVATE);
        preferences.edit().putInt("pref_tizen", Preferences.TIZEN_2016_2019).apply();
        worker.preferences.setApps(getCurrentTv().getId(), apps);
        worker.preferences.setAppsLoading(false, false);
        worker.addShortcut(apps, true);
        worker.refreshNotification();
        AppLauncher.updateWidget(worker.getApplicationContext());
    }

    @Override
    public void onConnect(str_tv connectedDevice) {
        Log.i("WorkerSamsungTV", "onConnect");

        // Power state goes to the worker field, to Preferences and to the raw keys, together with
        // the connected TV's device list id.
        worker.isTvOn = true;
        worker.preferences.setTvOn(true);
        SharedPreferences powerPreferences = worker.preferences.context.getSharedPreferences("pref.dat", Context.MODE_PRIVATE);
        powerPreferences.edit()
                .putLong("pref_app_power_id", connectedDevice.getDeviceListId())
                .putBoolean("pref_app_power", worker.isTvOn)
                .apply();

        boolean isSupport;
        try {
            // Support is true only when the JSON parses and its frame field equals "true" exactly.
            // "True", a missing field or malformed JSON all end as false, the last two through the
            // catch.
            isSupport = connectedDevice.getIsSupport() != null
                    && new Gson().fromJson(connectedDevice.getIsSupport(), str_support.class).getFrameTVSupport().equals("true");
        } catch (Exception e) {
            e.printStackTrace();
            isSupport = false;
        }

        worker.preferences.setCurrent(connectedDevice.getId(),
                connectedDevice.getIp(),
                connectedDevice.getDevice().getWifiMac(),
                isSupport, connectedDevice.getDevice().isVoiceSupport());

        Context applicationContext = worker.getApplicationContext();
        Intent intent = new Intent("action_tv");
        intent.putExtra("command", "connect");
        // setPackage limits the broadcast to receivers inside this app.
        intent.setPackage(applicationContext.getPackageName());
        applicationContext.sendBroadcast(intent);

        // Buffered commands are sent first. Then connectPost runs for the first saved connection
        // whose IP equals the TV's IP.
        worker.sendCommandFromBuffer();
        for (int i = 0; i < worker.devicesConnect.size(); i++) {
            if (worker.devicesConnect.get(i).getIpAddress().equals(connectedDevice.getIp())) {
                worker.connectPost(worker.devicesConnect.get(i));
                break;
            }
        }

        // The app list is requested two seconds after connecting, on the worker's handler.
        worker.handler.postDelayed(() -> worker.getApps(false, false), 2000L);
    }

    @Override
    public void onDisconnect() {
        Log.i("WorkerSamsungTV", "onDisconnect");

        worker.isTvOn = false;
        worker.preferences.setTvOn(false);
        // Falls back to -1 when there is no current TV, so the power id is still written.
        long deviceListId = worker.webSocket.getCurrentTv() == null ? -1L : worker.webSocket.getCurrentTv().getDeviceListId();
        SharedPreferences powerPreferences = worker.preferences.context.getSharedPreferences("pref.dat", Context.MODE_PRIVATE);
        powerPreferences.edit()
                .putLong("pref_app_power_id", deviceListId)
                .putBoolean("pref_app_power", worker.isTvOn)
                .apply();

        Context applicationContext = worker.getApplicationContext();
        Intent intent = new Intent("action_tv");
        intent.putExtra("command", "disconnect");
        intent.setPackage(applicationContext.getPackageName());
        applicationContext.sendBroadcast(intent);
    }

    @Override
    public void onToken(String id, String token) {
        // If either value is null, any stored token is left untouched.
        if (id != null && token != null) {
            worker.preferences.setToken(id, token);
        }
    }

    @Override
    public void onTouchEnable(String id, boolean enable) {
        if (id == null) {
            return;
        }

        SharedPreferences preferences = worker.preferences.context.getSharedPreferences("pref.dat", Context.MODE_PRIVATE);
        // The key is suffixed with the TV id, so id "T1" gives "pref_tv_touch_enableT1" and each
        // TV keeps its own flag.
        preferences.edit().putBoolean("pref_tv_touch_enable" + id, enable).apply();
    }

    @Override
    public void onVoiceEnable(String id, boolean enable) {
        if (id == null) {
            return;
        }
        SharedPreferences preferences = worker.preferences.context.getSharedPreferences("pref.dat", Context.MODE_PRIVATE);
        preferences.edit().putBoolean("pref_tv_voice_enable" + id, enable).apply();


        // Unlike a touch change, a voice change is also broadcast, as "tv_voice".
        Context applicationContext = worker.getApplicationContext();
        Intent intent = new Intent("action_tv");
        intent.putExtra("command", "tv_voice");
        intent.setPackage(applicationContext.getPackageName());
        applicationContext.sendBroadcast(intent);
    }
}
