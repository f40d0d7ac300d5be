/*
 * Drives DiscoveryTool through its main method, feeding typed commands as console input and
 * capturing standard output and error. Each test runs one session, keeps the two captured streams
 * in fields, and looks for fragments of the printed cache events, listings and counts. Sessions
 * open an in-process cache with initWaitTime=0, close it at the end, and check the error stream
 * for an exact empty value or an exact line count.
 */
package com.prilavia.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.prilavia.ConsoleCapture;

/**
 * Runs DiscoveryTool as its main does, with typed input.
 */
public class DiscoveryToolTest {

    /**
     * Output of the last run; each call to run replaces both fields.
     */
    private String out;
    private String err;

    /**
     * The input string becomes the whole console input, so each line is one command and the
     * session ends at the end of input or at quit.
     */
    private void run(String input, String... args) throws Exception {
        ConsoleCapture console = ConsoleCapture.run(input, () -> DiscoveryTool.main(args));
        out = console.out;
        err = console.err;
    }

    @Test
    public void startPrintsBannerAndHelpAndQuitEnds() throws Exception {
        // The line after quit must never be read; an empty error stream shows "foo" never reached
        // the command parser.
        run("help\nquit\nfoo\n");
        assertTrue(out, out.startsWith("Discovery Tool ("));
        // Each usage string must appear in the help text printed after the banner.
        for (String command : new String[] { "open [cacheDescriptor]", "close", "add <type> <name> <descriptor...>", "get <type> <name>", "remove <type> <name>", "list <typeFilter> <nameFilter>", "size" }) {
            assertTrue(command, out.contains(command));
        }
        assertEquals("nothing is read after quit", "", err);
    }

    @Test
    public void localCacheSession() throws Exception {
        // Two descriptors for one entity check that add accepts several; the db entity is there to
        // show up only in the unfiltered listing.
        run("open local://t&initWaitTime=0\n"
                + "add svc a tcp://localhost:9000 tcp://localhost:9001\n"
                + "add svc b tcp://localhost:9002\n"
                + "add db c tcp://localhost:9003\n"
                + "get svc a\n"
                + "list svc *\n"
                + "list * *\n"
                + "size\n"
                + "remove svc a\n"
                + "get svc a\n"
                + "close\n");
        assertEquals("", err);
        // An add prints an ADD event block that contains the entity's type and name.
        assertTrue(out, out.contains("ADD {\n   [+][") && out.contains(",svc,a,"));
        assertTrue(out, out.contains("...entity=[") && out.contains("<tcp://localhost:9000,tcp://localhost:9001>,0/30,L,A]"));
        // Cuts out the text between the two list headers so each check sees only one listing; here
        // the type filter "svc" must exclude db,c.
        String svcList = out.substring(out.indexOf("type filter=svc"), out.indexOf("type filter=*"));
        assertTrue(svcList, svcList.contains(",svc,a,") && svcList.contains(",svc,b,") && !svcList.contains(",db,c,"));
        // The cut ends at the first "entities.", which is the size line printed after the second
        // listing.
        String allList = out.substring(out.indexOf("type filter=*"), out.indexOf("entities."));
        assertTrue(allList, allList.contains(",svc,a,") && allList.contains(",svc,b,") && allList.contains(",db,c,"));
        assertTrue(out, out.contains("...3 entities."));
        // remove prints a REMOVE event for the entity, and the next get reports that it is no
        // longer in the cache.
        assertTrue(out, out.contains("REMOVE {") && out.contains(",L,Z]<ExplicitLocal>"));
        assertTrue(out, out.contains("...<entity not in cache>"));
    }

    @Test
    public void mistakesPrintOneErrorLineAndTheShellGoesOn() throws Exception {
        // Six of these lines are mistakes and each must print exactly one error line, in input
        // order, while the session keeps going.
        run("get svc a\n"
                + "open local://m&initWaitTime=0\n"
                + "add svc a\n"
                + "add svc a nonsense\n"
                + "add svc a* tcp://h:1\n"
                + "open local://other&initWaitTime=0\n"
                + "frobnicate\n"
                + "size\n"
                + "close\n");
        String[] errors = err.trim().split("\n");
        assertEquals(err, 6, errors.length);
        assertTrue(errors[0], errors[0].contains("No discovery cache is open"));
        assertTrue(errors[1], errors[1].contains("descriptor") && errors[1].contains("Usage: add"));
        assertTrue(errors[2], errors[2].contains("nonsense"));
        assertTrue(errors[3], errors[3].contains("wildcard"));
        assertTrue(errors[4], errors[4].contains("already open"));
        assertTrue(errors[5], errors[5].contains("frobnicate"));
        // None of the failed adds changed the cache, so size still reports zero.
        assertTrue(out, out.contains("...0 entities."));
    }

    @Test
    public void descriptorArgumentOpensThatCache() throws Exception {
        // A descriptor given as a program argument opens that cache before any input is read, so
        // add works without an open command.
        run("add svc a tcp://localhost:9000\nsize\nclose\n", "local://t&initWaitTime=0");
        assertEquals("", err);
        assertTrue(out, out.contains("...1 entities."));
    }

    @Test
    public void defaultCacheOpensAgainAfterClose() throws Exception {
        // Per the empty error stream, a second open with no argument reports no error, unlike
        // opening another descriptor, and the default cache can be opened again after close.
        run("open\nopen\nclose\nopen\nsize\nclose\n");
        assertEquals("", err);
        assertTrue(out, out.contains("...0 entities."));
        assertFalse(out, out.contains("closed"));
    }
}
