/*
 * Picks the file updater for the version found in a wallet file, matching without regard to case;
 * each known version gets a new updater around the given file, and a null or unknown version gives
 * null.
 */
package com.teldedex.desktop.updater.walletfileupdater;

import com.teldedex.desktop.files.walletfile.WalletFile;

public class WalletFileUpdaterFactory {

    public static WalletFileUpdater getWalletFileUpdater(final String version, WalletFile walletFile) {
        if (version == null) {
            return null;
        } else if (version.equalsIgnoreCase("v2021.10.01")) {
            return new WalletFileUpdater_v20211001(walletFile);
        } else if (version.equalsIgnoreCase("v2021.10.02")) {
            return new WalletFileUpdater_v20211002(walletFile);
        } else if (version.equalsIgnoreCase("v2021.10.03")) {
            return new WalletFileUpdater_v20211003(walletFile);
        } else if (version.equalsIgnoreCase("v2022.08.01")) {
            return new WalletFileUpdater_v20220801(walletFile);
        }
        return null;
    }
}
