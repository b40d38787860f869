package com.teldedex.desktop.validations;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class provides validation methods for numerical input, specifically amounts that can have
 * restrictions on decimal places and limits.
 */
public class NumberValidation {

    /**
     * Truncates the decimal places of a given number to the specified number of decimal places.
     * This method ensures that the number retains only the decimal places allowed, truncating any excess.
     *
     * @param number       the BigDecimal number to be truncated.
     * @param decimalPlace the maximum number of decimal places to keep.
     * @return the truncated BigDecimal number.
     */
    public static BigDecimal truncateDecimal(BigDecimal number, int decimalPlace) {
        // Use setScale to truncate the number beyond the specified number of decimal places
        return number.setScale(decimalPlace, RoundingMode.DOWN);
    }

    /**
     * Checks if a given amount is within a specified limit.
     * This method verifies that the amount does not exceed the allowed maximum.
     *
     * @param amount the BigDecimal amount to be checked.
     * @param limit  the maximum allowed value for the amount.
     * @return true if the amount is less than the limit, false otherwise.
     */
    public static boolean checkLimit(BigDecimal amount, BigDecimal limit) {
        return amount.compareTo(limit) < 0;
    }

    /**
     * Validates if the number of decimal places in the amount is within the allowed limit.
     * This method uses a regular expression to ensure that the number has at most the
     * specified number of decimal places.
     *
     * @param amount        the amount as a string.
     * @param decimalPlaces the maximum number of decimal places to validate.
     * @return true if the amount has valid decimal places, false otherwise.
     */
    public static boolean checkDecimalPlaces(String amount, String decimalPlaces) {
        // Create a regex pattern to match a number with up to a specific number of decimal places
        Pattern pattern = Pattern.compile("^\\d*(?:\\.\\d{1," + decimalPlaces + "})?$");
        Matcher matcher = pattern.matcher(amount);
        return matcher.matches();
    }

}
