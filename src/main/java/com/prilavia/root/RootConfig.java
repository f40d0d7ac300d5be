package com.prilavia.root;

import com.prilavia.trace.Tracer;

import java.util.HashMap;

/**
 * Configuration of the objects of one package, read from Config once and cached until flushed.
 */
public abstract class RootConfig {

    /**
     * The configuration shared by the objects of one package.
     */
    public static final class ObjectConfig {

        private final String packageName;
        private final Tracer tracer;

        private ObjectConfig(String packageName) {
            this.packageName = packageName;
            this.tracer = Tracer.get(packageName);
        }

        public final String getPackageName() {
            return packageName;
        }

        public final Tracer getTracer() {
            return tracer;
        }
    }

    private final static HashMap<String, ObjectConfig> configs = new HashMap<String, ObjectConfig>();

    /**
     * @return The cached configuration of the package, read from Config on first use or after a flush.
     */
    protected static ObjectConfig getObjectConfig(String packageName) {
        synchronized (configs) {
            return configs.computeIfAbsent(packageName, ObjectConfig::new);
        }
    }

    /**
     * Drops the cached configuration, so the next getObjectConfig reads Config again.
     */
    protected static void flushObjectConfig(String packageName) {
        synchronized (configs) {
            configs.remove(packageName);
        }
    }
}
