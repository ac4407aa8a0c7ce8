package com.elvitec.remotetvs.activity;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

/**
 * The VPN warning's buttons: 0 (OK) opens the VPN settings, 1 (HIDE) never shows the warning
 * again. Both close the dialog.
 */
public class VpnDialogListener implements View.OnClickListener {
    private final ActivityTutorial activity;
    private final AlertDialog dialog;
    private final int id;

    public VpnDialogListener(ActivityTutorial activity, AlertDialog dialog, int id) {
        this.activity = activity;
        this.dialog = dialog;
        this.id = id;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        if (id == 0) {
            activity.startActivity(new Intent(Settings.ACTION_VPN_SETTINGS));
        } else if (id == 1) {
            activity.getSharedPreferences("pref.dat", Context.MODE_PRIVATE).edit().putBoolean("pref_vpn_skip", true).apply();
        }
    }
}
