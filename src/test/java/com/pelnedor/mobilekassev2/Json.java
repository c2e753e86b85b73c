/*
 * Converts JSON text into the codec value types named in the class comment, and turns such values
 * back into text or an Android Bundle. parse reads one value with JSONTokener and hands it to
 * toCodec, which walks it recursively: JSON null becomes null, objects become insertion-ordered
 * maps, arrays become lists, a one-key "$bytes" object becomes a byte array, and non-Double
 * numbers become Integer or Long. format renders codec values as JSON-like text, and toBundle maps
 * a map of broadcast extras onto typed Bundle entries. All members are static and keep no state
 * between calls.
 */
package com.pelnedor.mobilekassev2;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** JSON to and from the values of the Flutter codec (null, Boolean, Integer/Long, Double, String, byte[], List, Map). */
public final class Json {
    private Json() {}

    /**
     * Only the first value is read from the text. Any JSONException is rethrown as an unchecked
     * IllegalArgumentException that quotes the input, so a test with a bad literal shows that
     * literal in its failure.
     */
    public static Object parse(String text) {
        try {
            return toCodec(new JSONTokener(text).nextValue());
        } catch (JSONException e) {
            throw new IllegalArgumentException("not JSON: " + text, e);
        }
    }

    private static Object toCodec(Object v) throws JSONException {
        if (v == JSONObject.NULL) return null;
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            // {"$bytes": [1, 2, 3]} is a byte[] (Dart's Uint8List)
            JSONArray bytes = o.length() == 1 ? o.optJSONArray("$bytes") : null;
            // optJSONArray gives null when the value is not an array, so {"$bytes": "abc"} stays
            // an ordinary map, as does any object with a second key.
            if (bytes != null) {
                byte[] b = new byte[bytes.length()];
                // The cast keeps only the low 8 bits, so 255 becomes -1 and 256 becomes 0.
                for (int i = 0; i < b.length; i++) b[i] = (byte) bytes.getInt(i);
                return b;
            }
            // LinkedHashMap keeps the order that o.keys() yields, and format later prints entries
            // in that same order.
            Map<String, Object> m = new LinkedHashMap<>();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                m.put(k, toCodec(o.get(k)));
            }
            return m;
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) l.add(toCodec(a.get(i)));
            return l;
        }
        // Doubles skip this branch and are returned unchanged at the end. A value of 5 comes back
        // as Integer 5. A value of 3000000000 casts to int -1294967296, which differs from the
        // long, so it stays a Long.
        if (v instanceof Number && !(v instanceof Double)) {
            long n = ((Number) v).longValue();
            return n == (int) n ? (Object) (int) n : (Object) n;
        }
        // Booleans, Strings and Doubles reach this line and pass through as they are.
        return v;
    }

    /**
     * Byte arrays print through Arrays.toString, as [1, -1]. Strings and map keys are quoted and
     * escaped by JSONObject.quote. Entries are joined with ", " and keys end with ": ". Anything
     * else, null included, goes through String.valueOf.
     */
    public static String format(Object v) {
        if (v instanceof byte[]) return Arrays.toString((byte[]) v);
        if (v instanceof String) return JSONObject.quote((String) v);
        if (v instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                // The builder starts with one character, so a length above 1 means an entry is
                // already written; this puts the separator before every entry except the first.
                if (sb.length() > 1) sb.append(", ");
                sb.append(JSONObject.quote(String.valueOf(e.getKey()))).append(": ").append(format(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (v instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            for (Object o : (List<?>) v) {
                if (sb.length() > 1) sb.append(", ");
                sb.append(format(o));
            }
            return sb.append(']').toString();
        }
        return String.valueOf(v);
    }

    /** Extras of a broadcast: strings, numbers, booleans and lists of numbers as byte arrays. */
    public static Bundle toBundle(Map<String, Object> extras) {
        Bundle b = new Bundle();
        for (Map.Entry<String, Object> e : extras.entrySet()) {
            Object v = e.getValue();
            // The first matching type wins: Integer, then Long, Double, Boolean and List.
            // Everything else, Strings included, is stored with putString of its toString, and a
            // null value is stored as a null string.
            if (v instanceof Integer) b.putInt(e.getKey(), (Integer) v);
            else if (v instanceof Long) b.putLong(e.getKey(), (Long) v);
            else if (v instanceof Double) b.putDouble(e.getKey(), (Double) v);
            else if (v instanceof Boolean) b.putBoolean(e.getKey(), (Boolean) v);
            else if (v instanceof List) {
                List<?> l = (List<?>) v;
                byte[] bytes = new byte[l.size()];
                // Each element must be a Number, or the cast throws ClassCastException. byteValue
                // keeps the low 8 bits, so 200 becomes -56.
                for (int i = 0; i < bytes.length; i++) bytes[i] = ((Number) l.get(i)).byteValue();
                b.putByteArray(e.getKey(), bytes);
            } else b.putString(e.getKey(), v == null ? null : v.toString());
        }
        return b;
    }
}
