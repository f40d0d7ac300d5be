/*
 * Checks the cache rules on a fresh local cache per test, with every event's data appended to
 * events so a test can inspect the last one. The cases cover removal of local entities,
 * displacement by a second add of the same type and name, re-adding one entity object, refusal of
 * cache calls from inside a handler, and rejection of bad arguments and of use after close.
 */
package com.prilavia.discovery.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.prilavia.discovery.DiscoveryCacheEvents.DiscoveryCacheAddEventData;
import com.prilavia.discovery.DiscoveryCacheEvents.DiscoveryCacheRemoveEventData;
import com.prilavia.discovery.DiscoveryCacheEvents.EntityRemovalCause;
import com.prilavia.discovery.DiscoveryCacheFactory;
import com.prilavia.discovery.IDiscoveryCache;
import com.prilavia.discovery.IDiscoveryEntity;
import com.prilavia.util.UtlAddressDescriptor;

/**
 * The cache rules, on a local cache.
 */
public class DiscoveryCacheBaseTest {

    private IDiscoveryCache cache;
    private final List<Object> events = new ArrayList<Object>();

    @Before
    public void open() throws Exception {
        cache = DiscoveryCacheFactory.getInstance().createCache("local://rules&initWaitTime=0");
        // The handler keeps only the event data; tests cast it to the add or remove data type they
        // expect.
        cache.addEventHandler((c, id, data) -> events.add(data));
    }

    @After
    public void close() {
        cache.close();
    }

    /**
     * Every helper add uses a single tcp descriptor, so entities differ only by type and name.
     */
    private void add(String type, String name) {
        cache.add(type, name, Collections.singletonList(UtlAddressDescriptor.parse("tcp://localhost:9000", null)));
    }

    private Object lastEvent() {
        return events.get(events.size() - 1);
    }

    @Test
    public void removedLocalEntitiesAreHidden() {
        add("svc", "a");
        IDiscoveryEntity entity = cache.get("svc", "a");
        assertSame(entity, cache.remove("svc", "a"));
        // A local removal is reported with cause ExplicitLocal, after which get, remove and
        // matches behave as if the entity were absent.
        assertSame(EntityRemovalCause.ExplicitLocal, ((DiscoveryCacheRemoveEventData) lastEvent()).cause);
        assertNull(cache.get("svc", "a"));
        assertNull(cache.remove("svc", "a"));
        assertFalse(cache.remove(entity));
        assertEquals(0, cache.size());
        assertTrue(cache.matches("svc", "*").isEmpty());
        add("svc", "a");
        // Re-adding after a removal reports no old entity, so the removed object is not treated as
        // displaced.
        assertNull("a removed entity is not displaced", ((DiscoveryCacheAddEventData) lastEvent()).oldEntity);
    }

    @Test
    public void addDisplacesAndRemoveOfAnEntityRemovesOnlyThatObject() {
        add("svc", "a");
        IDiscoveryEntity first = cache.get("svc", "a");
        add("svc", "a");
        IDiscoveryEntity second = cache.get("svc", "a");
        DiscoveryCacheAddEventData added = (DiscoveryCacheAddEventData) lastEvent();
        assertSame(first, added.oldEntity);
        assertSame(second, added.newEntity);
        // The second add displaced the first object, so removing that object is refused while the
        // same type and name still hold the second.
        assertFalse(cache.remove(first));
        assertSame(second, cache.get("svc", "a"));
        assertTrue(cache.remove(second));
        assertSame(second, ((DiscoveryCacheRemoveEventData) lastEvent()).removedEntity);
    }

    @Test
    public void addingAnEntityAgainKeepsItLive() {
        IDiscoveryEntity entity = cache.create("svc", "a", Collections.singletonList(UtlAddressDescriptor.parse("tcp://localhost:9000", null)));
        cache.add(entity);
        // Adding the same object twice keeps it in place, and after its removal it can be added
        // again, leaving one entry.
        cache.add(entity);
        assertSame("added twice", entity, cache.get("svc", "a"));
        assertTrue(cache.remove(entity));
        cache.add(entity);
        assertSame("added after its removal", entity, cache.get("svc", "a"));
        assertEquals(1, cache.size());
    }

    @Test
    public void aHandlerCannotCallTheCache() {
        List<Exception> refused = new ArrayList<Exception>();
        cache.addEventHandler((c, id, data) -> {
            try {
                c.get("svc", "a");
            }
            catch (IllegalStateException e) {
                refused.add(e);
            }
        });
        add("svc", "a");
        // One add fires one event, so exactly one call from the handler was refused.
        assertEquals(1, refused.size());
        assertEquals("cannot invoke this method from within an event handler", refused.get(0).getMessage());
    }

    @Test
    public void misuseIsRefused() {
        // A wildcard in the type, "..." as the name and a null type each raise
        // IllegalArgumentException, as does an empty descriptor list below.
        for (String[] typeAndName : new String[][] { { "sv*", "a" }, { "svc", "..." }, { null, "a" } }) {
            try {
                add(typeAndName[0], typeAndName[1]);
                fail(typeAndName[0] + "/" + typeAndName[1]);
            }
            catch (IllegalArgumentException e) {
                // expected
            }
        }
        try {
            cache.add("svc", "a", new ArrayList<UtlAddressDescriptor>());
            fail("no descriptors");
        }
        catch (IllegalArgumentException e) {
            // expected
        }
        cache.close();
        try {
            cache.get("svc", "a");
            fail("closed");
        }
        catch (IllegalStateException e) {
            assertEquals("cache is closed", e.getMessage());
        }
    }
}
