package com.teldedex.desktop.validations;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class extends the StringValidation provides specific validation methods for Ethereum-related data,
 * such as Ethereum amount, addresses, gas limits, and data fields.
 *
 * StringValidation - For basic string validation like hex checks and length validation.
 */
public class EthValidation extends StringValidation {

    // Expected length for valid Ethereum addresses (in hexadecimal)
    private static final int TO_LENGTH = 40;

    // Maximum allowed length for Ethereum data field
    private static final int DATA_LENGTH = 10_000;

    // Exclusive upper bound for Ethereum amounts in Wei (2^256)
    private static final BigDecimal ETH_LIMIT_WEI = new BigDecimal("115792089237316195423570985008687907853269984665640564039457584007913129639936");

    // Map that defines the decimal limit for each Ethereum unit (WEI, KWEI, MWEI, etc.)
    private static HashMap<String, Integer> decimalLimitMap = new HashMap<>() {{
        put("wei", 0);   // Wei has no decimal places
        put("kwei", 3);  // KWEI has 3 decimal places
        put("mwei", 6);  // MWEI has 6 decimal places
        put("gwei", 9);  // GWEI has 9 decimal places
        put("twei", 12); // TWEI has 12 decimal places
        put("pwei", 15); // PWEI has 15 decimal places
        put("eth", 18);  // ETH has 18 decimal places
    }};

    // Regular expression pattern for validating data fields (alphanumeric characters, spaces, and some symbols)
    private static String dataFieldPattern = "^[\\w .,-]*$";

    /***
     * This method truncates decimals (it does not round it)
     * @param number
     * @param unit
     * @return decimal amount
     */
    public static BigDecimal getTruncatedDecimal(BigDecimal number, String unit) {
        int decimalLimit = decimalLimitMap.get(unit.toLowerCase());
        return NumberValidation.truncateDecimal(number, decimalLimit);
    }

    /**
     * Validates an Ethereum amount based on the specified unit (WEI or decimal units).
     * If the unit is "WEI", the value is validated as an integer string; otherwise, it is validated as a decimal string.
     *
     * @param value the Ethereum amount as a string.
     * @param unit  the unit of the Ethereum amount (WEI, KWEI, MWEI, etc.).
     * @return true if the Ethereum amount is valid, false otherwise.
     */
    public static boolean validateEthAmount(String value, String unit) {
        boolean isAmountValid = false;
        if (unit.equalsIgnoreCase("wei")) {
            isAmountValid = validateIntegerString(value);
        } else {
            isAmountValid = validateDecimalString(value);
        }
        return isAmountValid;
    }

    /**
     * Checks if an Ethereum amount exceeds the maximum allowed limit in WEI.
     * The maximum limit is defined by the EVM's maximum uint256 value (ETH_LIMIT_WEI).
     *
     * @param value the Ethereum amount in WEI.
     * @return true if the Ethereum amount is within the allowed limit, false otherwise.
     */
    public static boolean checkMaxLimit(String value) {
        BigDecimal amount = new BigDecimal(value);
        return NumberValidation.checkLimit(amount, ETH_LIMIT_WEI);
    }

    /**
     * Validates an Ethereum address by removing the hex prefix (if any), checking its length,
     * and ensuring it is a valid hexadecimal string.
     *
     * @param address the Ethereum address to be validated.
     * @return true if the Ethereum address is valid, false otherwise.
     */
    public static boolean validateAddress(String address) {
        String addr = removeHexPrefix(address);
        return validateLength(addr, TO_LENGTH) && validateHexadecimal(addr);
    }

    /**
     * Validates the gas limit used in an Ethereum transaction by checking if it is a valid integer string.
     *
     * @param gas the gas limit as a string.
     * @return true if the gas limit is valid, false otherwise.
     */
    public static boolean validateGas(String gas) {
        return validateIntegerString(gas);
    }

    /**
     * Validates the data field of an Ethereum transaction by checking its length and ensuring it matches the allowed pattern.
     *
     * @param data the data field of the Ethereum transaction.
     * @return true if the data field is valid, false otherwise.
     */
    public static boolean validateData(String data) {
        Pattern pattern = Pattern.compile(dataFieldPattern);
        Matcher matcher = pattern.matcher(data);
        return (data.length() < DATA_LENGTH) && matcher.matches();
    }

    /**
     * Adds a hex prefix ("0x") to an Ethereum address if it is not already present.
     *
     * @param address the Ethereum address.
     * @return the Ethereum address with a hex prefix.
     */
    public static String addHexPrefix(String address) {
        if (!address.startsWith("0x") && !address.startsWith("0X")) {
            return "0x" + address;
        }
        return address;
    }

    /**
     * Removes the hex prefix ("0x") from an Ethereum address if it is present.
     *
     * @param address the Ethereum address.
     * @return the Ethereum address without the hex prefix.
     */
    public static String removeHexPrefix(String address) {
        if (address.startsWith("0x") || address.startsWith("0X")) {
            return address.substring(2);
        }
        return address;
    }
}
