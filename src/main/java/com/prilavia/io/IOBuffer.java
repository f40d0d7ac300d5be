package com.prilavia.io;

import java.nio.ByteBuffer;

/**
 * I/O buffer utilities.
 */
public final class IOBuffer {

    private IOBuffer() {
    }

    /**
     * @param direct
     *            false gives a heap buffer, whose array() is available
     */
    public static ByteBuffer allocateByteBuffer(int capacity, boolean direct) {
        // A direct buffer's array() throws UnsupportedOperationException; both start big-endian at
        // position 0.
        return direct ? ByteBuffer.allocateDirect(capacity) : ByteBuffer.allocate(capacity);
    }
}
