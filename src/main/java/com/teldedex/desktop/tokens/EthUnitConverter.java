/*
 * Converts a decimal amount string between ether units by scaling through wei, using the same
 * multiply-then-divide scheme with a factor per unit name.
 */
package com.teldedex.desktop.tokens;

import java.math.BigDecimal;

public final class EthUnitConverter {

    private EthUnitConverter() {}

    public static BigDecimal convertUnit(String value, String fromUnit, String toUnit) {

        BigDecimal fromWeiFactor = getWeiFactor(fromUnit);
        BigDecimal toWeiFactor = getWeiFactor(toUnit);

        BigDecimal amount = new BigDecimal(value);
        BigDecimal weiValue = amount.multiply(fromWeiFactor);
        // For example "2" gwei to eth gives 2 × 1000000000 = 2000000000, then ÷
        // 1000000000000000000 = 0.000000002, which is exact because both factors are powers of
        // ten.
        return weiValue.divide(toWeiFactor);
    }

    private static BigDecimal getWeiFactor(String unit) {

        // Unit names match case-insensitively. An unrecognised name keeps factor 0, so as the
        // target unit the divide throws ArithmeticException, and as the source unit the result is
        // zero.
        BigDecimal weiFactor = new BigDecimal("0");

        if (unit.equalsIgnoreCase("wei")) {
            weiFactor = new BigDecimal("1");
        }
        else if (unit.equalsIgnoreCase("kwei")) {
            weiFactor = new BigDecimal("1000");
        }
        else if (unit.equalsIgnoreCase("mwei")) {
            weiFactor = new BigDecimal("1000000");
        }
        else if (unit.equalsIgnoreCase("gwei")) {
            weiFactor = new BigDecimal("1000000000");
        }
        else if (unit.equalsIgnoreCase("twei")) {
            weiFactor = new BigDecimal("1000000000000");
        }
        else if (unit.equalsIgnoreCase("pwei")) {
            weiFactor = new BigDecimal("1000000000000000");
        }
        else if (unit.equalsIgnoreCase("eth")) {
            weiFactor = new BigDecimal("1000000000000000000");
        }

        return weiFactor;
    }
}
