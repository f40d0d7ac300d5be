package com.prilavia.raw;

/**
 * Creates raw data objects.
 */
public final class RawDataFactory {

    private RawDataFactory() {
    }

    /**
     * @return A RawUUID with no value until initialized
     */
    public static RawUUID createRawUUID(boolean flag) {
        // flag is unused: a RawUUID is the same whichever the caller passes.
        return new RawUUID();
    }
}
