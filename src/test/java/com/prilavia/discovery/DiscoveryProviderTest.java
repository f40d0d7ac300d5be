/*
 * Exercises provider descriptors stored in a ConfigRepository and the DiscoveryProviderRegistry
 * that resolves a provider by name. The first test saves, loads, lists and deletes descriptors,
 * and shows that one entry without a Class makes load and loadAll fail. The second looks up the
 * built-in local and mcast providers, one saved into Config's repository, and one registered at
 * run time that DiscoveryCacheFactory reaches through the descriptor type.
 */
package com.prilavia.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

import com.prilavia.config.Config;
import com.prilavia.config.ConfigRepository;
import com.prilavia.util.UtlAddressDescriptor;

public class DiscoveryProviderTest {

    private final static String LOCAL = "com.prilavia.discovery.impl.local.LocalDiscoveryProvider";

    @Test
    public void descriptorsAreSavedLoadedListedAndDeleted() throws Exception {
        ConfigRepository repo = new ConfigRepository();
        DiscoveryProviderDescriptor one = DiscoveryProviderDescriptor.create("one", LOCAL);
        Properties props = new Properties();
        props.setProperty("a", "1");
        one.setProperties(props);
        // The load below still reports LOCAL as the class name, so a property named Class does not
        // replace it.
        one.setProperty("Class", "not.the.Class");
        one.save(repo);
        DiscoveryProviderDescriptor.create("two", LOCAL).save(repo);

        assertTrue(DiscoveryProviderDescriptor.exists(repo, "one"));
        DiscoveryProviderDescriptor loaded = DiscoveryProviderDescriptor.load(repo, "one");
        assertEquals(LOCAL, loaded.getClassName());
        assertEquals(props, loaded.getProperties());
        List<String> names = new ArrayList<String>();
        for (DiscoveryProviderDescriptor descriptor : DiscoveryProviderDescriptor.loadAll(repo)) {
            names.add(descriptor.getName());
        }
        // loadAll returns both saved descriptors, here in the order one, two.
        assertEquals(Arrays.asList("one", "two"), names);

        one.delete(repo);
        assertFalse(DiscoveryProviderDescriptor.exists(repo, "one"));
        try {
            DiscoveryProviderDescriptor.load(repo, "one");
            fail("a deleted provider");
        }
        catch (EDiscoveryException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("not found"));
        }
        // A bare entity under /discovery/providers is a descriptor with no Class; load rejects it,
        // and loadAll fails as a whole with a message naming that entry.
        repo.getSimpleEntityContainer("/discovery/providers").createEntity("classless");
        try {
            DiscoveryProviderDescriptor.load(repo, "classless");
            fail("a provider without Class");
        }
        catch (EDiscoveryException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Missing 'Class'"));
        }
        try {
            DiscoveryProviderDescriptor.loadAll(repo);
            fail("one bad provider fails them all");
        }
        catch (EDiscoveryException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("classless"));
        }
    }

    @Test
    public void registryServesShippedSavedAndRegisteredProviders() throws Exception {
        DiscoveryProviderRegistry registry = DiscoveryProviderRegistry.getInstance();
        assertEquals("local", registry.getProvider("local").getName());
        assertEquals("mcast", registry.getProvider("mcast").getName());
        // The registry hands back the same provider object on each lookup of a name.
        assertSame(registry.getProvider("local"), registry.getProvider("local"));
        try {
            registry.getProvider("nosuch");
            fail("an unknown provider");
        }
        catch (EDiscoveryException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("invalid provider 'nosuch'"));
        }

        DiscoveryProviderDescriptor saved = DiscoveryProviderDescriptor.create("saved", LOCAL);
        // A descriptor saved into Config's repository is found by name; the finally deletes it so
        // the shared repository is left as it was.
        saved.save(Config.getRepository());
        try {
            assertEquals("saved", registry.getProvider("saved").getName());
        }
        finally {
            saved.delete(Config.getRepository());
        }

        List<String> created = new ArrayList<String>();
        // The registered provider records each address it is asked for and delegates the cache
        // itself to the local provider.
        registry.registerProvider(new IDiscoveryProvider() {
            @Override
            public String getName() {
                return "own";
            }

            @Override
            public IDiscoveryCache createCache(UtlAddressDescriptor descriptor, int flags) throws EDiscoveryException {
                created.add(descriptor.address);
                return registry.getProvider("local").createCache(descriptor, flags);
            }
        });
        DiscoveryCacheFactory.getInstance().createCache("own://x&initWaitTime=0").close();
        assertEquals(Arrays.asList("x"), created);
    }
}
