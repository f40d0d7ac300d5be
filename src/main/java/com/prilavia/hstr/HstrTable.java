package com.prilavia.hstr;

import com.prilavia.trace.Tracer;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.ListIterator;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Objects keyed by hierarchical address (e.g. "/svc/a"), in insertion order, that can be looked up
 * exactly or by wildcard pattern (see Hstr).
 */
public final class HstrTable<T> {

    public static final class Node {

        private final Object object;

        private Node(Object object) {
            this.object = object;
        }

        public final Object getObject() {
            return object;
        }
    }

    /**
     * Putting an existing address again keeps its original position, since LinkedHashMap keeps the
     * first insertion order.
     */
    private final LinkedHashMap<String, Node> nodes = new LinkedHashMap<String, Node>();

    public HstrTable(Tracer tracer, int flags) {
        // The table traces nothing, and flags is unused: every caller passes 0.
    }

    /**
     * @return The elements of the address, which must start with the separator and have no empty
     *         element
     */
    private static String[] split(String address) throws EHstrFormatException {
        String separator = Hstr.getElementSeparator();
        if (!address.startsWith(separator)) {
            throw new EHstrFormatException("address '" + address + "' does not start with '" + separator + "'");
        }
        // Limit -1 keeps trailing empty elements, so "/svc/", "/" and "/a//b" are all rejected.
        String[] elements = address.substring(separator.length()).split(Pattern.quote(separator), -1);
        for (String element : elements) {
            if (element.isEmpty()) {
                throw new EHstrFormatException("address '" + address + "' has an empty element");
            }
        }
        return elements;
    }

    private static void checkAddress(String address) throws EHstrFormatException {
        // Wildcards are refused, so stored keys are always literal addresses.
        split(address);
        if (Hstr.isWildcard(address)) {
            throw new EHstrFormatException("address '" + address + "' holds a wildcard");
        }
    }

    public final Node get(String address) {
        // No check here: a malformed address just gives null.
        return nodes.get(address);
    }

    public final Node put(String address, T object) throws EHstrFormatException {
        checkAddress(address);
        Node node = new Node(object);
        nodes.put(address, node);
        return node;
    }

    public final Node remove(String address) throws EHstrFormatException {
        checkAddress(address);
        return nodes.remove(address);
    }

    /**
     * @param pattern
     *            An address whose elements may hold the element wildcard or be the level wildcard;
     *            the leading separator may be left off
     */
    public final LinkedHashMap<String, Node> matches(String pattern) throws EHstrFormatException {
        String separator = Hstr.getElementSeparator();
        String[] elements = split(pattern.startsWith(separator) ? pattern : separator + pattern);
        Pattern[] regexes = new Pattern[elements.length];
        for (int i = 0; i < elements.length; i++) {
            if (!elements[i].equals(Hstr.getLevelWildcard())) {
                // "a*b" becomes \Qa\E.*\Qb\E, matching "ab" and "axyb" but not "ba"; every other
                // character matches only itself.
                String[] parts = elements[i].split(Pattern.quote(String.valueOf(Hstr.getElementWildcard())), -1);
                StringBuilder regex = new StringBuilder(Pattern.quote(parts[0]));
                for (int j = 1; j < parts.length; j++) {
                    regex.append(".*").append(Pattern.quote(parts[j]));
                }
                regexes[i] = Pattern.compile(regex.toString());
            }
        }
        LinkedHashMap<String, Node> matches = new LinkedHashMap<String, Node>();
        for (Map.Entry<String, Node> entry : nodes.entrySet()) {
            // Each key is split again with the current separator; a separator changed since the
            // put can make this throw.
            if (matches(regexes, 0, split(entry.getKey()), 0)) {
                matches.put(entry.getKey(), entry.getValue());
            }
        }
        // In the table's insertion order.
        return matches;
    }

    /**
     * Matches the pattern elements from p on against the address elements from a on; a null regex
     * is the level wildcard.
     */
    private static boolean matches(Pattern[] regexes, int p, String[] elements, int a) {
        // A match needs both the pattern and the address used up.
        if (p == regexes.length) {
            return a == elements.length;
        }
        if (regexes[p] == null) {
            // The level wildcard tries consuming none up to all remaining elements, so "/svc/..."
            // matches "/svc" and "/svc/a/b".
            for (int skip = a; skip <= elements.length; skip++) {
                if (matches(regexes, p + 1, elements, skip)) {
                    return true;
                }
            }
            return false;
        }
        return a < elements.length && regexes[p].matcher(elements[a]).matches() && matches(regexes, p + 1, elements, a + 1);
    }

    public final int size() {
        return nodes.size();
    }

    /**
     * A live view; changes to the table show through it.
     */
    public final Collection<Node> values() {
        return nodes.values();
    }

    /**
     * @return An iterator over a snapshot of the entries, so the table may change meanwhile
     */
    public final ListIterator<Map.Entry<String, Node>> fastValueIterator() {
        return new ArrayList<Map.Entry<String, Node>>(nodes.entrySet()).listIterator();
    }

    public final void dump(PrintStream out) {
        for (Map.Entry<String, Node> entry : nodes.entrySet()) {
            out.println(entry.getKey() + " -> " + entry.getValue().getObject());
        }
    }
}
