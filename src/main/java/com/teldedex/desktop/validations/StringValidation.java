/*
 * Static regex and format checks on strings, each returning false for null rather than throwing.
 */
package com.teldedex.desktop.validations;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Checks on the form of strings, shared by the validation classes that extend it.
 */
public class StringValidation {
    private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    public static boolean validateIntegerString(String s) {
        return s != null && s.matches("[0-9]+");
    }

    public static boolean validateDecimalString(String s) {
        // Accepts "12", "12.", "12.5" and ".5", but not ".", an empty string or a sign.
        return s != null && s.matches("[0-9]+(\\.[0-9]*)?|\\.[0-9]+");
    }

    public static boolean validateHexadecimal(String s) {
        return s != null && s.matches("[0-9a-fA-F]+");
    }

    public static boolean validateLength(String s, int length) {
        return s != null && s.length() == length;
    }

    public static boolean validateUppercase(String s) {
        // A string without letters, such as "123", passes because uppercasing leaves it unchanged.
        return s != null && s.equals(s.toUpperCase());
    }

    public static boolean isTimeStampValid(String timestamp) {
        SimpleDateFormat format = new SimpleDateFormat(TIMESTAMP_FORMAT);
        format.setLenient(false);
        try {
            // Non-lenient parsing rejects impossible fields, and reformatting must reproduce the
            // input exactly, so a field missing its leading zero fails.
            return timestamp != null && format.format(format.parse(timestamp)).equals(timestamp);
        } catch (ParseException e) {
            return false;
        }
    }
}
