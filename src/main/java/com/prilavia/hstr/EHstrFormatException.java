package com.prilavia.hstr;

import com.prilavia.root.ERootException;

/**
 * Thrown for a malformed hierarchical address or pattern.
 */
public class EHstrFormatException extends ERootException {

    private static final long serialVersionUID = 1L;

    /**
     * The message names the offending address and what is wrong with it.
     */
    public EHstrFormatException(String str) {
        super(str);
    }
}
