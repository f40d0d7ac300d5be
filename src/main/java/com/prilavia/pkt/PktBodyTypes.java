package com.prilavia.pkt;

/**
 * Base of the classes that declare body type codes.
 */
public abstract class PktBodyTypes {
}
