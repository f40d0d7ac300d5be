/*
 * Builds packets through one shared factory that maps body type codes to creators of their bodies.
 * Both createPacket methods use createBody, which creates and initializes a body. The form that
 * takes bytes first checks the header, then lays the new body over the received body bytes. The
 * creator map is filled once in the constructor and only read afterwards.
 */
package com.prilavia.pkt;

import com.prilavia.pkt.types.PktBodyDiscoveryESA;
import com.prilavia.pkt.types.PktBodyDiscoveryESASolicitation;
import com.prilavia.pkt.types.PktBodyTypesDiscovery;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.function.Supplier;

/**
 * Creates packets, either new or from received bytes, for the body types it knows.
 */
public final class PktFactory {

    private final static PktFactory instance = new PktFactory();

    public final static PktFactory getInstance() {
        return instance;
    }

    private final HashMap<Integer, Supplier<PktBody>> bodyCreators = new HashMap<Integer, Supplier<PktBody>>();

    private PktFactory() {
        // The short codes are widened to int keys to match the int lookups in createBody.
        bodyCreators.put((int) PktBodyTypesDiscovery.DISCOVERY_ESA_SOLICITATION, PktBodyDiscoveryESASolicitation::create);
        bodyCreators.put((int) PktBodyTypesDiscovery.DISCOVERY_ESA, PktBodyDiscoveryESA::create);
    }

    private final PktBody createBody(int type) {
        Supplier<PktBody> creator = bodyCreators.get(type);
        if (creator == null) {
            return null;
        }
        PktBody body = creator.get();
        body.initialize();
        return body;
    }

    public final PktPacket createPacket(int type) {
        PktBody body = createBody(type);
        if (body == null) {
            throw new IllegalArgumentException("unknown packet body type " + type);
        }
        return new PktPacket(body);
    }

    /**
     * @return The packet in the len bytes at offset, its body laid over them
     */
    public final PktPacket createPacket(ByteBuffer buffer, int offset, int len) throws EPktException {
        if (len < PktPacket.HEADER_LEN) {
            throw new EPktException("packet of " + len + " bytes is shorter than its header");
        }
        short type = buffer.getShort(offset);
        int bodyLen = buffer.getInt(offset + Short.BYTES);
        // E.g. 10 bytes received hold a 6-byte header, so bodyLen must be 4.
        if (bodyLen != len - PktPacket.HEADER_LEN) {
            throw new EPktException("packet body length " + bodyLen + " disagrees with the " + len + " bytes received");
        }
        PktBody body = createBody(type);
        if (body == null) {
            throw new EPktException("unknown packet body type " + type);
        }
        // The slice shares the received bytes rather than copying them, and its positions start at
        // the body, as PktBody expects.
        body.wrap(buffer.slice(offset + PktPacket.HEADER_LEN, bodyLen), bodyLen);
        return new PktPacket(body);
    }
}
