/*
 * Drives a hardware wallet through chained APDU exchanges and, as a background thread, mirrors the
 * device's current screen into RxJava streams. Each wallet operation builds the same command
 * header with createWltCmdApdu. It then sends a sub-instruction TLV and any argument TLVs through
 * Device.chainSendRecv, checks the reply with validateTLVs, and decodes the DATA TLV. The run loop
 * calls getPage once per SYNC_PERIOD and derives the authenticated and TUP-required flags from the
 * page, emitting on the subjects only when a value changes. disable pauses polling without
 * stopping the thread, and terminate ends the thread.
 */
package com.telrivel.vault.tachi;

import com.selvino.wallet.Wallet;
import com.selvino.wallet.WalletConst;
import com.selvino.wallet.WalletException;
import com.telrivel.vault.core.ApduCmd;
import com.telrivel.vault.core.Device;
import com.telrivel.vault.core.TLV;
import com.telrivel.vault.core.Version;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.DatatypeConverter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Serves Wallet calls from the caller's threads while its own run loop polls the same Device; the
 * volatile fields are the ones written on one side and read on the other.
 */
public class TachiWLT extends Thread implements Wallet {
    private static final Logger logger = LogManager.getLogger(TachiWLT.class);
    /**
     * Seconds slept between polls in run(), including after a failed poll.
     */
    private final static int SYNC_PERIOD = 1;
    /**
     * Cached token returned by getToken(). It starts as BTC and changes only when setToken reads
     * the new value back from the device.
     */
    private WalletConst.Token token;
    /**
     * Written by terminate() and read by run() on another thread. It is checked only at the top of
     * each loop, so a stop takes effect after the current poll and sleep.
     */
    private volatile boolean terminate;
    /**
     * When false, run() keeps looping and sleeping but skips the device poll.
     */
    private volatile boolean enable;
    private boolean isBusy;
    /**
     * True while run() is looping; terminate() spins on it until run() clears it on exit.
     */
    private volatile boolean isRunning;
    /**
     * Last page seen by the poller. It starts at PAGE_LOGIN, so the first poll emits only if the
     * device is on a different page.
     */
    private volatile TachiConst.PAGE_ID pageId;
    /**
     * PublishSubject replays nothing, so subscribers see only changes that happen after they
     * subscribe.
     */
    Subject<TachiConst.PAGE_ID> pageIdObservable = PublishSubject.create();
    private boolean tupRequired;
    Subject<Boolean> tupRequiredObservable = PublishSubject.create();
    /**
     * Starts false to match the initial PAGE_LOGIN, so nothing is emitted until the device reaches
     * a page other than login, create or import.
     */
    private boolean authenticated;
    Subject<Boolean> authenticatedObservable = PublishSubject.create();
    private Device device;

    /**
     * Construction does not poll; run() starts only once start() is called on this Thread.
     */
    public TachiWLT(Device device) {
        this.device = device;
        terminate = false;
        enable = true;
        isBusy = false;
        isRunning = false;
        pageId = TachiConst.PAGE_ID.PAGE_LOGIN;
        tupRequired = false;
        authenticated = false;
        token = WalletConst.Token.BTC;
        logger.trace("Initialized Tachi");
    }

