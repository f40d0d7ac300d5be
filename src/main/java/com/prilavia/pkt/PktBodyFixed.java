/*
 * A packet body of fixed length, whose own buffer is allocated at exactly that length, which is
 * also its serialized length.
 */
package com.prilavia.pkt;

import java.nio.ByteBuffer;

/**
 * A body of a fixed length.
 */
public abstract class PktBodyFixed extends PktBody {

    private final int length;

    protected PktBodyFixed(short type, int length) {
        super(type, ByteBuffer.allocate(length));
        this.length = length;
    }

    @Override
    public final int getSerializedLength() {
        return length;
    }
}
