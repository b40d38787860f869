/*
 * Moves a v2021.10.03 wallet file to the v2022.08.01 format. Before login it runs the same checks
 * as the previous step and increments the stored account id. After login, once the data updater's
 * check passes, it moves the old file into the archive folder and builds a new
 * WalletFile_v20220801 at the same path, copying the crypto fields, EULA, accounts, creation date
 * and network and initialising security from the logged-in wallet. setWallet supplies that wallet,
 * so it needs to be called before updatePostLogin. The new file object is what
 * WalletFileUpdater_v20220801 works on next.
 */
package com.teldedex.desktop.updater.walletfileupdater;

import com.selvino.wallet.Wallet;
import com.selvino.wallet.WalletException;
import com.teldedex.desktop.error.ErrorCode;
import com.teldedex.desktop.error.WalletFileErrorCodes;
import com.teldedex.desktop.files.walletfile.WalletFile;
import com.teldedex.desktop.files.walletfile.WalletFile_v20211101;
import com.teldedex.desktop.files.walletfile.WalletFile_v20220801;
import com.teldedex.desktop.updater.walletdataupdater.WalletDataUpdater;
import com.teldedex.desktop.updater.walletdataupdater.WalletDataUpdaterFactory;
import com.teldedex.desktop.validations.WalletFileValidation;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WalletFileUpdater_v20211003 implements WalletFileUpdater {

    private static final Logger logger = LogManager.getLogger(WalletFileUpdater_v20211003.class);

    private final WalletFile_v20211101 walletFile_v20211101;
    /**
     * Created empty in the constructor and filled in only by updatePostLogin; it is also the file
     * handed to the next updater.
     */
    WalletFile_v20220801 walletFile_v20220801;
    private Wallet wallet;
    private boolean isUpdateComplete;

    public WalletFileUpdater_v20211003(WalletFile wf) {
        this.walletFile_v20211101 = (WalletFile_v20211101) wf;
        this.walletFile_v20220801 = new WalletFile_v20220801();
        isUpdateComplete = false;
    }

    private static final String[] EXPECTED_KEYS = {
            "creation_date", "version", "num_accts", "accts", "ciphertext", "salt", "mac", "IV", "network"
    };

    public static final Set<String> EXPECTED_KEYSET = new HashSet<String>(Arrays.asList(EXPECTED_KEYS));

    @Override
    public ErrorCode validatePreLogin() {
        // Same key and field checks as the previous step, written as separate ifs; the first
        // failure returns and any exception becomes UNHANDLED_EXCEPTION.
        Set<String> walletKeySet = walletFile_v20211101.data.keySet();
        if (walletKeySet.containsAll(EXPECTED_KEYSET)) {
            try {
                if (!WalletFileValidation.validateCipher(walletFile_v20211101.getCipherText())) {
                    return WalletFileErrorCodes.INVALID_CIPHER;
                }
                if (!WalletFileValidation.validateSalt(walletFile_v20211101.getSalt())) {
                    return WalletFileErrorCodes.INVALID_SALT;
                }
                if (!WalletFileValidation.validateMac(walletFile_v20211101.getMac())) {
                    return WalletFileErrorCodes.INVALID_MAC;
                }
                if (!WalletFileValidation.validateIV(walletFile_v20211101.getIV())) {
                    return WalletFileErrorCodes.INVALID_IV;
                }
                if (!WalletFileValidation.validateVersion(walletFile_v20211101.getVersion())) {
                    return WalletFileErrorCodes.INVALID_VERSION;
                }
                if (!WalletFileValidation.validateNetwork(walletFile_v20211101.getNetwork())) {
                    return WalletFileErrorCodes.INVALID_NETWORK;
                }
                return WalletFileValidation.validateAccounts(walletFile_v20211101.getNumAccts(), walletFile_v20211101.getAccounts());
            } catch (Exception e) {
                return WalletFileErrorCodes.UNHANDLED_EXCEPTION;
            }
        } else {
            return WalletFileErrorCodes.MISSING_FIELDS;
        }
    }

    @Override
    public ErrorCode validatePostLogin() {
        return null;
    }

    @Override
    public void updatePreLogin() {
        try {
            // Only the account id counter changes here; the flag is not touched, and a
            // FileNotFoundException is logged and otherwise ignored.
            walletFile_v20211101.incrementAcctId();
        } catch (FileNotFoundException e) {
            logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
        }
    }

    @Override
    public void setWallet(Wallet w) {
        this.wallet = w;
    }

    @Override
    public void updatePostLogin() {
        // A validate id other than 0 skips the whole migration and leaves the flag false, with the
        // old file still in place.
        final WalletDataUpdater walletDataUpdater = WalletDataUpdaterFactory.getWalletDataUpdater(getVersion(), walletFile_v20211101);
        if (walletDataUpdater.validate().getId() == 0) {
            walletDataUpdater.update();
            try {
                // The old file is moved, not copied, so the new one can take the original name; if
                // a later step throws, the old data is left only in the archive copy.
                moveWalletFile(walletFile_v20211101.getVersion());
                // Waits one second after the move before the new file is set up at the same path;
                // an interrupt ends the migration through the catch below.
                TimeUnit.SECONDS.sleep(1);
                walletFile_v20220801.setup(walletFile_v20211101.walletPath, walletFile_v20211101.walletFilename);
                // The encryption fields and EULA carry over unchanged and the version becomes the
                // fourth FILE_VERSION_LIST entry.
                walletFile_v20220801.setIV(walletFile_v20211101.getIV());
                walletFile_v20220801.setMac(walletFile_v20211101.getMac());
                walletFile_v20220801.setSalt(walletFile_v20211101.getSalt());
                walletFile_v20220801.setCipherText(walletFile_v20211101.getCipherText());
                walletFile_v20220801.setVersion(WalletFileValidation.FILE_VERSION_LIST.get(3));
                walletFile_v20220801.setEula(walletFile_v20211101.getEula());
                // Security is initialised from the wallet given to setWallet, after the EULA and
                // crypto fields are set and before the account data is copied.
                walletFile_v20220801.initWalletFileSecurity(wallet);
                walletFile_v20220801.setNumAccts(walletFile_v20211101.getNumAccts());
                walletFile_v20220801.setAccounts(walletFile_v20211101.getAccounts());
                walletFile_v20220801.setCreationDate(walletFile_v20211101.getCreationDate());
                walletFile_v20220801.setNetwork(walletFile_v20211101.getNetwork());
                // The new file is written only once every field is set; reaching the next line is
                // what marks the step complete.
                walletFile_v20220801.writeWalletData();
                isUpdateComplete = true;
            } catch (IOException | InterruptedException | WalletException | NoSuchAlgorithmException | InvalidKeySpecException e) {
                // Any of these failures is logged and leaves the flag false; steps already done,
                // such as the move, are not undone.
                isUpdateComplete = false;
                logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
            }
        } else {
            isUpdateComplete = false;
        }
    }

    /**
     * Moves the live file to archive/<filename>_<version> beside it, creating the folder if
     * needed; for wallet.json under /w at v2021.10.03 the target is
     * /w/archive/wallet.json_v2021.10.03, replacing any file of that name.
     */
    private void moveWalletFile(final String fileVersion) throws IOException {
        final Path sourcePath = Paths.get(walletFile_v20211101.walletPath, walletFile_v20211101.walletFilename);
        final Path destPath = Paths.get(walletFile_v20211101.walletPath, "archive", walletFile_v20211101.walletFilename + "_" + fileVersion);
        Files.createDirectories(destPath.getParent());
        Files.move(sourcePath, destPath, StandardCopyOption.REPLACE_EXISTING);
    }

    @Override
    public String getVersion() {
        return "v2021.10.03";
    }

    @Override
    public boolean isUpdateComplete() {
        return isUpdateComplete;
    }

    @Override
    public WalletFileUpdater getNextUpdater() {
        // The next step wraps the newly built v2022.08.01 file, not the old one.
        return new WalletFileUpdater_v20220801(this.walletFile_v20220801);
    }

    @Override
    public WalletFile getNextWalletFile() {
        return this.walletFile_v20220801;
    }
}
