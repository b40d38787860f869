/*
 * Reads a hex-encoded account export in its constructor. The first byte is the entry count, which
 * may be at most 7. The second byte is a token id that is mapped to WalletConst.Token. Then come
 * the packed entries, each built from five bytes into x. A bad header throws Error. isDeprecated
 * tests entry 3.
 */
package com.teldedex.desktop.models;

import com.selvino.wallet.WalletConst;

import java.math.BigInteger;

public class Pedigree {

    private static final int MAX_PEDIGREE_SIZE = 7;

    private final String raw;
    private WalletConst.Token tokenId;
    private int size;
    /**
     * Sized to the maximum, so entries at or beyond size stay 0.
     */
    private final long[] x = new long[MAX_PEDIGREE_SIZE];

    public Pedigree(String rawHex) {
        this.raw = rawHex;
        this.parse();
    }

    /**
     * Public, so calling it again re-parses the same raw string and overwrites the fields.
     */
    public void parse() {
        this.size = new BigInteger(this.raw.substring(0, 2), 16).intValue();
        if (this.size > MAX_PEDIGREE_SIZE) {
            // java.lang.Error is thrown, so a catch of Exception will not stop it.
            throw new Error("Invalid pedigree size");
        }

        int tokenIdRaw = new BigInteger(this.raw.substring(2, 4), 16).intValue();
        // The range check runs before the mapping below, so out-of-range ids never reach it.
        if (tokenIdRaw < WalletConst.Token.ETH.getId() || tokenIdRaw > WalletConst.Token.BTC.getId()) {
            throw new Error("Invalid token ID");
        }

        if (tokenIdRaw == WalletConst.Token.ETH.getId()) {
            this.tokenId = WalletConst.Token.ETH;
        }
        else if (tokenIdRaw == WalletConst.Token.ERC20.getId()) {
            this.tokenId = WalletConst.Token.ERC20;
        }
        else if (tokenIdRaw == WalletConst.Token.BTC.getId()) {
            this.tokenId = WalletConst.Token.BTC;
        }

        // bitwise operations
        byte[] pedigreeBytes = this.getBytes();
        // Entry i reads bytes 6*i+3 through 6*i+7, so size n needs 6*n+2 bytes. The bytes are
        // masked to 7 bits each, except the last, which is masked to 4.
        for (int i = 0; i < this.size; i++) {
            // Example: bytes 01 02 03 04 05 give (1<<25)|(2<<18)|(3<<11)|(4<<4)|5. The OR is
            // computed as an int, so a first byte with bit 6 set gives a negative value that is
            // widened to long.
            this.x[i] = ((pedigreeBytes[(i * 6) + 3] & 0x7F) << 25) |
                        ((pedigreeBytes[(i * 6) + 4] & 0x7F) << 18) |
                        ((pedigreeBytes[(i * 6) + 5] & 0x7F) << 11) |
                        ((pedigreeBytes[(i * 6) + 6] & 0x7F) << 4) |
                        (pedigreeBytes[(i * 6) + 7] & 0xF);
        }
    }

    /**
     * Packs each pair of hex characters into one byte. An odd-length string throws
     * StringIndexOutOfBoundsException at the last pair.
     */
    public byte[] getBytes() {
        int len = this.raw.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(this.raw.charAt(i), 16) << 4)
                                  + Character.digit(this.raw.charAt(i+1), 16));
        }
        return data;
    }

    public String getRaw() {
        return this.raw;
    }

    public WalletConst.Token getTokenId() {
        return this.tokenId;
    }

    public int getSize() {
        return this.size;
    }

    /**
     * Narrows the stored long to int.
     */
    public int getX(int index) {
        return (int) this.x[index];
    }

    public boolean isDeprecated() {
        // True when the absolute value of entry 3 is below 134217728. Entry 3 is 0 when size is
        // under 4, so the result is then true.
        return BigInteger.valueOf(this.x[3]).abs().compareTo(BigInteger.valueOf(134217728L)) < 0;
    }
}
