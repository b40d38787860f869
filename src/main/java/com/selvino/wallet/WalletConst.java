/*
 * Holds the enum constants whose ids or hex keys are passed to the wallet. These are numeric ids
 * for wallet types, tokens and address metadata, and hex strings built from fixed byte patterns
 * for Bitcoin and Ethereum transaction fields. Each enum fixes its values at construction and
 * exposes them through get or getId, so none holds mutable state.
 */
package com.selvino.wallet;

import javax.xml.bind.DatatypeConverter;

public class WalletConst
{
    /**
     * OkaneWallet.getType returns LOCAL.
     */
    public enum WalletType
    {
        LOCAL(0x88), TACHI(0x44);

        private final int id;

        WalletType(int id) { this.id = id; }

        public int getId() { return id; }
    }

    /**
     * OkaneWallet.setToken sends these getId values to the native side and reads them back to
     * confirm the change.
     */
    public enum Token
    {
        DEFAULT(0x00), ETH(0x10), ERC20(0x11), BTC(0x12);

        private final int id;

        Token(int id)
        { this.id = id; }

        public int getId() { return id; }
    }

    /**
     * Each constant holds a four-byte key. Several share their first three bytes and differ only
     * in the last.
     */
    public enum BtcTxParam
    {
        VERSION((byte)0x60, (byte)0x00, (byte)0x00, (byte)0x00),
        WITTNESS_FLAG((byte)0x61, (byte)0x00, (byte)0x00, (byte)0x00),
        IN_CNT((byte)0x62, (byte)0x00, (byte)0x00, (byte)0x00),
        IN_PREV_OUT_HASH((byte)0x63, (byte)0x00, (byte)0x40, (byte)0x00),
        IN_PREV_OUT_HASH_REV((byte)0x63, (byte)0x00, (byte)0x41, (byte)0x00),
        IN_PREV_OUT_INDEX((byte)0x63, (byte)0x00, (byte)0x42, (byte)0x00),
        IN_PREV_OUT_VALUE_REV((byte)0x63, (byte)0x00, (byte)0x43, (byte)0x00),
        IN_PREV_OUT_VALUE((byte)0x63, (byte)0x00, (byte)0x44, (byte)0x00),
        IN_SCRIPT_SIG_R((byte)0x63, (byte)0x00, (byte)0x45, (byte)0x20),
        IN_SCRIPT_SIG_S((byte)0x63, (byte)0x00, (byte)0x45, (byte)0x21),
        IN_SCRIPT_SIG_PUB_TYPE((byte)0x63, (byte)0x00, (byte)0x45, (byte)0x22),
        IN_SCRIPT_SIG_PUB_X((byte)0x63, (byte)0x00, (byte)0x45, (byte)0x23),
        IN_SCRIPT_SIG_PUB_Y((byte)0x63, (byte)0x00, (byte)0x45, (byte)0x24),
        IN_SCRIPT_SIG_SIG_TYPE((byte)0x63, (byte)0x00, (byte)0x45, (byte)0x25),
        IN_SCRIPT_PUB_KEY_HASH((byte)0x63, (byte)0x00, (byte)0x46, (byte)0x20),
        IN_SCRIPT_PUB_KEY_PUB_TYPE((byte)0x63, (byte)0x00, (byte)0x46, (byte)0x21),
        IN_SCRIPT_PUB_KEY_PUB_X((byte)0x63, (byte)0x00, (byte)0x46, (byte)0x22),
        IN_SCRIPT_PUB_KEY_PUB_Y((byte)0x63, (byte)0x00, (byte)0x46, (byte)0x23),
        IN_SCRIPT_PUB_KEY_P2PK_TYPE((byte)0x63, (byte)0x00, (byte)0x46, (byte)0x24),
        IN_SCRIPT_PUB_KEY_P2WPKH_TYPE((byte)0x63, (byte)0x00, (byte)0x46, (byte)0x25),
        IN_SCRIPT_PUB_KEY_P2PKH_TYPE((byte)0x63, (byte)0x00, (byte)0x46, (byte)0x26),
        IN_SCRIPT_PUB_KEY_P2SH_TYPE((byte)0x63, (byte)0x00, (byte)0x46, (byte)0x27),
        IN_SEQUENCE((byte)0x63, (byte)0x00, (byte)0x47, (byte)0x00),
        OUT_CNT((byte)0x64, (byte)0x00, (byte)0x00, (byte)0x00),
        OUT_VALUE((byte)0x65, (byte)0x00, (byte)0x10, (byte)0x00),
        OUT_VALUE_REV((byte)0x65, (byte)0x00, (byte)0x11, (byte)0x00),
        OUT_SCRIPT_PUB_KEY_HASH((byte)0x65, (byte)0x00, (byte)0x12, (byte)0x20),
        OUT_SCRIPT_PUB_KEY_PUB_TYPE((byte)0x65, (byte)0x00, (byte)0x12, (byte)0x21),
        OUT_SCRIPT_PUB_KEY_PUB_X((byte)0x65, (byte)0x00, (byte)0x12, (byte)0x22),
        OUT_SCRIPT_PUB_KEY_PUB_Y((byte)0x65, (byte)0x00, (byte)0x12, (byte)0x23),
        OUT_SCRIPT_PUB_KEY_P2PK_TYPE((byte)0x65, (byte)0x00, (byte)0x12, (byte)0x24),
        OUT_SCRIPT_PUB_KEY_P2WPKH_TYPE((byte)0x65, (byte)0x00, (byte)0x12, (byte)0x25),
        OUT_SCRIPT_PUB_KEY_P2PKH_TYPE((byte)0x65, (byte)0x00, (byte)0x12, (byte)0x26),
        OUT_SCRIPT_PUB_KEY_P2SH_TYPE((byte)0x65, (byte)0x00, (byte)0x12, (byte)0x27),
        WITTNESS_SCRIPT_SIG_R((byte)0x66, (byte)0x00, (byte)0x00, (byte)0x20),
        WITTNESS_SCRIPT_SIG_S((byte)0x66, (byte)0x00, (byte)0x00, (byte)0x21),
        WITTNESS_SCRIPT_SIG_PUB_TYPE((byte)0x66, (byte)0x00, (byte)0x00, (byte)0x22),
        WITTNESS_SCRIPT_SIG_PUB_X((byte)0x66, (byte)0x00, (byte)0x00, (byte)0x23),
        WITTNESS_SCRIPT_SIG_PUB_Y((byte)0x66, (byte)0x00, (byte)0x00, (byte)0x24),
        WITTNESS_SCRIPT_SIG_TYPE((byte)0x66, (byte)0x00, (byte)0x00, (byte)0x25),
        LOCK_TIME((byte)0x67, (byte)0x00, (byte)0x00, (byte)0x00);

