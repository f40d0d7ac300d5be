package com.prilavia.pkt;

import java.nio.ByteBuffer;

/**
 * A body whose length depends on its contents, built in a buffer of its own.
 */
public abstract class PktBodyVariable extends PktBody {

    /**
     * The most a body being built can hold; writing past it throws.
     */
    private final static int MAX_BODY_LEN = 8192;

    protected PktBodyVariable(short type) {
        super(type, ByteBuffer.allocate(MAX_BODY_LEN));
    }

    public abstract int doGetSerializedLength();

    @Override
    public final int getSerializedLength() {
        return doGetSerializedLength();
    }
}
