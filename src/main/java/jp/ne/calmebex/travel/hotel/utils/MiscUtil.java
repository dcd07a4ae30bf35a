package jp.ne.calmebex.travel.hotel.utils;

import android.app.Activity;
import android.widget.Toast;

import java.text.DecimalFormat;

public class MiscUtil {
    /**
     * A {@link DecimalFormat} instance for {@code int} values.
     */
    private static final DecimalFormat INT_FORMATTER =
                                               new DecimalFormat("#,##0");

    /**
     * null and "" count as empty. Whitespace-only strings do not.
     */
    public static boolean isEmpty(String str) {
        if (str == null || str.equals("")) {
            return true;
        }
        return false;
    }

    public static void showToast(Activity activity, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Converts the specified {@code int} value to a {@link String} that
     * represents in the format "#,##0".
     *
     * @param value the {@code int} value to be converted to {@link String}
     * @return a {@link String} converted from the specified {@code int} value
     */
    public static String format(int value) {
        return formatInt(Integer.valueOf(value));
    }

    /**
     * Converts the specified {@code int} value to a {@link String} that
     * represents in the format "#,##0".
     *
     * @param value the {@code int} value to be converted to {@link String}
     * @return a {@link String} converted from the specified {@code int} value
     * @see #INT_FORMATTER
     */
    public static String formatInt(Number value) {
        return INT_FORMATTER.format(value);
    }

    /**
     * Returns the {@code Number} value as an <code>int</code> if the value is
     * not {@code null}, or 0 if the value is {@code null}.
     *
     * @param number the {@code Number} value to be returned as an
     *            <code>int</code>
     * @return the {@code Number} value as an <code>int</code> if the value is
     *         not {@code null}, or 0 if the value is {@code null}
     */
    public static int getInt(Number number) {
        // null maps to 0, so a missing value cannot be told apart from zero.
        return number == null ? 0 : number.intValue();
    }
}
