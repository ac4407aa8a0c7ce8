package com.elvitec.remotetvs.activity;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

/**
 * Closes the dialog: its cancel button (2) and the area around it (3).
 */
public class DialogButtonListener implements View.OnClickListener {
    private final AlertDialog dialog;
    private final int id;

    public DialogButtonListener(AlertDialog dialog, int id) {
        this.dialog = dialog;
        this.id = id;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
