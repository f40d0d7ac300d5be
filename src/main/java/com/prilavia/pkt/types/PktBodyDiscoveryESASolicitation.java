/*
 * Defines the discovery ESA solicitation body, a fixed-size body of length zero that carries no
 * fields of its own. It is built through the two factory methods and prints as <>.
 */
package com.prilavia.pkt.types;

import com.prilavia.pkt.PktBody;
import com.prilavia.pkt.PktBodyFixed;

import java.util.Properties;

public final class PktBodyDiscoveryESASolicitation extends PktBodyFixed
{
    private PktBodyDiscoveryESASolicitation(Properties props) {
        // Passes the solicitation type code and a fixed length of 0 to the base class; the
        // properties are not read.
        super(PktBodyTypesDiscovery.DISCOVERY_ESA_SOLICITATION, 0);
    }

    public static PktBody create(Properties props) {
        return new PktBodyDiscoveryESASolicitation(props);
    }

    public static PktBody create() {
        return create(null);
    }

    public final String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("<>");
        return sb.toString();
    }
}
