/*
 * Holds application-wide settings and display lists. Some values are read from JVM system
 * properties when the class loads, with built-in defaults; the rest are fixed values. Fields not
 * marked final can be reassigned at runtime.
 */
package com.teldedex.desktop.utils;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Constant values.
 */

public class Constants {
    public static final int ACC_REFRESH_TIMEOUT_S = 60;
    public static final String VERSION = "v2025.02.01";
    /**
     * Resolves the home directory joined with ".wallets" to an absolute path once, when the class
     * loads.
     */
    public static final Path WALLET_FILE_PATH = Paths.get(System.getProperty("user.home"), ".wallets").toAbsolutePath();
    /**
     * Lowercased so callers can compare against lowercase operating-system names.
     */
    public static final String OS = System.getProperty("os.name").toLowerCase();

    /**
     * Each of these can be overridden with the matching -D system property at launch; otherwise
     * the second argument is used.
     */
    public static final String API_BASE_URL = System.getProperty("telrivel.api.url", "https://chain-api.example/");
    public static final String WEBSOCKET_IP = System.getProperty("telrivel.relay.host", "relay.example");
    public static final String WEBSOCKET_PORT = System.getProperty("telrivel.relay.port", "");
    public static final String WEBSOCKET_SCHEME = System.getProperty("telrivel.relay.scheme", "wss");
    public static String NETWORK = "";
    // Network spesific constants
    public static String MAX_DECIMAL = "1000";
    public static String DEFAULT_GAS_LIMIT = "21000";

    public static int TXN_SEND_WAIT_TIME_S = 30;

    public static String AREACHART_UPPER_BOUND = "1.05";

    public static String RATE_ERROR_VALUE = "-1";
    /**
     * Shares the value "-1" with RATE_ERROR_VALUE, so a caller cannot tell the two apart by value
     * alone.
     */
    public static String DATA_NOT_FOUND = "-1";

    public static String BTC_CONFIRMATIONS = "6";

    /**
     * Units are listed from largest (BTC) to smallest (SAT); ETH_UNIT_LIST follows the same order.
     */
    public static final ObservableList<String> BTC_UNIT_LIST =
            FXCollections.observableArrayList(
                    "BTC",
                    "dBTC",
                    "cBTC",
                    "mBTC",
                    "uBTC",
                    "SAT"
            );

    public static final ObservableList<String> ETH_UNIT_LIST =
            FXCollections.observableArrayList(
                    "ETH",
                    "PWEI",
                    "TWEI",
                    "GWEI",
                    "MWEI",
                    "KWEI",
                    "WEI"
            );

    public static final ObservableList<String> FIAT_LIST =
        FXCollections.observableArrayList(
            "USD",
            "CAD",
            "JPY",
            "WON",
            "EUR",
            "CNY",
            "INR",
            "AED",
            "VND",
            "SGD"
        );

    /**
     * Built with double-brace initialization, which creates an anonymous HashMap subclass. Every
     * currency in FIAT_LIST has an entry here. USD and CAD both map to "$", and JPY and CNY both
     * map to "¥".
     */
    public static final HashMap<String, String> FIAT_SYMBOL_MAP = new HashMap<>() {{
        put("USD", "$");
        put("JPY", "¥");
        put("WON", "₩");
        put("EUR", "€");
        put("CNY", "¥");
        put("INR", "₹");
        put("AED", "Dhs");
        put("VND", "₫");
        put("SGD", "s$");
        put("CAD", "$");
    }};

    /**
     * Threshold durations in seconds
     */
    public enum TupThreshold_s {
        /**
         * Each constant stores its duration, so TUP_THRESHOLD_300S.getSeconds() returns 300.
         */
        TUP_THRESHOLD_10S(10),
        TUP_THRESHOLD_20S(20),
        TUP_THRESHOLD_60S(60),
        TUP_THRESHOLD_300S(300),
        TUP_THRESHOLD_600S(600),
        TUP_THRESHOLD_1800S(1800);

        private final int seconds;

        TupThreshold_s(int seconds) {
            this.seconds = seconds;
        }

        public int getSeconds() {
            return seconds;
        }
    }

}
