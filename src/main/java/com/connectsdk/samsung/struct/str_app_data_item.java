package com.connectsdk.samsung.struct;

import java.io.Serializable;

/**
 * An app installed on the TV, as ed.installedApp.get lists it, with its icon once fetched and
 * whether it is launched over HTTP instead of the socket.
 */
public class str_app_data_item implements Serializable {
    private String appId;
    private int app_type;
    private String icon;
    private String name;
    private int visible = 1;
    private String baseIcon;
    private boolean runHttp;

    public str_app_data_item(String appId, int appType, String icon, String name, boolean runHttp) {
        this.appId = appId;
        this.app_type = appType;
        this.icon = icon;
        this.name = name;
        this.runHttp = runHttp;
    }

    public String getAppId() {
        return appId;
    }

    public String get_id() {
        return appId;
    }

    public int getApp_type() {
        return app_type;
    }

    public String getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public int getVisible() {
        return visible;
    }

    public String getBaseIcon() {
        return baseIcon;
    }

    public void setBaseIcon(String baseIcon) {
        this.baseIcon = baseIcon;
    }

    public boolean isRunHttp() {
        return runHttp;
    }
}
