package com.selvino.zazen.utils;

/**
 * The tokens the server tracks; the id is stored in each address file.
 */
public final class TokenConst {
    public enum TokenID {
        ETH(0x10, "ETH"),
        ERC20(0x11, "ERC20"),
        BTC(0x12, "BTC");

        private final long id;
        private final String name;

        TokenID(long id, String name) {
            this.id = id;
            this.name = name;
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    private TokenConst() {
    }
}
