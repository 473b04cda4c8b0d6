// Stand-in for Firebase's DataSnapshot, for running the app under Robolectric: an unchanging copy of
// the data at a location (or of a query's result, children in the query's order).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    private final Object value;   // null, a leaf, or a LinkedHashMap in order; never changed

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return value != null;
    }

    /** A fresh copy: Map<String, Object> for a node, else String, Long, Double, Boolean; null when absent. */
    public Object getValue() {
        return Values.copy(value);
    }

    /** The data as String, Boolean, Long, Integer, Double..., a Map, a List, or a model class. */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) Values.convert(value, valueType);
    }

    @SuppressWarnings("unchecked")
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map)
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) children.add(new DataSnapshot(e.getKey(), e.getValue()));
        return children;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + value + " }";
    }
}
