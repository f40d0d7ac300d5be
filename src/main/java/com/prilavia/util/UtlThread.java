package com.prilavia.util;

/**
 * Thread utilities.
 */
public final class UtlThread {

    private UtlThread() {
    }

    /**
     * Has no effect, so any thread may call it any number of times.
     */
    public static void setDefaultCPUAffinityMask() {
        // A Java thread already runs on the process's default CPU set and nothing here configures
        // another mask, so there is nothing to do.
    }
}
