package com.connectsdk.samsung.struct;

import java.util.Objects;

/**
 * An app icon: the path the TV knows it by and the image, base64 encoded as ed.apps.icon sends it.
 * Two entries are equal when they name the same app or path.
 */
public class str_app_icon_data {
    private String id;
    private String iconPath;
    private String imageBase64;
    private byte[] iconData;

    public str_app_icon_data(String id, String imageBase64) {
        this.id = id;
        this.imageBase64 = imageBase64;
    }

    public String getId() {
        return id;
    }

    public String getIconPath() {
        return iconPath;
    }

    public String getImageBase64() {
        return imageBase64;
    }

    public void setBase64(String imageBase64) {
        this.imageBase64 = imageBase64;
    }

    public byte[] getIconData() {
        return iconData;
    }

    public void setIconData(byte[] iconData) {
        this.iconData = iconData;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof str_app_icon_data)) return false;
        str_app_icon_data that = (str_app_icon_data) o;
        return Objects.equals(id, that.id) && Objects.equals(iconPath, that.iconPath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, iconPath);
    }
}
