/*
 * Checks that the hierarchical table keeps well-formed slash-separated addresses and answers
 * wildcard patterns against them. Each test builds a table whose keys are also its values, then
 * compares the key set returned by matches with an expected list, or checks which puts and
 * patterns are refused with EHstrFormatException.
 */
package com.prilavia.hstr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import com.prilavia.trace.Tracer;

public class HstrTableTest {

    /**
     * Stores each address under itself, so the keys that matches returns can be compared directly
     * with the inputs.
     */
    private static HstrTable<String> table(String... addresses) throws EHstrFormatException {
        HstrTable<String> table = new HstrTable<String>(Tracer.get("test"), 0);
        for (String address : addresses) {
            table.put(address, address);
        }
        return table;
    }

    private static void assertMatches(HstrTable<String> table, String pattern, String... expected) throws EHstrFormatException {
        // Comparing against a List also checks order: the expected lists follow insertion order,
        // e.g. "/.../a" gives /svc/a, /db/a, /svc/x/a, not a sorted order.
        assertEquals(pattern, Arrays.asList(expected), new ArrayList<String>(table.matches(pattern).keySet()));
    }

    @Test
    public void wildcardsMatchWithinAnElementAndAcrossLevels() throws EHstrFormatException {
        HstrTable<String> table = table("/svc/a", "/svc/ab", "/svc/b", "/db/a", "/svc/x/a");
        // "*" stays inside one element, so /svc/x/a is left out here although it starts with
        // /svc/.
        assertMatches(table, "/svc/*", "/svc/a", "/svc/ab", "/svc/b");
        assertMatches(table, "/*/a", "/svc/a", "/db/a");
        assertMatches(table, "/svc/*b", "/svc/ab", "/svc/b");
        // "..." spans any number of levels, so /svc/x/a is included this time.
        assertMatches(table, "/svc/...", "/svc/a", "/svc/ab", "/svc/b", "/svc/x/a");
        assertMatches(table, "/.../a", "/svc/a", "/db/a", "/svc/x/a");
        assertMatches(table, "...", "/svc/a", "/svc/ab", "/svc/b", "/db/a", "/svc/x/a");
        // A pattern needs no leading slash, though an address given to put must have one.
        assertMatches(table, "svc/x/...", "/svc/x/a");
        // "..." may also match zero levels, so the address /svc/a itself matches.
        assertMatches(table, "/svc/a/...", "/svc/a");
        assertMatches(table, "/svc/c*");
    }

    @Test
    public void malformedAddressesAreRefused() throws EHstrFormatException {
        HstrTable<String> table = table("/svc/a");
        // The refused forms are an empty string, a bare slash, a missing leading slash, an empty
        // element, a trailing slash and wildcard characters.
        for (String address : new String[] { "", "/", "svc/a", "/svc//a", "/svc/a/", "/svc/a*", "/svc/..." }) {
            try {
                table.put(address, address);
                fail("put " + address);
            }
            catch (EHstrFormatException e) {
                // expected
            }
        }
        try {
            table.matches("/svc//*");
            fail("matches with an empty element");
        }
        catch (EHstrFormatException e) {
            // expected
        }
        // The refused puts left the table unchanged, and get reads "*" literally rather than as a
        // pattern.
        assertEquals(1, table.size());
        assertNull(table.get("/svc/*"));
        assertEquals("/svc/a", table.get("/svc/a").getObject());
    }
}
