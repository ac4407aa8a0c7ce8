package com.elvitec.remotetvs.activity;

import android.view.View;

/**
 * Takes clicks on a dialog's content, so they do not reach the dismiss area behind it.
 */
public class NoOpClickListener implements View.OnClickListener {
    private final int id;

    public NoOpClickListener(int id) {
        this.id = id;
    }

    @Override
    public void onClick(View v) {
    }
}
