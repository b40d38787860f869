/*
 * Maps a wallet version string to the data updater for that version, matching without regard to
 * case; a null or unrecognised version gives null, so callers must check the result before use.
 */
package com.teldedex.desktop.updater.walletdataupdater;

import com.teldedex.desktop.files.walletfile.WalletFile;

public class WalletDataUpdaterFactory {

    public static WalletDataUpdater getWalletDataUpdater(final String version, WalletFile walletFile) {
        if (version == null) {
            return null;
        } else if (version.equalsIgnoreCase("v2021.10.01")) {
            return new WalletDataUpdater_v20211001();
        } else if (version.equalsIgnoreCase("v2021.10.02")) {
            return new WalletDataUpdater_v20211002();
        } else if (version.equalsIgnoreCase("v2021.10.03")) {
            return new WalletDataUpdater_v20211003();
        } else if (version.equalsIgnoreCase("v2022.08.01")) {
            // Only this version's updater receives the wallet file; the earlier ones are built
            // with no arguments.
            return new WalletDataUpdater_v20220801(walletFile);
        }
        return null;
    }
}
