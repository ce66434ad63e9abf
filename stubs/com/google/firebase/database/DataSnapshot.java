/*
 * Sorts children by one field with booleans and nested objects ranked as text, unlike Firebase,
 * which puts false and true before numbers and objects after strings.
 */
package com.google.firebase.database;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A node of the JSON tree (see FirebaseDatabase): its children, in the order the query asked
 * for, and its value mapped onto a class whose fields are named as the node's children.
 */
public class DataSnapshot {
    private final Object mValue;
    private final String mOrderBy;

    DataSnapshot(Object value, String orderBy) {
        mValue = value;
        mOrderBy = orderBy;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (mValue instanceof JSONObject) {
            JSONObject object = (JSONObject) mValue;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                children.add(new DataSnapshot(object.opt(keys.next()), null));
            }
        } else if (mValue instanceof JSONArray) {
            JSONArray array = (JSONArray) mValue;
            for (int i = 0; i < array.length(); i++) {
                children.add(new DataSnapshot(array.opt(i), null));
            }
        }
        if (mOrderBy != null) {
            children.sort((a, b) -> compare(a.childValue(mOrderBy), b.childValue(mOrderBy)));
        }
        return children;
    }

    private Object childValue(String name) {
        return mValue instanceof JSONObject ? ((JSONObject) mValue).opt(name) : null;
    }

    /** Missing values first, then numbers, then text. */
    private static int compare(Object a, Object b) {
        int rankA = rank(a), rankB = rank(b);
        if (rankA != rankB) return Integer.compare(rankA, rankB);
        if (rankA == 1) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (rankA == 2) return a.toString().compareTo(b.toString());
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        return value instanceof Number ? 1 : 2;
    }

    public <T> T getValue(Class<T> type) {
        if (!(mValue instanceof JSONObject)) {
            return null;
        }
        try {
            T item = type.getDeclaredConstructor().newInstance();
            JSONObject object = (JSONObject) mValue;
            for (Field field : type.getDeclaredFields()) {
                Object value = object.opt(field.getName());
                if (value == null) continue;
                field.setAccessible(true);
                Class<?> fieldType = field.getType();
                // Only int, long, boolean and String fields are filled and others keep their
                // defaults; Firebase also maps doubles, lists and nested classes.
                if (fieldType == int.class || fieldType == Integer.class) {
                    field.set(item, ((Number) value).intValue());
                } else if (fieldType == long.class || fieldType == Long.class) {
                    field.set(item, ((Number) value).longValue());
                } else if (fieldType == boolean.class || fieldType == Boolean.class) {
                    field.set(item, value);
                } else if (fieldType == String.class) {
                    field.set(item, value.toString());
                }
            }
            return item;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("can't map onto " + type, e);
        }
    }
}
