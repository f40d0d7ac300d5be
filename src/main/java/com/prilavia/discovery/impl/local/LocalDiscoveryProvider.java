/*
 * Provider of LocalDiscoveryCache instances. The constructor is private, so instances come only
 * from the static create. Each cache request builds a new cache from the given descriptor and
 * flags.
 */
package com.prilavia.discovery.impl.local;

import com.prilavia.discovery.EDiscoveryException;
import com.prilavia.discovery.IDiscoveryCache;
import com.prilavia.discovery.IDiscoveryProvider;
import com.prilavia.discovery.impl.DiscoveryProviderBase;
import com.prilavia.util.UtlAddressDescriptor;

import java.util.Properties;

/**
 * Provides locally scoped discovery caches that broadcast nothing.
 * 
 * <h2>Provider specific discovery add attributes</h2>
 * <ul>
 * <li>None</li>
 * </ul>
 */
public final class LocalDiscoveryProvider extends DiscoveryProviderBase {

	private LocalDiscoveryProvider(String name, Properties props) {
		super(name, props);
	}

	/**
	 * When reached through the base createCache, the descriptor has already been checked for null.
	 */
	@Override
	public final IDiscoveryCache doCreateCache(UtlAddressDescriptor descriptor, int flags) throws EDiscoveryException {
		return new LocalDiscoveryCache(descriptor, flags);
	}
	
	/**
	 * Static factory; the base class keeps the name and properties.
	 */
	public static final IDiscoveryProvider create(String name, Properties props) throws EDiscoveryException {
		return new LocalDiscoveryProvider(name, props);
	}
}
