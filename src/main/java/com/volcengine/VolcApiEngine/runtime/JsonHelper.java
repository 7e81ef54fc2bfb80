/*
 * Converts fastjson JSONObject and JSONArray values into Java maps, object arrays or org.json
 * types, sending every nested value through covertValue. Nested fastjson objects and arrays become
 * org.json JSONObject and JSONArray, and null becomes JSONObject.NULL. Other values pass through unchanged. It also wraps JSON for writing a
 * string and building a fastjson JSONObject.
 */
package com.volcengine.VolcApiEngine.runtime;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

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
    public static Map convertToJavaMap(com.alibaba.fastjson.JSONObject value, Class cls) throws JSONException {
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
     * Keeps element order. Nested fastjson objects and arrays become JSONObject and JSONArray inside the
     * returned array.
     */
    public static Object[] convertToObjectArrayList(com.alibaba.fastjson.JSONArray value) throws JSONException {
        List result = new ArrayList();
        for (int i = 0; i < value.size(); i++) {
            result.add(covertValue(value.get(i)));
        }
        return result.toArray();
    }

    public static JSONArray convertToOrgJsonArray(com.alibaba.fastjson.JSONArray list) throws JSONException {
        JSONArray array = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            array.put(covertValue(list.get(i)));
        }
        return array;
    }

    public static JSONObject convertToOrgJsonObject(com.alibaba.fastjson.JSONObject value) throws JSONException {
        JSONObject result = new JSONObject();
        Iterator<Map.Entry<String, Object>> it = value.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> pair = it.next();
            result.put(pair.getKey(), covertValue(pair.getValue()));
        }
        return result;
    }

    /**
     * Converts only the exact fastjson JSONObject and JSONArray classes; subclasses and any other type
     * are returned as they are.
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
        if (oldValue.getClass().equals(com.alibaba.fastjson.JSONObject.class)) {
            oldValue = convertToOrgJsonObject((com.alibaba.fastjson.JSONObject) oldValue);
        }
        // Once the branch above has converted a value, oldValue is a JSONObject, so this check
        // fails and an object is never converted twice.
        if (oldValue.getClass().equals(com.alibaba.fastjson.JSONArray.class)) {
            oldValue = convertToOrgJsonArray((com.alibaba.fastjson.JSONArray) oldValue);
        }
        return oldValue;
    }

    public static String getJsonString(Object object) {
        // Serializes using the JSON.DEFAULT_GENERATE_FEATURE flags with the WriteEnumUsingName bit cleared.
        return JSON.toJSONString(object, JSON.DEFAULT_GENERATE_FEATURE &~ SerializerFeature.WriteEnumUsingName.mask);
    }

    public static com.alibaba.fastjson.JSONObject toJSONObject(Object object) throws JSONException {
        return (com.alibaba.fastjson.JSONObject) JSON.toJSON(object);
    }

}
