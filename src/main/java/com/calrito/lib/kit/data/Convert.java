package com.calrito.lib.kit.data;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps JSON to DTOs by field name, and a DTO to form fields.
 */
public final class Convert {

    private static final Gson GSON = new Gson();

    private Convert() {
    }

    /**
     * Null when the object does not fit the DTO.
     */
    public static <T> T toDto(JSONObject json, Class<T> clazz) {
        try {
            return GSON.fromJson(json.toString(), clazz);
        } catch (JsonParseException e) {
            return null;
        }
    }

    public static <T> List<T> toListRs(JSONArray array, Class<T> clazz) {
        return GSON.fromJson(array.toString(), TypeToken.getParameterized(List.class, clazz).getType());
    }

    /**
     * The DTO's non-null fields as form fields: name to value (nested objects as JSON text).
     */
    public static Map<String, String> toMapFromObject(Object object) {
        Map<String, String> map = new HashMap<String, String>();
        for (Map.Entry<String, JsonElement> entry : GSON.toJsonTree(object).getAsJsonObject().entrySet()) {
            JsonElement value = entry.getValue();
            map.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
        }
        return map;
    }
}
