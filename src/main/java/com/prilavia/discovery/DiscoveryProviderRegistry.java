/*
 * Keeps one provider object per name and builds missing ones on demand from their stored
 * descriptors. getProvider first checks the map. On a miss it confirms that a descriptor exists,
 * loads it, creates an instance of the class it names by reflectively calling that class's public
 * create(String, Properties), and caches the result. registerProvider puts an already built
 * provider into the map directly, replacing any entry with the same name. Every access to the map
 * holds the map's own monitor, and the registry is a single instance reached through getInstance.
 */
package com.prilavia.discovery;

import com.prilavia.trace.Tracer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Properties;

/**
 * The Registry (i.e. central brain) for discovery providers
 */
public final class DiscoveryProviderRegistry extends DiscoveryObject {

    private final static DiscoveryProviderRegistry instance =
            new DiscoveryProviderRegistry();

    public final static DiscoveryProviderRegistry getInstance() {
        return instance;
    }

    /**
     * Keyed by provider name and guarded by synchronizing on this map itself rather than on the
     * registry.
     */
    private final HashMap<String, IDiscoveryProvider> providers =
            new HashMap<String, IDiscoveryProvider>();

    private DiscoveryProviderRegistry() {
        super();
    }

    /**
     * Instantiates a provider through the static create(String, Properties) method of its class.
     * 
     * @param className
     *            The provider implementation class
     * @param name
     *            The provider name
     * @param props
     *            The provider properties
     * 
     * @return The provider
     * 
     * @throws EDiscoveryException
     *             On error
     */
    @SuppressWarnings("unchecked")
    final private IDiscoveryProvider createProvider(
            String className,
            String name,
            Properties props) throws EDiscoveryException {
        Class providerClass = null;
        Method providerCreateMethod = null;
        IDiscoveryProvider provider = null;

        // Get class
        try {
            // A missing class, or one compiled for a newer VM, becomes an EDiscoveryException with
            // a readable message.
            providerClass = Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new EDiscoveryException(
                    "Discovery provider class [" + className
                            + "] could not be found");
        }
        catch (UnsupportedClassVersionError e) {
            throw new EDiscoveryException(
                    "Discovery provider class [" + className
                            + "] is not supported by this VM <version="
                            + System.getProperty("java.vm.version") + ">");
        }

        // Get instantiation creation method
        try {
            // getMethod finds only public methods, and the parameter types must be exactly String
            // followed by Properties.
            providerCreateMethod =
                    providerClass.getMethod("create", new Class[]{
                            Class.forName("java.lang.String"),
                            Class.forName("java.util.Properties"),
                    });
        }
        catch (ClassNotFoundException e) {
            // String and Properties come with the platform, so failing to load them is raised as
            // an internal error rather than as a provider error.
            throw new InternalError(
                    "Failed to load java.util.Properties during instantiation of discovery provider class ["
                            + className + "]");
        }
        catch (SecurityException e) {
            throw new EDiscoveryException(
                    "Access to instantiation method in discovery provider class ["
                            + className + "] is denied");
        }
        catch (NoSuchMethodException e) {
            throw new EDiscoveryException(
                    "Instantiation method in discovery provider class ["
                            + className + "] could not be found");
        }

        // Instantiate
        try {
            // A null target works only when create is static; the name and the properties are
            // passed in that order.
            provider =
                    (IDiscoveryProvider) providerCreateMethod
                            .invoke(null, new Object[]{name, props});
            // This exception is thrown inside the try but is not caught by the handlers below, so
            // it propagates unchanged.
            if (provider == null) {
                throw new EDiscoveryException(
                        "Instantiation method in discovery provider class ["
                                + className + "] returned a null object");
            }
        }
        catch (ClassCastException e) {
            throw new EDiscoveryException(
                    "Instantiation method in discovery provider class ["
                            + className + "] returned object of incorrect type");
        }
        catch (IllegalAccessException e) {
            throw new EDiscoveryException(
                    "Access to instantiation method in discovery provider class ["
                            + className + "] is denied");
        }
        catch (InvocationTargetException e) {
            // An EDiscoveryException thrown by create is rethrown as is; any other cause is
            // wrapped and kept as the cause.
            if (e.getCause() instanceof EDiscoveryException) {
                throw (EDiscoveryException) e.getCause();
            }
            else {
                throw new EDiscoveryException(e.getCause());
            }
        }
        return provider;
    }

    final private IDiscoveryProvider createProvider(String name)
            throws EDiscoveryException {

        // Checked first so that an unknown name gives a short message instead of a failed
        // repository load.
        if (!DiscoveryProviderDescriptor.exists(name)) {
            throw new EDiscoveryException(
                    "invalid provider '" + name + "'");
        }

        try {
            DiscoveryProviderDescriptor descriptor =
                    DiscoveryProviderDescriptor.load(name);
            return createProvider(
                    descriptor.getClassName(),
                    descriptor.getName(),
                    descriptor.getProperties());
        }
        catch (EDiscoveryException e) {
            // Failures from loading the descriptor and from instantiating its class both arrive
            // here and are rethrown with the original text in the message.
            throw new EDiscoveryException(
                    "Failed to load provider descriptor from configuration repository ["
                            + e.toString() + "]");
        }
    }

    /**
     * Registers a provider
     * 
     * @param provider
     *            The provider to be registered
     */
    final public void registerProvider(IDiscoveryProvider provider)
            throws EDiscoveryException {
        if (provider == null) {
            throw new IllegalArgumentException("provider cannot be null");
        }
        synchronized (providers) {
            if (tracer.debug) {
                tracer.log(
                        "[DiscoveryProviderRegistry] Registering provider '"
                                + provider.getName() + "'...",
                        Tracer.Level.DEBUG);
            }
            // Keyed by the provider's own name, so a second registration under the same name
            // replaces the first.
            providers.put(provider.getName(), provider);
        }
    }

    /**
     * Gets a provider, creating it from its configured descriptor if not yet registered.
     * 
     * @param name
     *            The name of the provider
     * 
     * @return The provider
     * 
     * @throws EDiscoveryException
     *             On error
     */
    final public IDiscoveryProvider getProvider(String name)
            throws EDiscoveryException {
        // Lookup, creation and insertion all happen under one lock, so a missing provider is
        // created once, and other callers on this map wait during creation.
        synchronized (providers) {

            if (tracer.debug) {
                tracer.log(
                        "[DiscoveryProviderRegistry] Getting provider '" + name
                                + "'...",
                        Tracer.Level.DEBUG);
            }

            IDiscoveryProvider provider = providers.get(name);
            if (provider == null) {
                if (tracer.debug) {
                    tracer.log(
                            "[DiscoveryProviderRegistry] Discovery provider not created. Creating...",
                            Tracer.Level.DEBUG);
                }
                // Stored under the requested name; if createProvider throws, nothing is stored and
                // the next call tries again.
                providers.put(name, provider = createProvider(name));
            }
            else if (tracer.debug) {
                tracer.log(
                        "[DiscoveryProviderRegistry] Discovery provider already created. Returning...",
                        Tracer.Level.DEBUG);
            }
            return provider;
        }
    }
}
