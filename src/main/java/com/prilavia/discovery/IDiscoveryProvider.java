package com.prilavia.discovery;

import com.prilavia.util.UtlAddressDescriptor;

/**
 * Besides this interface, implementations need a public static create(String, Properties) for the
 * registry to call. getName is the registry key.
 */
public interface IDiscoveryProvider {

    /**
     * 
     * @return The name of the discovery provider
     */
    String getName();

    /**
     * 
     * @param descriptor
     *            The parsed discovery descriptor
     * @param flags
     *            Cache creation flags
     * 
     * @return The created discovery cache
     * 
     * @throws EDiscoveryException
     *             On error
     */
    IDiscoveryCache createCache(UtlAddressDescriptor descriptor, int flags)
            throws EDiscoveryException;
}
