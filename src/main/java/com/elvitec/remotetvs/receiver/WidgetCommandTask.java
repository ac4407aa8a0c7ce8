package com.elvitec.remotetvs.receiver;

import android.content.Context;

import com.connectsdk.samsung.old.Command;
import com.elvitec.remotetvs.util.AppLauncher;

/**
 * Sends a widget key to the worker once it has been started.
 */
public class WidgetCommandTask implements Runnable {
    private final Context context;
    private final Command key;

    public WidgetCommandTask(Context context, Command key) {
        this.context = context;
        this.key = key;
    }

    @Override
    public void run() {
        AppLauncher.sendWidgetCommand(context, key);
    }
}
