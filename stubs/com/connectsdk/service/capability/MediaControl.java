/*
 * Stand-in for Connect SDK (com.connectsdk), which no registry serves here: only the members the
 * app calls. The play state of the media a device plays.
 */
package com.connectsdk.service.capability;

public interface MediaControl {
    enum PlayStateStatus {
        Unknown, Idle, Playing, Paused, Buffering, Finished
    }
}
