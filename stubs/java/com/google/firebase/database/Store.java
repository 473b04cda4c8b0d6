// Part of the stand-in for Firebase Realtime Database, for running the app under Robolectric (a helper,
// not a Firebase class): the in-memory JSON tree, its listeners, push keys, the seed file and the small
// HTTP server that answers GET /<path>.json with a subtree.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONTokener;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

final class Store {

    private static Store instance;

    private Object root;                      // null (empty), or a TreeMap node
    private final List<Registration> registrations = new ArrayList<>();
    private long lastPushTime;
    private int pushCounter;
    private int port;

    static synchronized Store get() {
        if (instance == null) {
            Store s = new Store();
            s.load(new File(System.getProperty("firebase.database.seed", "stubs/data/database.json")));
            s.startServer();
            instance = s;
        }
        return instance;
    }

    // ---- paths and tree ----

    static String normalize(String path) {
        StringBuilder sb = new StringBuilder();
        for (String seg : path.split("/")) {
            if (seg.isEmpty()) continue;
            if (sb.length() > 0) sb.append('/');
            sb.append(seg);
        }
        return sb.toString();
    }

    static String join(String parent, String child) {
        return normalize(parent + "/" + child);
    }

    private static String[] segments(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    /** The value at path below node, or null. */
    @SuppressWarnings("unchecked")
    static Object at(Object node, String path) {
        for (String seg : segments(path)) {
            if (!(node instanceof Map)) return null;
            node = ((Map<String, Object>) node).get(seg);
        }
        return node;
    }

    /** Puts value at segs[i..] below node; returns the new node (null when it ends up empty). */
    @SuppressWarnings("unchecked")
    private static Object put(Object node, String[] segs, int i, Object value) {
        if (i == segs.length) return value;
        TreeMap<String, Object> m = node instanceof TreeMap ? (TreeMap<String, Object>) node : new TreeMap<String, Object>(Values.KEY_ORDER);
        Object child = put(m.get(segs[i]), segs, i + 1, value);
        if (child == null) m.remove(segs[i]);
        else m.put(segs[i], child);
        return m.isEmpty() ? null : m;
    }

    private static boolean related(String a, String b) {
        return a.isEmpty() || b.isEmpty() || a.equals(b) || a.startsWith(b + "/") || b.startsWith(a + "/");
    }

    synchronized String pushKey() {
        long now = Math.max(System.currentTimeMillis(), lastPushTime);
        pushCounter = now == lastPushTime ? pushCounter + 1 : 0;
        lastPushTime = now;
        // Push keys here are "-", the 13-digit millisecond time and a 6-digit counter, with no
        // random part; Firebase's are 20 characters in its own base-64 alphabet, 8 from the time
        // and 12 random.
        return String.format(Locale.ROOT, "-%013d%06d", now, pushCounter);
    }

    String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    // ---- writes ----

    /** Writes each absolute path to its tree value (null deletes), then tells the listeners what changed. */
    void write(Map<String, Object> writes) {
        synchronized (this) {
            for (Map.Entry<String, Object> e : writes.entrySet()) root = put(root, segments(e.getKey()), 0, e.getValue());
            dropStale();
            for (Registration r : registrations) {
                boolean touched = false;
                for (String p : writes.keySet()) touched |= related(p, r.query.path);
                if (r.once || !touched) continue;
                Object node = at(root, r.query.path);
                if (r.listener instanceof ValueEventListener) {
                    Object now = r.query.value(node);
                    if (now == null ? r.last == null : now.equals(r.last)) continue;
                    r.last = now;
                    post(r, Collections.singletonList(new Event(Event.VALUE, new DataSnapshot(r.query.key(), now), null)));
                } else {
                    LinkedHashMap<String, Object> now = r.query.children(node);
                    List<Event> events = diff(r.lastChildren, now);
                    r.lastChildren = now;
                    if (!events.isEmpty()) post(r, events);
                }
            }
        }
    }

    /** Child events that turn the old result into the new one: removed, then in new order added / moved / changed. */
    private static List<Event> diff(Map<String, Object> old, Map<String, Object> now) {
        List<Event> events = new ArrayList<>();
        for (Map.Entry<String, Object> e : old.entrySet())
            if (!now.containsKey(e.getKey())) events.add(new Event(Event.REMOVED, new DataSnapshot(e.getKey(), e.getValue()), null));
        Map<String, String> oldBefore = predecessors(old, now), newBefore = predecessors(now, old);
        String prev = null;
        for (Map.Entry<String, Object> e : now.entrySet()) {
            String k = e.getKey();
            DataSnapshot snap = new DataSnapshot(k, e.getValue());
            if (!old.containsKey(k)) {
                events.add(new Event(Event.ADDED, snap, prev));
            } else if (!e.getValue().equals(old.get(k))) {
                String a = oldBefore.get(k), b = newBefore.get(k);
                if (a == null ? b != null : !a.equals(b)) events.add(new Event(Event.MOVED, snap, prev));
                events.add(new Event(Event.CHANGED, snap, prev));
            }
            prev = k;
        }
        return events;
    }

    /** For keys present in both results: the previous such key in the order of the first. */
    private static Map<String, String> predecessors(Map<String, Object> order, Map<String, Object> other) {
        Map<String, String> m = new HashMap<>();
        String prev = null;
        for (String k : order.keySet()) {
            if (!other.containsKey(k)) continue;
            m.put(k, prev);
            prev = k;
        }
        return m;
    }

    // ---- listeners ----

    synchronized void add(Query q, Object listener, boolean once) {
        dropStale();
        Registration r = new Registration(q, listener, once);
        registrations.add(r);
        Object node = at(root, q.path);
        List<Event> events = new ArrayList<>();
        if (listener instanceof ValueEventListener) {
            r.last = q.value(node);
            events.add(new Event(Event.VALUE, new DataSnapshot(q.key(), r.last), null));
        } else {
            r.lastChildren = q.children(node);
            events = diff(new LinkedHashMap<String, Object>(), r.lastChildren);
        }
        post(r, events);
    }

    private synchronized void drop(Registration r) {
        r.active = false;
        registrations.remove(r);
    }

    synchronized void remove(Object listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration r = registrations.get(i);
            if (r.listener == listener) {
                r.active = false;
                registrations.remove(i);
            }
        }
    }

