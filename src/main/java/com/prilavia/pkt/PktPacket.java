package com.prilavia.pkt;

import java.nio.ByteBuffer;

/**
 * A packet: on the wire, its body's type as a short, the body's length as an int, then the body's
 * bytes.
 */
public final class PktPacket {

    /** The length of the type and body length that precede the body */
    final static int HEADER_LEN = Short.BYTES + Integer.BYTES;

    private final PktBody body;

    PktPacket(PktBody body) {
        this.body = body;
    }

    public final PktBody getBody() {
        return body;
    }

    /**
     * @return The number of bytes written at offset
     */
    public final int serialize(byte[] bytes, int offset) {
        int bodyLen = body.getSerializedLength();
        ByteBuffer out = ByteBuffer.wrap(bytes);
        // Absolute writes; bytes must hold offset + 6 + bodyLen, else IndexOutOfBoundsException.
        out.putShort(offset, body.getType());
        out.putInt(offset + Short.BYTES, bodyLen);
        // Copies from the body buffer's index 0, whatever its position.
        out.put(offset + HEADER_LEN, body.buffer, 0, bodyLen);
        // A 4-byte body gives 10.
        return HEADER_LEN + bodyLen;
    }

    public final void dispose() {
        body.reset();
    }

    @Override
    public final String toString() {
        return "[type=" + body.getType() + " body=" + body + "]";
    }
}
