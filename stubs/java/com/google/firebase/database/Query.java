// Stand-in for Firebase's Query, for running the app under Robolectric: a location plus an order
// (by key, or orderByChild), an optional filter (equalTo / startAt) and an optional window
// (limitToFirst / limitToLast), with value and child listeners on its result.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {

    final String path;
    private final String orderBy;
    private final Object equal, start;
    private final int first, last;

    Query(String path, String orderBy, Object equal, Object start, int first, int last) {
        this.path = path;
        this.orderBy = orderBy;
        this.equal = equal;
        this.start = start;
        this.first = first;
        this.last = last;
    }

    public Query orderByChild(String child) {
        return new Query(path, Store.normalize(child), equal, start, first, last);
    }

    public Query equalTo(String value) {
        return new Query(path, orderBy, value, start, first, last);
    }

    public Query equalTo(boolean value) {
        return new Query(path, orderBy, value, start, first, last);
    }

    public Query startAt(double value) {
        return new Query(path, orderBy, equal, value, first, last);
    }

    public Query limitToFirst(int limit) {
        return new Query(path, orderBy, equal, start, limit, 0);
    }

    public Query limitToLast(int limit) {
        return new Query(path, orderBy, equal, start, 0, limit);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Store.get().add(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Store.get().add(this, listener, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        Store.get().add(this, listener, false);
        return listener;
    }

    /** Stops the listener wherever it was added (any reference or query). */
    public void removeEventListener(ValueEventListener listener) {
        Store.get().remove(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        Store.get().remove(listener);
    }

    String key() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /** What a value listener sees: the node itself, or for a filtered/ordered query its children (null if none). */
    Object value(Object node) {
        if (orderBy == null && equal == null && start == null && first == 0 && last == 0) return Values.copy(node);
        Map<String, Object> children = children(node);
        return children.isEmpty() ? null : children;
    }

    /** The children in the query's order, filtered and windowed; fresh copies. */
    @SuppressWarnings("unchecked")
    LinkedHashMap<String, Object> children(Object node) {
        List<Map.Entry<String, Object>> list = new ArrayList<>();
        if (node instanceof Map) list.addAll(((Map<String, Object>) node).entrySet()); // already in key order
        if (orderBy != null) {
            Collections.sort(list, new Comparator<Map.Entry<String, Object>>() { // stable: ties stay in key order
                @Override
                public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                    return Values.compare(Store.at(a.getValue(), orderBy), Store.at(b.getValue(), orderBy));
                }
            });
        }
        List<Map.Entry<String, Object>> kept = new ArrayList<>();
        for (Map.Entry<String, Object> e : list) {
            Object v = orderBy == null ? e.getKey() : Store.at(e.getValue(), orderBy);
            if (equal != null && Values.compare(v, equal) != 0) continue;
            if (start != null && Values.compare(v, start) < 0) continue;
            kept.add(e);
        }
        if (first > 0 && kept.size() > first) kept = kept.subList(0, first);
        if (last > 0 && kept.size() > last) kept = kept.subList(kept.size() - last, kept.size());
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : kept) out.put(e.getKey(), Values.copy(e.getValue()));
        return out;
    }
}
