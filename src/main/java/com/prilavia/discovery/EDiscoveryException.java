/*
 * Checked discovery error that carries either a message or a wrapped cause, passed on to
 * ERootException.
 */
package com.prilavia.discovery;

import com.prilavia.root.ERootException;

public class EDiscoveryException extends ERootException {

    private static final long serialVersionUID = 1L;

    public EDiscoveryException(Throwable cause) {
        super(cause);
    }

    public EDiscoveryException(String str) {
        super(str);
    }
}
