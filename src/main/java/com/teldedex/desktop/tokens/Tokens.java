package com.teldedex.desktop.tokens;

import java.util.ArrayList;
import java.util.Collections;

public final class Tokens {

    private Tokens() {}


    /**
     * ETH token identification number.
     */
    public static final int ETH_ID = 1;

    /**
     * ERC20 token identification number.
     */
    public static final int ERC20_ID = 2;

    /**
     * BTC token identification number.
     */
    public static final int BTC_ID = 3;

    /**
     * Default ETH account address level.
     */
    public static final int ETH_ACC_ADDR_LEVEL = 5;

    /**
     * The minimum number of accounts kept free for tracking future addresses.
     */
    public static final int TKN_MIN_FREE_LEVEL = 3;

    /**
     * Default BTC account address level.
     */
    public static final int BTC_ACC_ADDR_LEVEL = 4;

    /**
     * Default BTC account change address level.
     */
    public static final int BTC_CHG_ADDR_LEVEL = 5;

    /**
     * Collection of predefined tokens symbols, indexed by token identification number.
     */
    public static final ArrayList<String> SYMBOLS = new ArrayList<>() {{
        // The list has BTC_ID + 1 = 4 slots, so each ID is a valid index. Slot 0 and ERC20_ID stay
        // null. An ID above BTC_ID needs a larger size, or set throws IndexOutOfBoundsException.
        addAll(Collections.nCopies(BTC_ID + 1, null));
        set(BTC_ID, "BTC");
        set(ETH_ID, "ETH");
    }};

}
