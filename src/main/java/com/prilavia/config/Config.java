package com.prilavia.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Process-wide settings and the configuration repository.
 */
public final class Config {

    /** The provider list, "&lt;name&gt;=&lt;class&gt;" a line */
    private final static String PROVIDERS_RESOURCE = "/discovery-providers.properties";

    /**
     * Guarded by the Config class lock and set only once fully filled, so a failed load leaves it
     * null and the next call tries again.
     */
    private static ConfigRepository repository;

    private Config() {
    }

    /**
     * @return The Java system property key, or dflt when it is not set
     */
    public static String getValue(String key, String dflt) {
        return System.getProperty(key, dflt);
    }

    /**
     * @return The process's repository, filled on first use with an entity
     *         "/discovery/providers/&lt;name&gt;" whose "Class" is its class for each shipped provider
     */
    public static synchronized IConfigRepository getRepository() {
        // Built once per process; later calls return the same repository.
        if (repository == null) {
            ConfigRepository loaded = new ConfigRepository();
            Properties providers = new Properties();
            try (InputStream in = Config.class.getResourceAsStream(PROVIDERS_RESOURCE)) {
                providers.load(in);
                IConfigSimpleEntityContainer container = loaded.createSimpleEntityContainer("/discovery/providers");
                // Sorted, so the entities are created, and later iterated, in name order whatever
                // the file's order.
                for (String name : new TreeSet<String>(providers.stringPropertyNames())) {
                    container.createEntity(name).setProperty("Class", providers.getProperty(name));
                }
            }
            catch (IOException | EConfigException e) {
                throw new IllegalStateException("Failed to load " + PROVIDERS_RESOURCE + " [" + e + "]", e);
            }
            repository = loaded;
        }
        return repository;
    }
}
