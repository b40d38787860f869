/*
 * Holds the server settings as mutable statics that Config overwrites when it reads the .env, plus
 * fixed values; API_URL, PORT, NETWORK and API_TOKEN stay null until then.
 */
package com.selvino.zazen.utils;

import java.util.Map;

/**
 * The server's settings, filled from the .env file by Config, and its fixed values.
 */
public final class Constants {
    public static String API_URL;
    public static String PORT;
    public static String NETWORK;
    public static String API_TOKEN;
    public static String ETH_RPC_URL = "";
    public static String BCY_API_URL = "https://api.blockcypher.com/v1/";
    public static String RATES_API_URL = "https://rest.coinapi.io/v1/exchangerate/";

    public static final String CHAIN_ID_BCY = "1";

    /**
     * Maps a two-digit month such as "04" to "Apr"; the map is immutable, and an unpadded key like
     * "4" gets null.
     */
    public static final Map<String, String> MONTHS_MAP = Map.ofEntries(Map.entry("01", "Jan"), Map.entry("02", "Feb"),
            Map.entry("03", "Mar"), Map.entry("04", "Apr"), Map.entry("05", "May"), Map.entry("06", "Jun"),
            Map.entry("07", "Jul"), Map.entry("08", "Aug"), Map.entry("09", "Sep"), Map.entry("10", "Oct"),
            Map.entry("11", "Nov"), Map.entry("12", "Dec"));

    private Constants() {
    }
}