        private final byte[] meta = new byte[4];

        BtcTxParam(byte pos0, byte pos1, byte pos2, byte pos3)
        {
            meta[0] = pos0;
            meta[1] = pos1;
            meta[2] = pos2;
            meta[3] = pos3;
        }

        /**
         * Prints the four bytes as eight uppercase hex digits; for example, VERSION.get() gives
         * "60000000".
         */
        public String get() { return DatatypeConverter.printHexBinary(meta); }

        /**
         * Replaces the second byte with index on a clone, so the enum constant's shared array
         * never changes. index is cut to its low 8 bits: IN_PREV_OUT_HASH.get(3) gives "63034000",
         * and get(256) gives "63004000".
         */
        public String get(int index)
        {
            byte[] key = meta.clone();
            key[1] = (byte)index;
            return DatatypeConverter.printHexBinary(key);
        }
    }

    /**
     * Single-byte keys; get() gives two hex digits, so GAS.get() is "03". There is no indexed
     * form.
     */
    public enum EthTxParam
    {
        NONCE((byte)0x00),
        TO((byte)0x01),
        VALUE((byte)0x02),
        GAS((byte)0x03),
        GAS_PRICE((byte)0x04),
        DATA((byte)0x05),
        V((byte)0x06),
        R((byte)0x07),
        S((byte)0x08);

        private final byte[] meta = new byte[1];

        EthTxParam(byte pos0) { meta[0] = pos0; }

        public String get() { return DatatypeConverter.printHexBinary(meta); }

    }

    /**
     * ETH_DEFAULT and BTC_MAINNET share id 0x00, and OkaneWallet passes only getId() to the native
     * side, so the two look the same there.
     */
    public  enum AddrMeta
    {
        ETH_DEFAULT(0x00), BTC_MAINNET(0x00), BTC_TESTNET(0x6F), BTC_BCY_TESTNET(0x1B);

        private final int id;

        AddrMeta(int id) { this.id = id; }

        public int getId() { return id; }
    }
}
