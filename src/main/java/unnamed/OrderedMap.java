/*
 * Keeps key-value entries in insertion order in a doubly linked list and finds keys by a linear
 * scan with equals. It hands out ascending, descending and safe iterators that stay usable while
 * entries are removed. Every iterator is registered as a RemovalListener. remove notifies all
 * listeners before unlinking the node, so each listener can move its cursor or end off that node
 * while the node's links are still intact. Nodes are immutable, so putIfAbsent never replaces an
 * existing value.
 */
package unnamed;

import java.util.Iterator;
import java.util.Map.Entry;
import java.util.WeakHashMap;

public class OrderedMap<K, V> implements Iterable<Entry<K, V>> {
    Node<K, V> head;
    private Node<K, V> tail;
    /**
     * Weak keys let iterators that are no longer referenced drop out of removal notifications once
     * they are collected.
     */
    private WeakHashMap<RemovalListener<K, V>, Boolean> iterators = new WeakHashMap();
    /**
     * Number of linked nodes, kept up to date by append and remove.
     */
    private int count = 0;

    public Entry<K, V> eldest() {
        return this.head;
    }

    public Iterator<Entry<K, V>> descendingIterator() {
        DescendingIterator<K, V> iterator = new DescendingIterator(this.tail, this.head);
        this.iterators.put(iterator, Boolean.valueOf(false));
        return iterator;
    }

    /**
     * The maps are equal when both have the same size and their entries match pair by pair in
     * insertion order; the same entries in a different order make the maps unequal.
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof OrderedMap)) {
            return false;
        }
        OrderedMap map = (OrderedMap) obj;
        if (size() != map.size()) {
            return false;
        }
        Iterator<Entry<K, V>> iterator1 = iterator();
        Iterator iterator2 = map.iterator();

        Entry next;
        Object next2;
        do {
            if (!iterator1.hasNext() || !iterator2.hasNext()) {
                if (iterator1.hasNext() || iterator2.hasNext()) {
                    return false;
                } else {
                    return true;
                }
            }

            next = iterator1.next();
            next2 = iterator2.next();
            if (next == null && next2 != null) {
                return false;
            }
        } while (next == null || next.equals(next2));

        return false;
    }

    protected Node<K, V> find(K key) {
        Node node;
        // Walks from head, comparing each stored key with equals against the given key; the result
        // is null when the key is absent.
        for(node = this.head; node != null && !node.key.equals(key); node = node.next) {
        }

        return node;
    }

    /**
     * Sums the entry hash codes, so the result does not depend on entry order.
     */
    public int hashCode() {
        int hash = 0;

        Entry entry;
        for(Iterator iterator = this.iterator(); iterator.hasNext(); hash += entry.hashCode()) {
            entry = (Entry)iterator.next();
        }

        return hash;
    }

    public OrderedMap<K, V>.SafeIterator safeIterator() {
        OrderedMap<K, V>.SafeIterator iterator = new SafeIterator();
        this.iterators.put(iterator, Boolean.valueOf(false));
        return iterator;
    }

    public Iterator<Entry<K, V>> iterator() {
        AscendingIterator iterator = new AscendingIterator(this.head, this.tail);
        this.iterators.put(iterator, Boolean.valueOf(false));
        return iterator;
    }

    public Entry<K, V> newest() {
        return this.tail;
    }

    /**
     * Links a new node after tail, or makes it both head and tail when the list is empty. There is
     * no duplicate check here; putIfAbsent does that first.
     */
    protected Node<K, V> append(K key, V value) {
        Node<K, V> node = new Node<>(key, value);
        ++this.count;
        if (this.tail == null) {
            this.head = node;
            this.tail = node;
            return node;
        } else {
            this.tail.next = node;
            node.prev = this.tail;
            this.tail = node;
            return node;
        }
    }

    public V putIfAbsent(K key, V value) {
        Node<K, V> node = this.find(key);
        if (node != null) {
            return node.value;
        } else {
            this.append(key, value);
            return null;
        }
    }

    public V remove(K key) {
        Node<K, V> node = this.find(key);
        if (node == null) {
            return null;
        } else {
            --this.count;
            // Listeners see the node while it is still linked, so an iterator can step from it to
            // its neighbours.
            if (!this.iterators.isEmpty()) {
                Iterator listeners = this.iterators.keySet().iterator();

                while(listeners.hasNext()) {
                    RemovalListener listener = (RemovalListener)listeners.next();
                    listener.onRemoved(node);
                }
            }

            if (node.prev != null) {
                node.prev.next = node.next;
            } else {
                this.head = node.next;
            }

            if (node.next != null) {
                node.next.prev = node.prev;
            } else {
                this.tail = node.prev;
            }

            node.next = null;
            node.prev = null;
            return node.value;
        }
    }

