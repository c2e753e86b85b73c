package com.velretro.android.till.sdk.data;

/**
 * Helpers shared by the data classes.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * Returns the value, or throws a NullPointerException that names the missing field.
     *
     * @param value The value to check
     * @param name  The field name used in the message
     */
    public static <T> T requireNonNull(T value, String name) {
        if (value == null) {
            throw new NullPointerException(name + " must not be null");
        }
        return value;
    }

}
