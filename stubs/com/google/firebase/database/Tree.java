/*
 * Stand-in for Firebase Realtime Database's storage and sync: the one JSON tree of the process,
 * shared by every FirebaseDatabase caller, and the listeners attached to it.
 * Stored form: nested TreeMaps in KEY_ORDER with String, Boolean, Long and Double leaves; no empty
 * maps (an empty node is absent). A stored map is never changed: a write copies the maps along its
 * path into a new root, so snapshots can keep old nodes, and a node that is still the same object
 * after a write has not changed. Writes and listener changes hold LOCK; events are posted to the
 * main looper, in the order the writes happened.
 * ".info/connected" reads as true: the database is always connected.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;

@SuppressWarnings("unchecked")
final class Tree {

    private static final Object LOCK = new Object();
    /** The whole database in stored form; null when empty. */
    private static volatile Object root;
    /** The ".info" node. */
    private static final Object INFO = new TreeMap<String, Object>(Collections.singletonMap("connected", Boolean.TRUE));
    private static final List<Registration> registrations = new ArrayList<>();

    /** Firebase's key order: keys that are 32-bit integers first, by number, then the rest as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer x = intKey(a), y = intKey(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null || y != null) return x != null ? -1 : 1;
        return a.compareTo(b);
    };

    /** push() keys: 8 characters of time then 12 of random, in an alphabet sorted like ASCII. */
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random random = new Random();
    private static long lastPushTime;
    /** The random part of the last push key, as indexes into PUSH_CHARS; bumped by one within a millisecond. */
    private static final int[] lastPushRandom = new int[12];

    private Tree() {
    }

    /** A listener attached to a query. */
    private static final class Registration {
        final Query query;
        final Object listener;
        /** The node last seen at the query's path. */
        Object node;
        /** What the listener was last told: the query's view of node. */
        Object view;
        volatile boolean active = true;

        Registration(Query query, Object listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    /** The key as an int when it is one written plainly ("7", "-3", not "07"), else null. */
    static Integer intKey(String key) {
        int n = key.length(), i = key.startsWith("-") ? 1 : 0;
        if (n == i || n - i > 10 || (key.charAt(i) == '0' && n > i + 1)) return null;
        for (int j = i; j < n; j++) if (key.charAt(j) < '0' || key.charAt(j) > '9') return null;
        long v = Long.parseLong(key);
        if (v < Integer.MIN_VALUE || v > Integer.MAX_VALUE || key.equals("-0")) return null;
        return (int) v;
    }

    /** Firebase's value order: null < false < true < numbers < strings < objects. */
    static int compareValues(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0) return c;
        if (a instanceof Long && b instanceof Long) return Long.compare((Long) a, (Long) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        return v instanceof String ? 4 : 5;
    }

    static void checkKey(String key) {
        boolean bad = key.isEmpty();
        for (int i = 0; i < key.length() && !bad; i++) {
            char c = key.charAt(i);
            bad = c < 32 || c == 127 || ".#$[]/".indexOf(c) >= 0;
        }
        if (bad) throw new DatabaseException("Invalid Firebase Database key: '" + key + "'");
    }

    /** base joined with the slash-separated relative path, each key checked; ".info" is allowed at the root. */
    static String path(String base, String relative) {
        StringBuilder sb = new StringBuilder(base);
        for (String key : relative.split("/")) {
            if (key.isEmpty()) continue;
            if (sb.length() > 0 || !key.equals(".info")) checkKey(key);
            if (sb.length() > 0) sb.append('/');
            sb.append(key);
        }
        return sb.toString();
    }

    /** The node at the slash-separated path below node; null when absent. */
    static Object nodeAt(Object node, String path) {
        if (path.isEmpty()) return node;
        for (String key : path.split("/")) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    static Object read(String path) {
        if (path.equals(".info") || path.startsWith(".info/")) return nodeAt(INFO, path.length() > 5 ? path.substring(6) : "");
        return nodeAt(root, path);
    }

    /** A copy of node with value (stored form, null to remove) put at keys[i..]. */
    private static Object put(Object node, String[] keys, int i, Object value) {
        if (i == keys.length) return value;
        TreeMap<String, Object> copy = node instanceof Map ? new TreeMap<>((TreeMap<String, Object>) node) : new TreeMap<>(KEY_ORDER);
        Object child = put(copy.get(keys[i]), keys, i + 1, value);
        if (child == null) copy.remove(keys[i]);
        else copy.put(keys[i], child);
        return copy.isEmpty() ? null : copy;
    }

    /** Replaces ServerValue placeholders in a fresh stored value; old is the value it replaces. */
    private static Object resolve(Object value, Object old, long now) {
        if (!(value instanceof Map)) return value;
        Map<String, Object> map = (Map<String, Object>) value;
        if (map.containsKey(".sv")) {
            Object sv = map.get(".sv");
            if (map.size() == 1 && "timestamp".equals(sv)) return now;
            Object delta = sv instanceof Map ? ((Map<?, ?>) sv).get("increment") : null;
            if (map.size() != 1 || !(delta instanceof Number)) throw new DatabaseException("Invalid server value: " + map);
            if (!(old instanceof Number)) return delta;
            if (old instanceof Long && delta instanceof Long) return (Long) old + (Long) delta;
            return Mapper.number(((Number) old).doubleValue() + ((Number) delta).doubleValue());
        }
        for (Map.Entry<String, Object> e : map.entrySet()) {
            e.setValue(resolve(e.getValue(), old instanceof Map ? ((Map<?, ?>) old).get(e.getKey()) : null, now));
        }
        return map;
    }

    /** Writes each value (as the app gave it, null to remove) at its path, in one step, and notifies listeners. */
    static Task<Void> write(Map<String, Object> writes) {
        List<Object> values = new ArrayList<>();
        for (Map.Entry<String, Object> e : writes.entrySet()) {
            if (e.getKey().equals(".info") || e.getKey().startsWith(".info/")) {
                throw new DatabaseException("Invalid write location: " + e.getKey());
            }
            values.add(Mapper.toTree(e.getValue()));
        }
        synchronized (LOCK) {
            long now = System.currentTimeMillis();
            Object next = root;
            Iterator<Object> value = values.iterator();
            for (String path : writes.keySet()) {
                Object resolved = resolve(value.next(), nodeAt(next, path), now);
                next = put(next, path.isEmpty() ? new String[0] : path.split("/"), 0, resolved);
            }
            root = next;
            for (Registration r : registrations) {
                Object node = read(r.query.path);
                if (node == r.node) continue;
                r.node = node;
                Object view = r.query.view(node);
                if (Objects.equals(view, r.view)) continue;
                Object old = r.view;
                r.view = view;
                deliver(r, old);
            }
        }
        return Tasks.forResult(null);
    }

    /** Attaches a ValueEventListener (once: for a single event) or a ChildEventListener; the first events follow. */
    static void listen(Query query, Object listener, boolean once) {
        synchronized (LOCK) {
            Registration r = new Registration(query, listener);
            r.node = read(query.path);
            r.view = query.view(r.node);
            if (!once) registrations.add(r);
            deliver(r, null);
        }
    }

    static void unlisten(Query query, Object listener) {
        synchronized (LOCK) {
            for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
                Registration r = it.next();
                if (r.listener == listener && r.query.sameAs(query)) {
                    r.active = false;
                    it.remove();
                }
            }
        }
    }

    /** Posts the events that take r's listener from old to r.view. */
    private static void deliver(Registration r, Object old) {
        DatabaseReference ref = new DatabaseReference(r.query.path);
        Object view = r.view;
        List<Runnable> events = new ArrayList<>();
        if (r.listener instanceof ValueEventListener) {
            ValueEventListener l = (ValueEventListener) r.listener;
            events.add(() -> l.onDataChange(new DataSnapshot(ref, view)));
        } else {
            ChildEventListener l = (ChildEventListener) r.listener;
            Map<String, Object> before = old instanceof Map ? (Map<String, Object>) old : Collections.emptyMap();
            Map<String, Object> after = view instanceof Map ? (Map<String, Object>) view : Collections.emptyMap();
            for (Map.Entry<String, Object> e : before.entrySet()) {
                if (!after.containsKey(e.getKey())) {
                    events.add(() -> l.onChildRemoved(new DataSnapshot(ref.child(e.getKey()), e.getValue())));
                }
            }
            // Children kept from before, in the old and the new order: a changed one that moved among them moved.
            List<String> keptBefore = new ArrayList<>(), keptAfter = new ArrayList<>();
            for (String key : before.keySet()) if (after.containsKey(key)) keptBefore.add(key);
            for (String key : after.keySet()) if (before.containsKey(key)) keptAfter.add(key);
            String previous = null;
            for (Map.Entry<String, Object> e : after.entrySet()) {
                String key = e.getKey(), prev = previous;
                DataSnapshot snapshot = new DataSnapshot(ref.child(key), e.getValue());
                if (!before.containsKey(key)) {
                    events.add(() -> l.onChildAdded(snapshot, prev));
                } else if (!Objects.equals(before.get(key), e.getValue())) {
                    if (keptBefore.indexOf(key) != keptAfter.indexOf(key)) events.add(() -> l.onChildMoved(snapshot, prev));
                    events.add(() -> l.onChildChanged(snapshot, prev));
                }
                previous = key;
            }
        }
        if (events.isEmpty()) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Runnable event : events) if (r.active) event.run();
        });
    }

    /** A new push() key: later than every key made before it in this process. */
    static String pushKey() {
        synchronized (LOCK) {
            long now = System.currentTimeMillis();
            if (now > lastPushTime) {
                lastPushTime = now;
                for (int i = 0; i < 12; i++) lastPushRandom[i] = random.nextInt(64);
            } else {
                int i = 11;
                while (i >= 0 && lastPushRandom[i] == 63) lastPushRandom[i--] = 0;
                if (i >= 0) lastPushRandom[i]++;
                else lastPushTime++;
            }
            char[] key = new char[20];
            long time = lastPushTime;
            for (int i = 7; i >= 0; i--, time /= 64) key[i] = PUSH_CHARS.charAt((int) (time % 64));
            for (int i = 0; i < 12; i++) key[8 + i] = PUSH_CHARS.charAt(lastPushRandom[i]);
            return new String(key);
        }
    }
}
