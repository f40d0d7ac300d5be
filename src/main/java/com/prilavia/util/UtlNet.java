package com.prilavia.util;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Network utilities.
 */
public final class UtlNet {

    public interface DebugTracer {
        boolean isEnabled();

        void log(String msg);
    }

    private UtlNet() {
    }

    /**
     * @return The local host's name, or dflt when it cannot be determined
     */
    public static String getLocalHostNameForDisplay(String dflt) {
        try {
            return InetAddress.getLocalHost().getHostName();
        }
        catch (Exception e) {
            // Any failure, not only an unknown host, gives dflt.
            return dflt;
        }
    }

    /**
     * @return The first interface that is up (and supports multicast when asked), a loopback one
     *         only when nothing else qualifies, null when none
     */
    public static NetworkInterface getFirstActiveNetworkInterface(DebugTracer tracer, boolean multicast) throws SocketException {
        NetworkInterface loopback = null;
        for (NetworkInterface candidate : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            boolean up = candidate.isUp();
            // Always true when multicast is not asked for.
            boolean supported = !multicast || candidate.supportsMulticast();
            if (tracer.isEnabled()) {
                // Guarded so the descriptor is only formatted while tracing.
                tracer.log("Checking network interface " + formatNetworkInterfaceDescriptor(candidate) + " [up=" + up + ", multicast=" + candidate.supportsMulticast() + ", loopback=" + candidate.isLoopback() + "]");
            }
            if (up && supported) {
                // The first qualifying non-loopback interface in enumeration order wins at once.
                if (!candidate.isLoopback()) {
                    return candidate;
                }
                // Keeps the first qualifying loopback, returned only after every interface has
                // been checked.
                if (loopback == null) {
                    loopback = candidate;
                }
            }
        }
        return loopback;
    }

    /**
     * @return The interface's name and addresses on one line, e.g. "lo [127.0.0.1, 0:0:0:0:0:0:0:1]"
     */
    public static String formatNetworkInterfaceDescriptor(NetworkInterface networkInterface) {
        List<String> addresses = new ArrayList<String>();
        for (InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
            addresses.add(address.getAddress().getHostAddress());
        }
        // The list prints as "[a, b]"; an interface with no addresses gives "name []".
        return networkInterface.getName() + " " + addresses;
    }
}
