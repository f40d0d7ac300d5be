package com.prilavia.root;

/**
 * Base of the checked exceptions of this library.
 */
public class ERootException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The message becomes the cause's toString(), as Exception(Throwable) does.
     */
    public ERootException(Throwable cause) {
        super(cause);
    }

    public ERootException(String str) {
        super(str);
    }
}
