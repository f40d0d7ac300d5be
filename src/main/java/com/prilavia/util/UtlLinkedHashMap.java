/*
 * Adds an entry iterator that can be restarted from the first entry, in the map's iteration order,
 * without making a new wrapper.
 */
package com.prilavia.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A LinkedHashMap whose iterator can be rewound.
 */
public class UtlLinkedHashMap<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    public static final class FastIterator<K, V> {

        private final UtlLinkedHashMap<K, V> map;
        private Iterator<Map.Entry<K, V>> iterator;

        private FastIterator(UtlLinkedHashMap<K, V> map) {
            this.map = map;
        }

        /**
         * Goes back to the first entry.
         */
        public final FastIterator<K, V> toFirst() {
            // Each call takes a fresh entry-set iterator; LinkedHashMap iterators are fail-fast,
            // so after a structural change only a new toFirst gives a usable iterator.
            iterator = map.entrySet().iterator();
            return this;
        }

        public final boolean hasNext() {
            return iterator.hasNext();
        }

        public final Map.Entry<K, V> next() {
            return iterator.next();
        }
    }

    public final FastIterator<K, V> fastIterator() {
        // The constructor leaves iterator null, so it is always followed by toFirst here.
        return new FastIterator<K, V>(this).toFirst();
    }
}
