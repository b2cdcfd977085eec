/*
 * Converts between JSON text and objects through one shared Gson instance. objectToArray and
 * fromObject serialise with Gson and then reparse the text into org.json types, so fields Gson
 * leaves out, such as nulls by default, are absent there too.
 */
package com.brasavel.utils;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Type;

/**
 * Gson for the server's JSON, and org.json for the few places that read it by key.
 */
public class JsonUtil {

    private static final Gson GSON = new Gson();

    public static <T> T toBean(String json, Type type) {
        return GSON.fromJson(json, type);
    }

    public static <T> T toBean(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    /**
     * Throws JSONException when the object serialises to a JSON object rather than an array.
     */
    public static JSONArray objectToArray(Object object) throws JSONException {
        return new JSONArray(GSON.toJson(object));
    }

    public static JSONObject fromObject(Object object) throws JSONException {
        return new JSONObject(GSON.toJson(object));
    }
}
