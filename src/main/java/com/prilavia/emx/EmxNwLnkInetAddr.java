package com.prilavia.emx;

/**
 * An internet address "host:port".
 */
public final class EmxNwLnkInetAddr {

    public final String host;
    public final int port;

    private EmxNwLnkInetAddr(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * @throws IllegalArgumentException
     *             When the address is not "host:port" with a port from 0 to 65535
     */
    public static EmxNwLnkInetAddr parse(String address) {
        // The last ':' splits, so "::1:80" gives host "::1" and port 80.
        int colon = address.lastIndexOf(':');
        int port = -1;
        try {
            // No ':', or an empty host as in ":80", leaves -1 and is rejected.
            port = colon <= 0 ? -1 : Integer.parseInt(address.substring(colon + 1));
        }
        catch (NumberFormatException e) {
            // not a port
        }
        if (port < 0 || port > 65535) {
            throw new IllegalArgumentException("address '" + address + "' is not host:port");
        }
        return new EmxNwLnkInetAddr(address.substring(0, colon), port);
    }
}
