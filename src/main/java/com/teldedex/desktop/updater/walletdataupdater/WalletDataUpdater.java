/*
 * Contract for a per-version step that checks and then updates wallet data.
 */
package com.teldedex.desktop.updater.walletdataupdater;

import com.teldedex.desktop.error.ErrorCode;

public interface WalletDataUpdater {
    ErrorCode validate();
    void update();
    String getVersion();
}
