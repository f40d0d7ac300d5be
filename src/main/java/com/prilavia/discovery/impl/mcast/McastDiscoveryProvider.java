package com.prilavia.discovery.impl.mcast;

import com.prilavia.discovery.EDiscoveryException;
import com.prilavia.discovery.IDiscoveryCache;
import com.prilavia.discovery.IDiscoveryProvider;
import com.prilavia.discovery.impl.DiscoveryProviderBase;
import com.prilavia.util.UtlAddressDescriptor;

import java.util.Properties;

/**
 * Provider of McastDiscoveryCache instances, reachable only through the static create because the
 * constructor is private. Each cache request builds a new multicast cache from the descriptor and
 * flags.
 */
public final class McastDiscoveryProvider extends DiscoveryProviderBase {

	private McastDiscoveryProvider(String name, Properties props) {
		super(name, props);
	}

	@Override
	public final IDiscoveryCache doCreateCache(UtlAddressDescriptor descriptor, int flags) throws EDiscoveryException {
		return new McastDiscoveryCache(descriptor, flags);
	}
	
	/**
	 * Static factory; the base class keeps the name and properties.
	 */
	public static final IDiscoveryProvider create(String name, Properties props) throws EDiscoveryException {
		return new McastDiscoveryProvider(name, props);
	}
}
