// Stand-in for the native wallet library libokane_wallet_v2023.07.01: the Java core that the JNI shim
// (stubs/native/okane_wallet_shim.c) forwards each native method of com.selvino.wallet.OkaneWallet to.
package stubs.wallet;

import com.selvino.wallet.WalletException;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bitcoinj.core.Base58;
import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.core.Utils;
import org.bouncycastle.crypto.generators.SCrypt;
import org.web3j.crypto.Bip32ECKeyPair;
import org.web3j.crypto.Credentials;
import org.web3j.crypto.ECKeyPair;
import org.web3j.crypto.Hash;
import org.web3j.crypto.Keys;
import org.web3j.crypto.MnemonicUtils;
import org.web3j.crypto.RawTransaction;
import org.web3j.crypto.TransactionEncoder;
import org.web3j.utils.Numeric;

/**
 * One {@link State} per handle, each call locked on its state. The static methods mirror the natives
 * one to one and never return null.
 *
 * Reusable entry points (e.g. for the hardware wallet stand-in): {@link State#fromEntropy(byte[])}
 * gives a logged-in state for a 16-byte seed entropy; on it, {@code genAcct}, {@code getAcct},
 * {@code getPubKeyFull}, {@code exportAccount}, {@code importAccount}, {@code addConstraint},
 * {@code removeConstraint}, {@code setToken}, {@code loadTransaction}, {@code signTransaction} and
 * {@code resetTransaction} do the same work as the natives of the same name.
 *
 * Derivation: slot 0 of an account is a root marker, the path is m/slot1/.../slot(y-1); unpinned slots
 * default to 44', 60' (ETH) or 0'/1' (BTC main/test), the next free account n' (0' under a pinned
 * slot 1), 0.
 * Presence: login sets a deadline (system property stubs.wallet.idleSeconds, default 300), tupPass
 * one the seconds it is given ahead; lockUpdate raises tupRequired past it and ends the session GRACE seconds later.
 */
public final class WalletCore
{
    public static final int ETH = 0x10;
    public static final int BTC = 0x12;
    private static final int SLOTS = 7;
    private static final int HARD = 0x80000000;
    private static final int SCRYPT_N = 1 << 14;
    private static final long GRACE_SECONDS = 60;
    private static final SecureRandom RNG = new SecureRandom();

    private static final Map<Long, State> STATES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT = new AtomicLong(1);

    private WalletCore() { }

    /** One wallet account: a derived key (slots) or an imported one. */
    private static final class Acct
    {
        int token;
        int meta;
        int size;
        int[] x = new int[SLOTS];
        ECKeyPair key;
        boolean derived;
    }

    /** The state behind one handle. */
    public static final class State
    {
        private byte[] pool = new byte[32];
        private byte[] pending;
        private byte[] iv, ct, salt, mac;
        private Bip32ECKeyPair master;
        private final TreeMap<Integer, Acct> accts = new TreeMap<>();
        private final Integer[] constraints = new Integer[SLOTS];
        private final TreeMap<String, String> draft = new TreeMap<>();
        private int token = BTC;
        private long deadline;
        private boolean tupRequired;
        private boolean authenticated;

        /** A logged-in state for the given 16-byte BIP39 entropy. */
        public static State fromEntropy(byte[] entropy)
        {
            State s = new State();
            s.pending = entropy.clone();
            s.unlock(entropy);
            return s;
        }

        public synchronized boolean addEntropy(int n)
        {
            pool = sha256(pool, BigInteger.valueOf(n).toByteArray());
            return true;
        }

        public synchronized String generateSeed()
        {
            byte[] r = new byte[32];
            RNG.nextBytes(r);
            pending = Arrays.copyOf(sha256(pool, r), 16);
            return MnemonicUtils.generateMnemonic(pending);
        }

