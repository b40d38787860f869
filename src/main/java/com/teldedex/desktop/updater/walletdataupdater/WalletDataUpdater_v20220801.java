/*
 * Validates wallet data in the v2022.08.01 layout: the top-level keys must match exactly, then the
 * network, the EULA and the accounts are checked in that order, and the first failure's error code
 * is returned. update makes no change to the data.
 */
package com.teldedex.desktop.updater.walletdataupdater;

import com.teldedex.desktop.error.ErrorCode;
import com.teldedex.desktop.error.WalletFileErrorCodes;
import com.teldedex.desktop.files.walletfile.WalletFile;
import com.teldedex.desktop.files.walletfile.WalletFile_v20220801;
import com.teldedex.desktop.validations.WalletFileValidation;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class WalletDataUpdater_v20220801 implements WalletDataUpdater {

    private final WalletFile_v20220801 walletFile;

    public WalletDataUpdater_v20220801(WalletFile wf) {
        // The cast throws ClassCastException unless the file given is a WalletFile_v20220801.
        this.walletFile = (WalletFile_v20220801) wf;
    }

    private static final String[] EXPECTED_KEYS = {
            "creation_date", "num_accts", "accts", "network"
    };

    public static final Set<String> EXPECTED_KEYSET = new HashSet<String>(Arrays.asList(EXPECTED_KEYS));

    @Override
    public ErrorCode validate() {
        // equals demands the exact key set, so an extra key fails with MISSING_FIELDS just as a
        // missing one does, unlike the containsAll checks in the file updaters.
        if(walletFile.getWalletData().keySet().equals(EXPECTED_KEYSET)) {
            if (!WalletFileValidation.validateNetwork(walletFile.getNetwork())) {
                return WalletFileErrorCodes.INVALID_NETWORK;
            } else {
                try {
                    if (!walletFile.isEulaValid()) {
                        return WalletFileErrorCodes.INVALID_EULA;
                    }
                    return WalletFileValidation.validateAccounts(walletFile.getNumAccts(), walletFile.getAccounts());
                } catch (NoSuchAlgorithmException e) {
                    // A NoSuchAlgorithmException from the EULA or account check is reported as
                    // UNHANDLED_EXCEPTION rather than thrown.
                    return WalletFileErrorCodes.UNHANDLED_EXCEPTION;
                }
            }
        } else {
            return WalletFileErrorCodes.MISSING_FIELDS;
        }
    }

    @Override
    public void update() {

    }

    @Override
    public String getVersion() {
        return "v2022.08.01";
    }

}
