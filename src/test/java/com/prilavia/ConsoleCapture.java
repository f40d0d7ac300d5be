/*
 * Swaps standard input, output and error for in-memory streams while an action runs, then restores
 * them and returns what was printed as two strings.
 */
package com.prilavia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * Runs code with the given standard input and keeps what it prints.
 */
public final class ConsoleCapture {

    public interface Action {
        void run() throws Exception;
    }

    public final String out;
    public final String err;

    private ConsoleCapture(String out, String err) {
        this.out = out;
        this.err = err;
    }

    public static ConsoleCapture run(String input, Action action) throws Exception {
        InputStream in = System.in;
        PrintStream stdout = System.out, stderr = System.err;
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream(), errBytes = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
        // Autoflush pushes each println into the byte buffer at once.
        System.setOut(new PrintStream(outBytes, true));
        System.setErr(new PrintStream(errBytes, true));
        try {
            action.run();
        }
        finally {
            // Restores the original streams even when the action throws; the exception then
            // propagates and no capture is returned.
            System.setIn(in);
            System.setOut(stdout);
            System.setErr(stderr);
        }
        return new ConsoleCapture(outBytes.toString(), errBytes.toString());
    }
}
