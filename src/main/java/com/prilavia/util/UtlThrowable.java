package com.prilavia.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Throwable utilities.
 */
public final class UtlThrowable {

    private UtlThrowable() {
    }

    /**
     * @return The stack trace as a String
     */
    public static String prepareStackTrace(Throwable t) {
        StringWriter writer = new StringWriter();
        // Includes causes, as printStackTrace does; lines end with the platform line separator.
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