    public int size() {
        return this.count;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[");

        Iterator<Entry<K, V>> iterator = this.iterator();
        while (iterator.hasNext()) {
            builder.append(iterator.next().toString());
            if (iterator.hasNext()) {
                builder.append(", ");
            }
        }

        builder.append("]");
        return builder.toString();
    }

    static class Node<K, V> implements Entry<K, V> {
        Node<K, V> next;
        Node<K, V> prev;
        final K key;
        final V value;

        Node(K key, V value) {
            this.key = key;
            this.value = value;
        }

        /**
         * Two nodes are equal when both key and value are equal by equals; prev and next are
         * ignored.
         */
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof Node)) {
                return false;
            }

            Node node = (Node) obj;
            return !key.equals(node.key) || !value.equals(node.value) ? false : true;
        }

        public K getKey() {
            return key;
        }

        public V getValue() {
            return value;
        }

        public int hashCode() {
            return key.hashCode() ^ value.hashCode();
        }

        /**
         * Entries are read-only, so a value cannot change once appended.
         */
        public V setValue(V value) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        public String toString() {
            return this.key + "=" + this.value;
        }
    }

    /**
     * Walks from tail to head: step follows prev and reverseStep follows next, the opposite of
     * AscendingIterator.
     */
    private static class DescendingIterator<K, V> extends OrderedMap.BaseIterator<K, V>  {
        DescendingIterator(Node<K, V> start, Node<K, V> end) {
            super(start, end);
        }

        Node<K, V> reverseStep(Node<K, V> node) {
            return node.next;
        }

        Node<K, V> step(Node<K, V> node) {
            return node.prev;
        }
    }

    static class AscendingIterator<K, V> extends OrderedMap.BaseIterator<K, V>  {
        AscendingIterator(Node<K, V> start, Node<K, V> end) {
            super(start, end);
        }

        Node<K, V> reverseStep(Node<K, V> node) {
            return node.prev;
        }

        Node<K, V> step(Node<K, V> node) {
            return node.next;
        }
    }

    /**
     * Walks from a start node to an end node, both inclusive. On removals it moves the cursor
     * forward and the end backward, so neither points at a node that has been unlinked.
     */
    private abstract static class BaseIterator<K, V> implements Iterator<Entry<K, V>>, RemovalListener<K, V>  {
        Node<K, V> end;
        Node<K, V> cursor;

        BaseIterator(Node<K, V> start, Node<K, V> end) {
            this.end = end;
            this.cursor = start;
        }

        private Node<K, V> advance() {
            // Returns null after the end node, or when end is null, which makes hasNext false;
            // otherwise it steps one node.
            return this.cursor != this.end && this.end != null ? this.step(this.cursor) : null;
        }

        abstract Node<K, V> reverseStep(Node<K, V> node);

        abstract Node<K, V> step(Node<K, V> node);

        public boolean hasNext() {
            return this.cursor != null;
        }

        public Entry<K, V> next() {
            Node<K, V> current = this.cursor;
            this.cursor = this.advance();
            return current;
        }

        /**
         * Example, ascending over A-B-C with cursor B and end C: removing C moves end back to B.
         * Removing B then matches the first case, which clears both fields and stops iteration.
         */
        public void onRemoved(Node<K, V> removed) {
            if (this.end == removed && removed == this.cursor) {
                this.cursor = null;
                this.end = null;
            }

            if (this.end == removed) {
                this.end = this.reverseStep(this.end);
            }

            if (this.cursor == removed) {
                this.cursor = this.advance();
            }

        }
    }

    interface RemovalListener<K, V> {
        void onRemoved(Node<K, V> removed);
    }

    /**
     * Unlike the bounded iterators, this one follows live next links up to the current tail, so
     * entries appended after it was created are still visited.
     */
    private class SafeIterator implements Iterator<Entry<K, V>>, OrderedMap.RemovalListener<K, V>  {
        private Node<K, V> cursor;
        private boolean beforeStart = true;

        public void onRemoved(Node<K, V> removed) {
            // When the current node is removed, the cursor steps back to prev, so the following
            // next() lands on the removed node's successor. With no prev, the iterator returns to
            // its before-start state and next() begins again at head.
            if (removed == this.cursor) {
                this.cursor = this.cursor.prev;
                this.beforeStart = this.cursor == null;
            }

        }

        public boolean hasNext() {
            if (this.beforeStart) {
                return OrderedMap.this.head != null;
            } else {
                return this.cursor != null && this.cursor.next != null;
            }
        }

        /**
         * Past the end this returns null instead of throwing.
         */
        public Entry<K, V> next() {
            if (this.beforeStart) {
                this.beforeStart = false;
                this.cursor = OrderedMap.this.head;
            } else {
                this.cursor = this.cursor != null ? this.cursor.next : null;
            }

            return this.cursor;
        }
    }
}
