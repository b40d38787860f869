/*
 * Wraps a native wallet library that is loaded through JNI. A static initializer picks the
 * platform, copies the library from the classpath into the temp directory and loads it; on Windows
 * it first does the same for a GCC runtime DLL. Each instance holds a native handle from
 * construct(), and each public operation forwards it to the matching native call with trace
 * logging. The instance is also a Thread: its run loop polls the native side every SYNC_PERIOD
 * milliseconds and pushes changes in the tupRequired and authenticated flags to two RxJava
 * subjects. destroy() deletes the extracted files and then hands the handle to destruct.
 */
package com.selvino.wallet;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OkaneWallet extends Thread implements Wallet
{
    /**
     * Delay in milliseconds between polling passes of run(). A flag change can reach subscribers
     * up to 10 s late, and terminate() can take that long to end the loop.
     */
    private static final int SYNC_PERIOD = 10000;

    /**
     * Marked volatile so that the run loop, on its own thread, sees a terminate() call made from
     * another thread.
     */
    private volatile boolean terminate;
    /**
     * When false, run() skips polling but keeps sleeping and looping.
     */
    private boolean isEnabled;
    /**
     * Set only by run() around a polling pass; isBusyWait() blocks while it is true.
     */
    private boolean isBusy;
    /**
     * Becomes true after the first completed loop pass, including its sleep. It becomes false once
     * run() exits.
     */
    private boolean isRunning;

    /* Start JNI Libary Context */
    private static final String OS = System.getProperty("os.name").toLowerCase();
    private static final String VERSION = "v2023.07.01";
    /**
     * Platform file name of the wallet library, and also the prefix destroy() uses to find
     * extracted copies.
     */
    private static String libName;
    private static final Logger logger = LogManager.getLogger(OkaneWallet.class);
    /**
     * Temp copy of the wallet library loaded by this process; libPath is its directory.
     */
    private static File lib;
    private static Path libPath;
    /**
     * Set only on Windows, to the extracted GCC runtime DLL and its directory; it stays null
     * elsewhere.
     */
    private static File gcc;
    private static Path gccPath;

    /* Start Wallet Context*/
    private final long ptr_;
    /**
     * Source of the random bytes that both addEntropy overloads feed to the native side.
     */
    private final SecureRandom rng;
    /**
     * Last tupRequired value published by run(). It starts false, so if the native value is false
     * at the start, nothing is emitted until it changes.
     */
    private boolean tupRequired;
    /**
     * A PublishSubject replays nothing, so subscribers only see changes emitted after they
     * subscribe.
     */
    Subject<Boolean> tupRequiredObservable = PublishSubject.create();
    private boolean authenticated;
    /**
     * Token as last confirmed by setToken. getToken() returns this cached value rather than asking
     * the native side.
     */
    private WalletConst.Token currToken;
    Subject<Boolean> authenticatedObservable = PublishSubject.create();

    static {
        // The platform is chosen by substring match on the lower-cased os.name. Any other OS gets
        // no library name and loads nothing, so later native calls fail with UnsatisfiedLinkError.
        boolean supportedPlatform = true;
        String platform = "";
        if (OS.contains("nux")) platform = "nux";
        else if (OS.contains("win")) platform = "win";
        else if (OS.contains("mac")) platform = "mac";
        else supportedPlatform = false;

        if (supportedPlatform) {
            // mapLibraryName adds the platform prefix and suffix: lib…so on Linux, lib…dylib on
            // macOS and only …dll on Windows. The Windows branch therefore puts the lib prefix
            // into the name itself.
            libName = System.mapLibraryName("okane_wallet_" + VERSION);
            if (platform.equals("win")) libName = System.mapLibraryName("libokane_wallet_" + VERSION);

            // An IOException is only printed. The library then stays unloaded, and nothing fails
            // until a native method is called.
            try { OkaneWallet.loadLib(platform); }
            catch (IOException e) { e.printStackTrace(); }
        }
    }
    /**
     * Copies classpath resources under /libs/<platform>/ to disk and loads them with System.load,
     * which takes an absolute file path. A missing resource yields a null stream, and the first
     * read then throws NullPointerException.
     */
    private static void loadLib(String platform)
        throws
            IOException
    {
        // On Windows the GCC runtime DLL is written to java.io.tmpdir under its fixed name and
        // loaded before the wallet library, so it is already in the process when the wallet
        // library loads.
        if (platform.equals("win"))
        {
            String tempDir = System.getProperty("java.io.tmpdir");
            InputStream gccFile = OkaneWallet.class.getResourceAsStream("/libs/" + platform + "/libgcc_s_seh-1.dll");
            gcc = new File(tempDir + "/" + "libgcc_s_seh-1.dll");
            gccPath = Paths.get(gcc.getAbsolutePath()).getParent();

            int read;
            byte[] buffer = new byte[20 * 1024];
            // An existing file of that name in the temp directory is overwritten.
            FileOutputStream fos = new FileOutputStream(gcc);
            while ((read = gccFile.read(buffer)) != -1) fos.write(buffer, 0, read);
            fos.close();
            gccFile.close();

            System.load(gcc.getAbsolutePath());
        }

        InputStream libFile = OkaneWallet.class.getResourceAsStream("/libs/" + platform + "/" + libName);
        // createTempFile appends a random part after libName, so each process gets its own copy.
        // destroy() later deletes other copies that share this prefix.
        lib = File.createTempFile(libName, "");

        int read;
        byte[] buffer = new byte[20 * 1024];
        FileOutputStream fos = new FileOutputStream(lib);
        while ((read = libFile.read(buffer)) != -1) fos.write(buffer, 0, read);
        fos.close();
        libFile.close();

        // Kept so that destroy() can scan the same temp directory.
        libPath = Paths.get(lib.getAbsolutePath()).getParent();
        System.load(lib.getAbsolutePath());
    }
    private native long construct();
    private native void destruct(long ptr);
    private native String generateSeed(long ptr);
    private native boolean importSeed(long ptr, String seed);
    private native boolean createCredentials(long ptr, String pw);
    private native String getCredential(long ptr, String param);
    private native boolean setCredential(long ptr, String param, String credential);
    private native boolean login(long ptr, String pw);
    private native int getNumAccts(long ptr);
    private native int genAcct(long ptr, int y, int meta);
    private native String getAcct(long ptr, int acct_id);
    private native String getPubKeyFull(long ptr, int acct_id);
    private native int getAcctToken(long ptr, int acct_id);
    private native String genAddr(long ptr, int y, int meta);
    private native boolean addConstraint(long ptr, int x, int y);
    private native boolean removeConstraint(long ptr, int y);
    private native boolean importAccount(long ptr, int acct_id, String exported, int meta);
    private native String exportAccount(long ptr, int acct_id);
    private native boolean setToken(long ptr, int token);
    private native int getToken(long ptr);
    private native boolean loadTransaction(long ptr, String meta, String data);
    private native String signTransaction(long ptr, int index);
    private native boolean resetTransaction(long ptr);
    private native boolean addEntropy(long ptr, int entropy);
    private native boolean lockUpdate(long ptr);
    private native boolean tupRequired(long ptr);
    private native boolean authenticated(long ptr);
    private native boolean tupPass(long ptr, int tup_period);
    /* End JNI Library Context */

    public static String getPwValidCharacters() { return "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789~!" +
        " @#$%^&?*()_-+={}[]|:;<>,./"; }

    public static int getPwMaxLen() { return 20; }

    public static int getPwMinLen() { return 8; }

    /**
     * The handle from construct() is fixed for the object's life and passed to every native call.
     * BTC is only the Java-side token cache and is not sent to the native side here.
     */
    public OkaneWallet()
    {
        this.ptr_ = construct();
        this.rng = new SecureRandom();
        this.terminate = false;
        this.isEnabled = true;
        this.isBusy = false;
        this.isRunning = false;
        this.currToken = WalletConst.Token.BTC;
    }

    @Override
    public void destroy()
    {
        // Deletes each file in the library's temp directory whose name starts with libName, except
        // the copy this process loaded. If listFiles returns null, requireNonNull throws
        // NullPointerException before destruct is reached.
        File libDir = new File(String.valueOf(libPath));
        for (File f : Objects.requireNonNull(libDir.listFiles())) {
            if (f.getName().startsWith(libName) && !f.getName().equals(lib.getName())) f.delete();
        }

        // On Windows every libgcc_s_seh* file in that directory is removed, including copies
        // written by other runs.
        if (OS.contains("win"))
        {
            File gccDir = new File(String.valueOf(gccPath));
            for (File f : Objects.requireNonNull(gccDir.listFiles())) {
                if (f.getName().startsWith("libgcc_s_seh")) f.delete();
            }
        }

        lib.delete();
        if (OS.contains("win")) gcc.delete();

        // The native handle is passed to destruct only after the file cleanup.
        destruct(ptr_);
        logger.trace("Wallet deleted.");
    }

    @Override
    public WalletConst.WalletType getType() { return WalletConst.WalletType.LOCAL; }

    public String generateSeed()
        throws
            WalletException
    {
        logger.trace("Generating seed...");
        String seed = generateSeed(ptr_);
        logger.trace("Generated seed.");
        return seed;
    }

    // Normalize seed to avoid excess whitespace.
    public boolean importSeed(String seed)
        throws
            WalletException
    {
        logger.trace("Importing seed...");
        // trim drops leading and trailing whitespace, and runs of spaces become one: "  w1   w2 "
        // becomes "w1 w2". Tabs and newlines inside the seed are kept, and a null seed throws
        // NullPointerException.
        boolean isSuccess = importSeed(ptr_, seed.trim().replaceAll(" +", " "));
        if (isSuccess) logger.trace("Imported seed.");
        else logger.trace("Importing seed failed.");
        return isSuccess;
    }

    public boolean createCredentials(String pw)
        throws
            WalletException
    {
        logger.trace("Creating credentials...");
        boolean isSuccess = createCredentials(ptr_, pw);
        if (isSuccess) logger.trace("Created credentials.");
        else logger.trace("Creating credentials failed.");
        return isSuccess;
    }

    public String getCredential(String param)
        throws
            WalletException
    {
        // Only the parameter name is logged, never the credential value.
        logger.trace("Retrieving credential " + param);
        String credential = getCredential(ptr_, param);
        logger.trace("Retrieved credential " + param + ".");
        return  credential;
    }

    public boolean setCredential(String param, String credential)
        throws
            WalletException
    {
        logger.trace("Setting credential " + param);
        boolean result = setCredential(ptr_, param, credential);
        logger.trace("Set credential " + param + ".");
        return result;
    }

    public boolean login(String pw)
        throws
            WalletException
    {
        logger.trace("Attemping login...");
        boolean isSuccess = login(ptr_, pw);
        if (isSuccess) logger.trace("Login successful.");
        else logger.trace("Login failed.");
        return isSuccess;
    }

    public int getNumAccounts()
        throws
            WalletException
    {
        logger.trace("Getting num accounts...");
        int numAccts = getNumAccts(ptr_);
        logger.trace("Got num accounts.");
        return numAccts;
    }

    public String getAccount(int acct_id)
        throws
            WalletException
    {
        logger.trace("Getting account...");
        String account = getAcct(ptr_, acct_id);
        logger.trace("Got account.");
        return account;
    }

    public String getPubKey(int acct_id)
        throws
            WalletException
    {
        logger.trace("Getting public key...");
        String pubKey = getPubKeyFull(ptr_, acct_id);
        logger.trace("Got public key.");
        return pubKey;
    }

    public int generateAccount(int y, WalletConst.AddrMeta meta)
        throws
            WalletException
    {
        logger.trace("Generating account...");
        // meta is sent as its numeric id, so AddrMeta constants that share an id reach the native
        // side identically.
        int acctId = genAcct(ptr_, y, meta.getId());
        logger.trace("Generated account.");
        return acctId;
    }

    public int getAccountToken(int acct_id)
        throws
            WalletException
    {
        logger.trace("Getting account token...");
        int tokenId = getAcctToken(ptr_, acct_id);
        logger.trace("Got account token.");
        return tokenId;
    }

    public String generateAddr(int y, WalletConst.AddrMeta meta)
        throws
            WalletException
    {
        logger.trace("Generating address...");
        String addr = genAddr(ptr_, y, meta.getId());
        logger.trace("Generated address.");
        return addr;
    }

    public boolean addConstraint(int x, int y)
        throws
            WalletException
    {
        logger.trace("Adding constraint...");
        boolean isSuccess = addConstraint(ptr_, x, y);
        if (isSuccess) logger.trace("Added constraint.");
        else logger.trace("Adding constraint failed.");
        return isSuccess;
    }

    public boolean removeConstraint(int y)
        throws
            WalletException
    {
        logger.trace("Removing constraint...");
        boolean isSuccess = removeConstraint(ptr_, y);
        if (isSuccess) logger.trace("Removed constraint.");
        else logger.trace("Removing constraint failed");
        return isSuccess;
    }

    public String exportAccount(int acct_id)
        throws
            WalletException
    {
        logger.trace("Exporting account...");
        String acct = exportAccount(ptr_, acct_id);
        logger.trace("Exported account.");
        return acct;
    }

    public boolean importAccount(int acct_id, String exported, WalletConst.AddrMeta meta)
        throws
            WalletException
    {
        logger.trace("Importing account...");
        boolean isSuccess = importAccount(ptr_, acct_id, exported, meta.getId());
        if (isSuccess) logger.trace("Imported account.");
        else logger.trace("Account import failed.");
        return isSuccess;
    }

    public boolean setToken(WalletConst.Token token)
        throws
            WalletException
    {
        logger.trace("Setting token...");
        // Success is judged by reading the token back from the native side, not by the result of
        // setToken. currToken is updated only when the read-back matches.
        setToken(ptr_, token.getId());
        boolean isSuccess = getToken(ptr_) == token.getId();
        if (isSuccess) currToken = token;
        if (isSuccess) logger.trace("Set token.");
        else logger.trace("Set token failed.");
        return isSuccess;
    }

    public int getToken()
        throws
            WalletException
    {
        // Reads the cached token, not getToken(ptr_). It stays BTC until a setToken call succeeds.
        return currToken.getId();
    }

    public boolean loadTransaction(String meta, String data)
        throws
            WalletException
    {
        logger.trace("Loading transaction...");
        boolean isSuccess = loadTransaction(ptr_, meta, data);
        if (isSuccess) logger.trace("Loaded transaction.");
        else logger.trace("Loading transaction failed.");
        return isSuccess;
    }

    public String signTransaction(int index)
        throws
            WalletException
    {
        logger.trace("Signing transaction...");
        String signedTx = signTransaction(ptr_, index);
        logger.trace("Signed transaction.");
        return signedTx;
    }

    public boolean resetTransaction()
        throws
            WalletException
    {
        logger.trace("Reset transaction...");
        boolean isSuccess = resetTransaction(ptr_);
        if (isSuccess) logger.trace("Reset transaction.");
        else logger.trace("Resetting transaction failed.");
        return isSuccess;
    }

    public boolean addEntropy()
        throws
            WalletException
    {
        logger.trace("Adding entropy...");
        boolean isSuccess = true;
        // Feeds 1000 random ints to the native side. It stops at the first rejected one and
        // returns false in that case.
        for (int i = 0; i < 1000; ++i) {
            byte[] bytes = new byte[4];
            rng.nextBytes(bytes);
            // The int is assembled little-endian, and each byte is masked after shifting to drop
            // sign extension. For example, {0x01, 0x02, 0x80, 0x04} gives 0x04800201; without the
            // mask, (byte)0x80 << 16 would be 0xFF800000 and set the top byte.
            int rn = bytes[3] << 24 & 0xFF000000
                     | bytes[2] << 16 & 0x00FF0000
                     | bytes[1] << 8 & 0x0000FF00
                     | bytes[0] & 0x000000FF;
            isSuccess = addEntropy(ptr_, rn);
            if (!isSuccess) break;
        }
        logger.trace("Added entropy");
        return isSuccess;
    }

    public boolean addEntropy(int x, int y)
        throws
            WalletException
    {
        logger.trace("Adding entropy...");
        // x and y must each be in 0..99. The array has 101 bytes, so x + 1 and y + 1 reach at most
        // index 100.
        if (x < 0 || x >= 100 || y < 0 || y >= 100)
        {
            logger.trace("Invalid entropy input.");
            return false;
        }

        byte[] bytes = new byte[101];
        rng.nextBytes(bytes);
        // x and y pick which random bytes form the int. With x = 0 and y = 99, bytes[0],
        // bytes[99], bytes[1] and bytes[100] become the bytes from top to bottom.
        int rn = bytes[x] << 24 & 0xFF000000
                 | bytes[y] << 16 & 0x00FF0000
                 | bytes[x + 1] << 8 & 0x0000FF00
                 | bytes[y + 1] & 0x000000FF;

        logger.trace("Added entropy.");
        return addEntropy(ptr_, rn);
    }

    /**
     * run() also calls this at the start of every enabled pass, before it reads the flags.
     */
    public boolean lockUpdate() { return lockUpdate(ptr_); }

    public boolean isTupRequired() { return tupRequired(ptr_); }

    public boolean isAuthenticated() { return authenticated(ptr_); }

    public boolean tupPass(int tup_period) { return tupPass(ptr_, tup_period); }

    public void disable() { isEnabled = false; }

    public void enable() { isEnabled = true; }

    /**
     * Only sets the flag. run() sees it after its current sleep, so the thread may live up to
     * SYNC_PERIOD ms longer.
     */
    public void terminate()
    {
        this.terminate = true;
    }

    public boolean isRunning() { return isRunning; }

    @Override
    public void run()
    {
        // Each enabled pass waits for isBusy to clear, calls lockUpdate, then compares the native
        // tupRequired and authenticated flags with the cached ones and emits on any change.
        while (!terminate) {
            try {
                if (isEnabled) {
                    isBusyWait();
                    isBusy = true;
                    lockUpdate();
                    // The native flag is read again for the assignment, and that second read is
                    // the one cached and emitted.
                    if (this.tupRequired != this.isTupRequired()) {
                        this.tupRequired = this.isTupRequired();
                        tupRequiredObservable.onNext(tupRequired);
                    }
                    if (this.authenticated != this.isAuthenticated()) {
                        this.authenticated = this.isAuthenticated();
                        authenticatedObservable.onNext(authenticated);
                    }
                    isBusy = false;
                }

                // The sleep happens whether or not the wallet is enabled, so disable() pauses
                // polling without ending the thread.
                TimeUnit.MILLISECONDS.sleep(SYNC_PERIOD);
            }
            catch (InterruptedException e) {
                // An interrupt is printed and the loop carries on; only terminate() ends it.
                System.out.println("OW Error | " + e.getClass().getName() + ": " + e.getMessage());
            }
            isRunning = true;
        }
        isRunning = false;
    }

    /**
     * Polls once a second until isBusy is false. Only run() sets isBusy, so run's own call returns
     * at once, while other callers wait out any polling pass in progress.
     */
    public synchronized void isBusyWait()
        throws
            InterruptedException
    {
        while (isBusy)
            TimeUnit.MILLISECONDS.sleep(1000);
    }

    /**
     * Returns the Subject itself, typed as Observable, so subscribers attach to the same subject
     * that run() emits to.
     */
    @Override
    public Observable<Boolean> getTupRequiredObservable() { return tupRequiredObservable; }

    @Override
    public Observable<Boolean> getAuthenticatedObservable() { return authenticatedObservable; }
}
