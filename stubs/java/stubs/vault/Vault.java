// Stand-in for the Telrivel Vault hardware wallet: the device side of its HID protocol (app mode and bootloader).
package stubs.vault;

import com.google.gson.Gson;
import com.selvino.wallet.WalletException;
import com.telrivel.vault.core.T14;
import com.telrivel.vault.core.TLV;
import com.telrivel.vault.tachi.TachiConst;
import com.telrivel.vault.tachi.TachiConst.PAGE_ID;
import com.telrivel.vault.tachi.TachiConst.SUB_INS;
import com.telrivel.vault.tachi.TachiDFUConst;
import com.telrivel.vault.tachi.TachiDFUConst.STATE;
import stubs.wallet.WalletCore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

/**
 * One device per JVM ({@link #get()}); {@link #handle(byte[])} takes a 64-byte T14 request frame and
 * returns the 64-byte reply frame, built and checked with the project's T14 and TLV classes.
 *
 * App mode: chained requests (84 45 46 45|46) are gathered, the sub-instruction runs on CHAIN_END, and
 * polls (84 44 45 44) answer BUSY, then one empty OK, then the reply in CHAIN/CHAIN_END chunks. Keys,
 * accounts and signing are the wallet core's, from a fixed test seed. The device's user is scripted: it
 * steps the pages CREATE, PIN, SEED, PW, LOGIN (creation) and LOGIN, PIN, PW, HOME (login), one page
 * every stubs.vault.pagePolls GET_PAGE polls (default 3). After creation or a logout it waits on LOGIN
 * until a new poller (the login view's) asks.
 *
 * Bootloader (after DFU_REQ; absent for one discover while it restarts): STATE, GENEALOGY and APP, with
 * OK 0x4488. The genealogy is 44 bytes: "RVG1", the new version (micro, month, year), the application's
 * size (little-endian) and its SHA-256; after it the device asks for a confirmation (TUP) for six STATE
 * polls, takes the application, checks it and reports APP_COMPLETE, or SLEEP on a mismatch.
 *
 * Kept in the file named by stubs.vault.state (default ~/.telrivel-vault-standin.json): whether a wallet
 * is set up, the app version and each generated account's address byte. stubs.vault.oldFirmware=true
 * puts the older app version 2023.05.01 on the device at start, so the desktop offers the upgrade.
 */
public final class Vault {
    /** Test seed entropy (16 bytes, a 12-word phrase): the wallet file's key is the same every run. */
    private static final byte[] TEST_ENTROPY = DatatypeConverter.parseHexBinary("7F3A1C5E9B2D4F6081A3C5E7092B4D6F");
    static final byte[] SERIAL = DatatypeConverter.parseHexBinary("52560A17C3E4000000000128");
    private static final int[] OLD_VERSION = {1, 5, 2023};
    private static final int GENEALOGY_SIZE = 44;
    private static final int OK = TachiConst.SW.OK.id;
    private static final int BL_OK = TachiDFUConst.SW.OK.id;
    private static final PAGE_ID[] CREATE_SCRIPT = {PAGE_ID.PAGE_CREATE, PAGE_ID.PAGE_PIN, PAGE_ID.PAGE_SEED, PAGE_ID.PAGE_PW, PAGE_ID.PAGE_LOGIN};
    private static final PAGE_ID[] LOGIN_SCRIPT = {PAGE_ID.PAGE_LOGIN, PAGE_ID.PAGE_PIN, PAGE_ID.PAGE_PW, PAGE_ID.PAGE_HOME};

    private static Vault instance;

    /** What the device keeps across power cycles. */
    private static final class Saved {
        boolean setup;
        int[] version = {1, 7, 2023};
        Map<Integer, Integer> metas = new HashMap<>();
    }

    private final Path file = Paths.get(System.getProperty("stubs.vault.state",
            Paths.get(System.getProperty("user.home"), ".telrivel-vault-standin.json").toString()));
    private final int pagePolls = Integer.getInteger("stubs.vault.pagePolls", 3);
    private Saved saved;
    private WalletCore.State keys = WalletCore.State.fromEntropy(TEST_ENTROPY);

    private PAGE_ID[] script;
    private int step;
    private int polls;
    private Thread holdFor;
    private Thread lastPoller;

    private final ByteArrayOutputStream in = new ByteArrayOutputStream();
    private byte[] out;
    private int outPos;
    private int busy;
    private boolean readySent;
    private Runnable afterReply;

