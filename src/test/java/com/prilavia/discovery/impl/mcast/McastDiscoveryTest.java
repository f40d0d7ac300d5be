/*
 * Runs two multicast caches, A and B, in one JVM on the same group and checks what B sees of A.
 * open builds each cache from one shared descriptor plus a member name and init wait, and only B's
 * handler records events as strings. waitFor polls those until an expected event shows up or ten
 * seconds pass. The tests cover a solicitation answered while B opens, remote adds and removals,
 * removals on A's close, expiry once ageing resumes, and refusal of bad group addresses.
 */
package com.prilavia.discovery.impl.mcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import com.prilavia.discovery.DiscoveryCacheEvents;
import com.prilavia.discovery.DiscoveryCacheFactory;
import com.prilavia.discovery.EDiscoveryException;
import com.prilavia.discovery.IDiscoveryCache;
import com.prilavia.discovery.IDiscoveryEntity;
import com.prilavia.discovery.impl.DiscoveryCacheBase;
import com.prilavia.emx.EEmxNwLnkInetAddrFormatException;
import com.prilavia.util.UtlAddressDescriptor;

/**
 * Two multicast caches in one JVM; run inside the private network namespace of test.sh.
 */
public class McastDiscoveryTest {

    /**
     * Both caches share this group and local interface; memberName and initWaitTime are appended
     * per cache in open.
     */
    private final static String DESCRIPTOR = "mcast://224.0.1.201:4091&localIfAddr=127.0.0.1&maxEntityAge=3&maxEsaLoss=3";

    /** Events that B reports, as "ADD type/name" or "REMOVE type/name cause" */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private IDiscoveryCache open(String member, int initWaitTime) throws EDiscoveryException {
        IDiscoveryCache cache = DiscoveryCacheFactory.getInstance().createCache(DESCRIPTOR + "&memberName=" + member + "&initWaitTime=" + initWaitTime);
        cache.addEventHandler((c, id, data) -> {
            // Only B records, so events shows one side's view and is shared across the caches of a
            // test.
            if (!member.equals("B")) {
                return;
            }
            if (id == DiscoveryCacheEvents.EVENT_ENTITY_ADD) {
                IDiscoveryEntity entity = ((DiscoveryCacheEvents.DiscoveryCacheAddEventData) data).newEntity;
                events.add("ADD " + entity.getType() + "/" + entity.getName());
            }
            else {
                DiscoveryCacheEvents.DiscoveryCacheRemoveEventData remove = (DiscoveryCacheEvents.DiscoveryCacheRemoveEventData) data;
                events.add("REMOVE " + remove.removedEntity.getType() + "/" + remove.removedEntity.getName() + " " + remove.cause);
            }
        });
        return cache;
    }

    private static void add(IDiscoveryCache cache, String name, String descriptor) {
        cache.add("svc", name, Collections.singletonList(UtlAddressDescriptor.parse(descriptor, null)));
    }

    private void waitForEvent(String event) throws InterruptedException {
        waitFor(() -> events.contains(event), event);
    }

    /**
     * Checks every 50 ms; fail throws an AssertionError once 10000 ms have passed, which ends the
     * loop.
     */
    private static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    @Test
    public void entitiesAddedAndRemovedInOneCacheAreSeenByTheOther() throws Exception {
        IDiscoveryCache a = open("A", 0);
        IDiscoveryCache b = null;
        try {
            add(a, "early", "tcp://localhost:8000");
            // B opens with initWaitTime 1 after early already exists, and get is checked right
            // after open without waiting for an event.
            b = open("B", 1);
            assertNotNull("the solicitation is answered while B opens", b.get("svc", "early"));

            a.remove(a.get("svc", "early"));
            add(a, "a", "tcp://localhost:9000&x=1");
            waitForEvent("ADD svc/a");
            IDiscoveryEntity entity = b.get("svc", "a");
            assertTrue(entity.wasDiscovered());
            assertEquals("A", entity.getOwner());
            assertEquals(a.get("svc", "a").getHost(), entity.getHost());
            assertEquals(a.get("svc", "a").getInstance(), entity.getInstance());
            // toString lists properties in name order; with only x=1 the descriptor comes back as
            // it was written.
            assertEquals("tcp://localhost:9000&x=1", entity.getAddressDescriptors().get(0).toString());
            // This removal is checked without waiting: the test relies on it having reached B
            // before ADD svc/a did.
            assertTrue(events.contains("REMOVE svc/early ExplicitRemote"));

            add(a, "b", "tcp://localhost:9001");
            waitForEvent("ADD svc/b");
            a.remove("svc", "a");
            waitForEvent("REMOVE svc/a ExplicitRemote");
            // Closing A makes B drop its remaining entity b with cause ExplicitRemote, leaving B
            // empty.
            a.close();
            waitForEvent("REMOVE svc/b ExplicitRemote");
            assertEquals(0, b.size());
        }
        finally {
            a.close();
            if (b != null) {
                b.close();
            }
        }
    }

    @Test
    public void entitiesExpireOnceTheirEsasStopUnlessAgeingIsSuspended() throws Exception {
        IDiscoveryCache a = open("A", 0);
        IDiscoveryCache b = open("B", 0);
        try {
            add(a, "x", "tcp://localhost:9000");
            waitForEvent("ADD svc/x");
            // While B's ageing is suspended, A is given setNumEsatoLose(Integer.MAX_VALUE); the
            // entity then stays in B until resumeAgeing, after which it is removed with cause
            // Expired.
            b.suspendAgeing();
            ((DiscoveryCacheBase) a).setNumEsatoLose(Integer.MAX_VALUE);
            Thread.sleep(200);
            // The age read after 200 ms must be unchanged 1500 ms later while ageing is suspended.
            short age = b.get("svc", "x").getAge();
            Thread.sleep(1500);
            assertEquals("no ageing while suspended", age, b.get("svc", "x").getAge());
            b.resumeAgeing();
            waitForEvent("REMOVE svc/x Expired");
            assertEquals(null, b.get("svc", "x"));
        }
        finally {
            a.close();
            b.close();
        }
    }

    @Test
    public void aGroupAddressThatIsNotMulticastOrMalformedIsRefused() {
        try {
            DiscoveryCacheFactory.getInstance().createCache("mcast://127.0.0.1:4091&localIfAddr=127.0.0.1&initWaitTime=0");
            fail("not a multicast address");
        }
        catch (EDiscoveryException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("is not a multicast address"));
        }
        try {
            // An address that cannot be parsed fails with the address format exception as the
            // cause.
            DiscoveryCacheFactory.getInstance().createCache("mcast://nonsense&localIfAddr=127.0.0.1&initWaitTime=0");
            fail("malformed address");
        }
        catch (EDiscoveryException e) {
            assertTrue(e.toString(), e.getCause() instanceof EEmxNwLnkInetAddrFormatException);
        }
    }
}
