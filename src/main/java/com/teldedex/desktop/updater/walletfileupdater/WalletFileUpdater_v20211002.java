/*
 * Upgrades a v2021.10.02 wallet file in place. Before login it validates the key set and fields,
 * then archives a copy, strips keys outside the post-upgrade set, removes BTC accounts selected by
 * pedigree, sets the version to the third FILE_VERSION_LIST entry and rewrites the file. After
 * login it runs the matching data updater. Progress is kept in isUpdateComplete, and the same file
 * object passes to WalletFileUpdater_v20211003.
 */
package com.teldedex.desktop.updater.walletfileupdater;

import com.selvino.wallet.Wallet;
import com.selvino.wallet.WalletConst;
import com.teldedex.desktop.error.ErrorCode;
import com.teldedex.desktop.error.WalletFileErrorCodes;
import com.teldedex.desktop.files.walletfile.WalletFile;
import com.teldedex.desktop.files.walletfile.WalletFile_v20211101;
import com.teldedex.desktop.models.Pedigree;
import com.teldedex.desktop.updater.walletdataupdater.WalletDataUpdater;
import com.teldedex.desktop.updater.walletdataupdater.WalletDataUpdaterFactory;
import com.teldedex.desktop.validations.WalletFileValidation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WalletFileUpdater_v20211002 implements WalletFileUpdater {

    private static final Logger logger = LogManager.getLogger(WalletFileUpdater_v20211002.class);

    private final WalletFile_v20211101 walletFile_v20211101;
    private final WalletFile walletFile;
    private boolean isUpdateComplete;
    private Wallet wallet;

    public WalletFileUpdater_v20211002(WalletFile wf) {
        this.walletFile = wf;
        this.walletFile_v20211101 = (WalletFile_v20211101) wf;
        isUpdateComplete = false;
    }

    private static final String[] EXPECTED_KEYS = {
            "creation_date", "version", "num_accts", "accts", "ciphertext", "salt", "mac", "IV", "network"
    };

    public static final Set<String> EXPECTED_KEYSET = new HashSet<String>(Arrays.asList(EXPECTED_KEYS));

    @Override
    public ErrorCode validatePreLogin() {
        // Reads the data map directly; containsAll accepts extra keys, which deleteExtraFields
        // removes later.
        Set<String> walletKeySet = walletFile_v20211101.data.keySet();
        if (walletKeySet.containsAll(EXPECTED_KEYSET)) {
            try {
                // Same order as the earlier version plus version and network checks; the first
                // failure returns its code and any exception becomes UNHANDLED_EXCEPTION.
                if (!WalletFileValidation.validateCipher(walletFile_v20211101.getCipherText())) {
                    return WalletFileErrorCodes.INVALID_CIPHER;
                } else if (!WalletFileValidation.validateSalt(walletFile_v20211101.getSalt())) {
                    return WalletFileErrorCodes.INVALID_SALT;
                } else if (!WalletFileValidation.validateMac(walletFile_v20211101.getMac())) {
                    return WalletFileErrorCodes.INVALID_MAC;
                } else if (!WalletFileValidation.validateIV(walletFile_v20211101.getIV())) {
                    return WalletFileErrorCodes.INVALID_IV;
                } else if (!WalletFileValidation.validateVersion(walletFile_v20211101.getVersion())) {
                    return WalletFileErrorCodes.INVALID_VERSION;
                } else if (!WalletFileValidation.validateNetwork(walletFile_v20211101.getNetwork())) {
                    return WalletFileErrorCodes.INVALID_NETWORK;
                } else {
                    return WalletFileValidation.validateAccounts(walletFile_v20211101.getNumAccts(), walletFile_v20211101.getAccounts());
                }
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
            // The archive copy is made before any key or account is deleted, so the unmodified
            // file is kept if a later step fails.
            copyWalletFile(WalletFileValidation.FILE_VERSION_LIST.get(1));
            deleteExtraFields();
            deleteReceivingAddrs();
            // The version is set only after the deletions, and write() is called once after all
            // changes.
            walletFile_v20211101.setVersion(WalletFileValidation.FILE_VERSION_LIST.get(2));
            walletFile_v20211101.write();
            isUpdateComplete = true;
        } catch (IOException e) {
            // An IOException from copying or writing leaves the flag false; changes already made
            // to the in-memory file are not rolled back.
            logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
            isUpdateComplete = false;
        }
    }

    @Override
    public void updatePostLogin() {
        // The v2021.10.02 data updater is chosen; only a validate id of 0 runs update and marks
        // the step complete.
        final WalletDataUpdater walletDataUpdater = WalletDataUpdaterFactory.getWalletDataUpdater(getVersion(), walletFile);
        if (walletDataUpdater.validate().getId() == 0) {
            walletDataUpdater.update();
            isUpdateComplete = true;
        } else {
            isUpdateComplete = false;
        }
    }

    @Override
    public String getVersion() {
        return "v2021.10.02";
    }

    @Override
    public boolean isUpdateComplete() {
        return isUpdateComplete;
    }

    @Override
    public WalletFileUpdater getNextUpdater() {
        // The next step reuses this file object with its pruned data and new version.
        return new WalletFileUpdater_v20211003(this.walletFile);
    }

    @Override
    public void setWallet(Wallet w) {
        this.wallet = w;
    }

    @Override
    public WalletFile getNextWalletFile() {
        return this.walletFile_v20211101;
    }

    /**
     * Copies the live file into an archive folder beside it, creating the folder if needed; for
     * walletPath /w, walletFilename wallet.json and version v2021.10.02 the copy is
     * /w/archive/wallet.json_v2021.10.02, and an existing copy of that name is overwritten.
     */
    private void copyWalletFile(final String fileVersion) throws IOException {
        final Path sourcePath = Paths.get(walletFile_v20211101.walletPath, walletFile_v20211101.walletFilename);
        final Path destPath = Paths.get(walletFile_v20211101.walletPath, "archive", walletFile_v20211101.walletFilename + "_" + fileVersion);
        Files.createDirectories(destPath.getParent());
        Files.copy(sourcePath, destPath, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Iterates over a copy of the account ids so deleteAcct can remove entries without changing
     * the set being walked. Each id is parsed as an int; a non-numeric id throws
     * NumberFormatException, which updatePreLogin does not catch.
     */
    private void deleteReceivingAddrs() {
        int acctId;
        Pedigree pedigree;
        // get set of accounts
        Set acctIds = new HashSet(walletFile_v20211101.getAccounts().keySet());
        // delete BTC accounts whose pedigree has x(4) == 0 and x(5) != 0
        for (Object id : acctIds) {
            acctId = Integer.parseInt(id.toString());
            pedigree = new Pedigree(walletFile_v20211101.getAcctPedigree(acctId));
            if (pedigree.getTokenId() == WalletConst.Token.BTC) {
                if (pedigree.getX(4) == 0) {
                    if (pedigree.getX(5) != 0) {
                        if (!walletFile_v20211101.deleteAcct(acctId)) {
                            // failed to delete, we'll just move on
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs only when the file has more keys than EXPECTED_POST_KEYSET, so a file with the same
     * count but a different key keeps it. Before deleting, it archives another copy named after
     * the file's current version, which replaces the earlier copy when that version equals
     * FILE_VERSION_LIST.get(1).
     */
    private void deleteExtraFields() throws IOException {
        if (this.walletFile_v20211101.data.keySet().size() > WalletFileValidation.EXPECTED_POST_KEYSET.size()) {
            copyWalletFile(this.walletFile_v20211101.getVersion());
            for (Object key : this.walletFile_v20211101.data.keySet()) {
                if (!WalletFileValidation.EXPECTED_POST_KEYSET.contains(key.toString())) {
                    this.walletFile_v20211101.deleteKey(key.toString());
                }
            }
        }
    }
}
