/*
 * Defines the byte and 16-bit codes of the wallet application's command protocol as enums that
 * hold their wire values, and decodes two-byte TLV values back into booleans, page identifiers and
 * error messages. Each single-byte enum masks its int argument and narrows it to a byte, so codes
 * above 0x7F are stored as negative bytes and must be compared as bytes, not ints. The three parse
 * methods share one decoding step: value byte 0 is the high byte and value byte 1 the low byte of
 * a 16-bit code, which is then matched against the enum constants.
 */
package com.telrivel.vault.tachi;

import com.selvino.wallet.WalletException;
import com.telrivel.vault.core.TLV;

public class TachiConst {

    public static enum CLA {
        DEFAULT(0x84);
        public final byte id;
        /**
         * Masking with 0xFF before the cast keeps only the low byte, so 0x84 becomes the byte
         * -124, which is the value sent on the wire.
         */
        CLA(int i) {id = (byte)(0xFF & i);}
    }

    public static enum INS {
        DEFAULT (0x44),
        WALLET  (0x45),;
        public final byte id;
        INS(int i) {id = (byte)(0xFF & i);}
    }
    /**
     * Tag values reuse numbers that INS and P1 also use, for example 0x44, so a byte's meaning
     * depends on which field of the message holds it.
     */
    public static enum TAG {
        DEFAULT     (0x44),
        CHAIN       (0x45),
        CHAIN_END   (0x46),
        SUB_INS     (0x47),
        META        (0x48),
        DATA        (0x49)
        ;
        public final byte id;
        TAG(int i) {
            id = (byte) (0xFF & i);
        }
    }

    public static enum P1 {
        DEFAULT (0x44),
        TX      (0x45),
        RX      (0x46)
        ;
        public final byte id;
        P1(int p1) {
            id = (byte) (0xFF & p1);
        }
    }
    public static enum P2{
        DEFAULT     (0x44),
        CHAIN       (0x45),
        CHAIN_END   (0x46);
        public final byte id;
        P2(int p2) {
            id = (byte) (0xFF & p2);
        }
    }

    /**
     * Status words are kept as 16-bit ints masked to 0xFFFF rather than as bytes, so they can be
     * compared as plain ints.
     */
    public static enum SW {
        DEFAULT         (0x8879),
        OK              (0x8888),
        ERR_CRC         (0x8880),
        ERR_PROTOCOL    (0x8881),
        BUSY            (0x8882)
        ;

        public final int id;

        SW(int sw) {
            id = 0xFFFF & sw;
        }


        // SW stands for Status Words
    }

    /**
     * SUB_INS codes are 16-bit values and the declaration order is not numeric (IS_WLT_SETUP,
     * 0x4417, comes right after GET_SERIAL), so id, msb and lsb carry the wire value, not
     * ordinal().
     */
    public static enum SUB_INS {
        ERROR           (0x4400),
        GET_PAGE        (0x4401),
        GET_APP_VER     (0x4402),
        GET_HWID        (0x4403),
        GET_SERIAL      (0x4404),
        IS_WLT_SETUP    (0x4417),
        LOGOUT          (0x4405),
        DFU_REQ         (0x4406),
        ACCT_GET_CNT    (0x4407),
        ACCT_GEN        (0x4408),
        ACCT_GET        (0x4409),
        ACCT_TKN_GET    (0x440A),
        ACCT_CSTR_ADD   (0x440B),
        ACCT_CSTR_RMV   (0x440C),
        ACCT_EXP        (0x440D),
        ACCT_IMP        (0x440E),
        PUBKEY_GET      (0x440F),
        TKN_SET         (0x4410),
        TKN_GET         (0x4411),
        TX_RST          (0x4412),
        TX_LOAD         (0x4413),
        TX_SIGN         (0x4414),
        TX_CONF         (0x4415),
        TX_GET          (0x4416),
        ;
        public final int id;
        public final byte msb;
        public final byte lsb;

        /**
         * Splits the code into its high and low bytes for two-byte encoding; for TX_SIGN, 0x4414
         * gives msb 0x44 and lsb 0x14.
         */
        SUB_INS(int ins) {
            id = 0xFFFF & ins;
            msb = (byte)((ins >> 8) & 0xFF);
            lsb = (byte)(ins & 0xFF);
        }
    }

    /**
     * Pairs each error code with the text that parseError returns for it.
     */
    public static enum ERROR_ID
    {
        ERR_DEFAULT                   (0x888A, "Invalid protocol"),
        ERR_BTC_INSUFFICIENT_FUNDS    (0x8896, "Insufficient funds")
        ;
        private final int id;
        private final String msg;

        ERROR_ID(int _id, String _msg) {
            id = _id;
            msg = _msg;
        }

        public final int getId() {
            return this.id;
        }

        public final String getMsg() {
            return this.msg;
        }

    }

