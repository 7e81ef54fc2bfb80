/*
 * Converts e_2 and b_2 values into Java maps, object arrays or org.json types, sending every
 * nested value through covertValue. Nested e_2 and b_2 become JSONObject and JSONArray, and null
 * becomes JSONObject.NULL. Other values pass through unchanged. It also wraps a_2 for writing a
 * string and building an e_2.
 */
package com.volcengine.VolcApiEngine.runtime;

import b0.a_2;
import b0.b_2;
import b0.e_2;

import g0.f0_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

    /**
     * Copies entries one by one into a new map of the requested class. A non-Map class is rejected
     * with a RuntimeException before anything is built.
     */
    public static Map convertToJavaMap(e_2 value, Class cls) throws JSONException {
        try {
            if (!Map.class.isAssignableFrom(cls)) {
                throw new RuntimeException("invalid class:" + cls.getName());
            }
            Map result;
            // An interface cannot be instantiated, so HashMap is used for it. A concrete class
            // needs an accessible no-argument constructor, or newInstance fails and the error is
            // rethrown unchecked.
            if (cls.isInterface()) {
                result = new HashMap();
            } else {
                result = (Map) cls.newInstance();
            }

            Iterator<Map.Entry<String, Object>> it = value.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Object> pair = it.next();
                result.put(pair.getKey(), covertValue(pair.getValue()));
            }

            return result;
        } catch (IllegalAccessException | InstantiationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Keeps element order. Nested e_2 and b_2 elements become JSONObject and JSONArray inside the
     * returned array.
     */
    public static Object[] convertToObjectArrayList(b_2 value) throws JSONException {
        List result = new ArrayList();
        for (int i = 0; i < value.size(); i++) {
            result.add(covertValue(value.get(i)));
        }
        return result.toArray();
    }

    public static JSONArray convertToOrgJsonArray(b_2 list) throws JSONException {
        JSONArray array = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            array.put(covertValue(list.get(i)));
        }
        return array;
    }

    public static JSONObject convertToOrgJsonObject(e_2 value) throws JSONException {
        JSONObject result = new JSONObject();
        Iterator<Map.Entry<String, Object>> it = value.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> pair = it.next();
            result.put(pair.getKey(), covertValue(pair.getValue()));
        }
        return result;
    }

    /**
     * Converts only the exact e_2 and b_2 classes; subclasses and any other type are returned as
     * they are.
     */
    private static Object covertValue(Object oldValue) throws JSONException {
        if (oldValue == null)
            return JSONObject.NULL;

        if (oldValue instanceof Boolean || oldValue instanceof Number) {
            return oldValue;
        }
        if (oldValue instanceof String) {
            return oldValue;
        }
        if (oldValue.getClass().equals(e_2.class)) {
            oldValue = convertToOrgJsonObject((e_2) oldValue);
        }
        // Once the branch above has converted a value, oldValue is a JSONObject, so this check
        // fails and an object is never converted twice.
        if (oldValue.getClass().equals(b_2.class)) {
            oldValue = convertToOrgJsonArray((b_2) oldValue);
        }
        return oldValue;
    }

    public static String getJsonString(Object object) {
        // Serializes using the a_2.g_3 flags with the WriteEnumUsingName bit cleared.
        return a_2.q(object, a_2.g_3 &~ f0_2.WriteEnumUsingName.a);
    }

    public static e_2 toJSONObject(Object object) throws JSONException {
        return (e_2) a_2.n(object);
    }

}
