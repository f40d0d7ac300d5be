/*
 * Holds the numeric body type codes 356 and 357 for the two discovery body classes.
 */
package com.prilavia.pkt.types;

import com.prilavia.pkt.PktBodyTypes;

public final class PktBodyTypesDiscovery extends PktBodyTypes
{
    public static final short DISCOVERY_ESA_SOLICITATION  = 356;
    public static final short DISCOVERY_ESA  = 357;
}