    @Override
    public void destroy() {
        // Logs out on the device. Failures are printed and swallowed, so callers are never told
        // whether logout succeeded.
        ApduCmd cmd = createWltCmdApdu();
        ArrayList<TLV> tlvsSend = new ArrayList<>();
        ArrayList<TLV> tlvsRecv = new ArrayList<>();
        TLV tlvInst = createSubInsTLV(TachiConst.SUB_INS.LOGOUT);
        tlvsSend.add(tlvInst);
        try {
            device.chainSendRecv(cmd, tlvsSend, tlvsRecv, 200, 60000);
            // A successful reply is a single TLV echoing LOGOUT. This path does not use
            // validateTLVs, so a device ERROR reply surfaces only as the generic logout error.
            if (tlvsRecv.size() != 1) {
                throw new WalletException("Error during logout.");
            }
            int subIns = (tlvsRecv.get(0).valBytes[0] << 8) | (tlvsRecv.get(0).valBytes[1]);
            if (subIns != TachiConst.SUB_INS.LOGOUT.id) {
                throw new WalletException("Error during logout.");
            }
        } catch (WalletException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public WalletConst.WalletType getType() {
        return WalletConst.WalletType.TACHI;
    }

    /**
     * Every command in this class shares this header, so operations differ only by the TLVs sent
     * after it.
     */
    public ApduCmd createWltCmdApdu() {
        ApduCmd cmd = new ApduCmd();
        cmd.reset();
        cmd.cla = TachiConst.CLA.DEFAULT.id;
        cmd.ins = TachiConst.INS.WALLET.id;
        cmd.p1 = TachiConst.P1.RX.id;
        cmd.p2 = TachiConst.P2.DEFAULT.id;
        cmd.Le = 0;
        return cmd;
    }

    /**
     * Writes the two-byte sub-instruction id high byte first; validateTLVs rebuilds the id the
     * same way to match replies against SUB_INS ids.
     */
    public TLV createSubInsTLV(TachiConst.SUB_INS subIns) {
        TLV tlv = new TLV();
        tlv.setTLVLen(2);
        tlv.tag = TachiConst.TAG.SUB_INS.id;
        tlv.len = 2;
        tlv.valBytes[0] = subIns.msb;
        tlv.valBytes[1] = subIns.lsb;
        return tlv;
    }

    /**
     * Writes value big-endian into four bytes, so 258 becomes 00 00 01 02. Negative values keep
     * their two's-complement bits.
     */
    public TLV createTLVInt32(TachiConst.TAG tag, int value) {
        TLV tlv = new TLV();
        tlv.setTLVLen(4);
        tlv.tag = tag.id;
        tlv.len = 4;
        tlv.valBytes[0] = (byte) ((value >> 24) & 0xFF);
        tlv.valBytes[1] = (byte) ((value >> 16) & 0xFF);
        tlv.valBytes[2] = (byte) ((value >> 8) & 0xFF);
        tlv.valBytes[3] = (byte) (value & 0xFF);
        return tlv;
    }

    /**
     * Keeps only the low 16 bits, high byte first: 0x1234 becomes 12 34, and 0x12345 becomes 23
     * 45.
     */
    public TLV createTLVInt16(TachiConst.TAG tag, int value) {
        TLV tlv = new TLV();
        tlv.setTLVLen(2);
        tlv.tag = tag.id;
        tlv.len = 2;
        tlv.valBytes[0] = (byte) ((value >> 8) & 0xFF);
        tlv.valBytes[1] = (byte) (value & 0xFF);
        return tlv;
    }

    /**
     * Keeps only the low byte, so 300 is sent as 44 (0x2C).
     */
    public TLV createTLVInt8(TachiConst.TAG tag, int value) {
        TLV tlv = new TLV();
        tlv.setTLVLen(1);
        tlv.tag = tag.id;
        tlv.len = 1;
        tlv.valBytes[0] = (byte) (value & 0xFF);
        return tlv;
    }

    /**
     * Copies the whole array into the value; an empty array gives a TLV whose len is 0.
     */
    public TLV createTLVBytes(TachiConst.TAG tag, byte[] bytes) {
        TLV tlv = new TLV();
        tlv.setTLVLen(bytes.length);
        tlv.tag = tag.id;
        tlv.len = bytes.length;
        System.arraycopy(bytes, 0, tlv.valBytes, 0, bytes.length);
        return tlv;
    }

    /**
     * Checks every reply the same way. The count is tested first, so a reply of the wrong size
     * fails with the generic message even when it carries a device error. Otherwise the first TLV
     * must hold either the expected sub-instruction or ERROR. For ERROR, the second TLV must be
     * DATA, and its parsed text becomes the exception message. Returning normally means the reply
     * echoed expectedIns.
     */
    private void validateTLVs(ArrayList<TLV> tlvsRecv, int expectedNumTLVs, TachiConst.SUB_INS expectedIns) throws WalletException {
        if (tlvsRecv.size() != expectedNumTLVs) {
            throw new WalletException("Device protocol error");
        }
        int subIns = (tlvsRecv.get(0).valBytes[0] << 8) | (tlvsRecv.get(0).valBytes[1]);
        if (subIns != TachiConst.SUB_INS.ERROR.id && subIns != expectedIns.id) {
            throw new WalletException("Device protocol error");
        }
        if (subIns == TachiConst.SUB_INS.ERROR.id) {
            if (tlvsRecv.get(1).tag != TachiConst.TAG.DATA.id) {
                throw new WalletException("Device protocol error");
            }
            String error = TachiConst.parseError(tlvsRecv.get(1));
            throw new WalletException(error);
        }
    }

    // Request the device to switch to DFU mode
    public boolean reqDFU() throws WalletException, InterruptedException {
        logger.trace("Requesting DFU...");
        ApduCmd cmd = createWltCmdApdu();
        ArrayList<TLV> tlvsSend = new ArrayList<>();
        ArrayList<TLV> tlvsRecv = new ArrayList<>();
        TLV tlvInst = createSubInsTLV(TachiConst.SUB_INS.DFU_REQ);
        tlvsSend.add(tlvInst);
        // The reply carries no data TLV, so success means only that DFU_REQ was echoed; the method
        // either returns true or throws.
        device.chainSendRecv(cmd, tlvsSend, tlvsRecv, 200, 60000);
        validateTLVs(tlvsRecv, 1, TachiConst.SUB_INS.DFU_REQ);
        logger.trace("Done requesting DFU.");
        return true;
    }

    /**
     * Returns the poller's last value without talking to the device. The value goes stale while
     * polling is disabled or the thread is not running.
     */
    public TachiConst.PAGE_ID getCurrentPage() {
        return pageId;
    }

    /**
     * Queries the device directly. run() calls this once per period and pageWait calls it every
     * 100 ms.
     */
    public TachiConst.PAGE_ID getPage() throws WalletException, InterruptedException {
        logger.trace("Getting page...");
        ApduCmd cmd = createWltCmdApdu();
        ArrayList<TLV> tlvsSend = new ArrayList<>();
        ArrayList<TLV> tlvsRecv = new ArrayList<>();
        TLV tlvInst = createSubInsTLV(TachiConst.SUB_INS.GET_PAGE);
        tlvsSend.add(tlvInst);
        device.chainSendRecv(cmd, tlvsSend, tlvsRecv, 200, 60000);
        validateTLVs(tlvsRecv, 2, TachiConst.SUB_INS.GET_PAGE);
        if (tlvsRecv.get(1).tag != TachiConst.TAG.DATA.id) {
            throw new WalletException("Invalid data tag.");
        }
        // Page ids arrive as a two-byte DATA value; any other length is rejected before
        // parsePageID sees it.
        if (tlvsRecv.get(1).len != 2) {
            throw new WalletException("Invalid data length.");
        }
        logger.trace("Done getting page.");
        return TachiConst.parsePageID(tlvsRecv.get(1));
    }

    /**
     * Sleeps wait milliseconds, then polls until the page matches. The timeout is checked only
     * after a failed poll and a 100 ms sleep, so the call can run past timeout by one poll and one
     * sleep. Device errors from getPage propagate instead of producing false.
     */
    public boolean pageWait(TachiConst.PAGE_ID pageId, long wait, double timeout) throws WalletException, InterruptedException {
        logger.trace("Waiting for page..." + pageId.getName());
        // Wait a given time
        TimeUnit.MILLISECONDS.sleep(wait);
        // Check for page
        long startTime = System.nanoTime();
        double period = 0;
        while (getPage() != pageId) {
            TimeUnit.MILLISECONDS.sleep(100);
            long currentTime = System.nanoTime();
            // Dividing nanoseconds by 10e5, which is 1,000,000, gives milliseconds: 250,000,000 ns
            // counts as 250, so timeout is compared in milliseconds.
            period = (currentTime - startTime) / 10e5;
            if (period > timeout) {
                logger.trace("Page " + pageId.getName() + " not found.");
                return false;
            }
        }
        logger.trace("Page " + pageId.getName() + " is found.");
        return true;
    }

    public boolean isWalletSetup() throws WalletException, InterruptedException {
        logger.trace("Checking wallet presence...");
        ApduCmd cmd = createWltCmdApdu();
        ArrayList<TLV> tlvsSend = new ArrayList<>();
        ArrayList<TLV> tlvsRecv = new ArrayList<>();
        TLV tlvInst = createSubInsTLV(TachiConst.SUB_INS.IS_WLT_SETUP);
        tlvsSend.add(tlvInst);
        // Passes 100 where most commands pass 200; the reply is a two-byte DATA value decoded by
        // parseBool.
        device.chainSendRecv(cmd, tlvsSend, tlvsRecv, 100, 60000);
        validateTLVs(tlvsRecv, 2, TachiConst.SUB_INS.IS_WLT_SETUP);
        if (tlvsRecv.get(1).tag != TachiConst.TAG.DATA.id) {
            throw new WalletException("Invalid data tag.");
        }
        if (tlvsRecv.get(1).len != 2) {
            throw new WalletException("Invalid data length.");
        }
        logger.trace("Done checking wallet presence.");
        return TachiConst.parseBool(tlvsRecv.get(1));
    }

    public TachiDFUConst.HWID getHardwareID() throws WalletException, InterruptedException {
        logger.trace("Getting hardware ID...");
        ApduCmd cmd = createWltCmdApdu();
        ArrayList<TLV> tlvsSend = new ArrayList<>();
        ArrayList<TLV> tlvsRecv = new ArrayList<>();
        TLV tlvInst = createSubInsTLV(TachiConst.SUB_INS.GET_HWID);
        tlvsSend.add(tlvInst);
        device.chainSendRecv(cmd, tlvsSend, tlvsRecv, 200, 60000);
        validateTLVs(tlvsRecv, 2, TachiConst.SUB_INS.GET_HWID);
        if (tlvsRecv.get(1).tag != TachiConst.TAG.DATA.id) {
            throw new WalletException("Invalid data tag.");
        }
        // The hardware id must be exactly four bytes before parseHardwareID is called.
        if (tlvsRecv.get(1).len != 4) {
            throw new WalletException("Invalid data length.");
        }
        logger.trace("Done getting hardware ID.");
        return TachiDFUConst.parseHardwareID(tlvsRecv.get(1));
    }

    public String getAppVer() throws WalletException, InterruptedException {
        logger.trace("Getting application version...");
        ApduCmd cmd = createWltCmdApdu();
        ArrayList<TLV> tlvsSend = new ArrayList<>();
        ArrayList<TLV> tlvsRecv = new ArrayList<>();
        TLV tlvInst = createSubInsTLV(TachiConst.SUB_INS.GET_APP_VER);
        tlvsSend.add(tlvInst);
        device.chainSendRecv(cmd, tlvsSend, tlvsRecv, 200, 60000);
        validateTLVs(tlvsRecv, 2, TachiConst.SUB_INS.GET_APP_VER);
        if (tlvsRecv.get(1).tag != TachiConst.TAG.DATA.id) {
            throw new WalletException("Invalid data tag.");
        }
        if (tlvsRecv.get(1).len != 4) {
            throw new WalletException("Invalid data length.");
        }
        // The four DATA bytes hold micro, then month, then a big-endian unsigned year in bytes 2
        // and 3, and each part is zero-padded. For bytes 05 03 00 2A the result is 0042.03.05.
        String year = Integer.toString(((tlvsRecv.get(1).valBytes[2] & 0xFF) << 8) | (tlvsRecv.get(1).valBytes[3] & 0xFF));
        while (year.length() < 4) year = "0" + year;
        String month = Integer.toString(tlvsRecv.get(1).valBytes[1]);
        while (month.length() < 2) month = "0" + month;
        String micro = Integer.toString((tlvsRecv.get(1).valBytes[0]));
        while (micro.length() < 2) micro = "0" + micro;
        logger.trace("App Version: " + year + "." + month + "." + micro);
        logger.trace("Latest Version: " + TachiDFUConst.LATEST_FW_VER);
        logger.trace("Done getting application version.");
        // This dotted year.month.micro string is what updateAvailable hands to Version.
        return year +
                "." + month +
                "." + micro;
    }

    public String getSerial() throws WalletException, InterruptedException {
        logger.trace("Getting device serial...");
        ApduCmd cmd = createWltCmdApdu();
        ArrayList<TLV> tlvsSend = new ArrayList<>();
        ArrayList<TLV> tlvsRecv = new ArrayList<>();
        TLV tlvInst = createSubInsTLV(TachiConst.SUB_INS.GET_SERIAL);
        tlvsSend.add(tlvInst);
        device.chainSendRecv(cmd, tlvsSend, tlvsRecv, 200, 60000);
        validateTLVs(tlvsRecv, 2, TachiConst.SUB_INS.GET_SERIAL);
        if (tlvsRecv.get(1).tag != TachiConst.TAG.DATA.id) {
            throw new WalletException("Invalid data tag.");
        }
        // Unlike the fixed-size replies, this one has no length check; the bytes valBytes holds
        // are returned as upper-case hex.
        byte[] serial = tlvsRecv.get(1).valBytes;
        logger.trace("Done getting device serial.");
        return DatatypeConverter.printHexBinary(serial);
    }

    /**
     * Compares getYear, then getMonth, then getMicro, so the first part that differs decides. A
     * newer month wins even when the micro is lower, and equal versions give false. The leading v
     * is stripped from LATEST_FW_VER before it is parsed.
     */
    public boolean updateAvailable() throws WalletException, InterruptedException {
        boolean isUpdateReq = false;
        Version currAppVer = new Version(getAppVer());
        Version nextFwVer = new Version(TachiDFUConst.LATEST_FW_VER.replace("v", ""));

        if (nextFwVer.getYear() > currAppVer.getYear()) {
            isUpdateReq = true;
        } else if (nextFwVer.getYear() == currAppVer.getYear()) {
            if (nextFwVer.getMonth() > currAppVer.getMonth()) {
                isUpdateReq = true;
            } else if (nextFwVer.getMonth() == currAppVer.getMonth()) {
                if (nextFwVer.getMicro() > currAppVer.getMicro()) {
                    isUpdateReq = true;
                }
            }
        }
        return isUpdateReq;
    }

    @Override
    public int getNumAccounts() throws WalletException {
        logger.trace("Getting num accounts...");
        ApduCmd cmd = createWltCmdApdu();
        ArrayList<TLV> tlvsSend = new ArrayList<>();
        ArrayList<TLV> tlvsRecv = new ArrayList<>();
        TLV tlvInst = createSubInsTLV(TachiConst.SUB_INS.ACCT_GET_CNT);
        tlvsSend.add(tlvInst);
        try {
            device.chainSendRecv(cmd, tlvsSend, tlvsRecv, 200, 60000);
        } catch (InterruptedException e) {
            throw new WalletException("Protocol error.");
        }
        validateTLVs(tlvsRecv, 2, TachiConst.SUB_INS.ACCT_GET_CNT);
        if (tlvsRecv.get(1).tag != TachiConst.TAG.DATA.id) {
            throw new WalletException("Invalid data tag.");
        }
        if (tlvsRecv.get(1).len != 4) {
            throw new WalletException("Invalid data length.");
        }
        logger.trace("Done getting num accounts.");
        // Decodes four bytes big-endian, masking each byte as unsigned, so 00 00 01 02 gives 258.
        return ((tlvsRecv.get(1).valBytes[0] & 0xFF) << 24) | ((tlvsRecv.get(1).valBytes[1] & 0xFF) << 16) | ((tlvsRecv.get(1).valBytes[2] & 0xFF) << 8) | (tlvsRecv.get(1).valBytes[3] & 0xFF);
    }

    //ACCT_GET, // Get account by index
    @Override
    public String getAccount(int accountId) throws WalletException {
        logger.trace("Getting account...");
        ApduCmd cmd = createWltCmdApdu();
        ArrayList<TLV> tlvsSend = new ArrayList<>();
        ArrayList<TLV> tlvsRecv = new ArrayList<>();
        TLV tlvInst = createSubInsTLV(TachiConst.SUB_INS.ACCT_GET);
        // The account index goes out as a 32-bit META TLV. The reply's DATA TLV is returned
        // through its val field with no length check.
        TLV tlvAcctId = createTLVInt32(TachiConst.TAG.META, accountId);
        tlvsSend.add(tlvInst);
        tlvsSend.add(tlvAcctId);
        try {
            device.chainSendRecv(cmd, tlvsSend, tlvsRecv, 200, 60000);
        } catch (InterruptedException e) {
            throw new WalletException("Protocol error.");
        }
        validateTLVs(tlvsRecv, 2, TachiConst.SUB_INS.ACCT_GET);
        if (tlvsRecv.get(1).tag != TachiConst.TAG.DATA.id) {
            throw new WalletException("Invalid data tag.");
        }
        logger.trace("Done getting account.");
        return tlvsRecv.get(1).val;
    }

    //PUBKEY_GET, // Get public key by account index
    @Override
    public String getPubKey(int accountId) throws WalletException {
        logger.trace("Getting public key...");
        ApduCmd cmd = createWltCmdApdu();
        ArrayList<TLV> tlvsSend = new ArrayList<>();
        ArrayList<TLV> tlvsRecv = new ArrayList<>();
        TLV tlvInst = createSubInsTLV(TachiConst.SUB_INS.PUBKEY_GET);
        // Same exchange as getAccount but with PUBKEY_GET; the key comes back through the DATA
        // TLV's val field.
        TLV tlvAcctId = createTLVInt32(TachiConst.TAG.META, accountId);
        tlvsSend.add(tlvInst);
        tlvsSend.add(tlvAcctId);
        try {
            device.chainSendRecv(cmd, tlvsSend, tlvsRecv, 200, 60000);
        } catch (InterruptedException e) {
            throw new WalletException("Protocol error.");
        }
        validateTLVs(tlvsRecv, 2, TachiConst.SUB_INS.PUBKEY_GET);
        if (tlvsRecv.get(1).tag != TachiConst.TAG.DATA.id) {
            throw new WalletException("Invalid data tag.");
        }
        logger.trace("Done getting public key.");
        return tlvsRecv.get(1).val;
    }

    //ACCT_GEN, // Generate account
    @Override
    public int generateAccount(int y, WalletConst.AddrMeta addrMeta) throws WalletException {
        logger.trace("Generating account...");
        ApduCmd cmd = createWltCmdApdu();
        ArrayList<TLV> tlvsSend = new ArrayList<>();
        ArrayList<TLV> tlvsRecv = new ArrayList<>();
        TLV tlvInst = createSubInsTLV(TachiConst.SUB_INS.ACCT_GEN);
        // Both arguments go out as one-byte META TLVs, so the device tells them apart only by
        // order: address metadata first, then y. Values above 255 are cut to their low byte.
        TLV tlvAddrMeta = createTLVInt8(TachiConst.TAG.META, addrMeta.getId());
        TLV tlvY = createTLVInt8(TachiConst.TAG.META, y);
        tlvsSend.add(tlvInst);
        tlvsSend.add(tlvAddrMeta);
        tlvsSend.add(tlvY);
        try {
            // Passes 500 where most commands pass 200.
            device.chainSendRecv(cmd, tlvsSend, tlvsRecv, 500, 60000);
        } catch (InterruptedException e) {
            throw new WalletException("Protocol error.");
        }
        validateTLVs(tlvsRecv, 2, TachiConst.SUB_INS.ACCT_GEN);
        if (tlvsRecv.get(1).tag != TachiConst.TAG.DATA.id) {
            throw new WalletException("Invalid data tag.");
        }
        if (tlvsRecv.get(1).len != 4) {
            throw new WalletException("Invalid data length.");
        }
        logger.trace("Done generating account...");
        // Returns the index of the new account, decoded big-endian like the getNumAccounts reply.
        return ((tlvsRecv.get(1).valBytes[0] & 0xFF) << 24) | ((tlvsRecv.get(1).valBytes[1] & 0xFF) << 16) | ((tlvsRecv.get(1).valBytes[2] & 0xFF) << 8) | (tlvsRecv.get(1).valBytes[3] & 0xFF);
    }

    //ACCT_TKN_GET, // Get account token
    @Override
    public int getAccountToken(int accountId) throws WalletException {
        logger.trace("Getting account token...");
        ApduCmd cmd = createWltCmdApdu();
        ArrayList<TLV> tlvsSend = new ArrayList<>();
        ArrayList<TLV> tlvsRecv = new ArrayList<>();
        TLV tlvInst = createSubInsTLV(TachiConst.SUB_INS.ACCT_TKN_GET);
        TLV tlvAcctId = createTLVInt32(TachiConst.TAG.META, accountId);
        tlvsSend.add(tlvInst);
        tlvsSend.add(tlvAcctId);
        try {
            device.chainSendRecv(cmd, tlvsSend, tlvsRecv, 200, 60000);
        } catch (InterruptedException e) {
            throw new WalletException("Protocol error.");
        }
        validateTLVs(tlvsRecv, 2, TachiConst.SUB_INS.ACCT_TKN_GET);
        if (tlvsRecv.get(1).tag != TachiConst.TAG.DATA.id) {
            throw new WalletException("Invalid data tag.");
        }
        if (tlvsRecv.get(1).len != 1) {
            throw new WalletException("Invalid data length.");
        }
        logger.trace("Done getting account token.");
        // Returns the single byte as a Java byte widened to int, with no 0xFF mask.
        return tlvsRecv.get(1).valBytes[0];
    }

    @Override
    public String generateAddr(int i, WalletConst.AddrMeta addrMeta) {
        return null;
    }

    @Override
    public boolean addConstraint(int x, int y) throws WalletException {
        logger.trace("Adding constraint...");
        ApduCmd cmd = createWltCmdApdu();
        ArrayList<TLV> tlvsSend = new ArrayList<>();
        ArrayList<TLV> tlvsRecv = new ArrayList<>();
        TLV tlvInst = createSubInsTLV(TachiConst.SUB_INS.ACCT_CSTR_ADD);
        // x goes out as a 32-bit value and y as a single byte, in that order; the reply carries
        // only the echoed sub-instruction.
        TLV tlvX = createTLVInt32(TachiConst.TAG.META, x);
        TLV tlvY = createTLVInt8(TachiConst.TAG.META, y);
        tlvsSend.add(tlvInst);
        tlvsSend.add(tlvX);
        tlvsSend.add(tlvY);
        try {
            device.chainSendRecv(cmd, tlvsSend, tlvsRecv, 200, 60000);
        } catch (InterruptedException e) {
            throw new WalletException("Protocol error.");
        }
        validateTLVs(tlvsRecv, 1, TachiConst.SUB_INS.ACCT_CSTR_ADD);
        logger.trace("Done adding constraint.");
        return true;
    }

    @Override
    public boolean removeConstraint(int y) throws WalletException {
        logger.trace("Removing constraint...");
        ApduCmd cmd = createWltCmdApdu();
        ArrayList<TLV> tlvsSend = new ArrayList<>();
        ArrayList<TLV> tlvsRecv = new ArrayList<>();
        TLV tlvInst = createSubInsTLV(TachiConst.SUB_INS.ACCT_CSTR_RMV);
        // y is sent as one byte, the same width addConstraint uses for it.
        TLV tlvY = createTLVInt8(TachiConst.TAG.META, y);
        tlvsSend.add(tlvInst);
        tlvsSend.add(tlvY);
        try {
            device.chainSendRecv(cmd, tlvsSend, tlvsRecv, 200, 60000);
        } catch (InterruptedException e) {
            throw new WalletException("Protocol error.");
        }
        validateTLVs(tlvsRecv, 1, TachiConst.SUB_INS.ACCT_CSTR_RMV);
        logger.trace("Removed constraint...");
        return true;
    }

    //ACCT_EXP, // Get export pedigree
    @Override
    public String exportAccount(int accountId) throws WalletException {
        logger.trace("Exporting account...");
        ApduCmd cmd = createWltCmdApdu();
        ArrayList<TLV> tlvsSend = new ArrayList<>();
        ArrayList<TLV> tlvsRecv = new ArrayList<>();
        TLV tlvInst = createSubInsTLV(TachiConst.SUB_INS.ACCT_EXP);
        TLV tlvAcctId = createTLVInt32(TachiConst.TAG.META, accountId);
        tlvsSend.add(tlvInst);
        tlvsSend.add(tlvAcctId);
        try {
            device.chainSendRecv(cmd, tlvsSend, tlvsRecv, 200, 60000);
        } catch (InterruptedException e) {
            throw new WalletException("Protocol error.");
        }
        // The export comes back through the DATA TLV's val field with no length check.
        validateTLVs(tlvsRecv, 2, TachiConst.SUB_INS.ACCT_EXP);
        if (tlvsRecv.get(1).tag != TachiConst.TAG.DATA.id) {
            throw new WalletException("Invalid data tag.");
        }
        logger.trace("Exported account.");
        return tlvsRecv.get(1).val;
    }

    //ACCT_IMP, // Load import pedigree
    @Override
    public boolean importAccount(int accountId, String pedigreeHex, WalletConst.AddrMeta meta) throws WalletException {
        logger.trace("Importing account...");
        ApduCmd cmd = createWltCmdApdu();
        ArrayList<TLV> tlvsSend = new ArrayList<>();
        ArrayList<TLV> tlvsRecv = new ArrayList<>();
        TLV tlvInst = createSubInsTLV(TachiConst.SUB_INS.ACCT_IMP);
        TLV tlvAcctId = createTLVInt32(TachiConst.TAG.META, accountId);
        tlvsSend.add(tlvInst);
        tlvsSend.add(tlvAcctId);
        // Turns the hex string into raw bytes. parseHexBinary throws IllegalArgumentException on
        // an odd length or a non-hex character, before anything is sent.
        byte[] pedigree = DatatypeConverter.parseHexBinary(pedigreeHex);
        TLV tlvPedigree = createTLVBytes(TachiConst.TAG.DATA, pedigree);
        // Order matters: sub-instruction first, then account index, then the pedigree as DATA.
        tlvsSend.add(tlvPedigree);
        try {
            device.chainSendRecv(cmd, tlvsSend, tlvsRecv, 200, 60000);
        } catch (InterruptedException e) {
            throw new WalletException("Protocol error.");
        }
        validateTLVs(tlvsRecv, 1, TachiConst.SUB_INS.ACCT_IMP);
        logger.trace("Imported account.");
        return true;
    }

    //TKN_SET, // Set token
    @Override
    public boolean setToken(WalletConst.Token token) throws WalletException {
        logger.trace("Setting token...");
        ApduCmd cmd = createWltCmdApdu();
        ArrayList<TLV> tlvsSend = new ArrayList<>();
        ArrayList<TLV> tlvsRecv = new ArrayList<>();
        TLV tlvInst = createSubInsTLV(TachiConst.SUB_INS.TKN_SET);
        // Token ids go out as 16 bits, the same width TKN_GET returns.
        TLV tlvTknId = createTLVInt16(TachiConst.TAG.META, token.getId());
        tlvsSend.add(tlvInst);
        tlvsSend.add(tlvTknId);
        try {
            device.chainSendRecv(cmd, tlvsSend, tlvsRecv, 200, 60000);
        } catch (InterruptedException e) {
            throw new WalletException("Protocol error.");
        }
        validateTLVs(tlvsRecv, 1, TachiConst.SUB_INS.TKN_SET);
        try {
            logger.trace("Done setting token.");
            // Reads the token back in a second exchange and caches it only if the device confirms
            // it. A mismatch returns false and keeps the old cached token.
            boolean isSuccess = token.getId() == getTokenInternal();
            if (isSuccess) this.token = token;
            return isSuccess;
        } catch (InterruptedException e) {
            throw new WalletException("Protocol error.");
        }
    }

    //TKN_GET, // Get token
    public int getTokenInternal() throws WalletException, InterruptedException {
        logger.trace("Getting token...");
        ApduCmd cmd = createWltCmdApdu();
        ArrayList<TLV> tlvsSend = new ArrayList<>();
        ArrayList<TLV> tlvsRecv = new ArrayList<>();
        TLV tlvInst = createSubInsTLV(TachiConst.SUB_INS.TKN_GET);
        tlvsSend.add(tlvInst);
        device.chainSendRecv(cmd, tlvsSend, tlvsRecv, 200, 60000);
        validateTLVs(tlvsRecv, 2, TachiConst.SUB_INS.TKN_GET);
        if (tlvsRecv.get(1).tag != TachiConst.TAG.DATA.id) {
            throw new WalletException("Invalid data tag.");
        }
        if (tlvsRecv.get(1).len != 2) {
            throw new WalletException("Invalid data length.");
        }
        logger.trace("Done getting token.");
        // Unsigned 16-bit big-endian decode, so the result falls in 0..65535 and compares directly
        // with token.getId().
        return ((tlvsRecv.get(1).valBytes[0] & 0xFF) << 8) | (tlvsRecv.get(1).valBytes[1] & 0xFF);
    }

    // Returns the locally cached token
    @Override
    public int getToken() throws WalletException {
        // Makes no device call; this is the token setToken last confirmed, or BTC if none has
        // been.
        return token.getId();
    }

    @Override
    public boolean loadTransaction(String meta, String data) throws WalletException {
        logger.trace("Loading transaction...");
        ApduCmd cmd = createWltCmdApdu();
        ArrayList<TLV> tlvsSend = new ArrayList<>();
        ArrayList<TLV> tlvsRecv = new ArrayList<>();
        TLV tlvInst = createSubInsTLV(TachiConst.SUB_INS.TX_LOAD);
        tlvsSend.add(tlvInst);
        // meta is hex-decoded while data is sent as its UTF-8 bytes, so the two arguments use
        // different encodings.
        byte[] txMeta = DatatypeConverter.parseHexBinary(meta);
        TLV tlvMeta = createTLVBytes(TachiConst.TAG.META, txMeta);
        tlvsSend.add(tlvMeta);
        byte[] txData = data.getBytes(StandardCharsets.UTF_8);
        TLV tlvData = createTLVBytes(TachiConst.TAG.DATA, txData);
        tlvsSend.add(tlvData);
        try {
            device.chainSendRecv(cmd, tlvsSend, tlvsRecv, 200, 60000);
        } catch (InterruptedException e) {
            // Unlike the other commands, an interrupt here keeps its own message.
            throw new WalletException(e.getMessage());
        }
        validateTLVs(tlvsRecv, 1, TachiConst.SUB_INS.TX_LOAD);

        logger.trace("Done loading transaction.");
        return true;
    }

    //TX_SIGN, // Sign transaction
    @Override
    public String signTransaction(int accountId) throws WalletException {
        logger.trace("Signing transaction...");
        ApduCmd cmd = createWltCmdApdu();
        ArrayList<TLV> tlvsSend = new ArrayList<>();
        ArrayList<TLV> tlvsRecv = new ArrayList<>();
        TLV tlvInst = createSubInsTLV(TachiConst.SUB_INS.TX_SIGN);
        TLV tlvAcctId = createTLVInt32(TachiConst.TAG.META, accountId);
        tlvsSend.add(tlvInst);
        tlvsSend.add(tlvAcctId);
        try {
            // Signing passes 1000 and 600000, far larger than the 200 and 60000 used elsewhere.
            // Every exception is caught here, not only InterruptedException.
            device.chainSendRecv(cmd, tlvsSend, tlvsRecv, 1000, 600000);
        } catch (Exception e) {
            // A timeout is recognised only by this exact message text. Any other failure is
            // rethrown as a WalletException carrying only its message, so its original type is
            // lost.
            if ("Device protocol error - timeout".equals(e.getMessage())) {
                throw new WalletException("Signing transaction timed out. \n\n" +
                        " Transaction must be signed within 10 minutes. \n\n" +
                        " Cancel the transaction on the device before proceeding.");
            } else {
                throw new WalletException(e.getMessage());
            }
        }
        validateTLVs(tlvsRecv, 2, TachiConst.SUB_INS.TX_SIGN);
        if (!(tlvsRecv.get(1).tag == TachiConst.TAG.DATA.id)) {
            throw new WalletException("Invalid data tag.");
        }
        logger.trace("Done signing transaction.");
        // The signature comes back through the DATA TLV's val field with no length check.
        return tlvsRecv.get(1).val;
    }

    @Override
    public boolean resetTransaction() throws WalletException {
        logger.trace("Resetting transaction...");
        ApduCmd cmd = createWltCmdApdu();
        ArrayList<TLV> tlvsSend = new ArrayList<>();
        ArrayList<TLV> tlvsRecv = new ArrayList<>();
        TLV tlvInst = createSubInsTLV(TachiConst.SUB_INS.TX_RST);
        tlvsSend.add(tlvInst);
        try {
            device.chainSendRecv(cmd, tlvsSend, tlvsRecv, 200, 60000);
        } catch (InterruptedException e) {
            throw new WalletException("Protocol error.");
        }
        // Success means only that TX_RST was echoed; no data is returned.
        validateTLVs(tlvsRecv, 1, TachiConst.SUB_INS.TX_RST);
        logger.trace("Done resetting transaction.");
        return true;
    }

    /**
     * Stops only the polls. The thread keeps looping and sleeping, and the subjects stay silent
     * until enable() is called.
     */
    public void disable() throws InterruptedException {
        enable = false;
    }

    public void enable() throws InterruptedException {
        enable = true;
    }

    /**
     * Blocks until run() exits, which can take up to one poll plus one SYNC_PERIOD sleep. If the
     * thread never started, isRunning is false and this returns at once. Calling it from the
     * polling thread would never return, because only that thread clears isRunning.
     */
    public void terminate() throws InterruptedException {
        terminate = true;
        // wait for thread to terminate
        while (isRunning) {
            TimeUnit.MILLISECONDS.sleep(100);
        }
    }

    public boolean isRunning() {
        return isRunning;
    }

    @Override
    public void run() {
        isRunning = true;
        while (!terminate) {
            try {
                if (enable) {
                    // Sync props
                    TachiConst.PAGE_ID prevPageId = pageId;
                    // Each pass reads the page first, and the two flags below are derived from it;
                    // a subject fires only when its value changes.
                    pageId = getPage();
                    if (pageId != prevPageId) {
                        pageIdObservable.onNext(pageId);
                    }
                    boolean prevAuthenticated = authenticated;
                    // The login, create and import pages count as unauthenticated; every other
                    // page, PAGE_TUP included, counts as authenticated.
                    if (pageId == TachiConst.PAGE_ID.PAGE_LOGIN) {
                        authenticated = false;
                    } else if (pageId == TachiConst.PAGE_ID.PAGE_CREATE) {
                        authenticated = false;
                    } else if (pageId == TachiConst.PAGE_ID.PAGE_IMPORT) {
                        authenticated = false;
                    } else {
                        authenticated = true;
                    }
                    if (prevAuthenticated != authenticated) {
                        authenticatedObservable.onNext(authenticated);
                    }
                    boolean prevTupRequired = tupRequired;
                    // True only on PAGE_TUP, so leaving that page emits false once.
                    tupRequired = (pageId == TachiConst.PAGE_ID.PAGE_TUP);
                    if (tupRequired != prevTupRequired) {
                        tupRequiredObservable.onNext(tupRequired);
                    }
                }
            } catch (Exception e) {
                // Any failure, including a device error from getPage, is logged and the loop
                // continues. pageId and both flags keep their previous values for that pass.
                logger.error("Device sync error | " + e.getClass().getName() + ": " + e.getMessage());
            } finally {
                try {
                    // Sleeping in finally makes failed polls wait too, so a failing device is
                    // retried once per SYNC_PERIOD rather than in a tight loop.
                    TimeUnit.SECONDS.sleep(SYNC_PERIOD);
                } catch (InterruptedException e) {
                    // An interrupt during the sleep is printed and ignored, so only the terminate
                    // flag ends the loop.
                    e.printStackTrace();
                }
            }
            isRunning = true;
        }
        isRunning = false;
    }

    /**
     * Emits each new page id found by run(); late subscribers get no replay of earlier pages.
     */
    public Observable<TachiConst.PAGE_ID> getPageIdObservable() {
        return pageIdObservable;
    }

    @Override
    public Observable<Boolean> getTupRequiredObservable() {
        return tupRequiredObservable;
    }

    @Override
    public Observable<Boolean> getAuthenticatedObservable() {
        return authenticatedObservable;
    }

}
