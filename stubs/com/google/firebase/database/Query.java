/*
 * Stand-in for Firebase Realtime Database's Query: a path plus an order (by key, or by a child's
 * value), bounds and a limit. Listeners attached here see the matching children in that order
 * (Firebase's order: null < false < true < numbers < strings < objects, ties by key).
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@SuppressWarnings("unchecked")
public class Query {

    /** Slash-separated path from the root; "" is the root. */
    final String path;
    /** orderByChild's child path; null orders by key. */
    private final String orderChild;
    /** startAt / endAt bounds (a Double or a String); equalTo sets both; null when unset. */
    private final Object start, end;
    /** limitToLast's count; 0 when unset. */
    private final int last;

    Query(String path) {
        this(path, null, null, null, 0);
    }

    private Query(String path, String orderChild, Object start, Object end, int last) {
        this.path = path;
        this.orderChild = orderChild;
        this.start = start;
        this.end = end;
        this.last = last;
    }

    public Query orderByChild(String child) {
        return new Query(path, Tree.path("", child), start, end, last);
    }

    public Query orderByKey() {
        return new Query(path, null, start, end, last);
    }

    public Query equalTo(String value) {
        return new Query(path, orderChild, value, value, last);
    }

    public Query startAt(double value) {
        return new Query(path, orderChild, value, end, last);
    }

    public Query endAt(double value) {
        return new Query(path, orderChild, start, value, last);
    }

    public Query limitToLast(int limit) {
        if (limit <= 0) throw new IllegalArgumentException("Limit must be a positive integer");
        return new Query(path, orderChild, start, end, limit);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Tree.listen(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Tree.listen(this, listener, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        Tree.listen(this, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        Tree.unlisten(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        Tree.unlisten(this, listener);
    }

    /** Accepted: everything is held locally already. */
    public void keepSynced(boolean keepSynced) {
    }

    /** Whether both queries select the same data (so a listener added to one is removed by the other). */
    boolean sameAs(Query other) {
        return path.equals(other.path) && Objects.equals(orderChild, other.orderChild)
                && Objects.equals(start, other.start) && Objects.equals(end, other.end) && last == other.last;
    }

    /**
     * What a listener on this query sees of node (the stored node at path): node itself for a plain
     * reference, else its children that pass the bounds, in order, limited; null when none.
     */
    Object view(Object node) {
        if (orderChild == null && start == null && end == null && last == 0) return node;
        if (!(node instanceof Map)) return null;
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
            if ((start == null || compareWithBound(e, start) >= 0) && (end == null || compareWithBound(e, end) <= 0)) {
                children.add(e);
            }
        }
        children.sort((a, b) -> {
            int c = orderChild == null ? 0 : Tree.compareValues(Tree.nodeAt(a.getValue(), orderChild),
                    Tree.nodeAt(b.getValue(), orderChild));
            return c != 0 ? c : Tree.KEY_ORDER.compare(a.getKey(), b.getKey());
        });
        if (last > 0 && children.size() > last) children = children.subList(children.size() - last, children.size());
        Map<String, Object> view = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : children) view.put(e.getKey(), e.getValue());
        return view.isEmpty() ? null : view;
    }

    /** Compares a child's place in this query's order with a bound. */
    private int compareWithBound(Map.Entry<String, Object> child, Object bound) {
        if (orderChild != null) return Tree.compareValues(Tree.nodeAt(child.getValue(), orderChild), bound);
        return bound instanceof String ? Tree.KEY_ORDER.compare(child.getKey(), (String) bound) : 1;
    }
}