    /**
     * Codes run from 0x8000 to 0x800C; parsePageID tests each constant by name, so a new constant
     * is recognised only after a matching branch is added there.
     */
    public static enum PAGE_ID
    {
        PAGE_LOGIN     (0x8000, "PAGE_LOGIN"),
        PAGE_CREATE    (0x8001, "PAGE_CREATE"),
        PAGE_HOME      (0x8002, "PAGE_HOME"),
        PAGE_SETTINGS  (0x8003, "PAGE_SETTINGS"),
        PAGE_PW        (0x8004, "PAGE_PW"),
        PAGE_PIN       (0x8005, "PAGE_PIN"),
        PAGE_SEED      (0x8006, "PAGE_SEED"),
        PAGE_IMPORT    (0x8007, "PAGE_IMPORT"),
        PAGE_TX        (0x8008, "PAGE_TX"),
        PAGE_TX_FULL   (0x8009, "PAGE_TX_FULL"),
        PAGE_CONFIRM   (0x800A, "PAGE_CONFIRM"),
        PAGE_TUP       (0x800B, "PAGE_TUP"),
        PAGE_INFO      (0x800C, "PAGE_INFO")
        ;
        private final int id;
        private final String name;

        PAGE_ID(int _id, String _name) {
            id = _id;
            name = _name;
        }

        public final int getId() {
            return this.id;
        }

        public final String getName() {
            return this.name;
        }
    }

    /**
     * Booleans travel as two-byte codes instead of 0 and 1, and parseBool rejects every other
     * value.
     */
    public enum BOOL {
        FALSE   (0x4488),
        TRUE    (0x8844),;
        public final int id;
        public final byte msb;
        public final byte lsb;

        BOOL(int ins) {
            id = 0xFFFF & ins;
            msb = (byte)((ins >> 8) & 0xFF);
            lsb = (byte)(ins & 0xFF);
        }
    }

    /**
     * Requires at least two value bytes and ignores any bytes after the second.
     */
    public static boolean parseBool(TLV tlv) throws WalletException {
        // Byte 0 becomes the high byte, and the 0xFF00 mask drops the sign bits that shifting a
        // negative byte produces; value bytes 0x88, 0x44 give 0x8844, which matches TRUE.
        int id = 0xFF00 & (tlv.valBytes[0] << 8);
        id |= (0xFF & tlv.valBytes[1]);
        if(id == BOOL.TRUE.id)
            return true;
        else if(id == BOOL.FALSE.id)
            return false;
        else
            throw new WalletException("Invalid TLV");
    }


    /**
     * Returns the PAGE_ID whose code equals the first two value bytes read big-endian; 0x80, 0x05
     * gives PAGE_PIN, and any unlisted code throws WalletException.
     */
    public static PAGE_ID parsePageID(TLV tlv) throws WalletException {
        int id = 0xFF00 & (tlv.valBytes[0] << 8);
        id |= (0xFF & tlv.valBytes[1]);
        if ((id & 0xFFFF) == PAGE_ID.PAGE_LOGIN.getId())
            return PAGE_ID.PAGE_LOGIN;
        else if ((id & 0xFFFF) == PAGE_ID.PAGE_CREATE.getId())
            return PAGE_ID.PAGE_CREATE;
        else if ((id & 0xFFFF) == PAGE_ID.PAGE_HOME.getId())
            return PAGE_ID.PAGE_HOME;
        else if ((id & 0xFFFF) == PAGE_ID.PAGE_SETTINGS.getId())
            return PAGE_ID.PAGE_SETTINGS;
        else if ((id & 0xFFFF) == PAGE_ID.PAGE_PW.getId())
            return PAGE_ID.PAGE_PW;
        else if ((id & 0xFFFF) == PAGE_ID.PAGE_PIN.getId())
            return PAGE_ID.PAGE_PIN;
        else if ((id & 0xFFFF) == PAGE_ID.PAGE_SEED.getId())
            return PAGE_ID.PAGE_SEED;
        else if ((id & 0xFFFF) == PAGE_ID.PAGE_IMPORT.getId())
            return PAGE_ID.PAGE_IMPORT;
        else if ((id & 0xFFFF) == PAGE_ID.PAGE_TX.getId())
            return PAGE_ID.PAGE_TX;
        else if ((id & 0xFFFF) == PAGE_ID.PAGE_TX_FULL.getId())
            return PAGE_ID.PAGE_TX_FULL;
        else if ((id & 0xFFFF) == PAGE_ID.PAGE_CONFIRM.getId())
            return PAGE_ID.PAGE_CONFIRM;
        else if ((id & 0xFFFF) == PAGE_ID.PAGE_TUP.getId())
            return PAGE_ID.PAGE_TUP;
        else if ((id & 0xFFFF) == PAGE_ID.PAGE_INFO.getId())
            return PAGE_ID.PAGE_INFO;
        else
            throw new WalletException("Invalid Page ID");
    }

    /**
     * Unlike the other parsers it never throws on an unknown code: a code not in ERROR_ID returns
     * the fixed text "Invalid Error ID". It still needs at least two value bytes.
     */
    public static String parseError(TLV tlv) {
        int errorId = 0xFF00 & (tlv.valBytes[0] << 8);
        errorId |= (0xFF & tlv.valBytes[1]);
        if(errorId == ERROR_ID.ERR_DEFAULT.getId())
            return ERROR_ID.ERR_DEFAULT.getMsg();
        else if(errorId == ERROR_ID.ERR_BTC_INSUFFICIENT_FUNDS.getId())
            return ERROR_ID.ERR_BTC_INSUFFICIENT_FUNDS.getMsg();
        else
            return "Invalid Error ID";
    }
}