        public synchronized boolean importSeed(String seed)
        {
            if (seed == null) return false;
            String words = String.join(" ", seed.trim().toLowerCase(Locale.ROOT).split("\\s+"));
            try {
                if (words.split(" ").length != 12 || !MnemonicUtils.validateMnemonic(words)) return false;
                pending = MnemonicUtils.generateEntropy(words);
                return true;
            }
            catch (RuntimeException e) { return false; }
        }

        public synchronized boolean createCredentials(String pw)
            throws WalletException
        {
            if (pending == null || pw == null) return false;
            salt = random(32);
            iv = random(16);
            byte[] dk = kdf(pw, salt);
            ct = aesCtr(dk, iv, pending);
            mac = Hash.sha3(concat(Arrays.copyOfRange(dk, 16, 32), ct));
            return true;
        }

        public synchronized String getCredential(String name)
        {
            byte[] v = credential(name);
            return v == null ? "" : hex(v).toUpperCase(Locale.ROOT);
        }

        public synchronized boolean setCredential(String name, String value)
        {
            byte[] v;
            try { v = unhex(value != null && value.length() % 2 == 1 ? "0" + value : value); }
            catch (IllegalArgumentException e) { return false; }
            if (name == null) return false;
            switch (name) {
                case "IV": iv = v; return true;
                case "ciphertext": ct = v; return true;
                case "salt": salt = v; return true;
                case "mac": mac = v; return true;
                default: return false;
            }
        }

        public synchronized boolean login(String pw)
            throws WalletException
        {
            if (pw == null || iv == null || ct == null || salt == null || mac == null || ct.length != 16) return false;
            byte[] dk = kdf(pw, salt);
            if (!MessageDigest.isEqual(mac, Hash.sha3(concat(Arrays.copyOfRange(dk, 16, 32), ct)))) return false;
            unlock(aesCtr(dk, iv, ct));
            return true;
        }

        private void unlock(byte[] entropy)
        {
            String words = MnemonicUtils.generateMnemonic(entropy);
            master = Bip32ECKeyPair.generateKeyPair(MnemonicUtils.generateSeed(words, ""));
            accts.clear();
            authenticated = true;
            tupRequired = false;
            deadline = now() + idleSeconds();
        }

        /** Ids run from 0: the largest id + 1, which is also the next free id. */
        public synchronized int getNumAccts() { return accts.isEmpty() ? 0 : accts.lastKey() + 1; }

        public synchronized int genAcct(int y, int meta)
            throws WalletException
        {
            if (master == null) throw new WalletException("Not logged in");
            if (y < 1 || y > SLOTS) throw new WalletException("Invalid pedigree size");
            Acct a = new Acct();
            a.token = token;
            a.meta = meta;
            a.size = y;
            for (int i = 0; i < y; i++) a.x[i] = constraints[i] != null ? constraints[i] : defaultSlot(i, a);
            derive(a);
            int id = getNumAccts();
            accts.put(id, a);
            return id;
        }

        private int defaultSlot(int i, Acct a)
        {
            switch (i) {
                case 1: return HARD | 44;
                case 2: return HARD | (a.token == ETH ? 60 : a.meta == 0 ? 0 : 1);
                case 3:
                    // the next free account under 44'; a pinned purpose (the file key) always takes 0'
                    if (a.x[1] != (HARD | 44)) return HARD;
                    int next = 0;
                    for (Acct b : accts.values()) {
                        if (b.derived && b.size > 3 && b.x[0] == a.x[0] && b.x[1] == a.x[1] && b.x[2] == a.x[2]
                            && (b.x[3] & HARD) != 0) next = Math.max(next, (b.x[3] & ~HARD) + 1);
                    }
                    return HARD | next;
                default: return 0;
            }
        }

        private void derive(Acct a)
        {
            a.key = Bip32ECKeyPair.deriveKeyPair(master, Arrays.copyOfRange(a.x, 1, a.size));
            a.derived = true;
        }

        private Acct acct(int id)
            throws WalletException
        {
            Acct a = accts.get(id);
            if (a == null) throw new WalletException("Unknown account " + id);
            return a;
        }

