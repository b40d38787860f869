package com.teldedex.desktop.validations;

import com.selvino.wallet.OkaneWallet;
import com.teldedex.desktop.error.ErrorCode;
import com.teldedex.desktop.error.PasswordErrorCodes;

import java.util.HashSet;
import java.util.Set;

/**
 *
 *  Utility class for validating passwords.
 *  This class provides a method to validate passwords against specific constraints like length and character validity.
 *  It returns a success code if the password passes all validation checks, or an error code if any check fails.
 */
public final class PasswordValidation {

    private PasswordValidation() { }

    /**
     * Validates the provided password according to predefined rules.
     *
     * @param password The password to be validated.
     * @return ErrorCode indicating the validation result.
     *         - PasswordErrorCodes.INVALID_MIN_LENGTH if the password is shorter than the minimum length.
     *         - PasswordErrorCodes.INVALID_MAX_LENGTH if the password exceeds the maximum length.
     *         - PasswordErrorCodes.INVALID_CHARACTERS if the password contains invalid characters.
     *         - PasswordErrorCodes.SUCCESS if the password passes all validation checks.
     */
    public static ErrorCode validate(String password) {
        if (!validateMinLength(password)) {
            return PasswordErrorCodes.INVALID_MIN_LENGTH;
        }
        if (!validateMaxLength(password)) {
            return PasswordErrorCodes.INVALID_MAX_LENGTH;
        }
        if (!validateCharacters(password)) {
            return PasswordErrorCodes.INVALID_CHARACTERS;
        }
        return PasswordErrorCodes.SUCCESS;
    }

    /**
     * Checks if the password length is equal to or exceeds the minimum length.
     *
     * @param password The password to validate.
     * @return true if the password meets the minimum length requirement, false otherwise.
     */
    private static boolean validateMinLength(String password) {
        return (password.length() >= OkaneWallet.getPwMinLen());
    }

    /**
     * Checks if the password length is within the allowed maximum length.
     *
     * @param password The password to validate.
     * @return true if the password length is less than or equal to the maximum allowed length, false otherwise.
     */
    private static boolean validateMaxLength(String password) {
        return (password.length() <= OkaneWallet.getPwMaxLen());
    }

    /**
     * Validates that the password contains only allowed characters.
     *
     * @param password The password to validate.
     * @return true if the password contains only valid characters, false otherwise.
     */
    private static boolean validateCharacters(String password) {
        String allowedChars = OkaneWallet.getPwValidCharacters();
        return (stringToCharacterSet(allowedChars).containsAll(stringToCharacterSet(password)));
    }

    /**
     * Converts a string to a set of unique characters.
     *
     * @param s The string to be converted.
     * @return A set containing the unique characters of the string.
     */
    private static Set<Character> stringToCharacterSet(String s) {
        Set<Character> set = new HashSet<>();
        for (char c: s.toCharArray()) {
            set.add(c);
        }
        return set;
    }
}
