// Stand-in for Firebase's DatabaseReference, for running the app under Robolectric: a location in the
// in-memory tree that can be written; its toString() is its address on the local HTTP server.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(String path) {
        super(path, null, null, null, 0, 0);
    }

    /** A location below this one; the path may hold several segments ("a/b"). */
    public DatabaseReference child(String pathString) {
        return new DatabaseReference(Store.join(path, pathString));
    }

    /** A new child under a unique key; keys of later pushes sort after earlier ones. */
    public DatabaseReference push() {
        return child(Store.get().pushKey());
    }

    /** Replaces the value here (map, list, string, number, boolean or model object); null deletes it. */
    public void setValue(Object value) {
        Store.get().write(Collections.singletonMap(path, Values.toTree(value)));
    }

    /** Sets each key (a child name or a relative path like "a/b") to its value; the other children stay. */
    public void updateChildren(Map<String, Object> update) {
        Map<String, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) writes.put(Store.join(path, e.getKey()), Values.toTree(e.getValue()));
        Store.get().write(writes);
    }

    public void removeValue() {
        setValue(null);
    }

    /** The address of this location, e.g. http://127.0.0.1:40123/users/abc ("<address>.json" gives its JSON). */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(Store.get().baseUrl());
        try {
            for (String seg : path.isEmpty() ? new String[0] : path.split("/"))
                sb.append('/').append(URLEncoder.encode(seg, "UTF-8").replace("+", "%20"));
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
        return sb.toString();
    }
}