        public synchronized String getAcct(int id)
            throws WalletException
        {
            Acct a = acct(id);
            if (a.token == ETH) return Keys.getAddress(a.key.getPublicKey());
            return Base58.encodeChecked(a.meta, Utils.sha256hash160(compressed(a.key)));
        }

        public synchronized String getPubKeyFull(int id)
            throws WalletException
        {
            return "04" + Numeric.toHexStringNoPrefixZeroPadded(acct(id).key.getPublicKey(), 128).toUpperCase(Locale.ROOT);
        }

        public synchronized int getAcctToken(int id)
        {
            Acct a = accts.get(id);
            return a == null ? -1 : a.token;
        }

        public synchronized boolean addConstraint(int x, int y)
        {
            if (y < 0 || y >= SLOTS) return false;
            constraints[y] = x;
            return true;
        }

        public synchronized boolean removeConstraint(int y)
        {
            if (y < 0 || y >= SLOTS) return false;
            constraints[y] = null;
            return true;
        }

        /** 88 upper-case hex: size, token, then 7 slots of 00 and x in 7/7/7/7/4 bits (models/Pedigree). */
        public synchronized String exportAccount(int id)
            throws WalletException
        {
            Acct a = acct(id);
            byte[] p = new byte[2 + 6 * SLOTS];
            p[1] = (byte) a.token;
            if (a.derived) {
                p[0] = (byte) a.size;
                for (int i = 0; i < SLOTS; i++) {
                    int x = a.x[i];
                    p[6 * i + 3] = (byte) (x >>> 25 & 0x7F);
                    p[6 * i + 4] = (byte) (x >>> 18 & 0x7F);
                    p[6 * i + 5] = (byte) (x >>> 11 & 0x7F);
                    p[6 * i + 6] = (byte) (x >>> 4 & 0x7F);
                    p[6 * i + 7] = (byte) (x & 0x0F);
                }
            }
            else {
                // an imported key: size 0, the key masked with a pad from the seed
                byte[] k = xor(Numeric.toBytesPadded(a.key.getPrivateKey(), 32), pad());
                System.arraycopy(k, 0, p, 2, 32);
            }
            return hex(p).toUpperCase(Locale.ROOT);
        }

        /** An 88-hex pedigree of exportAccount, or the import-key form (char)token + 64 hex. */
        public synchronized boolean importAccount(int id, String exported, int meta)
            throws WalletException
        {
            if (master == null) throw new WalletException("Not logged in");
            if (exported == null) return false;
            Acct a = new Acct();
            a.meta = meta;
            try {
                if (exported.length() == 65 && exported.charAt(0) < 0x20) {
                    a.token = exported.charAt(0);
                    a.key = ECKeyPair.create(new BigInteger(1, unhex(exported.substring(1))));
                }
                else {
                    byte[] p = unhex(exported.length() == 87 ? "0" + exported : exported);
                    if (p.length != 2 + 6 * SLOTS || p[0] > SLOTS || p[0] < 0) return false;
                    a.token = p[1];
                    a.size = p[0];
                    if (a.size == 0) a.key = ECKeyPair.create(new BigInteger(1, xor(Arrays.copyOfRange(p, 2, 34), pad())));
                    else {
                        for (int i = 0; i < SLOTS; i++) {
                            a.x[i] = (p[6 * i + 3] & 0x7F) << 25 | (p[6 * i + 4] & 0x7F) << 18
                                     | (p[6 * i + 5] & 0x7F) << 11 | (p[6 * i + 6] & 0x7F) << 4 | p[6 * i + 7] & 0x0F;
                        }
                        derive(a);
                    }
                }
            }
            catch (IllegalArgumentException e) { return false; }
            if ((a.token != ETH && a.token != BTC) || a.key.getPrivateKey().signum() == 0) return false;
            accts.put(id, a);
            return true;
        }

        private byte[] pad() { return Hash.sha3(Numeric.toBytesPadded(master.getPrivateKey(), 32)); }

        public synchronized boolean setToken(int t)
        {
            if (t != ETH && t != BTC) return false;
            token = t;
            return true;
        }

