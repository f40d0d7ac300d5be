package com.prilavia.util;

import com.prilavia.lang.XString;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * An address descriptor "type://address", optionally followed by "&amp;name=value" properties, e.g.
 * "mcast://224.0.1.200:4090&amp;initWaitTime=0&amp;localIfAddr=127.0.0.1".
 */
public final class UtlAddressDescriptor {

    public final String type;
    public final String address;
    public final Properties props;

    private UtlAddressDescriptor(String type, String address, Properties props) {
        this.type = type;
        this.address = address;
        this.props = props;
    }

    /**
     * @throws IllegalArgumentException
     *             When the descriptor is malformed: no "://", an empty type or address, or a property
     *             without "="
     */
    public static UtlAddressDescriptor parse(String descriptor, Properties defaults) {
        // defaults is unused: every caller passes null.
        int sep = descriptor.indexOf("://");
        // sep is -1 when "://" is missing and 0 when the type is empty; both are refused.
        if (sep <= 0) {
            throw new IllegalArgumentException("malformed address descriptor '" + descriptor + "' [expected type://address]");
        }
        String[] parts = descriptor.substring(sep + 3).split("&", -1);
        if (parts[0].isEmpty()) {
            throw new IllegalArgumentException("malformed address descriptor '" + descriptor + "' [empty address]");
        }
        Properties props = new Properties();
        for (int i = 1; i < parts.length; i++) {
            // Splits on the first "=", so "k=a=b" gives k with value "a=b"; an empty name "=x" is
            // accepted.
            int eq = parts[i].indexOf('=');
            if (eq == -1) {
                throw new IllegalArgumentException("malformed address descriptor '" + descriptor + "' [property '" + parts[i] + "' has no '=']");
            }
            // A repeated name keeps its last value.
            props.setProperty(parts[i].substring(0, eq), parts[i].substring(eq + 1));
        }
        return new UtlAddressDescriptor(descriptor.substring(0, sep), parts[0], props);
    }

    /**
     * @return true IFF parse would succeed on the value
     */
    public static boolean isValid(XString descriptor) {
        // A missing value is invalid without parsing.
        if (!descriptor.hasValue()) {
            return false;
        }
        try {
            parse(descriptor.getValue(), null);
            return true;
        }
        catch (IllegalArgumentException e) {
            return false;
        }
    }

    private final String toString(boolean sanitize) {
        StringBuilder sb = new StringBuilder(type).append("://").append(address);
        for (Map.Entry<Object, Object> entry : new TreeMap<Object, Object>(props).entrySet()) {
            // Only a key equal to "password", in any case, is masked.
            boolean mask = sanitize && "password".equalsIgnoreCase((String) entry.getKey());
            sb.append('&').append(entry.getKey()).append('=').append(mask ? "****" : entry.getValue());
        }
        return sb.toString();
    }

    public final void appendTo(XString str) {
        str.append(toString());
    }

    /** The value of a password property is masked */
    public final String toPasswordSanitizedFullString() {
        return toString(true);
    }

    /** Properties are in name order */
    @Override
    public final String toString() {
        return toString(false);
    }
}
