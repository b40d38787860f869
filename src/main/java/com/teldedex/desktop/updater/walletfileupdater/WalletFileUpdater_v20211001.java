/*
 * Upgrades a v2021.10.01 wallet file in place. Before login it checks that the required keys and
 * crypto fields are present and valid, then sets network and version and rewrites the file; after
 * login it runs the matching data updater. Both update methods report through the shared
 * isUpdateComplete flag. The same file object is handed on to WalletFileUpdater_v20211002, since
 * its class does not change at this step.
 */
package com.teldedex.desktop.updater.walletfileupdater;

import com.selvino.wallet.Wallet;
import com.teldedex.desktop.error.ErrorCode;
import com.teldedex.desktop.error.WalletFileErrorCodes;
import com.teldedex.desktop.files.walletfile.WalletFile;
import com.teldedex.desktop.files.walletfile.WalletFile_v20211101;
import com.teldedex.desktop.updater.walletdataupdater.WalletDataUpdater;
import com.teldedex.desktop.updater.walletdataupdater.WalletDataUpdaterFactory;
import com.teldedex.desktop.validations.WalletFileValidation;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WalletFileUpdater_v20211001 implements WalletFileUpdater {

    private static final Logger logger = LogManager.getLogger(WalletFileUpdater_v20211001.class);

    /**
     * Both fields refer to the same object; the typed one exposes the v20211101 getters and
     * setters, and the constructor's cast throws ClassCastException for any other file class.
     */
    private final WalletFile_v20211101 walletFile_v20211101;
    private final WalletFile walletFile;
    /**
     * Starts false and is set by whichever update phase ran last.
     */
    private boolean isUpdateComplete;
    private Wallet wallet;

    public WalletFileUpdater_v20211001(WalletFile wf) {
        this.walletFile = wf;
        this.walletFile_v20211101 = (WalletFile_v20211101) wf;
        isUpdateComplete = false;
    }

    private static final String[] EXPECTED_KEYS = {
            "creation_date", "num_accts", "accts", "ciphertext", "salt", "mac", "IV"
    };

    public static final Set<String> EXPECTED_KEYSET = new HashSet<String>(Arrays.asList(EXPECTED_KEYS));

    @Override
    public ErrorCode validatePreLogin() {
        Set<String> walletKeySet = walletFile_v20211101.getData().keySet();
        // containsAll lets extra keys through; only a missing key gives MISSING_FIELDS. The list
        // has no version or network key, and updatePreLogin sets both.
        if (walletKeySet.containsAll(EXPECTED_KEYSET)) {
            try {
                // Checks run in a fixed order and the first failure decides the code; accounts are
                // checked only after cipher, salt, MAC and IV pass, and any exception becomes
                // UNHANDLED_EXCEPTION.
                if (!WalletFileValidation.validateCipher(walletFile_v20211101.getCipherText())) {
                    return WalletFileErrorCodes.INVALID_CIPHER;
                } else if (!WalletFileValidation.validateSalt(walletFile_v20211101.getSalt())) {
                    return WalletFileErrorCodes.INVALID_SALT;
                } else if (!WalletFileValidation.validateMac(walletFile_v20211101.getMac())) {
                    return WalletFileErrorCodes.INVALID_MAC;
                } else if (!WalletFileValidation.validateIV(walletFile_v20211101.getIV())) {
                    return WalletFileErrorCodes.INVALID_IV;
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
        // The expected keys for this version include no network, so testnet is set here, and the
        // version becomes the second entry of FILE_VERSION_LIST.
        walletFile_v20211101.setNetwork("testnet");
        walletFile_v20211101.setVersion(WalletFileValidation.FILE_VERSION_LIST.get(1));
        try {
            // If the write throws FileNotFoundException the error is logged and the flag keeps its
            // previous value, false on a fresh updater.
            walletFile_v20211101.write();
            isUpdateComplete = true;
        } catch (FileNotFoundException e) {
            logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
        }
    }

    @Override
    public void updatePostLogin() {
        // getVersion() selects the v2021.10.01 data updater; a validate result with id 0 counts as
        // success and is the only case that runs update and sets the flag.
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
        return "v2021.10.01";
    }

    @Override
    public boolean isUpdateComplete() {
        return isUpdateComplete;
    }

    @Override
    public WalletFileUpdater getNextUpdater() {
        // The next step wraps the same file object, carrying the network and version set above.
        return new WalletFileUpdater_v20211002(this.walletFile);
    }

    @Override
    public void setWallet(Wallet w) {
        this.wallet = w;
    }

    @Override
    public WalletFile getNextWalletFile() {
        return this.walletFile_v20211101;
    }
}