        public synchronized int getToken() { return token; }

        public synchronized boolean loadTransaction(String meta, String data)
        {
            if (meta == null || data == null || (meta.length() != 2 && meta.length() != 8)) return false;
            if (!meta.matches("[0-9a-fA-F]+") || !data.matches("[0-9a-fA-F]*")) return false;
            draft.put(meta.toUpperCase(Locale.ROOT), data);
            return true;
        }

        public synchronized boolean resetTransaction()
        {
            draft.clear();
            return true;
        }

        /** The whole signed transaction as lower-case hex without 0x. */
        public synchronized String signTransaction(int id)
            throws WalletException
        {
            Acct a = acct(id);
            try {
                return a.token == ETH ? signEth(a) : signBtc(a);
            }
            catch (IllegalArgumentException | ArithmeticException e) {
                throw new WalletException("Invalid transaction: " + e.getMessage());
            }
        }

        private String field(String key)
            throws WalletException
        {
            String v = draft.get(key);
            if (v == null) throw new WalletException("Incomplete transaction");
            return v;
        }

        private BigInteger num(String key)
            throws WalletException
        {
            String v = field(key);
            return v.isEmpty() ? BigInteger.ZERO : new BigInteger(v, 16);
        }

        private String signEth(Acct a)
            throws WalletException
        {
            String to = field("01");
            if (to.matches("0*")) to = "";
            else if (to.length() != 40) throw new WalletException("Invalid receiver");
            String data = draft.getOrDefault("05", "");
            if (data.length() % 2 != 0) throw new WalletException("Invalid data");
            RawTransaction raw = RawTransaction.createTransaction(num("00"), num("04"), num("03"),
                to.isEmpty() ? "" : "0x" + to, num("02"), data.isEmpty() ? "" : "0x" + data);
            return hex(TransactionEncoder.signMessage(raw, num("06").longValueExact(), Credentials.create(a.key)));
        }

        private String signBtc(Acct a)
            throws WalletException
        {
            int nIn = num("62000000").intValueExact();
            int nOut = num("64000000").intValueExact();
            if (nIn < 1 || nIn > 255 || nOut < 1 || nOut > 255) throw new WalletException("Invalid transaction");
            byte[] pub = compressed(a.key);
            byte[] own = concat(unhex("76a914"), Utils.sha256hash160(pub), unhex("88ac"));
            byte[][] outpoint = new byte[nIn][];
            byte[][] sequence = new byte[nIn][];
            BigInteger in = BigInteger.ZERO;
            for (int i = 0; i < nIn; i++) {
                String k = String.format("63%02X", i);
                if (!Arrays.equals(unhex(field(k + "4620")), Utils.sha256hash160(pub)))
                    throw new WalletException("Input not owned by account");
                outpoint[i] = concat(reverse(unhex(field(k + "4000"))), le(num(k + "4200"), 4));
                sequence[i] = unhex(field(k + "4700"));
                in = in.add(new BigInteger(1, reverse(unhex(field(k + "4400")))));
            }
            BigInteger out = BigInteger.ZERO;
            byte[] outs = varint(nOut);
            for (int j = 0; j < nOut; j++) {
                String k = String.format("65%02X", j);
                BigInteger v = num(k + "1000");
                byte[] h = unhex(field(k + "1220"));
                if (h.length != 20) throw new WalletException("Invalid receiver");
                out = out.add(v);
                outs = concat(outs, le(v, 8), varint(25), unhex("76a914"), h, unhex("88ac"));
            }
            if (in.compareTo(out) < 0) throw new WalletException("Insufficient funds");
            byte[] version = unhex(field("60000000"));
            byte[] lockTime = unhex(field("67000000"));

            ECKey key = ECKey.fromPrivate(a.key.getPrivateKey());
            byte[][] scriptSig = new byte[nIn][];
            for (int i = 0; i < nIn; i++) {
                byte[][] scripts = new byte[nIn][0];
                scripts[i] = own;
                byte[] preimage = concat(txBytes(version, outpoint, scripts, sequence, outs, lockTime), unhex("01000000"));
                byte[] sig = concat(key.sign(Sha256Hash.twiceOf(preimage)).encodeToDER(), new byte[] {1});
                scriptSig[i] = concat(new byte[] {(byte) sig.length}, sig, new byte[] {(byte) pub.length}, pub);
            }
            return hex(txBytes(version, outpoint, scriptSig, sequence, outs, lockTime));
        }

