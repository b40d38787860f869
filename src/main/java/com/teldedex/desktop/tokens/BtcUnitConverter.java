/*
 * Converts a decimal amount string between bitcoin units by going through satoshis: getSatFactor
 * gives the satoshis in one unit, the amount is multiplied by the source factor, then divided by
 * the target factor.
 */
package com.teldedex.desktop.tokens;

import java.math.BigDecimal;

public class BtcUnitConverter {

    public static BigDecimal convertUnit(String value, String fromUnit, String toUnit) {

        BigDecimal fromSatFactor = getSatFactor(fromUnit);
        BigDecimal toSatFactor = getSatFactor(toUnit);

        BigDecimal amount = new BigDecimal(value);
        BigDecimal satValue = amount.multiply(fromSatFactor);
        // The plain divide is exact because every non-zero factor is a power of ten, so no
        // rounding mode is needed; for example "0.5" btc to mbtc gives 0.5 × 100000000 =
        // 50000000.0, then ÷ 100000 = 500.0.
        return satValue.divide(toSatFactor);
    }

    private static BigDecimal getSatFactor(String unit) {

        BigDecimal satFactor = new BigDecimal("0");

        if (unit.equalsIgnoreCase("sat")) {
            satFactor = new BigDecimal("1");
        }
        else if (unit.equalsIgnoreCase("ubtc")) {
            satFactor = new BigDecimal("100");
        }
        else if (unit.equalsIgnoreCase("mbtc")) {
            satFactor = new BigDecimal("100000");
        }
        else if (unit.equalsIgnoreCase("cbtc")) {
            satFactor = new BigDecimal("1000000");
        }
        else if (unit.equalsIgnoreCase("dbtc")) {
            satFactor = new BigDecimal("10000000");
        }
        else if (unit.equalsIgnoreCase("btc")) {
            satFactor = new BigDecimal("100000000");
        }

        return satFactor;
    }
}
