/*
 * Checks and upgrades a wallet file stored in the v2022.08.01 layout. Before login it confirms
 * that every expected JSON key is present, then checks each field in turn. Each field carries a
 * trailing 8-character checksum, and most fields also have a format check. The first failing check
 * decides which error code is returned. After login it asks WalletDataUpdaterFactory, keyed by
 * this version string, for a data updater and runs its validation and update. This updater ends
 * the chain: there is no next updater, and the next wallet file is the same object it was given.
 */
package com.teldedex.desktop.updater.walletfileupdater;

import com.selvino.wallet.Wallet;
import com.teldedex.desktop.error.ErrorCode;
import com.teldedex.desktop.error.WalletFileErrorCodes;
import com.teldedex.desktop.files.walletfile.WalletFile;
import com.teldedex.desktop.files.walletfile.WalletFile_v20220801;
import com.teldedex.desktop.updater.walletdataupdater.WalletDataUpdater;
import com.teldedex.desktop.updater.walletdataupdater.WalletDataUpdaterFactory;
import com.teldedex.desktop.utils.Hash;
import com.teldedex.desktop.validations.WalletFileValidation;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class WalletFileUpdater_v20220801 implements WalletFileUpdater {

    /**
     * The cast assumes the caller passes a WalletFile_v20220801; any other WalletFile fails here
     * with ClassCastException.
     */
    private final WalletFile_v20220801 walletFile_v20220801;
    /**
     * Starts false and is set only by updatePostLogin, so it reads false until a post-login update
     * has passed validation.
     */
    private boolean isUpdateComplete;
    private Wallet wallet;

    public WalletFileUpdater_v20220801(WalletFile walletFile) {
        this.walletFile_v20220801 = (WalletFile_v20220801) walletFile;
        this.isUpdateComplete = false;
    }

    private static final String[] EXPECTED_KEYS =
            {"version", "wallet_data", "ciphertext", "salt", "mac", "IV"};
    /**
     * A file passes the key check when its keys include all six of these; extra keys do not cause
     * a failure.
     */
    public static final Set<String> EXPECTED_KEYSET = new HashSet<>(Arrays.asList(EXPECTED_KEYS));

    @Override
    public ErrorCode validatePreLogin() {
        Set<String> walletKeySet = walletFile_v20220801.getData().keySet();
        if (walletKeySet.containsAll(EXPECTED_KEYSET)) {
            // Any exception inside these checks becomes UNHANDLED_EXCEPTION. This includes a field
            // shorter than 8 characters, which makes the substring in validateChecksum throw.
            try {
                if (!validateChecksum(walletFile_v20220801.getCiphertextRaw()) ||
                        !WalletFileValidation.validateCipher(walletFile_v20220801.getCipherText())) {
                    return WalletFileErrorCodes.INVALID_CIPHER;
                }

                if (!validateChecksum(walletFile_v20220801.getSaltRaw()) ||
                        !WalletFileValidation.validateSalt(walletFile_v20220801.getSalt())) {
                    return WalletFileErrorCodes.INVALID_SALT;
                }

                if (!validateChecksum(walletFile_v20220801.getMacRaw()) ||
                        !WalletFileValidation.validateMac(walletFile_v20220801.getMac())) {
                    return WalletFileErrorCodes.INVALID_MAC;
                }

                if (!validateChecksum(walletFile_v20220801.getIVRaw()) ||
                        !WalletFileValidation.validateIV(walletFile_v20220801.getIV())) {
                    return WalletFileErrorCodes.INVALID_IV;
                }

                if (!validateChecksum(walletFile_v20220801.data.get("wallet_data").getAsString())) {
                    return WalletFileErrorCodes.INVALID_DATA;
                }

                if (!WalletFileValidation.validateVersion(walletFile_v20220801.getVersion())) {
                    return WalletFileErrorCodes.INVALID_VERSION;
                }

                if (!validateChecksum(walletFile_v20220801.getWalletDataRaw())) {
                    return WalletFileErrorCodes.INVALID_WALLET_DATA;
                }

                return WalletFileErrorCodes.SUCCESS;
            } catch (Exception e) {
                return WalletFileErrorCodes.UNHANDLED_EXCEPTION;
            }
        } else {
            return WalletFileErrorCodes.MISSING_FIELDS;
        }
    }

    @Override
    public ErrorCode validatePostLogin() {
        WalletDataUpdater walletDataUpdater = WalletDataUpdaterFactory.getWalletDataUpdater(getVersion(), this.walletFile_v20220801);
        return walletDataUpdater.validate();
    }

    @Override
    public void updatePreLogin() {
        // No update
    }

    @Override
    public void updatePostLogin() {
        WalletDataUpdater walletDataUpdater = WalletDataUpdaterFactory.getWalletDataUpdater(getVersion(), this.walletFile_v20220801);

        // Validate data before processing
        if (walletDataUpdater.validate().getId() == 0) {
            walletDataUpdater.update();
            isUpdateComplete = true;
        } else {
            isUpdateComplete = false;
        }
    }

    @Override
    public String getVersion() {
        return "v2022.08.01";
    }

    @Override
    public boolean isUpdateComplete() {
        return isUpdateComplete;
    }

    @Override
    public WalletFileUpdater getNextUpdater() {
        return null;
    }

    @Override
    public void setWallet(Wallet wallet) {
        this.wallet = wallet;
    }

    @Override
    public WalletFile getNextWalletFile() {
        return walletFile_v20220801;
    }

    private boolean validateChecksum(String data) throws NoSuchAlgorithmException {
        // Splits off the last 8 characters as the checksum. For example, "abcdef12345678" gives
        // the payload "abcdef" and the checksum "12345678".
        String actualData = data.substring(0, data.length() - 8);
        String checksum  = data.substring(data.length() - 8);
        // Matches when the stored 8 characters equal the first 8 characters of Hash.getSHA256 of
        // the payload.
        return checksum.equals(Hash.getSHA256(actualData).substring(0, 8));
    }
}
