/*
 * Stores this app's settings and TV state in Android SharedPreferences and reads them back with
 * fixed defaults. Most values live in one file, pref.dat, fetched from the context on every call.
 * Each TV's app lists live in their own file, named by the TV id plus pref_cache_app.dat, and the
 * current TV's name serves as that id. Lists and objects are kept as Gson JSON strings. Every
 * write uses apply, which updates the in-memory values at once and writes to disk in the
 * background, so a read right after a write sees the new value.
 */
package com.elvitec.remotetvs.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.connectsdk.samsung.struct.str_app_data_item;
import com.connectsdk.samsung.struct.str_tv;
import com.elvitec.remotetvs.R;
import com.elvitec.remotetvs.struct.str_room;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class Preferences {

    /**
     * Values for setTizen; TIZEN_UNKNOWN is also what getTizen returns before anything is stored.
     */
    public static final int TIZEN_UNKNOWN = 0;
    public static final int TIZEN_2016_2019 = 1;
    public static final int TIZEN_2020 = 2;

    private final String pref_file = "pref.dat";
    /**
     * A suffix, not a whole name: the TV id is put before it to form the per-TV file name.
     */
    private final String pref_cache_app = "pref_cache_app.dat";

    private final String pref_premium_customise = "pref_premium_customise", pref_tizen = "pref_tizen";

    private final String pref_tv_device_name = "pref_tv_device_name";
    /**
     * A prefix: the TV's IP is appended for the single token, and "_session" or "_key" follow the
     * IP for the session pair.
     */
    private final String pref_tv_token = "pref_tv_token_";
    private final String pref_tv_default = "pref_tv_default", pref_tv_default_ip = "pref_tv_default_ip", pref_tv_default_mac = "pref_tv_default_mac", pref_tv_default_time = "pref_tv_default_time";
    private final String pref_tv_current = "pref_tv_current", pref_tv_current_ip = "pref_tv_current_ip", pref_tv_current_mac = "pref_tv_current_mac";
    private final String pref_tv_current_frameSupport = "pref_tv_current_frameSupport", pref_tv_current_VoiceSupport = "pref_tv_current_VoiceSupport";

    private final String pref_app_power = "pref_app_power";

    /**
     * Stored data is found only by these exact strings; changing one leaves old values unread and
     * the getters fall back to their defaults.
     */
    private final String pref_devices = "pref_devices1";
    private final String pref_apps = "pref_appsV2";

    private final String pref_consent_status = "pref_consent_status", pref_login_token = "pref_login_token";
    private final String pref_launch_count = "pref_launch_count", pref_screen_mode = "pref_screen_mode";
    private final String pref_debug = "pref_debug", pref_haptic = "pref_haptic";
    private final String pref_theme = "pref_theme", pref_theme_auto = "pref_theme_auto";
    private final String pref_cur_vol = "pref_cur_vol", pref_cur_mute = "pref_cur_mute", pref_api_works = "pref_api_works";
    private final String pref_device_tmp = "pref_device_tmp", pref_rooms = "pref_rooms";
    private final String pref_tv_sleep = "pref_tv_sleep", pref_tv_sleep_uuid = "pref_tv_sleep_uuid", pref_tv_sleep_ip = "pref_tv_sleep_ip", pref_tv_sleep_mac = "pref_tv_sleep_mac";
    private final String pref_widget_mode = "pref_widget_mode";
    private final String pref_apps_hot = "pref_apps_hot", pref_apps_loading = "pref_apps_loading", pref_apps_loading_user = "pref_apps_loading_user";
    private final String pref_worker_active = "pref_worker_active", pref_worker_state = "pref_worker_state";

    public final Context context;

    public Preferences(Context context) {
        this.context = context;
    }

    public void setPremium(boolean premium) {
        // getPremium reads the same key from the same file and gives false until this has run.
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
     * Writes only the single token; the session and key from the other overload stay as they are,
     * and each set is read by its own getters.
     */
    public void setToken(String ip, String token) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(pref_tv_token + ip, token);
        editor.apply();
    }

    /**
     * Session and key are written in one edit, so they change together.
     */
    public void setToken(String ip, String session, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(pref_tv_token + ip + "_session", session);
        editor.putString(pref_tv_token + ip + "_key", key);
        editor.apply();
    }

    /**
     * Returns "" for an IP that has no token stored.
     */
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

    public void setDefault(String name, String ip, String mac, long time) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(pref_tv_default, name);
        editor.putString(pref_tv_default_ip, ip);
        editor.putString(pref_tv_default_mac, mac);
        // time is stored as given; the three-argument overload passes the current time in
        // milliseconds.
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
        // 0 when no default TV was ever stored.
        return sharedPreferences.getLong(pref_tv_default_time, 0L);
    }

    /**
     * Writes the current TV and both support flags; the three-argument overload leaves the flags
     * alone.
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

    public void setDevices(List<str_tv> list) {
        Gson gson = new Gson();
        SharedPreferences sharedPreferences = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The whole list is replaced as one JSON string; there is no per-item update.
        editor.putString(pref_devices, gson.toJson(list));
        editor.apply();
    }

    public List<str_tv> getDevices() {
        Gson gson = new Gson();
        SharedPreferences sharedPreferences = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        String json = sharedPreferences.getString(pref_devices, null);
        // Never stored yields a new empty list rather than null.
        if (json == null) return new ArrayList<>();
        Type type = new TypeToken<List<str_tv>>() {
        }.getType();
        return gson.fromJson(json, type);
    }

    /**
     * The id and the flag have separate keys; setTvOn writes the same flag key, so whichever runs
     * last decides what getAppPower returns.
     */
    public void setAppPower(long id, boolean customise) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(pref_app_power + "_id", id);
        editor.putBoolean(pref_app_power, customise);
        editor.apply();
    }

    /**
     * Whether the TV answers, leaving its list id as it is.
     */
    public void setTvOn(boolean on) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean(pref_app_power, on).apply();
    }

    public boolean getAppPower() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(pref_app_power, false);
    }

    public void setApps(String id, List<str_app_data_item> list) {
        try {
            Gson gson = new Gson();
            SharedPreferences sharedPreferences = context.getSharedPreferences(id + pref_cache_app, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // A null list stores null, which SharedPreferences treats as removing the key, so
            // getApps then returns an empty list; errors are printed, not thrown.
            editor.putString(pref_apps, list == null ? null : gson.toJson(list));
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<str_app_data_item> getApps(String id) {
        Gson gson = new Gson();
        // Reads the file of the given TV id, so different TVs never share an app cache.
        SharedPreferences sharedPreferences = context.getSharedPreferences(id + pref_cache_app, Context.MODE_PRIVATE);
        String json = sharedPreferences.getString(pref_apps, null);
        if (json == null) return new ArrayList<>();
        Type type = new TypeToken<List<str_app_data_item>>() {
        }.getType();
        return gson.fromJson(json, type);
    }

    /**
     * The main file, looked up afresh on each call like the methods above.
     */
    private SharedPreferences file() {
        return context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
    }

    /**
     * The user's answer to the ad consent form; 0 and 2 ask for non-personalised ads.
     */
    public int getConsentStatus() {
        return file().getInt(pref_consent_status, 0);
    }

    public void setLoginToken(String token) {
        file().edit().putString(pref_login_token, token).apply();
    }

    /**
     * Adds to the number of starts.
     */
    public void setLaunchCount(int count) {
        // Reads then writes the sum: a stored 3 with count 1 becomes 4, and a negative count
        // subtracts.
        file().edit().putInt(pref_launch_count, file().getInt(pref_launch_count, 0) + count).apply();
    }

    public void setScreenMode(int mode) {
        file().edit().putInt(pref_screen_mode, mode).apply();
    }

    /**
     * Whether logging to files is on.
     */
    public boolean getDebug() {
        return file().getBoolean(pref_debug, false);
    }

    public void setDebug(boolean debug) {
        file().edit().putBoolean(pref_debug, debug).apply();
    }

    public boolean getHaptic() {
        return file().getBoolean(pref_haptic, true);
    }

    public void setHaptic(boolean haptic) {
        file().edit().putBoolean(pref_haptic, haptic).apply();
    }

    /**
     * 1 light, 2 dark.
     */
    public int getTheme() {
        return file().getInt(pref_theme, 1);
    }

    public void setTheme(int theme) {
        file().edit().putInt(pref_theme, theme).apply();
    }

    /**
     * Whether the theme follows the system's.
     */
    public boolean getThemeAuto() {
        return file().getBoolean(pref_theme_auto, false);
    }

    public void setThemeAuto(boolean auto) {
        file().edit().putBoolean(pref_theme_auto, auto).apply();
    }

    /**
     * The night mode from what the settings store: 4 (the system's) while the theme follows the
     * system, else the theme, 1 light or 2 dark.
     */
    public int getNightModeSetting() {
        // With auto on this is 4 whatever the theme; with auto off and theme 2 it is 2.
        return getThemeAuto() ? 4 : getTheme();
    }

    public float getCurVolume() {
        return file().getFloat(pref_cur_vol, 0f);
    }

    public void setCurVolume(Float volume) {
        // volume is unboxed, so a null throws NullPointerException.
        file().edit().putFloat(pref_cur_vol, volume).apply();
    }

    public boolean getCurMute() {
        return file().getBoolean(pref_cur_mute, false);
    }

    public void setCurMute(Boolean mute) {
        // mute is unboxed, so a null throws NullPointerException.
        file().edit().putBoolean(pref_cur_mute, mute).apply();
    }

    public void setApiWorks(boolean works) {
        file().edit().putBoolean(pref_api_works, works).apply();
    }

    /**
     * The current TV's id, address and MAC, leaving its support flags as they are.
     */
    public void setCurrent(String name, String ip, String mac) {
        file().edit().putString(pref_tv_current, name).putString(pref_tv_current_ip, ip).putString(pref_tv_current_mac, mac).apply();
    }

    /**
     * Makes the TV the default, stamped now.
     */
    public void setDefault(String name, String ip, String mac) {
        setDefault(name, ip, mac, System.currentTimeMillis());
    }

    /**
     * The apps of the current TV.
     */
    public List<str_app_data_item> getApps() {
        // Uses the current TV's name as the cache id, so the result follows whatever setCurrent
        // stored last.
        return getApps(getCurrent());
    }

    public void setApps(List<str_app_data_item> list) {
        setApps(getCurrent(), list);
    }

    /**
     * The most used apps of a TV, kept beside its full list.
     */
    public void saveHotApps(String id, List<str_app_data_item> list) {
        // Same per-TV file as setApps but its own key, so the full list is left intact; a null
        // list removes the hot list.
        context.getSharedPreferences(id + pref_cache_app, Context.MODE_PRIVATE).edit()
                .putString(pref_apps_hot, list == null ? null : new Gson().toJson(list)).apply();
    }

    /**
     * The stored apps of the current TV as JSON, read back by getSavedApps.
     */
    public String getSavedAppsKey() {
        return new Gson().toJson(getApps());
    }

    public List<str_app_data_item> getSavedApps(String json) {
        List<str_app_data_item> list = new Gson().fromJson(json, new TypeToken<List<str_app_data_item>>() {
        }.getType());
        // Gson gives null for a JSON null or an empty string; that case becomes an empty list.
        return list == null ? new ArrayList<>() : list;
    }

    /**
     * Whether an app list is being loaded, and whether the user asked for it.
     */
    public void setAppsLoading(boolean loading, boolean fromUser) {
        // Both flags go in one edit, so they are written together.
        file().edit().putBoolean(pref_apps_loading, loading).putBoolean(pref_apps_loading_user, fromUser).apply();
    }

    /**
     * The saved TVs as JSON, "" when there are none.
     */
    public String getTvList() {
        List<str_tv> list = getDevices();
        return list.isEmpty() ? "" : new Gson().toJson(list);
    }

    /**
     * The TV being edited in the settings, or null.
     */
    public str_tv getDeviceTmp() {
        String json = file().getString(pref_device_tmp, null);
        // Null when nothing is stored; setDeviceTmp(null) removes the key and so clears it.
        return json == null ? null : new Gson().fromJson(json, str_tv.class);
    }

    public void setDeviceTmp(str_tv device) {
        file().edit().putString(pref_device_tmp, device == null ? null : new Gson().toJson(device)).apply();
    }

    /**
     * Every room, deleted ones included. Before any change these are the rooms of R.array.rooms,
     * ids 1 and up.
     */
    public List<str_room> getRooms() {
        String json = file().getString(pref_rooms, null);
        // Nothing stored: builds default rooms with ids 1 up to the array's length and null names,
        // without saving them, so an array of four entries gives ids 1 to 4. The first addRoom or
        // removeRoom saves them.
        if (json == null) {
            List<str_room> rooms = new ArrayList<>();
            int count = context.getResources().getStringArray(R.array.rooms).length;
            for (int i = 1; i <= count; i++) rooms.add(new str_room(i, null));
            return rooms;
        }
        // Each call returns a fresh list, so changes to it persist only through setRooms.
        return new Gson().fromJson(json, new TypeToken<List<str_room>>() {
        }.getType());
    }

    private void setRooms(List<str_room> rooms) {
        file().edit().putString(pref_rooms, new Gson().toJson(rooms)).apply();
    }

    /**
     * The rooms that are not deleted.
     */
    public List<str_room> getRoomsActive() {
        List<str_room> active = new ArrayList<>();
        for (str_room room : getRooms()) {
            // Keeps the order of getRooms.
            if (room.isActive()) active.add(room);
        }
        return active;
    }

    public void addRoom(String name) {
        List<str_room> rooms = getRooms();
        int id = 0;
        // Takes the highest id so far, deleted rooms included, so ids are never reused: with ids 1
        // to 4 and room 4 deleted, the new room gets 5.
        for (str_room room : rooms) id = Math.max(id, room.getId());
        rooms.add(new str_room(id + 1, name));
        setRooms(rooms);
    }

    public void removeRoom(str_room room) {
        List<str_room> rooms = getRooms();
        for (str_room r : rooms) {
            // Rooms are matched by id and marked inactive, not removed, so ids stay unique; an
            // unknown id changes nothing but still saves the list.
            if (r.getId() == room.getId()) r.setActive(false);
        }
        setRooms(rooms);
    }

    /**
     * The TV the sleep timer switches off: whether the timer is on, and the TV's id, address and
     * MAC.
     */
    public void setSleepMode(boolean on, String uuid, String ip, String mac) {
        // All four values are written in one edit.
        file().edit().putBoolean(pref_tv_sleep, on).putString(pref_tv_sleep_uuid, uuid)
                .putString(pref_tv_sleep_ip, ip).putString(pref_tv_sleep_mac, mac).apply();
    }

    public boolean getSleepMode() {
        return file().getBoolean(pref_tv_sleep, false);
    }

    public String getSleepModeUuid() {
        // "" when never set.
        return file().getString(pref_tv_sleep_uuid, "");
    }

    /**
     * The widgets' panel: 1 main, 2 numpad, 3 colour keys, 4 premium.
     */
    public void setMainMode(int mode) {
        file().edit().putInt(pref_widget_mode, mode).apply();
    }

    public void setWorkerActive(boolean active) {
        file().edit().putBoolean(pref_worker_active, active).apply();
    }

    public boolean getWorkerActive() {
        return file().getBoolean(pref_worker_active, false);
    }

    public void setWorkerState(int state) {
        file().edit().putInt(pref_worker_state, state).apply();
    }

}
