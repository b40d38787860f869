/*
 * Checks that WalletFileValidation rejects a lowercase IV, a 33-character cipher, a salt only half
 * as long as SALT, and a MAC containing the non-hex letter G.
 */
package com.teldedex.desktop.validations;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class WalletFileValidationTest {
    private static final String IV = "00112233445566778899AABBCCDDEEFF";
    private static final String SALT = IV + IV;

    @Test
    void refusesLowerCaseWrongLengthOrNonHexCredentials() {
        assertFalse(WalletFileValidation.validateIV(IV.toLowerCase()));
        assertFalse(WalletFileValidation.validateCipher(IV + "0"));
        assertFalse(WalletFileValidation.validateSalt(IV));
        assertFalse(WalletFileValidation.validateMac(SALT.replace('A', 'G')));
    }
}
