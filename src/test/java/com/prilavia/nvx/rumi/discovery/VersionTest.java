/*
 * Runs Version.main with captured console output and checks each of its three modes: no argument,
 * -forbuild, and an unknown argument that must throw.
 */
package com.prilavia.nvx.rumi.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.prilavia.ConsoleCapture;

public class VersionTest {

    @Test
    public void printsTheComponentStringOrTheBuildProperties() throws Exception {
        assertEquals("nvx-rumi-discovery v4.0 (build 630)\n", ConsoleCapture.run("", () -> Version.main(new String[0])).out);
        // With -forbuild the output is two property lines, the full version and the release
        // version, instead of the one-line banner.
        assertEquals("build.version=4.0.630\nbuild.releaseversion=4.0\n", ConsoleCapture.run("", () -> Version.main(new String[] { "-forbuild" })).out);
        try {
            Version.main(new String[] { "-other" });
            fail("an unknown argument");
        }
        catch (RuntimeException e) {
            // The test checks the usage text only through the exception message, since nothing
            // printed is captured here.
            assertTrue(e.getMessage(), e.getMessage().contains("Usage: Version [-forbuild]"));
        }
    }
}
