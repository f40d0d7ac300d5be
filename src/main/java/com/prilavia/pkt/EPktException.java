package com.prilavia.pkt;

import com.prilavia.root.ERootException;

/**
 * Thrown for bytes that do not form a known packet.
 */
public class EPktException extends ERootException {

    private static final long serialVersionUID = 1L;

    /**
     * The message gives the offending length or type.
     */
    public EPktException(String str) {
        super(str);
    }
}
