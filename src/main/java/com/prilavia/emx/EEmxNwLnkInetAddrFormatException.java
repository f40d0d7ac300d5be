package com.prilavia.emx;

import com.prilavia.root.ERootException;

/**
 * Thrown for an address that is not "host:port".
 */
public class EEmxNwLnkInetAddrFormatException extends ERootException {

    private static final long serialVersionUID = 1L;

    /**
     * For "h" the message reads: invalid address 'h' [expected host:port].
     */
    public EEmxNwLnkInetAddrFormatException(String address) {
        super("invalid address '" + address + "' [expected host:port]");
    }
}
