/*
 * Checks that a discovery advertisement packet survives serialize and parse, and that bad input
 * bytes are refused. A packet is created through PktFactory by body type, its body is filled
 * through setters, and it is written into a byte array at an offset. The factory then rebuilds a
 * packet from that ByteBuffer region. Each field is read back on the rebuilt body, which must
 * refuse further changes.
 */
package com.prilavia.pkt.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.util.UUID;

import org.junit.Test;

import com.prilavia.pkt.EPktException;
import com.prilavia.pkt.PktFactory;
import com.prilavia.pkt.PktPacket;

public class PktBodyDiscoveryESATest {

    @Test
    public void esaRoundTripsThroughItsBytes() throws EPktException {
        String instance = UUID.randomUUID().toString();
        PktPacket packet = PktFactory.getInstance().createPacket(PktBodyTypesDiscovery.DISCOVERY_ESA);
        PktBodyDiscoveryESA esa = (PktBodyDiscoveryESA) packet.getBody();
        // The non-ASCII character checks that string fields are encoded and decoded without loss.
        esa.setEntityOwner("owner-\u00e9");
        esa.setEntityAge((short) 3);
        esa.setEntityMaxAge((short) 30);
        esa.setEntityType("svc");
        // An empty name is set on purpose, while the host is never set; the checks below expect
        // hasValue to tell these two cases apart.
        esa.setEntityName("");
        esa.setEntityInstance(instance);
        esa.setEntityDescriptor("tcp://localhost:9000");
        byte[] bytes = new byte[8192];
        // Writing at offset 10 rather than 0 checks that offsets are honoured; the returned length
        // is then used to parse exactly that region.
        int len = packet.serialize(bytes, 10);

        PktBodyDiscoveryESA back = (PktBodyDiscoveryESA) PktFactory.getInstance().createPacket(ByteBuffer.wrap(bytes), 10, len).getBody();
        assertEquals(3, back.getEntityAge());
        assertEquals(30, back.getEntityMaxAge());
        assertEquals("owner-\u00e9", back.getEntityOwner().getValue());
        assertEquals("svc", back.getEntityType().getValue());
        assertTrue(back.getEntityName().hasValue());
        assertEquals("", back.getEntityName().getValue());
        assertFalse(back.getEntityHost().hasValue());
        assertEquals(instance, back.getEntityInstance().getValue());
        assertEquals("tcp://localhost:9000", back.getEntityDescriptor().getValue());
        try {
            // A body rebuilt from bytes rejects setters with IllegalStateException.
            back.setEntityAge((short) 0);
            fail("a received body is read-only");
        }
        catch (IllegalStateException e) {
            // expected
        }
    }

    @Test
    public void bytesOfAnUnknownTypeOrWrongLengthAreRefused() {
        byte[] bytes = new byte[64];
        // A solicitation with no fields set gives a short, known-good packet for the refusal
        // cases.
        int len = PktFactory.getInstance().createPacket(PktBodyTypesDiscovery.DISCOVERY_ESA_SOLICITATION).serialize(bytes, 0);
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        // Both one byte too many and a length of 3 must raise EPktException rather than a read
        // past the data.
        for (int wrongLen : new int[] { len + 1, 3 }) {
            try {
                PktFactory.getInstance().createPacket(buffer, 0, wrongLen);
                fail("length " + wrongLen);
            }
            catch (EPktException e) {
                // expected
            }
        }
        // Overwrites the leading short with 999, which the fail message treats as the body type.
        buffer.putShort(0, (short) 999);
        try {
            PktFactory.getInstance().createPacket(buffer, 0, len);
            fail("unknown type");
        }
        catch (EPktException e) {
            // expected
        }
    }
}
