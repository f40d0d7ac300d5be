/*
 * A discovery cache whose open, broadcast and close hooks do nothing, so doBroadcast discards each
 * packet it gets. All other behavior comes from DiscoveryCacheBase.
 */
package com.prilavia.discovery.impl.local;

import com.prilavia.discovery.EDiscoveryException;
import com.prilavia.discovery.impl.DiscoveryCacheBase;
import com.prilavia.pkt.PktPacket;
import com.prilavia.util.UtlAddressDescriptor;

final class LocalDiscoveryCache extends DiscoveryCacheBase {
	
	LocalDiscoveryCache(
		UtlAddressDescriptor descriptor,
		int flags
	) throws EDiscoveryException {
		super(descriptor, flags);
	}

	@Override
	protected final void doOpen() throws EDiscoveryException {}

	@Override
	protected final void doBroadcast(PktPacket packet) throws EDiscoveryException {}

	@Override
	protected final void doClose() {}
}
