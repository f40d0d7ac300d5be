package com.prilavia.config;

import com.prilavia.root.ERootException;

/**
 * Thrown when a configuration repository refuses a request.
 */
public class EConfigException extends ERootException {

    private static final long serialVersionUID = 1L;

    /**
     * The message gives the reason, such as an invalid or duplicate name.
     */
    public EConfigException(String str) {
        super(str);
    }
}
