package com.elvitec.remotetvs.activity;

import android.content.Context;

import com.connectsdk.samsung.WebSocketSamsung;
import com.connectsdk.samsung.struct.str_app_data_item;
import com.connectsdk.samsung.struct.str_app_icon_data;
import com.connectsdk.samsung.struct.str_tv;
import com.elvitec.remotetvs.AppTv;
import com.elvitec.remotetvs.utils.Preferences;

import java.util.List;

/**
 * The wizard's socket to the chosen TV: it keeps the token the TV hands out, and once the TV
 * accepts the connection it saves the TV as the default and moves the wizard to its last page.
 */
public class TvConnectionManager extends WebSocketSamsung {
    private final ActivityTutorial owner;
    private final Preferences preferences;

    public TvConnectionManager(Context context, ActivityTutorial owner, boolean debug) {
        super(context, debug);
        this.owner = owner;
        this.preferences = ((AppTv) owner.getApplication()).getPreferences();
    }

    @Override
    public void onConnect(str_tv tv) {
        owner.saveDevice(tv);
        preferences.setDefault(tv.getId(), tv.getIp(), tv.getDevice().getWifiMac());
        if (!owner.isFinishing()) owner.lastPage();
    }

    @Override
    public void onDisconnect() {
    }

    @Override
    public void onApps(List<str_app_data_item> apps) {
    }

    @Override
    public void onAppIcon(str_app_icon_data icon) {
    }

    @Override
    public void onToken(String tvId, String token) {
        if (tvId != null && token != null) preferences.setToken(tvId, token);
    }

    @Override
    public void onVoiceEnable(String tvId, boolean enable) {
    }

    @Override
    public void onTouchEnable(String tvId, boolean enable) {
    }

    @Override
    public void onApiWorks(str_tv tv) {
    }
}
