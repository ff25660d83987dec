/*
 * Stand-in for Firebase Realtime Database's value conversion, both ways between the app's values
 * and the stored form (see Tree).
 * Written: null, String, Boolean, numbers (whole ones as Long, others as Double), enums (by name),
 * Map<String, ?>, List (children "0", "1", ...) and beans: each public getX()/isX() getter and
 * public field is a property, named with its leading capitals lowered (getURL -> "url",
 * isBlocked -> "blocked"); null properties are left out.
 * Read: getValue() gives Map, List (when all keys are ints from 0 and more than half of 0..max are
 * there), String, Boolean, Long or Double; getValue(type) also fills beans through their no-arg
 * constructor and public setX setters or public fields, converting numbers to the declared type
 * and reading Map<String, X> and List<X> by their generic types. Unknown properties are skipped.
 */
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@SuppressWarnings("unchecked")
final class Mapper {

    private Mapper() {
    }

    /** value in stored form, as new maps; null when null or empty. */
    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Double || value instanceof Float) return number(((Number) value).doubleValue());
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof Enum) return ((Enum<?>) value).name();
        if (value instanceof Character || value.getClass().isArray() || (value instanceof Iterable && !(value instanceof List))) {
            throw new DatabaseException("Can't write a " + value.getClass().getName() + " (use a List or a Map)");
        }
        TreeMap<String, Object> map = new TreeMap<>(Tree.KEY_ORDER);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (!(e.getKey() instanceof String)) throw new DatabaseException("Map keys must be Strings: " + e.getKey());
                if (!e.getKey().equals(".sv")) Tree.checkKey((String) e.getKey());
                putIfSet(map, (String) e.getKey(), toTree(e.getValue()));
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) putIfSet(map, String.valueOf(i), toTree(list.get(i)));
        } else {
            for (Member m : properties(value.getClass(), true).values()) {
                Object v = m instanceof Method ? invoke((Method) m, value) : get((Field) m, value);
                putIfSet(map, name(m), toTree(v));
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static void putIfSet(Map<String, Object> map, String key, Object value) {
        if (value != null) map.put(key, value);
    }

    /** A whole double as Long, as the database stores numbers. */
    static Object number(Object n) {
        if (n instanceof Double) {
            double d = (Double) n;
            if (d == Math.rint(d) && Math.abs(d) < 9.2e18) return (long) d;
        }
        return n;
    }

    /** node as getValue() gives it: fresh Maps (in node's order) and Lists. */
    static Object toPlain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> map = (Map<String, Object>) node;
        int size = listSize(map);
        if (size >= 0) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < size; i++) list.add(toPlain(map.get(String.valueOf(i))));
            return list;
        }
        Map<String, Object> plain = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) plain.put(e.getKey(), toPlain(e.getValue()));
        return plain;
    }

    /** max key + 1 when the map reads as a list, else -1. */
    private static int listSize(Map<String, Object> map) {
        int max = -1;
        for (String key : map.keySet()) {
            Integer i = Tree.intKey(key);
            if (i == null || i < 0) return -1;
            max = Math.max(max, i);
        }
        return map.size() * 2 > max + 1 ? max + 1 : -1;
    }

    /** node (stored form) as a new object of the given type. */
    static Object convert(Object node, Type type) {
        if (node == null) return null;
        if (type instanceof WildcardType) return convert(node, ((WildcardType) type).getUpperBounds()[0]);
        Type[] args = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : null;
        Type rawType = type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type;
        Class<?> c = rawType instanceof Class ? (Class<?>) rawType : Object.class;
        if (c == Object.class) return toPlain(node);
        if (c == String.class || c == Boolean.class || c == boolean.class) {
            if (c == String.class ? node instanceof String : node instanceof Boolean) return node;
            throw mismatch(node, c);
        }
        if (c == Long.class || c == long.class || c == Integer.class || c == int.class
                || c == Double.class || c == double.class || c == Float.class || c == float.class) {
            if (!(node instanceof Number)) throw mismatch(node, c);
            Number n = (Number) node;
            if (c == Long.class || c == long.class) return n.longValue();
            if (c == Double.class || c == double.class) return n.doubleValue();
            if (c == Float.class || c == float.class) return n.floatValue();
            if (n.longValue() != n.intValue()) throw new DatabaseException("Number " + n + " doesn't fit an int");
            return n.intValue();
        }
        if (c.isEnum()) {
            if (!(node instanceof String)) throw mismatch(node, c);
            return Enum.valueOf(c.asSubclass(Enum.class), (String) node);
        }
        boolean isMap = c.isAssignableFrom(LinkedHashMap.class), isList = c.isAssignableFrom(ArrayList.class);
        if (!(node instanceof Map)) throw mismatch(node, c);
        Map<String, Object> map = (Map<String, Object>) node;
        if (isMap) {
            Map<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : map.entrySet()) result.put(e.getKey(), convert(e.getValue(), args != null ? args[1] : Object.class));
            return result;
        }
        if (isList) {
            int size = listSize(map);
            if (size < 0) throw new DatabaseException("Expected a List, but the value has keys " + map.keySet());
            List<Object> result = new ArrayList<>();
            for (int i = 0; i < size; i++) result.add(convert(map.get(String.valueOf(i)), args != null ? args[0] : Object.class));
            return result;
        }
        return toBean(map, c);
    }

    private static Object toBean(Map<String, Object> map, Class<?> c) {
        Object bean;
        try {
            Constructor<?> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            bean = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException(c.getName() + " needs a no-argument constructor to be read", e);
        }
        Map<String, Member> setters = properties(c, false);
        for (Map.Entry<String, Object> e : map.entrySet()) {
            Member m = setters.get(e.getKey());
            if (m == null) continue;
            Type type = m instanceof Method ? ((Method) m).getGenericParameterTypes()[0] : ((Field) m).getGenericType();
            Object value = convert(e.getValue(), type);
            if (value == null && type instanceof Class && ((Class<?>) type).isPrimitive()) continue;
            try {
                if (m instanceof Method) ((Method) m).invoke(bean, value);
                else ((Field) m).set(bean, value);
            } catch (ReflectiveOperationException ex) {
                throw new DatabaseException("Can't set " + e.getKey() + " on " + c.getName(), ex);
            }
        }
        return bean;
    }

    /** The bean properties of c by name: getters (or setters when !read) first, then public fields. */
    private static Map<String, Member> properties(Class<?> c, boolean read) {
        Map<String, Member> properties = new LinkedHashMap<>();
        for (Method m : c.getMethods()) {
            String n = m.getName();
            if (Modifier.isStatic(m.getModifiers()) || m.isBridge() || m.getDeclaringClass() == Object.class) continue;
            boolean getter = m.getParameterCount() == 0 && (n.startsWith("get") && n.length() > 3
                    || n.startsWith("is") && n.length() > 2 && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class));
            boolean setter = m.getParameterCount() == 1 && n.startsWith("set") && n.length() > 3;
            if (read ? getter : setter) properties.putIfAbsent(name(m), m);
        }
        for (Field f : c.getFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())) properties.putIfAbsent(f.getName(), f);
        }
        return properties;
    }

    private static String name(Member m) {
        if (m instanceof Field) return m.getName();
        char[] chars = m.getName().substring(m.getName().startsWith("is") ? 2 : 3).toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) chars[i] = Character.toLowerCase(chars[i]);
        return new String(chars);
    }

    private static Object invoke(Method getter, Object bean) {
        try {
            return getter.invoke(bean);
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Can't read " + getter.getName() + " of " + bean.getClass().getName(), e);
        }
    }

    private static Object get(Field field, Object bean) {
        try {
            return field.get(bean);
        } catch (IllegalAccessException e) {
            throw new DatabaseException("Can't read " + field.getName() + " of " + bean.getClass().getName(), e);
        }
    }

    private static DatabaseException mismatch(Object node, Class<?> c) {
        return new DatabaseException("Can't convert a " + (node instanceof Map ? "map" : node.getClass().getName()) + " to " + c.getName());
    }
}
