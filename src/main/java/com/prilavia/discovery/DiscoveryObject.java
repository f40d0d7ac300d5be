package com.prilavia.discovery;

import com.prilavia.root.RootObject;

/**
 * Base of all discovery objects that need access to discovery configuration
 */
public abstract class DiscoveryObject extends RootObject {

    /**
     * Every discovery object is built with the discovery configuration, which supplies the
     * inherited tracer used by subclasses.
     */
    public DiscoveryObject() {
        super(DiscoveryConfig.getConfig());
    }

}
