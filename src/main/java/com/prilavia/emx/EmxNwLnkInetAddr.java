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
        int colon = address.lastIndexOf(':');
        if (colon <= 0) {
            throw new IllegalArgumentException("address '" + address + "' is not host:port");
        }
        int port;
        try {
            port = Integer.parseInt(address.substring(colon + 1));
        }
        catch (NumberFormatException e) {
            throw new IllegalArgumentException("address '" + address + "' has an invalid port");
        }
        if (port < 0 || port > 65535) {
            throw new IllegalArgumentException("address '" + address + "' has an invalid port");
        }
        return new EmxNwLnkInetAddr(address.substring(0, colon), port);
    }
}
