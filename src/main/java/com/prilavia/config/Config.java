package com.prilavia.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Process-wide settings and the configuration repository.
 */
public final class Config {

    /** The provider list that the repository is filled from */
    private final static String REPOSITORY_RESOURCE = "/discovery-providers.properties";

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
     * @return The process's repository, filled on first use from the shipped provider list, whose
     *         keys are "&lt;entity path&gt;.&lt;property&gt;"
     */
    public static synchronized IConfigRepository getRepository() {
        if (repository == null) {
            Properties props = new Properties();
            try (InputStream in = Config.class.getResourceAsStream(REPOSITORY_RESOURCE)) {
                if (in == null) {
                    throw new IllegalStateException(REPOSITORY_RESOURCE + " is missing from the class path");
                }
                props.load(in);
            }
            catch (IOException e) {
                throw new IllegalStateException("Failed to read " + REPOSITORY_RESOURCE + " [" + e + "]", e);
            }
            ConfigRepository loaded = new ConfigRepository();
            try {
                for (Map.Entry<Object, Object> entry : new TreeMap<Object, Object>(props).entrySet()) {
                    String key = (String) entry.getKey();
                    int dot = key.lastIndexOf('.');
                    String path = key.substring(0, dot);
                    IConfigSimpleEntity entity = loaded.getSimpleEntity(path);
                    if (entity == null) {
                        int slash = path.lastIndexOf('/');
                        IConfigSimpleEntityContainer container = loaded.getSimpleEntityContainer(path.substring(0, slash));
                        if (container == null) {
                            container = loaded.createSimpleEntityContainer(path.substring(0, slash));
                        }
                        entity = container.createEntity(path.substring(slash + 1));
                    }
                    entity.setProperty(key.substring(dot + 1), (String) entry.getValue());
                }
            }
            catch (EConfigException | StringIndexOutOfBoundsException e) {
                throw new IllegalStateException("Malformed " + REPOSITORY_RESOURCE + " [" + e + "]", e);
            }
            repository = loaded;
        }
        return repository;
    }
}
