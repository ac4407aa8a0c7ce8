/*
 * Holds one TV. It is filled either from the TV's JSON description or from discovery values
 * through the second constructor. Beside that data it carries the app's own fields: address,
 * Samsung flag, saved-list id and room. The nested str_device keeps the model and capability
 * flags. Its ip starts out equal to the outer ip.
 */
package com.connectsdk.samsung.struct;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A TV as GET http://ip:8001/api/v2/ describes it, plus what the app keeps beside it: its address,
 * whether it answered as a Samsung TV, its place in the saved list and its room.
 */
public class str_tv implements Serializable {
    private str_device device;
    /**
     * Apart from id and name, these fields get values only from the TV's answer; no code here sets
     * them.
     */
    private String id, name, type, uri, version, remote;
    /**
     * Has no setter, so it stays null unless the TV's answer supplies it.
     */
    private String isSupport;
    private String ip;
    private boolean isSamsung;
    /**
     * Both stay 0 until the setters are called. A new TV therefore reads as list id 0 and room 0.
     */
    private long deviceListId;
    private int roomId;

    /**
     * Both ip fields are set here so that a TV with no answer yet still reports its address
     * through getDevice().getIp().
     */
    public str_tv(boolean isSamsung, String ip) {
        this.isSamsung = isSamsung;
        this.ip = ip;
        this.device = new str_device();
        this.device.ip = ip;
    }

    /**
     * A TV known from discovery only: its description gives the id, names and model.
     */
    public str_tv(boolean isSamsung, String ip, String id, String friendlyName, String modelName, String modelNumber) {
        // Runs the first constructor, so device already exists when its fields are filled below.
        this(isSamsung, ip);
        this.id = id;
        this.name = friendlyName;
        // The id and friendly name are written both here and in device, so the same values come
        // back through either getter.
        device.id = id;
        device.name = friendlyName;
        device.modelName = modelName;
        device.model = modelNumber;
    }

    public str_device getDevice() {
        return device;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIp() {
        return ip;
    }

    /**
     * Changes only the outer ip and flag. device.ip keeps its old value unless getDevice().setIp
     * is also called.
     */
    public void setIp(boolean isSamsung, String ip) {
        this.isSamsung = isSamsung;
        this.ip = ip;
    }

    public boolean isSamsung() {
        return isSamsung;
    }

    public String getIsSupport() {
        return isSupport;
    }

    public long getDeviceListId() {
        return deviceListId;
    }

    public void setDeviceListId(long deviceListId) {
        this.deviceListId = deviceListId;
    }

    public int getRoomId() {
        return roomId;
    }

    public void setRoomId(int roomId) {
        this.roomId = roomId;
    }

    @NonNull
    @Override
    public String toString() {
        // device is checked for null because an instance that was not built through these
        // constructors may have none.
        return "str_tv{id=" + id + ", name=" + name + ", ip=" + ip + ", samsung=" + isSamsung
                + ", model=" + (device == null ? null : device.modelName) + "}";
    }

    /**
     * The "device" object of the TV's answer.
     */
    public static class str_device implements Serializable {
        private String id, name, modelName, model, wifiMac, ip, countryCode;
        /**
         * Maps the capitalised JSON keys onto these fields. A key that is missing leaves the flag
         * false.
         */
        @SerializedName("TokenAuthSupport")
        private boolean tokenAuthSupport;
        @SerializedName("FrameTVSupport")
        private boolean frameTVSupport;
        @SerializedName("VoiceSupport")
        private boolean voiceSupport;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getModelName() {
            return modelName;
        }

        public String getModel() {
            return model;
        }

        public String getWifiMac() {
            return wifiMac;
        }

        public String getIp() {
            return ip;
        }

        public void setIp(String ip) {
            this.ip = ip;
        }

        public String getCountryCode() {
            return countryCode;
        }

        public boolean isTokenAuthSupport() {
            return tokenAuthSupport;
        }

        public boolean isFrameTVSupport() {
            return frameTVSupport;
        }

        public boolean isVoiceSupport() {
            return voiceSupport;
        }
    }
}
