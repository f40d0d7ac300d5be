/*
 * Runs the size command against a local discovery cache holding one entity and checks its
 * keywords, its count line, its syntax message, its help text, and the failure line printed once
 * the cache is closed. Output goes through ConsoleCapture, so each check compares printed text.
 */
package com.prilavia.tools.interactive.commands;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import com.prilavia.ConsoleCapture;
import com.prilavia.discovery.DiscoveryCacheFactory;
import com.prilavia.discovery.IDiscoveryCache;
import com.prilavia.util.UtlAddressDescriptor;

public class DiscoveryCacheSizeTest {

    @Test
    public void printsTheCountOrTheSyntax() throws Exception {
        IDiscoveryCache cache = DiscoveryCacheFactory.getInstance().createCache("local://size&initWaitTime=0");
        cache.add("svc", "a", Collections.singletonList(UtlAddressDescriptor.parse("tcp://h:1", null)));
        DiscoveryCacheSize size = new DiscoveryCacheSize(cache);
        // "count" is accepted as a second keyword for the same command.
        assertArrayEquals(new String[] { "size", "count" }, size.keywords());
        assertEquals("...1 entities.\n", ConsoleCapture.run("", () -> size.run(new String[0])).out);
        // Any argument is a syntax error, reported on standard output rather than thrown.
        assertEquals("Syntax error: size\n", ConsoleCapture.run("", () -> size.run(new String[] { "x" })).out);
        assertTrue(ConsoleCapture.run("", size::help).out.startsWith("size\n"));
        cache.close();
        // After close the command prints a failure line instead of a count.
        assertTrue(ConsoleCapture.run("", () -> size.run(new String[0])).out.startsWith("Failure ["));
    }
}
