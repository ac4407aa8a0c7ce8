/*
 * Stand-in for Connect SDK (com.connectsdk), which no registry serves here: only the members the
 * app calls. A subscription to a device's events.
 */
package com.connectsdk.service.command;

public interface ServiceSubscription<T> {
    void unsubscribe();
}
