/*
 * One step in a chain of wallet file upgrades: validation and work split around login, a
 * completion flag, and the next step and file to hand on.
 */
package com.teldedex.desktop.updater.walletfileupdater;

import com.selvino.wallet.Wallet;
import com.teldedex.desktop.error.ErrorCode;
import com.teldedex.desktop.files.walletfile.WalletFile;

public interface WalletFileUpdater {
    ErrorCode validatePreLogin();
    ErrorCode validatePostLogin();
    void updatePreLogin();
    void updatePostLogin();
    String getVersion();
    boolean isUpdateComplete();
    WalletFileUpdater getNextUpdater();
    void setWallet(Wallet wallet);
    WalletFile getNextWalletFile();
}
