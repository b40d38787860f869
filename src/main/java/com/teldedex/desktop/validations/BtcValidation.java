package com.teldedex.desktop.validations;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class extends the StringValidation provides specific validation methods for Bitcoin-related data,
 * such as Bitcoin amount and address validation.
 *
 * StringValidation - For basic string and decimal validation checks.
 */
public class BtcValidation extends StringValidation {

    // Regular expressions for Bitcoin addresses on the main network
    private static final String ADDRESS_PATTERN_MAIN = "^[13][a-km-zA-HJ-NP-Z1-9]{25,34}$";

    // Regular expressions for Bitcoin addresses on the test network
    private static final String ADDRESS_PATTERN_TEST = "^[mn][a-km-zA-HJ-NP-Z1-9]{25,34}$";

    // Regular expressions for Bitcoin addresses on the BCY network
    private static final String ADDRESS_PATTERN_BCY = "^[BC][a-km-zA-HJ-NP-Z1-9]{25,34}$";

    // Maximum limit of Bitcoin in satoshis (smallest unit of Bitcoin)
    private static final BigDecimal BTC_LIMIT_SAT = new BigDecimal("2100000000000000");

    // Map that defines the decimal limit for each Bitcoin unit (SAT, uBTC, mBTC, etc.)
    private static HashMap<String, Integer> decimalLimitMap = new HashMap<>() {{
        put("sat", 0);   // Satoshis have 0 decimal places
        put("ubtc", 2);  // Microbitcoin (uBTC) has 2 decimal places
        put("mbtc", 5);  // Millibitcoin (mBTC) has 5 decimal places
        put("cbtc", 6);  // Centibitcoin (cBTC) has 6 decimal places
        put("dbtc", 7);  // Decibitcoin (dBTC) has 7 decimal places
        put("btc", 8);   // Bitcoin (BTC) has 8 decimal places
    }};

    public static BigDecimal getTruncatedDecimal(BigDecimal number, String unit) {
        int decimalLimit = decimalLimitMap.get(unit.toLowerCase());
        return NumberValidation.truncateDecimal(number, decimalLimit);
    }

    /**
     * Validates a Bitcoin amount based on the specified unit (Satoshis or decimal units).
     * If the unit is "SAT", the value is validated as an integer string; otherwise, it is validated as a decimal string.
     *
     * @param value the Bitcoin amount as a string.
     * @param unit  the unit of the Bitcoin amount (SAT, uBTC, mBTC, etc.).
     * @return true if the Bitcoin amount is valid, false otherwise.
     */
    public static boolean validateBtcAmount(String value, String unit) {
        boolean isAmountValid;
        if (unit.equalsIgnoreCase("sat")) {
            // If the unit is Satoshis, it must be an integer string
            isAmountValid = validateIntegerString(value);
        } else {
            // For other units (uBTC, mBTC, etc.), it must be a decimal string
            isAmountValid = validateDecimalString(value);
        }
        return isAmountValid;
    }

    /**
     * Checks if a Bitcoin amount is within the maximum limit and ensures it is non-negative.
     * The maximum limit is defined by Bitcoin's maximum supply in satoshis (BTC_LIMIT_SAT).
     *
     * @param value the Bitcoin amount in satoshis.
     * @return true if the Bitcoin amount is within the limit and is non-negative, false otherwise.
     */
    public static boolean checkLimit(String value) {
        BigDecimal amount = new BigDecimal(value);
        return ((amount.compareTo(BigDecimal.ZERO) >= 0) && NumberValidation.checkLimit(amount, BTC_LIMIT_SAT));
    }

    /**
     * Validates a Bitcoin address based on the given network type (mainnet, testnet, or BCY).
     * The address format is checked using regular expressions specific to each network type.
     *
     * @param address the Bitcoin address to be validated.
     * @param network the network type ("mainnet", "testnet", or "BCY").
     * @return true if the Bitcoin address is valid for the specified network, false otherwise.
     */
    public static boolean validateAddress(String address, String network) {
        String addressPattern;
        if (network.equalsIgnoreCase("mainnet")) {
            // If the network is "mainnet", use the mainnet address pattern
            addressPattern = ADDRESS_PATTERN_MAIN;
        } else {
            // If the network is "testnet" or "BCY", use the BCY address pattern
            addressPattern = ADDRESS_PATTERN_BCY;
        }

        Pattern pattern = Pattern.compile(addressPattern);
        Matcher matcher = pattern.matcher(address);
        return matcher.matches();
    }

}
