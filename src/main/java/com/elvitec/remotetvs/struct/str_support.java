/*
 * Holds a TV's capability flags as strings, one per feature, exposed only through getters. The
 * fields are private and there are no setters or constructors. A plain new instance therefore
 * returns null from every getter, and values can only arrive by reflective filling such as JSON
 * deserialisation.
 */
package com.elvitec.remotetvs.struct;

public class str_support {
    private String DMP_DRM_PLAYREADY, DMP_DRM_WIDEVINE, DMP_available;
    private String remote_available, remote_fourDirections, remote_touchPad, remote_voiceControl;
    private String FrameTVSupport, ImeSyncedSupport, EDEN_available, TokenAuthSupport;

    public String getDMP_DRM_PLAYREADY() {
        return DMP_DRM_PLAYREADY;
    }

    public String getDMP_DRM_WIDEVINE() {
        return DMP_DRM_WIDEVINE;
    }

    public String getDMP_available() {
        return DMP_available;
    }

    public String getEDEN_available() {
        return EDEN_available;
    }

    public String getFrameTVSupport() {
        return FrameTVSupport;
    }

    public String getImeSyncedSupport() {
        return ImeSyncedSupport;
    }

    public String getTokenAuthSupport() {
        return TokenAuthSupport;
    }

    public String getRemote_available() {
        return remote_available;
    }

    public String getRemote_fourDirections() {
        return remote_fourDirections;
    }

    public String getRemote_touchPad() {
        return remote_touchPad;
    }

    public String getRemote_voiceControl() {
        return remote_voiceControl;
    }

}
