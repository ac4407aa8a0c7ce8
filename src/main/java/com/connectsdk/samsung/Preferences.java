/*
 * Keeps the socket's connection flags and each TV's H/J session in one private SharedPreferences
 * file, which get() looks up again on every call. Each per-TV value is stored under a fixed prefix
 * with the TV id appended, so every TV keeps its own AES key, session id and DUID. All writes use
 * apply(): the new value is readable at once, and it reaches disk later.
 */
package com.connectsdk.samsung;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The socket's own store: whether a connection is open or being made, and the H/J session of each
 * TV (AES key, session id and DUID). Missing keys read as false or "".
 */
public class Preferences {

    private final String pref_file = "pref_ws.dat";
    private final String pref_connect = "pref_connect", pref_hold = "pref_hold";
    /**
     * Each prefix ends in an underscore before the id is joined on; for example, tvId "abc" gives
     * the key "pref_aes_key_abc".
     */
    private final String pref_aes_key = "pref_aes_key_", pref_session_id = "pref_session_id_", pref_duid = "pref_duid_";

    private final Context context;

    public Preferences(Context context) {
        this.context = context;
    }

    /**
     * Nothing is cached here, so the stored Context must stay usable for as long as this object is
     * used.
     */
    private SharedPreferences get() {
        return context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
    }

    public void setConnect(boolean connect) {
        get().edit().putBoolean(pref_connect, connect).apply();
    }

    public boolean getConnect() {
        return get().getBoolean(pref_connect, false);
    }

    public void setHold(boolean hold) {
        get().edit().putBoolean(pref_hold, hold).apply();
    }

    public boolean getHold() {
        return get().getBoolean(pref_hold, false);
    }

    /**
     * A null or empty tvId still builds a key, the bare prefix, and that key is shared by every
     * such call.
     */
    public void setAesKey(String tvId, String key) {
        get().edit().putString(pref_aes_key + tvId, key).apply();
    }

    public String getAesKey(String tvId) {
        return get().getString(pref_aes_key + tvId, "");
    }

    public void setSessionId(String tvId, String sessionId) {
        get().edit().putString(pref_session_id + tvId, sessionId).apply();
    }

    public String getSessionId(String tvId) {
        return get().getString(pref_session_id + tvId, "");
    }

    public void setDuid(String tvId, String duid) {
        get().edit().putString(pref_duid + tvId, duid).apply();
    }

    public String getDuid(String tvId) {
        return get().getString(pref_duid + tvId, "");
    }
}