    private boolean bootloader;
    private int absent;
    private STATE dfuState;
    private int tupPolls;
    private final ByteArrayOutputStream genealogy = new ByteArrayOutputStream();
    private final ByteArrayOutputStream app = new ByteArrayOutputStream();

    public static synchronized Vault get() {
        if (instance == null) {
            instance = new Vault();
        }
        return instance;
    }

    private Vault() {
        try {
            saved = Files.exists(file) ? new Gson().fromJson(Files.readString(file), Saved.class) : new Saved();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        if (Boolean.getBoolean("stubs.vault.oldFirmware")) {
            saved.version = OLD_VERSION.clone();
            save();
        }
        startScript();
    }

    private void save() {
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.writeString(file, new Gson().toJson(saved));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void startScript() {
        script = saved.setup ? LOGIN_SCRIPT : CREATE_SCRIPT;
        step = 0;
        polls = 0;
    }

    /** Listed by a discover, unless it is restarting (one discover). */
    synchronized boolean present() {
        if (absent > 0) {
            absent--;
            return false;
        }
        return true;
    }

    /** The host closed its handle: after a finished upgrade the device restarts into the new app. */
    synchronized void closed() {
        if (bootloader && dfuState == STATE.APP_COMPLETE) {
            bootloader = false;
            startScript();
        }
    }

    public synchronized byte[] handle(byte[] frame) {
        T14 rx = new T14();
        if (!rx.parse(frame)) {
            return reply(bootloader ? TachiDFUConst.SW.ERR_CRC.id : TachiConst.SW.ERR_CRC.id, new byte[0]);
        }
        byte[] inf = rx.getInf();
        int lc = inf[4] & 0xFF;
        byte[] data = Arrays.copyOfRange(inf, 5, 5 + lc);
        if (inf[0] != TachiConst.CLA.DEFAULT.id) {
            return reply(bootloader ? TachiDFUConst.SW.ERR_PROTOCOL.id : TachiConst.SW.ERR_PROTOCOL.id, new byte[0]);
        }
        return bootloader ? bootloader(inf[1], data) : app(inf[1], inf[2], inf[3], data);
    }

    /** Lr, data, SW in a T14 frame. */
    private static byte[] reply(int sw, byte[] data) {
        byte[] inf = new byte[data.length + 3];
        inf[0] = (byte) data.length;
        System.arraycopy(data, 0, inf, 1, data.length);
        inf[data.length + 1] = (byte) (sw >> 8);
        inf[data.length + 2] = (byte) sw;
        T14 tx = new T14();
        tx.set(inf);
        return tx.serialize();
    }

    private static byte[] tlv(int tag, byte[] value) {
        TLV t = new TLV();
        t.setTLVLen(value.length);
        t.tag = tag;
        t.len = value.length;
        System.arraycopy(value, 0, t.valBytes, 0, value.length);
        return t.serialize();
    }

    private static byte[] int32(int v) {
        return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    private byte[] app(byte ins, byte p1, byte p2, byte[] data) {
        if (ins == TachiConst.INS.WALLET.id && p1 == TachiConst.P1.RX.id) {
            in.writeBytes(data);
            if (p2 == TachiConst.P2.CHAIN_END.id) {
                byte[] packet = in.toByteArray();
                in.reset();
                out = run(packet);
                outPos = 0;
                readySent = false;
            }
            return reply(OK, new byte[0]);
        }
        if (ins != TachiConst.INS.DEFAULT.id || p1 != TachiConst.P1.TX.id || out == null) {
            return reply(TachiConst.SW.ERR_PROTOCOL.id, new byte[0]);
        }
        if (busy > 0) {
            busy--;
            return reply(TachiConst.SW.BUSY.id, new byte[0]);
        }
        if (!readySent) {
            readySent = true;
            return reply(OK, new byte[0]);
        }
        int n = Math.min(55, out.length - outPos);
        boolean last = outPos + n == out.length;
        byte[] chunk = tlv(last ? TachiConst.TAG.CHAIN_END.id : TachiConst.TAG.CHAIN.id, Arrays.copyOfRange(out, outPos, outPos + n));
        outPos += n;
        if (last) {
            out = null;
            if (afterReply != null) {
                afterReply.run();
                afterReply = null;
            }
        }
        return reply(OK, chunk);
    }

    /** Runs one sub-instruction: its request TLVs in, its reply packet (echo first) out. */
    private byte[] run(byte[] packet) {
        List<TLV> req = new ArrayList<>();
        for (byte[] rest = packet; rest.length > 0; ) {
            TLV t = new TLV();
            t.setTLVLen(TLV.MAX_VAL_SIZE);
            byte[] next = t.parse(rest);
            if (next.length == rest.length) {
                break;
            }
            req.add(t);
            rest = next;
        }
        int id = req.isEmpty() || req.get(0).len != 2 ? -1 : (req.get(0).valBytes[0] & 0xFF) << 8 | (req.get(0).valBytes[1] & 0xFF);
        SUB_INS sub = Arrays.stream(SUB_INS.values()).filter(s -> s.id == id).findFirst().orElse(SUB_INS.ERROR);
        ByteArrayOutputStream rsp = new ByteArrayOutputStream();
        busy = 0;
        try {
            byte[] d = subIns(sub, req);
            rsp.writeBytes(tlv(TachiConst.TAG.SUB_INS.id, new byte[] {sub.msb, sub.lsb}));
            if (d != null) {
                rsp.writeBytes(tlv(TachiConst.TAG.DATA.id, d));
            }
        } catch (WalletException | RuntimeException e) {
            TachiConst.ERROR_ID err = "Insufficient funds".equals(e.getMessage())
                    ? TachiConst.ERROR_ID.ERR_BTC_INSUFFICIENT_FUNDS : TachiConst.ERROR_ID.ERR_DEFAULT;
            rsp.reset();
            rsp.writeBytes(tlv(TachiConst.TAG.SUB_INS.id, new byte[] {SUB_INS.ERROR.msb, SUB_INS.ERROR.lsb}));
            rsp.writeBytes(tlv(TachiConst.TAG.DATA.id, new byte[] {(byte) (err.getId() >> 8), (byte) err.getId()}));
        }
        return rsp.toByteArray();
    }

    private static int meta32(List<TLV> req, int i) {
        byte[] v = req.get(i).valBytes;
        return (v[0] & 0xFF) << 24 | (v[1] & 0xFF) << 16 | (v[2] & 0xFF) << 8 | (v[3] & 0xFF);
    }

    private static int meta8(List<TLV> req, int i) {
        return req.get(i).valBytes[0] & 0xFF;
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static void check(boolean ok) throws WalletException {
        if (!ok) {
            throw new WalletException("Invalid protocol");
        }
    }

    /** The DATA of the reply, or null when the reply is the echo alone. */
    private byte[] subIns(SUB_INS sub, List<TLV> req) throws WalletException {
        switch (sub) {
            case GET_PAGE:
                int page = page().getId();
                return new byte[] {(byte) (page >> 8), (byte) page};
            case IS_WLT_SETUP:
                TachiConst.BOOL b = saved.setup ? TachiConst.BOOL.TRUE : TachiConst.BOOL.FALSE;
                return new byte[] {b.msb, b.lsb};
            case GET_SERIAL:
                return SERIAL.clone();
            case GET_APP_VER:
                return new byte[] {(byte) saved.version[0], (byte) saved.version[1], (byte) (saved.version[2] >> 8), (byte) saved.version[2]};
            case DFU_REQ:
                afterReply = this::restartIntoBootloader;
                return null;
            case LOGOUT:
                startScript();
                holdFor = lastPoller;
                return null;
            case TKN_SET:
                check(keys.setToken((req.get(1).valBytes[0] & 0xFF) << 8 | (req.get(1).valBytes[1] & 0xFF)));
                return null;
            case TKN_GET:
                int token = keys.getToken();
                return new byte[] {(byte) (token >> 8), (byte) token};
            case ACCT_CSTR_ADD:
                check(keys.addConstraint(meta32(req, 1), meta8(req, 2)));
                return null;
            case ACCT_CSTR_RMV:
                check(keys.removeConstraint(meta8(req, 1)));
                return null;
            case ACCT_GEN:
                busy = 1;
                int acct = keys.genAcct(meta8(req, 2), meta8(req, 1));
                saved.metas.put(acct, meta8(req, 1));
                save();
                return int32(acct);
            case ACCT_GET:
                return ascii(keys.getAcct(meta32(req, 1)));
            case PUBKEY_GET:
                return ascii(keys.getPubKeyFull(meta32(req, 1)));
            case ACCT_TKN_GET:
                return new byte[] {(byte) keys.getAcctToken(meta32(req, 1))};
            case ACCT_EXP:
                return ascii(keys.exportAccount(meta32(req, 1)));
            case ACCT_IMP:
                int imp = meta32(req, 1);
                check(keys.importAccount(imp, DatatypeConverter.printHexBinary(req.get(2).valBytes), saved.metas.getOrDefault(imp, 0)));
                return null;
            case TX_RST:
                check(keys.resetTransaction());
                return null;
            case TX_LOAD:
                check(keys.loadTransaction(DatatypeConverter.printHexBinary(req.get(1).valBytes), req.get(2).val));
                return null;
            case TX_SIGN:
                // the user reads the transaction on the display and confirms it
                busy = 1;
                return ascii(keys.signTransaction(meta32(req, 1)));
            default:
                throw new WalletException("Invalid protocol");
        }
    }

    /** The page shown now; the scripted user moves on every pagePolls polls. */
    private PAGE_ID page() {
        lastPoller = Thread.currentThread();
        boolean waiting = script[step] == PAGE_ID.PAGE_LOGIN && holdFor == lastPoller;
        if (step < script.length - 1 && !waiting && ++polls > pagePolls) {
            step++;
            polls = 0;
            if (script == CREATE_SCRIPT && step == script.length - 1) {
                saved.setup = true;
                save();
                keys = WalletCore.State.fromEntropy(TEST_ENTROPY);
                script = LOGIN_SCRIPT;
                step = 0;
                holdFor = lastPoller;
            } else if (script[step] == PAGE_ID.PAGE_HOME) {
                // logged in: a fresh session on the seed
                keys = WalletCore.State.fromEntropy(TEST_ENTROPY);
                holdFor = null;
            }
        }
        return script[step];
    }

    private void restartIntoBootloader() {
        bootloader = true;
        absent = 1;
        dfuState = STATE.GENEALOGY_RECV;
        genealogy.reset();
        app.reset();
    }

    private byte[] bootloader(byte ins, byte[] data) {
        TLV t = new TLV();
        if (data.length > 0) {
            t.parse(data);
        }
        if (ins == TachiDFUConst.INS.STATE.id) {
            if (dfuState == STATE.TUP && ++tupPolls > 6) {
                // the user confirmed the upgrade on the display
                dfuState = STATE.APP_RECV;
            }
            return reply(BL_OK, tlv(TachiDFUConst.TAG.DEFAULT.id, new byte[] {(byte) dfuState.ordinal()}));
        }
        if (ins == TachiDFUConst.INS.GENEALOGY.id && dfuState == STATE.GENEALOGY_RECV && t.tag == TachiDFUConst.TAG.GENEALOGY.id) {
            genealogy.write(t.valBytes, 0, t.len);
            if (genealogy.size() >= GENEALOGY_SIZE) {
                boolean valid = genealogy.size() == GENEALOGY_SIZE && new String(genealogy.toByteArray(), 0, 4, StandardCharsets.US_ASCII).equals("RVG1");
                dfuState = valid ? STATE.TUP : STATE.SLEEP;
                tupPolls = 0;
            }
            return reply(BL_OK, new byte[0]);
        }
        if (ins == TachiDFUConst.INS.APP.id && dfuState == STATE.APP_RECV && t.tag == TachiDFUConst.TAG.APP.id) {
            app.write(t.valBytes, 0, t.len);
            byte[] g = genealogy.toByteArray();
            int size = (g[8] & 0xFF) | (g[9] & 0xFF) << 8 | (g[10] & 0xFF) << 16 | (g[11] & 0xFF) << 24;
            if (app.size() >= size) {
                if (app.size() == size && Arrays.equals(sha256(app.toByteArray()), Arrays.copyOfRange(g, 12, 44))) {
                    saved.version = new int[] {g[4], g[5], (g[6] & 0xFF) << 8 | (g[7] & 0xFF)};
                    save();
                    dfuState = STATE.APP_COMPLETE;
                } else {
                    dfuState = STATE.SLEEP;
                }
            }
            int n = app.size();
            return reply(BL_OK, tlv(TachiDFUConst.TAG.APP.id, new byte[] {(byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24)}));
        }
        return reply(TachiDFUConst.SW.ERR_PROTOCOL.id, new byte[0]);
    }

    private static byte[] sha256(byte[] b) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(b);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
