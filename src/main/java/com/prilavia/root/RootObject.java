package com.prilavia.root;

import com.prilavia.trace.Tracer;

/**
 * Base of the objects that trace through their package's configuration.
 */
public abstract class RootObject {

    protected final Tracer tracer;

    protected RootObject(RootConfig.ObjectConfig config) {
        // Taken once; flushing the package's config later does not change it.
        this.tracer = config.getTracer();
    }
}
