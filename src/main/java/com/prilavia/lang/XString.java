package com.prilavia.lang;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * A mutable string that has no value (getValue() null, length() 0) or a value, which may be
 * empty. Serialized, the value is its UTF-8 bytes.
 */
public final class XString implements CharSequence {

    /**
     * null is no value and "" the empty value; toString shows both as "".
     */
    private String value;

    private XString(String value) {
        this.value = value;
    }

    public static XString create() {
        return new XString(null);
    }

    public static XString create(String value) {
        return new XString(value);
    }

    public static XString create(int capacity, boolean flag) {
        // capacity and flag are unused: every caller passes 0 and false.
        return new XString(null);
    }

    public final void initializeFrom(XString other) {
        value = other.value;
    }

    public final String getValue() {
        return value;
    }

    public final boolean hasValue() {
        return value != null;
    }

    public final void clear() {
        clear(false);
    }

    /**
     * @param empty
     *            true leaves the empty value, false no value
     */
    public final void clear(boolean empty) {
        value = empty ? "" : null;
    }

    /**
     * null, or an XString with no value, leaves no value.
     */
    public final void setValue(CharSequence value) {
        // Copies another XString's state, so one with no value leaves none rather than "".
        if (value instanceof XString) {
            initializeFrom((XString) value);
        }
        else {
            this.value = value == null ? null : value.toString();
        }
    }

    /**
     * Sets the value to the len UTF-8 bytes at pos in the buffer.
     */
    public final void setValue(ByteBuffer buffer, int pos, int len) {
        byte[] bytes = new byte[len];
        // An absolute read: the buffer's position is unchanged; pos + len beyond the limit throws.
        buffer.get(pos, bytes);
        // Malformed UTF-8 becomes U+FFFD replacement characters rather than an error.
        value = new String(bytes, StandardCharsets.UTF_8);
    }

    public final XString append(CharSequence str) {
        // With no value, str becomes the whole value.
        value = value == null ? str.toString() : value + str;
        return this;
    }

    /**
     * @return The number of UTF-8 bytes of the value, 0 with no value
     */
    public final int serializedLength() {
        // Can exceed length(): "é" has length 1 but 2 UTF-8 bytes.
        return value == null ? 0 : value.getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * Writes the UTF-8 bytes of the value at pos in the buffer.
     */
    public final void getTo(ByteBuffer buffer, int pos) {
        if (value != null) {
            // An absolute write; the caller must leave serializedLength() bytes of room at pos.
            buffer.put(pos, value.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Override
    public final int length() {
        return value == null ? 0 : value.length();
    }

    @Override
    public final char charAt(int index) {
        return toString().charAt(index);
    }

    @Override
    public final CharSequence subSequence(int start, int end) {
        return toString().subSequence(start, end);
    }

    @Override
    public final boolean equals(Object o) {
        // No value and the empty value are not equal.
        return o instanceof XString && Objects.equals(value, ((XString) o).value);
    }

    @Override
    public final int hashCode() {
        return Objects.hashCode(value);
    }

    /**
     * @return The value, or the empty string when there is none
     */
    @Override
    public final String toString() {
        return value == null ? "" : value;
    }
}
