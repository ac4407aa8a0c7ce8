package com.elvitec.remotetvs.adapter;

import android.app.Activity;

import com.connectsdk.samsung.struct.str_tv;

import java.util.List;

/**
 * The TVs the wizard found, by name; a tap chooses one.
 */
public abstract class AdapterTutorialDevices extends AdapterTutorialList<str_tv> {

    public AdapterTutorialDevices(Activity activity, List<str_tv> items) {
        super(items);
    }

    @Override
    String name(str_tv tv) {
        return tv.getName();
    }
}
