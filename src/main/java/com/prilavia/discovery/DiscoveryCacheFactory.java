package com.prilavia.discovery;

import com.prilavia.config.Config;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlAddressDescriptor;

/**
 * A single factory per class loader. Providers are resolved by descriptor type through
 * DiscoveryProviderRegistry.
 */
public final class DiscoveryCacheFactory extends DiscoveryObject {

    /**
     * Created eagerly during class initialization, which the JVM runs once and thread-safely, so
     * getInstance needs no locking.
     */
    private final static DiscoveryCacheFactory instance = new DiscoveryCacheFactory();

    public final static DiscoveryCacheFactory getInstance() {
        return instance;
    }

    private DiscoveryCacheFactory() {
        super();
    }

    /**
     * Guards defaultCache: its lazy creation in getDefaultCache and isDefaultCache, and close.
     */
    private Object defaultCacheLock = new Object();
    private IDiscoveryCache defaultCache;

    /**
     * Read once when the class initializes. Changing "nv.discovery.descriptor" after that does not
     * change the default cache's descriptor.
     */
    public final static String DEFAULT_CACHE_DESCRIPTOR = Config.getValue(
            "nv.discovery.descriptor",
            "mcast://224.0.1.200:4090");

    public final static int FLG_NO_AUTOOPEN = 1;

    /**
     * 
     * @param descriptorStr
     *            The discovery descriptor string
     * @param flags
     *            Flags passed to the provider when creating the cache
     * 
     * @return A discovery cache instance; see the return type's documentation for notes about the cache.
     */
    public final IDiscoveryCache createCache(String descriptorStr, int flags) throws EDiscoveryException {

        if (descriptorStr == null) {
            throw new IllegalArgumentException("descriptor string cannot be null");
        }

        // The parsed type names the provider to use. An unknown type fails later in the registry,
        // not here.
        UtlAddressDescriptor descriptor = UtlAddressDescriptor.parse(descriptorStr, null);

        // The registry creates and registers the provider on first use, so the first cache of a
        // given type can load classes by reflection.
        return DiscoveryProviderRegistry
                .getInstance()
                .getProvider(descriptor.type)
                .createCache(descriptor, flags);

    }

    /**
     * 
     * @see DiscoveryCacheFactory.createCache(String,int)
     */
    public final IDiscoveryCache createCache(String descriptorStr)
            throws EDiscoveryException {
        // Flags 0 means no provider flags are set.
        return createCache(descriptorStr, 0);
    }

    /**
     * <p>
     * The default cache is a singleton instance created using the descriptor returned by
     * DiscoveryCacheFactory.DEFAULT_CACHE_DESCRIPTOR.
     * </p>
     * <p>
     * The default descriptor value may be changed by setting the "nv.discovery.descriptor" configuration property.
     * </p>
     * <p>
     * Please note:
     * <ol>
     * <li>
     * This cache is kept a separate (cached) entity to ensure that different code modules that want to discovery the
     * same set entities can discover each other when none of them explicitly specify/setup a discovery cache.</li>
     * <li>
     * As this cache will be shared across all running module, changes to this cache effect all other uses of the
     * default cache.</li>
     * </ol>
     * </p>
     * 
     * 
     * @return A singleton discovery cache instance which can be used for ephemeral discovery purposes.
     */
    public final IDiscoveryCache getDefaultCache() {
        // Holding the lock means concurrent first callers create only one cache. A failed creation
        // leaves defaultCache null, so the next call tries again.
        synchronized (defaultCacheLock) {
            if (defaultCache == null) {
                try {
                    defaultCache = createCache(DEFAULT_CACHE_DESCRIPTOR);
                }
                catch (Exception t) {
                    // This method declares no checked exceptions, so the failure is logged and
                    // rethrown unchecked, with the original exception kept as the cause.
                    tracer.log(
                            "Failed to create discovery cache '" + DEFAULT_CACHE_DESCRIPTOR + "' ["
                                    + t.toString()
                                    + "]. Cannot proceed!",
                            Tracer.Level.SEVERE);
                    throw new RuntimeException(
                            "Failed to create default discovery cache '"
                                    + DEFAULT_CACHE_DESCRIPTOR + "' [" + t.toString() + "]",
                            t);
                }
            }
            return defaultCache;
        }
    }

    public final boolean isDefaultCache(IDiscoveryCache cache) {
        synchronized (defaultCacheLock) {
            // The null test short-circuits first, so this check never creates the default cache.
            // The nested getDefaultCache call takes the same lock again, which Java monitors
            // allow.
            return defaultCache != null && cache == getDefaultCache();
        }
    }

    /**
     * The reference is cleared in finally even if close throws, so a later getDefaultCache builds
     * a new cache.
     */
    public final void close() {
        synchronized (defaultCacheLock) {
            if (defaultCache != null) {
                if (tracer.debug) {
                    tracer.log(
                            "Closing discovery cache '" + DEFAULT_CACHE_DESCRIPTOR + "'...",
                            Tracer.Level.DEBUG);
                }
                try {
                    defaultCache.close();
                }
                finally {
                    defaultCache = null;
                }
            }
        }
    }
}
