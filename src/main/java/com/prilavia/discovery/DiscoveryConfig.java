package com.prilavia.discovery;

import com.prilavia.root.RootConfig;

/**
 * Provides access to discovery configurations.
 */
public abstract class DiscoveryConfig extends RootConfig {

    /**
     * Used as the key by both getConfig and flushConfig. Both must use the same key for a flush to
     * affect later reads.
     */
    public final static String PACKAGE_NAME = "nv.discovery";

    /**
     * Returns the discovery configuration.
     * 
     * @return the discovery configuration.
     */
    public static RootConfig.ObjectConfig getConfig() {
        return getObjectConfig(PACKAGE_NAME);
    }

    /**
     * Flushes the cached value of the discovery configuration. This is can be used to ensure changes to the underlying
     * configuration object are properly reflected by a call to getConfig()
     */
    public static void flushConfig() {
        flushObjectConfig(PACKAGE_NAME);
    }
}
