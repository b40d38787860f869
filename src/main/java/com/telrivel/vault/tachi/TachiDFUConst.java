/*
 * Holds the wire codes of the bootloader update protocol that TachiDFU uses, plus decoding of a
 * four-byte hardware id. The single-byte enums mask and narrow their arguments, and status words
 * stay 16-bit ints. STATE carries no codes, because the device's state byte is read as its
 * ordinal.
 */
package com.telrivel.vault.tachi;

import com.selvino.wallet.WalletException;
import com.telrivel.vault.core.TLV;

public class TachiDFUConst
{
    public static final String LATEST_FW_VER = "v2023.07.01";
    public static enum CLA {
        DEFAULT(0x84);
        public final byte id;
        CLA(int i) {id = (byte)(0xFF & i);}
    }

    public static enum INS {
        DEFAULT   (0x39),
        STATE     (0x40),
        SERIAL    (0x41),
        GENEALOGY (0x42),
        HWID      (0x43),
        APP       (0x44),
        BL_VER    (0x45),
        ;
        public final byte id;
        INS(int i) {id = (byte)(0xFF & i);}
    }

    public static enum P1 {
        DEFAULT (0x44);
        public final byte id;
        P1(int p1) {id = (byte) (0xFF & p1);}
    }

    public static enum P2 {
        DEFAULT (0x44);
        public final byte id;
        P2(int p2) {id = (byte)(0xFF & p2);}
    }

    public static enum SW {
        DEFAULT     (0x4479),
        OK          (0x4488),
        ERR_CRC     (0x4480),
        ERR_PROTOCOL(0x4481),
            ;
        public final int id;
        SW(int sw) {id = 0xFFFF & sw;}
    }

    /**
     * TachiDFU.sendTSP uses the device's state byte as an index into these constants, so
     * reordering or inserting a constant changes how every device state is read.
     */
    public static enum STATE {
        INIT,
        SLEEP,
        GENEALOGY_RECV,
        APP_RECV,
        TUP,
        APP_COMPLETE,
        JUMP,
        MANUAL_TRIGGER
    }
    public static enum HWID {
        DEFAULT (0xFF, 0xFF, 0xFF, 0xFF),
        REVC    (0x81, 0x82, 0x83, 0x84),
        REVD    (0x88, 0x88, 0x88, 0x88),
        ;
        public byte[] id = new byte[4];
        /**
         * Arguments are stored in reverse: the first goes to id[3] and the last to id[0].
         */
        HWID(int a, int b, int c, int d) {
            id[3] = (byte)(0XFF & a);
            id[2] = (byte)(0XFF & b);
            id[1] = (byte)(0XFF & c);
            id[0] = (byte)(0XFF & d);
        }
        /**
         * Packs id[0] as the most significant byte, so REVC gives 0x84838281; each mask removes
         * the sign extension of its shifted byte.
         */
        public int getId() {
            int value = 0XFF000000 & (id[0] << 24);
            value |= (0XFF0000 & (id[1] << 16));
            value |= (0XFF00 & (id[2] << 8));
            value |= (0XFF & id[3]);
            return value;
        }
    }

    public static enum TAG{
        DEFAULT   (0x44),
        GENEALOGY (0x45),
        APP       (0x46),
        ;
        public final byte id;
        TAG(int i) {id = (byte) (0xFF & i);}
    }

    /**
     * Reads four value bytes big-endian and compares the result with each getId value. DEFAULT
     * matches 0xFF in all four bytes, and any unlisted id throws WalletException.
     */
    public static HWID parseHardwareID(TLV tlv) throws WalletException {
        int id = 0XFF000000 & (tlv.valBytes[0] << 24);
        id |= (0XFF0000 & (tlv.valBytes[1] << 16));
        id |= (0XFF00 & (tlv.valBytes[2] << 8));
        id |= (0XFF & tlv.valBytes[3]);
        if(id == HWID.REVC.getId())
            return HWID.REVC;
        else if(id == HWID.REVD.getId())
            return HWID.REVD;
        else if(id == HWID.DEFAULT.getId())
            return HWID.DEFAULT;
        else
            throw new WalletException("Invalid Hardware ID");
    }
}
