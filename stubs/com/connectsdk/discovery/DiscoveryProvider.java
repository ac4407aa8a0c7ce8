/*
 * Stand-in for Connect SDK (com.connectsdk), which no registry serves here: only the members the
 * app calls. A way of finding devices on the network; it reports each service it finds.
 */
package com.connectsdk.discovery;

import com.connectsdk.service.config.ServiceDescription;

public interface DiscoveryProvider {
    void addFilter(String searchTarget);

    void start(Listener listener);

    void stop();

    interface Listener {
        void onServiceFound(ServiceDescription description);
    }
}
