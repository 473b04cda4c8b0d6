// Part of the stand-in for Firebase Realtime Database, for running the app under Robolectric (a helper,
// not a Firebase class): converts Java values to the JSON tree and back, orders keys and values, reads
// and writes JSON text. Tree nodes are TreeMaps in key order; leaves are String, Long, Boolean.
package com.google.firebase.database;

import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Values {

    private Values() {
    }

    /** Keys that are 32-bit integers come first, in numeric order, then the others as strings. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = intKey(a), ib = intKey(b);
            if (ia != null && ib != null) return ia.compareTo(ib);
            if (ia != null) return -1;
            if (ib != null) return 1;
            return a.compareTo(b);
        }
    };

    private static Integer intKey(String k) {
        if (!k.matches("-?(0|[1-9][0-9]{0,9})") || k.equals("-0")) return null;
        long v = Long.parseLong(k);
        return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? Integer.valueOf((int) v) : null;
    }

    /** Value order of orderByChild: null, false, true, numbers, strings, then nodes. */
    static int compare(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (a instanceof Long && b instanceof Long) return Long.compare((Long) a, (Long) b);
        if (ra == 3) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (ra == 4) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }

    /** Any value the app writes (map, scalar, model object) as tree form; null for nothing. */
    @SuppressWarnings("unchecked")
    static Object toTree(Object o) {
        if (o == null || o instanceof String || o instanceof Boolean) return o;
        // Every number is kept as its long value, so a written 2.75 is stored as 2; Firebase keeps
        // a fractional number as a double.
        if (o instanceof Number) return ((Number) o).longValue();
        if (!(o instanceof Map)) o = beanToMap(o);
        TreeMap<String, Object> node = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<Object, Object> e : ((Map<Object, Object>) o).entrySet()) {
            String key = String.valueOf(e.getKey());
            if (key.isEmpty() || key.matches(".*[/.#$\\[\\]].*"))
                throw new DatabaseException("Invalid key \"" + key + "\": keys can't be empty or hold / . # $ [ ]");
            Object v = toTree(e.getValue());
            if (v != null) node.put(key, v);
        }
        return node.isEmpty() ? null : node;
    }

    /** Bean getters (getX / isX) of a model object; getuId gives key uId. */
    private static Map<String, Object> beanToMap(Object o) {
        Map<String, Object> m = new HashMap<>();
        try {
            // Only public getters are read here; Firebase's class mapping also reads public fields
            // and honors @Exclude and @PropertyName, which this ignores.
            for (Method g : o.getClass().getMethods()) {
                String n = g.getName();
                int prefix = n.startsWith("get") ? 3 : n.startsWith("is") ? 2 : 0;
                if (prefix == 0 || n.length() == prefix || g.getParameterTypes().length > 0
                        || Modifier.isStatic(g.getModifiers()) || g.getReturnType() == void.class
                        || g.getDeclaringClass() == Object.class || g.isBridge()) continue;
                if (prefix == 2 && g.getReturnType() != boolean.class && g.getReturnType() != Boolean.class) continue;
                m.put(Character.toLowerCase(n.charAt(prefix)) + n.substring(prefix + 1), g.invoke(o));
            }
        } catch (Exception e) {
            throw new DatabaseException("Can't read the properties of " + o.getClass().getName(), e);
        }
        return m;
    }

    /** A fresh copy of a tree value: nodes become LinkedHashMaps in the same order. */
    @SuppressWarnings("unchecked")
    static Object copy(Object v) {
        if (!(v instanceof Map)) return v;
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) out.put(e.getKey(), copy(e.getValue()));
        return out;
    }

    /** A tree value as the given type: scalars, maps, lists, or a model object filled by setters. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object convert(Object v, Type type) {
        if (v == null) return null;
        Class<?> c = type instanceof ParameterizedType
                ? (Class<?>) ((ParameterizedType) type).getRawType() : type instanceof Class ? (Class<?>) type : Object.class;
        Type[] args = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : null;
        if (c == Object.class) return copy(v);
        if (c == String.class && v instanceof String) return v;
        if ((c == Boolean.class || c == boolean.class) && v instanceof Boolean) return v;
        // A number converts only to Long, Integer or Number (or long, int); asking for Double,
        // Float or double falls through to the DatabaseException below, where Firebase would
        // convert it.
        if (v instanceof Number) {
            Number n = (Number) v;
            if (c == Long.class || c == long.class) return n.longValue();
            if (c == Integer.class || c == int.class) return n.intValue();
            if (c == Number.class) return n;
        }
        if (v instanceof Map && c.isAssignableFrom(LinkedHashMap.class)) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet())
                out.put(e.getKey(), convert(e.getValue(), args != null ? args[1] : Object.class));
            return out;
        }
        if (c.isAssignableFrom(ArrayList.class) && (v instanceof Map || v instanceof List)) {
            List<Object> out = new ArrayList<>();
            for (Object item : v instanceof Map ? ((Map<String, Object>) v).values() : (List<Object>) v)
                out.add(convert(item, args != null ? args[0] : Object.class));
            return out;
        }
        if (v instanceof Map && !c.isPrimitive() && !c.getName().startsWith("java.")) return toBean((Map<String, Object>) v, c);
        throw new DatabaseException("Failed to convert a value of type " + v.getClass().getName() + " to " + c.getName());
    }

    private static Object toBean(Map<String, Object> m, Class<?> c) {
        Object o;
        try {
            Constructor<?> k = c.getDeclaredConstructor();
            k.setAccessible(true);
            o = k.newInstance();
        } catch (Exception e) {
            throw new DatabaseException("Class " + c.getName() + " has no no-argument constructor", e);
        }
        for (Map.Entry<String, Object> e : m.entrySet()) {
            String key = e.getKey();
            try {
                // keys the class has no setter for are ignored
                Method setter = setter(c, key);
                // Only setters are used; Firebase would also fill a public field of that name,
                // which here stays unset.
                if (setter != null) setter.invoke(o, convert(e.getValue(), setter.getGenericParameterTypes()[0]));
            } catch (DatabaseException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new DatabaseException("Can't set " + key + " on " + c.getName(), ex);
            }
        }
        return o;
    }

    private static Method setter(Class<?> c, String key) {
        String upper = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1), plain = "set" + key;
        Method found = null;
        for (Method s : c.getMethods()) {
            if (s.getParameterTypes().length != 1 || Modifier.isStatic(s.getModifiers())) continue;
            if (s.getName().equals(upper)) return s;
            if (s.getName().equals(plain)) found = s;
        }
        return found;
    }

    /** org.json values (a parsed seed file) as plain maps and scalars. */
    static Object fromJson(Object j) {
        if (j == null || j == JSONObject.NULL) return null;
        if (j instanceof JSONObject) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Iterator<String> it = ((JSONObject) j).keys(); it.hasNext(); ) {
                String k = it.next();
                m.put(k, fromJson(((JSONObject) j).opt(k)));
            }
            return m;
        }
        return j;
    }

    @SuppressWarnings("unchecked")
    static String toJson(Object v) {
        if (v == null) return "null";
        if (v instanceof String) return JSONObject.quote((String) v);
        if (!(v instanceof Map)) return String.valueOf(v);
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
            if (sb.length() > 1) sb.append(',');
            sb.append(JSONObject.quote(e.getKey())).append(':').append(toJson(e.getValue()));
        }
        return sb.append('}').toString();
    }
}
