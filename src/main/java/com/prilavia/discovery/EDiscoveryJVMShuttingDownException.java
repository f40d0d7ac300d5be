package com.prilavia.discovery;

/**
 * Exception thrown when discovery code is called while the JVM is shutting down
 */
public class EDiscoveryJVMShuttingDownException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so it can pass through discovery methods that declare no exceptions. The message
     * is always the same.
     */
    public EDiscoveryJVMShuttingDownException() {
        super("JVM is shutting down");
    }
}
