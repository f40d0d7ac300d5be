package com.prilavia.root;

import com.prilavia.trace.Tracer;

import java.util.HashMap;

/**
 * The configuration of each package's objects, read from Config once and cached until flushed.
 */
public abstract class RootConfig {

    public static final class ObjectConfig {

        private final String packageName;
        private final Tracer tracer;

        private ObjectConfig(String packageName) {
            this.packageName = packageName;
            // The tracer is fetched once, when the package's config is first built.
            this.tracer = Tracer.get(packageName);
        }

        public final Tracer getTracer() {
            return tracer;
        }
    }

    private final static HashMap<String, ObjectConfig> configs = new HashMap<String, ObjectConfig>();

    protected static ObjectConfig getObjectConfig(String packageName) {
        synchronized (configs) {
            // Under the lock, so a package never gets two ObjectConfigs at once.
            return configs.computeIfAbsent(packageName, ObjectConfig::new);
        }
    }

    /**
     * Drops the cached configuration, so the next getObjectConfig reads Config again.
     */
    protected static void flushObjectConfig(String packageName) {
        synchronized (configs) {
            // Objects already built keep the tracer they took.
            configs.remove(packageName);
        }
    }
}