        public synchronized boolean lockUpdate()
        {
            if (!authenticated) return false;
            long t = now();
            tupRequired = t >= deadline;
            if (t >= deadline + GRACE_SECONDS) wipe();
            return true;
        }

        public synchronized boolean tupRequired() { return tupRequired; }

        public synchronized boolean authenticated() { return authenticated; }

        public synchronized boolean tupPass(int seconds)
        {
            if (!authenticated) return false;
            deadline = now() + seconds;
            tupRequired = false;
            return true;
        }

        synchronized void wipe()
        {
            if (pending != null) Arrays.fill(pending, (byte) 0);
            pending = null;
            master = null;
            accts.clear();
            draft.clear();
            authenticated = false;
            tupRequired = false;
        }

        private byte[] credential(String name)
        {
            if (name == null) return null;
            switch (name) {
                case "IV": return iv;
                case "ciphertext": return ct;
                case "salt": return salt;
                case "mac": return mac;
                default: return null;
            }
        }
    }

    // ---- the natives, one state per handle; an unknown (destroyed) handle gives false, "" or -1 ----

    public static long construct()
    {
        long h = NEXT.getAndIncrement();
        STATES.put(h, new State());
        return h;
    }

    public static void destruct(long h)
    {
        State s = STATES.remove(h);
        if (s != null) s.wipe();
    }

    private static State state(long h)
        throws WalletException
    {
        State s = STATES.get(h);
        if (s == null) throw new WalletException("Wallet closed");
        return s;
    }

    public static String generateSeed(long h) throws WalletException { return state(h).generateSeed(); }

    public static boolean importSeed(long h, String seed) { State s = STATES.get(h); return s != null && s.importSeed(seed); }

    public static boolean createCredentials(long h, String pw) throws WalletException
    {
        State s = STATES.get(h);
        return s != null && s.createCredentials(pw);
    }

    public static String getCredential(long h, String name) { State s = STATES.get(h); return s == null ? "" : s.getCredential(name); }

    public static boolean setCredential(long h, String name, String value)
    {
        State s = STATES.get(h);
        return s != null && s.setCredential(name, value);
    }

    public static boolean login(long h, String pw) throws WalletException { State s = STATES.get(h); return s != null && s.login(pw); }

    public static int getNumAccts(long h) { State s = STATES.get(h); return s == null ? -1 : s.getNumAccts(); }

    public static int genAcct(long h, int y, int meta) throws WalletException { return state(h).genAcct(y, meta); }

    public static String getAcct(long h, int id) throws WalletException { return state(h).getAcct(id); }

    public static String getPubKeyFull(long h, int id) throws WalletException { return state(h).getPubKeyFull(id); }

    public static int getAcctToken(long h, int id) { State s = STATES.get(h); return s == null ? -1 : s.getAcctToken(id); }

    public static boolean addConstraint(long h, int x, int y) { State s = STATES.get(h); return s != null && s.addConstraint(x, y); }

    public static boolean removeConstraint(long h, int y) { State s = STATES.get(h); return s != null && s.removeConstraint(y); }

    public static boolean importAccount(long h, int id, String exported, int meta) throws WalletException
    {
        return state(h).importAccount(id, exported, meta);
    }

    public static String exportAccount(long h, int id) throws WalletException { return state(h).exportAccount(id); }

    public static boolean setToken(long h, int token) { State s = STATES.get(h); return s != null && s.setToken(token); }

