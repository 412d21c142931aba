/*
 * Static string helpers: a null-or-empty test, an email-shape check by regular expression, and a
 * sort of text into JSON object, array or other, based on its first value.
 */
package com.calrito.lib.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.regex.Pattern;

public final class StringUtil {

    /**
     * What a JSON text holds: an object, an array, or anything else.
     */
    public enum JsonType {
        OBJECT, ARRAY, STRING
    }

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    private StringUtil() {
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isEmail(String s) {
        return s != null && EMAIL.matcher(s).matches();
    }

    public static JsonType getJSONType(String s) {
        try {
            // nextValue parses only the first value, so "{} extra" still counts as OBJECT.
            Object value = new JSONTokener(s).nextValue();
            if (value instanceof JSONObject) {
                return JsonType.OBJECT;
            }
            if (value instanceof JSONArray) {
                return JsonType.ARRAY;
            }
        } catch (JSONException e) {
            // not JSON: a plain string
        }
        // Numbers, booleans, quoted strings, empty text and unparsable text all end up here.
        return JsonType.STRING;
    }
}
