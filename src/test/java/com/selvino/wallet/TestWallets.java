package com.selvino.wallet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldedex.desktop.files.walletfile.WalletFile_v20220801;
import com.teldedex.desktop.updater.walletfileupdater.WalletFileUpdater_v20220801;
import com.teldedex.desktop.validations.WalletFileValidation;

import java.nio.file.Path;

/**
 * Wallet files of the tests, written and opened through OkaneWallet and the wallet file classes as
 * LocalWalletCreation and LocalWalletLogin do.
 */
public final class TestWallets {

    public record Session(OkaneWallet wallet, WalletFile_v20220801 file) { }

    private TestWallets() {
    }

    /** Writes the wallet file of a new testnet wallet from the phrase, or from a generated seed when it is null. */
    public static WalletFile_v20220801 create(Path dir, String name, String phrase, String pw) throws Exception {
        OkaneWallet created = new OkaneWallet();
        assertTrue(phrase == null ? !created.generateSeed().isEmpty() : created.importSeed(phrase));
        assertTrue(created.createCredentials(pw));
        WalletFile_v20220801 file = new WalletFile_v20220801();
        file.setup(dir.toString(), name);
        file.setIV(created.getCredential("IV"));
        file.setCipherText(created.getCredential("ciphertext"));
        file.setSalt(created.getCredential("salt"));
        file.setMac(created.getCredential("mac"));
        file.setVersion(WalletFileValidation.FILE_VERSION_LIST.get(WalletFileValidation.FILE_VERSION_LIST.size() - 1));
        file.enterEula();
        file.createWalletFile("Testnet");
        assertEquals(0, new WalletFileUpdater_v20220801(file).validatePreLogin().getId());
        return file;
    }

    /** Logs a new wallet in from the file and opens its data; null on a wrong password. */
    public static Session login(WalletFile_v20220801 created, String pw) throws Exception {
        WalletFile_v20220801 file = new WalletFile_v20220801();
        file.setup(created.walletPath, created.walletFilename);
        OkaneWallet wallet = new OkaneWallet();
        wallet.setCredential("IV", file.getIV());
        wallet.setCredential("ciphertext", file.getCipherText());
        wallet.setCredential("salt", file.getSalt());
        wallet.setCredential("mac", file.getMac());
        if (!wallet.login(pw)) return null;
        file.initWalletFileSecurity(wallet);
        file.initFirstLoginCheck();
        assertEquals(0, file.readWalletData().getId());
        return new Session(wallet, file);
    }
}
