/*
 * Holds a UUID that can be set in place from a random value, from another RawUUID or from its
 * 36-character text. It has no value until one of these is called.
 */
package com.prilavia.raw;

import com.prilavia.lang.XString;

import java.util.Objects;
import java.util.UUID;

/**
 * A mutable UUID, reused where UUIDs are converted often.
 */
public final class RawUUID {

    private UUID value;

    RawUUID() {
    }

    public final void initializeRandom() {
        value = UUID.randomUUID();
    }

    public final void initializeFrom(RawUUID other) {
        value = other.value;
    }

    /**
     * @param text
     *            The 36 character text form
     */
    public final void initializeFrom(XString text) {
        String str = text.getValue();
        // Only the length is checked here, and UUID.fromString rejects other malformed text with
        // an IllegalArgumentException.
        if (str == null || str.length() != 36) {
            throw new IllegalArgumentException("'" + str + "' is not a 36 character UUID");
        }
        value = UUID.fromString(str);
    }

    public final UUID getValue() {
        return value;
    }

    public final CharSequence asCharSequence() {
        return toString();
    }

    @Override
    public final boolean equals(Object o) {
        // Two RawUUIDs with no value are equal.
        return o instanceof RawUUID && Objects.equals(value, ((RawUUID) o).value);
    }

    @Override
    public final int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public final String toString() {
        // With no value this gives "null".
        return String.valueOf(value);
    }
}
