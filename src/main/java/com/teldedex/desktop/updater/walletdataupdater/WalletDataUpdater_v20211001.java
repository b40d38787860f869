/*
 * Data updater for v2021.10.01: validate always returns SUCCESS and update makes no change to the
 * data; getVersion gives the string the factory matches on.
 */
package com.teldedex.desktop.updater.walletdataupdater;

import com.teldedex.desktop.error.ErrorCode;
import com.teldedex.desktop.error.WalletFileErrorCodes;

public class WalletDataUpdater_v20211001 implements WalletDataUpdater {

    public WalletDataUpdater_v20211001() {}

    @Override
    public ErrorCode validate() {
        return WalletFileErrorCodes.SUCCESS;
    }

    @Override
    public void update() {

    }

    @Override
    public String getVersion() {
        return "v2021.10.01";
    }

}
