/*
 * Base for discovery providers that keeps a name and a Properties object. createCache rejects a
 * null descriptor with IllegalArgumentException before handing the descriptor and flags to the
 * subclass's doCreateCache.
 */
package com.prilavia.discovery.impl;

import com.prilavia.discovery.DiscoveryObject;
import com.prilavia.discovery.EDiscoveryException;
import com.prilavia.discovery.IDiscoveryCache;
import com.prilavia.discovery.IDiscoveryProvider;
import com.prilavia.util.UtlAddressDescriptor;

import java.util.Properties;

public abstract class DiscoveryProviderBase extends DiscoveryObject implements IDiscoveryProvider {

	protected final String name;
	protected final Properties props;
	
	protected DiscoveryProviderBase(String name, Properties props) {
		this.name = name;
		this.props = props;
	}
	
	@Override
	public final String getName() {
		return name;
	}
	
	@Override
	public final IDiscoveryCache createCache(UtlAddressDescriptor descriptor, int flags) throws EDiscoveryException {
		if (descriptor == null) {
			throw new IllegalArgumentException("descriptor cannot be null");
		}
		return doCreateCache(descriptor, flags);
	}
	
	/**
	 * Subclass hook; when called through createCache, descriptor is never null.
	 */
	protected abstract IDiscoveryCache doCreateCache(UtlAddressDescriptor descriptor, int flags) throws EDiscoveryException;
}