    public static int getToken(long h) { State s = STATES.get(h); return s == null ? -1 : s.getToken(); }

    public static boolean loadTransaction(long h, String meta, String data)
    {
        State s = STATES.get(h);
        return s != null && s.loadTransaction(meta, data);
    }

    public static String signTransaction(long h, int id) throws WalletException { return state(h).signTransaction(id); }

    public static boolean resetTransaction(long h) { State s = STATES.get(h); return s != null && s.resetTransaction(); }

    public static boolean addEntropy(long h, int n) { State s = STATES.get(h); return s != null && s.addEntropy(n); }

    public static boolean lockUpdate(long h) { State s = STATES.get(h); return s != null && s.lockUpdate(); }

    public static boolean tupRequired(long h) { State s = STATES.get(h); return s != null && s.tupRequired(); }

    public static boolean authenticated(long h) { State s = STATES.get(h); return s != null && s.authenticated(); }

    public static boolean tupPass(long h, int seconds) { State s = STATES.get(h); return s != null && s.tupPass(seconds); }

    // ---- helpers ----

    private static long now() { return System.currentTimeMillis() / 1000; }

    private static long idleSeconds() { return Long.getLong("stubs.wallet.idleSeconds", 300); }

    private static byte[] kdf(String pw, byte[] salt)
    {
        return SCrypt.generate(pw.getBytes(StandardCharsets.UTF_8), salt, SCRYPT_N, 8, 1, 32);
    }

    private static byte[] aesCtr(byte[] dk, byte[] iv, byte[] in)
        throws WalletException
    {
        try {
            Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(dk, 0, 16, "AES"), new IvParameterSpec(iv));
            return c.doFinal(in);
        }
        catch (GeneralSecurityException e) { throw new WalletException(e.getMessage()); }
    }

    private static byte[] compressed(ECKeyPair k) { return ECKey.fromPrivate(k.getPrivateKey(), true).getPubKey(); }

    private static byte[] txBytes(byte[] version, byte[][] outpoint, byte[][] scripts, byte[][] sequence, byte[] outs, byte[] lockTime)
    {
        byte[] b = concat(version, varint(outpoint.length));
        for (int i = 0; i < outpoint.length; i++) b = concat(b, outpoint[i], varint(scripts[i].length), scripts[i], sequence[i]);
        return concat(b, outs, lockTime);
    }

    private static byte[] varint(int n)
    {
        return n < 0xFD ? new byte[] {(byte) n} : new byte[] {(byte) 0xFD, (byte) n, (byte) (n >>> 8)};
    }

    private static byte[] le(BigInteger v, int len)
    {
        if (v.signum() < 0 || v.bitLength() > 8 * len) throw new IllegalArgumentException("value out of range");
        return reverse(Numeric.toBytesPadded(v, len));
    }

    private static byte[] reverse(byte[] b)
    {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++) r[i] = b[b.length - 1 - i];
        return r;
    }

    private static byte[] xor(byte[] a, byte[] b)
    {
        byte[] r = new byte[a.length];
        for (int i = 0; i < a.length; i++) r[i] = (byte) (a[i] ^ b[i]);
        return r;
    }

    private static byte[] sha256(byte[]... parts) { return Hash.sha256(concat(parts)); }

    private static byte[] random(int n)
    {
        byte[] b = new byte[n];
        RNG.nextBytes(b);
        return b;
    }

    private static byte[] concat(byte[]... parts)
    {
        int n = 0;
        for (byte[] p : parts) n += p.length;
        byte[] r = new byte[n];
        int o = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, r, o, p.length);
            o += p.length;
        }
        return r;
    }

    private static String hex(byte[] b) { return Numeric.toHexStringNoPrefix(b); }

    /** Even-length hex of either case; anything else throws IllegalArgumentException. */
    private static byte[] unhex(String s)
    {
        if (s == null || s.length() % 2 != 0 || !s.matches("[0-9a-fA-F]*")) throw new IllegalArgumentException("not hex");
        return Numeric.hexStringToByteArray(s);
    }
}
