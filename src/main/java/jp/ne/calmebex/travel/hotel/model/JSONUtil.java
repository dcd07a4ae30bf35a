/*
 * Static helpers that the model classes use to turn org.json values into typed fields. The getters
 * do unchecked casts, so a missing key gives null and a wrongly typed value shows up as
 * ClassCastException at the caller's assignment. The list builders return unmodifiable lists, or
 * null when the key is absent. Elements can be built reflectively through a public constructor
 * taking one JSONObject, which each model obtains once with getConstructor. Dates are parsed with
 * a SimpleDateFormat kept per thread. Reflection and parse failures come back as
 * IllegalArgumentException.
 */
package jp.ne.calmebex.travel.hotel.model;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jp.ne.calmebex.travel.hotel.utils.ThrowTools;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONUtil {
    @SuppressWarnings("unchecked")
    public static <T> T get(final JSONObject jsonObject, final String name) {
        return (T) jsonObject.opt(name);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(final JSONObject jsonObject, final String name, final String subName) {
        // If the named value exists but is not an object, this cast throws ClassCastException.
        final JSONObject subJsonObject = (JSONObject) jsonObject.opt(name);
        return subJsonObject == null ? null : (T) subJsonObject.opt(subName);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(final JSONArray jsonArray, final int index) {
        return (T) jsonArray.opt(index);
    }

    /**
     * SimpleDateFormat is not thread-safe, so each thread lazily gets its own instance instead of
     * sharing one.
     */
    private static ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>();

    public static Date toDate(final JSONObject jsonObject, final String name, final String format) {
        Date date = null;
        String value;
        try {
            // Any failure here, including a non-string value, returns null instead of throwing.
            value = (String) jsonObject.opt(name);
        } catch (Exception e) {
            return date;
        }
        if (value == null || value.equals("")) {
            return date;
        }

        SimpleDateFormat parser = dateFormat.get();
        if (parser == null) {
            parser = new SimpleDateFormat();
            dateFormat.set(parser);
        }
        // The pattern is applied again on every call because the same per-thread parser serves
        // callers using different formats.
        parser.applyPattern(format);
        try {
            // With the default lenient parser and parse(String), text like "2/30" in a month/day
            // pattern rolls over rather than failing.
            date = parser.parse(value);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
        return date;
    }

    /**
     * Builds the list for arrays of plain values, casting each element without a check.
     */
    public static <T> List<T> toList(final JSONObject jsonObject, final String name) {
        final JSONArray jsonArray = (JSONArray) jsonObject.opt(name);
        if (jsonArray != null) {
            int len = jsonArray.length();
            List<T> list = new ArrayList<T>(len);
            for (int i = 0; i < len; i++) {
                @SuppressWarnings("unchecked")
                final T object = (T) jsonArray.opt(i);
                list.add(object);
            }
            // Wrapping the list keeps callers from changing what a model object holds.
            return Collections.unmodifiableList(list);
        }
        // Absence is reported as null, not an empty list, so callers must check for it.
        return null;
    }

    /**
     * Folds the three checked reflection exceptions into IllegalArgumentException; an exception
     * thrown inside the target constructor arrives wrapped as InvocationTargetException.
     */
    private static <T> T create(final JSONObject jsonObject, final Constructor<T> constructor) {
        try {
            return constructor.newInstance(jsonObject);
        } catch (InstantiationException e) {
            throw new IllegalArgumentException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        } catch (InvocationTargetException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Builds a single nested object, or returns null when the key is absent.
     */
    public static <T> T to(final JSONObject jsonObject, final String name,
            final Constructor<T> constructor) {
        final JSONObject subJsonObject = (JSONObject) jsonObject.opt(name);
        return subJsonObject == null ? null : JSONUtil.create(subJsonObject, constructor);
    }

    public static <T> List<T> toList(final JSONObject jsonObject, final String name,
            final Constructor<T> constructor) {
        final JSONArray jsonArray = (JSONArray) jsonObject.opt(name);
        if (jsonArray != null) {
            int len = jsonArray.length();
            List<T> list = new ArrayList<T>(len);
            for (int i = 0; i < len; i++) {
                // Each element is cast to JSONObject, so a non-object entry, including JSON null,
                // stops the loop with ClassCastException.
                list.add(JSONUtil.create((JSONObject) jsonArray.opt(i), constructor));
            }
            return Collections.unmodifiableList(list);
        }
        return null;
    }

    /**
     * Same as the keyed variant, but the source is the array found at an index of an outer array.
     */
    public static <T> List<T> toList(final JSONArray jsonArray, final int index,
            final Constructor<T> constructor) {
        final JSONArray subJsonArray = (JSONArray) jsonArray.opt(index);
        if (subJsonArray != null) {
            int len = subJsonArray.length();
            List<T> list = new ArrayList<T>(len);
            for (int i = 0; i < len; i++) {
                list.add(JSONUtil.create((JSONObject) subJsonArray.opt(i), constructor));
            }
            return Collections.unmodifiableList(list);
        }
        return null;
    }

    /**
     * Requires a public constructor taking exactly one JSONObject; its absence is treated as a
     * programming error and thrown as an AssertionError, not as bad input.
     */
    public static <T> Constructor<T> getConstructor(final Class<T> clazz) {
        try {
            return clazz.getConstructor(JSONObject.class);
        } catch (SecurityException e) {
            throw ThrowTools.initCause(new AssertionError(), e);
        } catch (NoSuchMethodException e) {
            throw ThrowTools.initCause(new AssertionError(), e);
        }
    }
}
