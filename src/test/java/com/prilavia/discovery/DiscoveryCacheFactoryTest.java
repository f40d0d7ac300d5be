/*
 * Checks DiscoveryCacheFactory: a cache made with FLG_NO_AUTOOPEN refuses use until open, the
 * default cache is one instance that is replaced by a new empty one after the factory closes, and
 * a changed trace setting reaches DiscoveryObject tracers only after DiscoveryConfig.flushConfig.
 */
package com.prilavia.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;

import org.junit.Test;

import com.prilavia.util.UtlAddressDescriptor;

public class DiscoveryCacheFactoryTest {

    private final DiscoveryCacheFactory factory = DiscoveryCacheFactory.getInstance();

    @Test
    public void noAutoOpenLeavesTheCacheUnopenedUntilOpen() throws Exception {
        IDiscoveryCache cache = factory.createCache("local://n&initWaitTime=0", DiscoveryCacheFactory.FLG_NO_AUTOOPEN);
        try {
            cache.add("svc", "a", Collections.singletonList(UtlAddressDescriptor.parse("tcp://h:1", null)));
            fail("add before open");
        }
        catch (IllegalStateException e) {
            assertEquals("cache has not been opened", e.getMessage());
        }
        cache.open();
        cache.add("svc", "a", Collections.singletonList(UtlAddressDescriptor.parse("tcp://h:1", null)));
        assertEquals(1, cache.size());
        cache.close();
    }

    @Test
    public void defaultCacheComesFromTheSettingAndIsMadeAnewAfterClose() throws Exception {
        // test.sh's surefire run sets nv.discovery.descriptor
        assertEquals(System.getProperty("nv.discovery.descriptor"), DiscoveryCacheFactory.DEFAULT_CACHE_DESCRIPTOR);
        IDiscoveryCache cache = factory.getDefaultCache();
        IDiscoveryCache other = factory.createCache("local://o&initWaitTime=0");
        assertSame(cache, factory.getDefaultCache());
        assertTrue(factory.isDefaultCache(cache));
        assertFalse(factory.isDefaultCache(other));
        // Closing the factory closes the default cache and drops it, so the next getDefaultCache
        // builds a different, empty one.
        factory.close();
        assertTrue(cache.closed());
        assertFalse(factory.isDefaultCache(cache));
        IDiscoveryCache again = factory.getDefaultCache();
        assertNotSame(cache, again);
        assertEquals(0, again.size());
        factory.close();
        other.close();
    }

    @Test
    public void aFlushedTraceSettingReachesOnlyObjectsMadeAfterTheFlush() {
        // A local DiscoveryObject subclass whose only job is to expose the debug flag of the
        // tracer it was given.
        final class Probe extends DiscoveryObject {
            boolean debug() {
                return tracer.debug;
            }
        }
        // One object is made before the property is set, so the trace setting in force then is
        // what new objects keep seeing until the flush.
        new Probe();
        System.setProperty("nv.discovery.trace", "debug");
        try {
            assertFalse(new Probe().debug());
            DiscoveryConfig.flushConfig();
            assertTrue(new Probe().debug());
        }
        finally {
            // Clearing and flushing again returns later tests to the default trace level.
            System.clearProperty("nv.discovery.trace");
            DiscoveryConfig.flushConfig();
        }
    }
}