    /**
     * Under Robolectric every test has a new Application: listeners left by an earlier test's
     * activities and services are dropped instead of being called into a finished test.
     */
    private void dropStale() {
        Object app = currentApplication();
        if (app == null) return;
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration r = registrations.get(i);
            if (r.app != null && r.app != app) {
                r.active = false;
                registrations.remove(i);
            }
        }
    }

    static Object currentApplication() {
        try {
            return Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Events go to the main thread later, in order, and stop once the listener is removed. */
    private void post(final Registration r, final List<Event> events) {
        if (events.isEmpty()) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Event e : events) {
                    if (!r.active) return;
                    if (r.once) drop(r);
                    e.deliver(r.listener);
                }
            }
        });
    }

    private static final class Registration {
        final Query query;
        final Object listener;
        final boolean once;
        final Object app = currentApplication();
        Object last;                                  // value listeners: last value seen
        LinkedHashMap<String, Object> lastChildren;   // child listeners: last children seen
        volatile boolean active = true;

        Registration(Query query, Object listener, boolean once) {
            this.query = query;
            this.listener = listener;
            this.once = once;
        }
    }

    private static final class Event {
        static final int VALUE = 0, ADDED = 1, CHANGED = 2, REMOVED = 3, MOVED = 4;
        final int type;
        final DataSnapshot snapshot;
        final String previousKey;

        Event(int type, DataSnapshot snapshot, String previousKey) {
            this.type = type;
            this.snapshot = snapshot;
            this.previousKey = previousKey;
        }

        void deliver(Object listener) {
            if (type == VALUE) {
                ((ValueEventListener) listener).onDataChange(snapshot);
                return;
            }
            ChildEventListener l = (ChildEventListener) listener;
            if (type == ADDED) l.onChildAdded(snapshot, previousKey);
            else if (type == CHANGED) l.onChildChanged(snapshot, previousKey);
            else if (type == REMOVED) l.onChildRemoved(snapshot);
            else l.onChildMoved(snapshot, previousKey);
        }
    }

    // ---- seed and HTTP ----

    private void load(File seed) {
        if (!seed.isFile()) return;
        try {
            String text = new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8);
            root = Values.toTree(Values.fromJson(new JSONTokener(text).nextValue()));
        } catch (Exception e) {
            throw new DatabaseException("Can't read the seed " + seed + ": " + e.getMessage(), e);
        }
    }

    private void startServer() {
        final ServerSocket server;
        try {
            server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            throw new DatabaseException("Can't open the HTTP port: " + e, e);
        }
        port = server.getLocalPort();
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        final Socket s = server.accept();
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                answer(s);
                            }
                        }, "firebase-database-http");
                        t.setDaemon(true);
                        t.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "firebase-database-http-accept");
        accept.setDaemon(true);
        accept.start();
    }

    /** GET /<path>.json gives the subtree as JSON ("null" when missing). */
    private void answer(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String request = in.readLine();
            if (request == null) return;
            for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine()) {
                // headers are not needed
            }
            // The method word is never checked, so a PUT, PATCH or DELETE is answered with the
            // subtree just as a GET is; Firebase's REST API writes on those.
            String[] parts = request.split(" ");
            String target = parts.length > 1 ? parts[1] : "/";
            // Query parameters are cut off unread, so orderBy, limitToFirst, shallow and the like
            // change nothing here, whereas Firebase's REST API applies them.
            if (target.indexOf('?') >= 0) target = target.substring(0, target.indexOf('?'));
            String path = normalize(URLDecoder.decode(target.substring(0, target.length() - 5), "UTF-8")), body;
            synchronized (this) {
                body = Values.toJson(at(root, path));
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: "
                    + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            // the client went away
        }
    }
}
