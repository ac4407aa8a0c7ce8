package com.elvitec.remotetvs.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.connectsdk.samsung.struct.str_app_data_item;
import com.connectsdk.samsung.struct.str_tv;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Each accessor reopens the file by name. Writes use apply(), so later reads in this process see
 * them at once while the disk write finishes later. Missing keys read as "", false, 0 or
 * TIZEN_UNKNOWN.
 */
public class Preferences {

    /**
     * These values are stored through setTizen. getTizen returns TIZEN_UNKNOWN until one is
     * written.
     */
    public static final int TIZEN_UNKNOWN = 0;
    public static final int TIZEN_2016_2019 = 1;
    public static final int TIZEN_2020 = 2;

    /**
     * These key and file names are persisted on disk. Renaming any of them orphans values that
     * were already saved.
     */
    private final String pref_file = "pref.dat";
    private final String pref_cache_app = "pref_cache_app.dat";

    private final String pref_premium_customise = "pref_premium_customise", pref_tizen = "pref_tizen";

    private final String pref_tv_device_name = "pref_tv_device_name";
    private final String pref_tv_token = "pref_tv_token_";
    private final String pref_tv_default = "pref_tv_default", pref_tv_default_ip = "pref_tv_default_ip", pref_tv_default_mac = "pref_tv_default_mac", pref_tv_default_time = "pref_tv_default_time";
    private final String pref_tv_current = "pref_tv_current", pref_tv_current_ip = "pref_tv_current_ip", pref_tv_current_mac = "pref_tv_current_mac";
    private final String pref_tv_current_frameSupport = "pref_tv_current_frameSupport", pref_tv_current_VoiceSupport = "pref_tv_current_VoiceSupport";

    private final String pref_app_power = "pref_app_power";

    /**
     * If either key changes, getDevices and getApps find nothing and start again from an empty
     * list.
     */
    private final String pref_devices = "pref_devices1";
    private final String pref_apps = "pref_appsV2";

    private final Context context;

    public Preferences(Context context) {
        this.context = context;
    }

    public void setPremium(boolean premium) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(pref_premium_customise, premium);
        editor.apply();
    }

    public boolean getPremium() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(pref_premium_customise, false);
    }

    public void setTizen(int version) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(pref_tizen, version);
        editor.apply();
    }

    public int getTizen() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(pref_tizen, TIZEN_UNKNOWN);
    }

    public void setTokenName(String name) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(pref_tv_device_name, name);
        editor.apply();
    }

    public String getTokenName() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        return sharedPreferences.getString(pref_tv_device_name, "");
    }

    /**
     * Stores one token per ip. This never touches the _session/_key entries written by the other
     * overload.
     */
    public void setToken(String ip, String token) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(pref_tv_token + ip, token);
        editor.apply();
    }

    /**
     * Session and key are committed in one batch, so a reader never sees one updated without the
     * other.
     */
    public void setToken(String ip, String session, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(pref_tv_token + ip + "_session", session);
        editor.putString(pref_tv_token + ip + "_key", key);
        editor.apply();
    }

    public String getToken(String ip) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        return sharedPreferences.getString(pref_tv_token + ip, "");
    }

    public String getTokenSession(String ip) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        return sharedPreferences.getString(pref_tv_token + ip + "_session", "");
    }

    public String getTokenKey(String ip) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        return sharedPreferences.getString(pref_tv_token + ip + "_key", "");
    }

    /**
     * All four default-TV values are applied together. getDefaultTime returns 0 when no default
     * was ever set.
     */
    public void setDefault(String name, String ip, String mac, long time) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(pref_tv_default, name);
        editor.putString(pref_tv_default_ip, ip);
        editor.putString(pref_tv_default_mac, mac);
        editor.putLong(pref_tv_default_time, time);
        editor.apply();
    }

    public String getDefault() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        return sharedPreferences.getString(pref_tv_default, "");
    }

    public String getDefaultIp() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        return sharedPreferences.getString(pref_tv_default_ip, "");
    }

    public String getDefaultMac() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        return sharedPreferences.getString(pref_tv_default_mac, "");
    }

    public long getDefaultTime() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        return sharedPreferences.getLong(pref_tv_default_time, 0L);
    }

    /**
     * Name, address and support flags are replaced as one batch, so they always describe the same
     * TV.
     */
    public void setCurrent(String name, String ip, String mac, boolean frameSupport, boolean voiceSupport) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(pref_tv_current, name);
        editor.putString(pref_tv_current_ip, ip);
        editor.putString(pref_tv_current_mac, mac);
        editor.putBoolean(pref_tv_current_frameSupport, frameSupport);
        editor.putBoolean(pref_tv_current_VoiceSupport, voiceSupport);
        editor.apply();
    }

    public String getCurrent() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        return sharedPreferences.getString(pref_tv_current, "");
    }

    public String getCurrentIp() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        return sharedPreferences.getString(pref_tv_current_ip, "");
    }

    public String getCurrentMac() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        return sharedPreferences.getString(pref_tv_current_mac, "");
    }

    public boolean getCurrentFrameSupport() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(pref_tv_current_frameSupport, false);
    }

    /**
     * Serializes the whole list and replaces any earlier list. Nothing is merged.
     */
    public void setDevices(List<str_tv> list) {
        Gson gson = new Gson();
        SharedPreferences sharedPreferences = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(pref_devices, gson.toJson(list));
        editor.apply();
    }

    /**
     * Returns a new empty list when nothing was saved yet.
     */
    public List<str_tv> getDevices() {
        Gson gson = new Gson();
        SharedPreferences sharedPreferences = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        String json = sharedPreferences.getString(pref_devices, null);
        if (json == null) return new ArrayList<>();
        Type type = new TypeToken<List<str_tv>>() {
        }.getType();
        return gson.fromJson(json, type);
    }

    /**
     * The id and the flag are written under separate keys in one batch.
     */
    public void setAppPower(long id, boolean customise) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(pref_app_power + "_id", id);
        editor.putBoolean(pref_app_power, customise);
        editor.apply();
    }

    public boolean getAppPower() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(pref_app_power, false);
    }

    /**
     * Each id gets its own file named id + "pref_cache_app.dat", e.g. "tv1" gives
     * "tv1pref_cache_app.dat". A null list stores null, which removes the key, so getApps for that
     * id goes back to an empty list. Failures are printed and ignored.
     */
    public void setApps(String id, List<str_app_data_item> list) {
        try {
            Gson gson = new Gson();
            SharedPreferences sharedPreferences = context.getSharedPreferences(id + pref_cache_app, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(pref_apps, list == null ? null : gson.toJson(list));
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads only the file for this id. An absent or removed entry gives a new empty list.
     */
    public List<str_app_data_item> getApps(String id) {
        Gson gson = new Gson();
        SharedPreferences sharedPreferences = context.getSharedPreferences(id + pref_cache_app, Context.MODE_PRIVATE);
        String json = sharedPreferences.getString(pref_apps, null);
        if (json == null) return new ArrayList<>();
        Type type = new TypeToken<List<str_app_data_item>>() {
        }.getType();
        return gson.fromJson(json, type);
    }

}
