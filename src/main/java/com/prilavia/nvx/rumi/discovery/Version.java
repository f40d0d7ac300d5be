/*
 * Reports this component's name, release version and build number as strings, either to callers or
 * on standard output when run as a program. The release version joins major and minor, as in 4.0,
 * and the full version appends the build number, as in 4.0.630.
 */
package com.prilavia.nvx.rumi.discovery;

public class Version
{
    public final String getComponentName() {
        return "nvx-rumi-discovery";
    }

    public final int getMajorVersion() {
        return 4;
    }

    public final String getMinorVersion() {
        return "0";
    }

    public final int getBuildNumber() {
        return 630;
    }

    public final String getReleaseVersion() {
        return getMajorVersion() + "." + getMinorVersion();
    }

    public final String getFullVersion() {
        return getReleaseVersion() + "." + getBuildNumber();
    }

    public final String getComponentString() {
        return getComponentName() + " v" + getReleaseVersion() + " (build " + getBuildNumber() + ")";
    }

    public final String getComponentStringShort() {
        return getComponentName() + "-" + getFullVersion();
    }

    public Version() {
    }

    public Version(String args[]) {
        // Accepts either no arguments or exactly one argument equal to -forbuild in any letter
        // case; any other argument list is rejected before anything is printed.
        if (args.length != 0 && (args.length != 1 || args[0].compareToIgnoreCase("-forbuild") != 0))
            throw new RuntimeException("[Incorrect usage] Usage: Version [-forbuild]");

        // With -forbuild, prints build.version and build.releaseversion as key=value lines;
        // otherwise prints one line such as nvx-rumi-discovery v4.0 (build 630).
        if (args.length == 1) {
            System.out.println("build.version=" + getFullVersion());
            System.out.println("build.releaseversion=" + getReleaseVersion());
        }
        else {
            System.out.println(getComponentString());
        }
    }

    public static void main(String args[]) {
        new Version(args);
    }
}
