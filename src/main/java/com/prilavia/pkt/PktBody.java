package com.prilavia.pkt;

import java.nio.ByteBuffer;

/**
 * The body of a packet. Its fields live in buffer, at positions relative to the body's start: its
 * own buffer for a body being built, or the bytes it was received in.
 */
public abstract class PktBody {

    private final short type;

    /**
     * Replaced by wrap, so after receiving, the body reads the received bytes, not its own.
     */
    protected ByteBuffer buffer;

    protected PktBody(short type, ByteBuffer buffer) {
        this.type = type;
        this.buffer = buffer;
    }

    public final short getType() {
        return type;
    }

    /**
     * Called once a body is created, before it is filled or laid over received bytes.
     */
    public void initialize() {
    }

    protected boolean isResettable() {
        return false;
    }

    protected void doReset() {
    }

    /**
     * Called once the body is laid over len received bytes, to read what it holds.
     */
    public void doDesync(int len) {
    }

    public abstract int getSerializedLength();

    /**
     * Only bodies that declare themselves resettable are reset.
     */
    final void reset() {
        if (isResettable()) {
            doReset();
        }
    }

    final void wrap(ByteBuffer bytes, int len) {
        // Set before doDesync, which reads from buffer.
        buffer = bytes;
        doDesync(len);
    }
}
