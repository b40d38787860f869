package com.selvino.wallet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldedex.desktop.files.walletfile.WalletFile_v20220801;
import com.teldedex.desktop.models.BtcAccounts;
import com.teldedex.desktop.models.EthAccount;
import com.teldedex.desktop.models.EthAccounts;
import com.teldedex.desktop.models.Pedigree;
import com.teldedex.desktop.validations.WalletFileValidation;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.web3j.crypto.Credentials;

/**
 * What the Wallet page's accounts (J8, J14) rest on beyond the page: an account imported into a
 * local wallet is kept in its wallet file under a free id and comes back, with its address, at the
 * next login (as WalletController.loadAccounts loads it), and a BTC account's new name is saved there.
 */
class OkaneWalletTest {
    private static final String KEY = "4C0883A69102937D6231471B5DBB6204FE5129617082792AE468D01A3F362318";

    @TempDir
    Path dir;

    @Test
    void accountsKeptInTheWalletFileComeBackAtTheNextLogin() throws Exception {
        OkaneWallet created = new OkaneWallet();
        assertFalse(created.generateSeed().isEmpty());
        assertTrue(created.createCredentials("Secret#123"));
        WalletFile_v20220801 file = new WalletFile_v20220801();
        file.setup(dir.toString(), "w.owf");
        file.setIV(created.getCredential("IV"));
        file.setCipherText(created.getCredential("ciphertext"));
        file.setSalt(created.getCredential("salt"));
        file.setMac(created.getCredential("mac"));
        file.setVersion(WalletFileValidation.FILE_VERSION_LIST.get(WalletFileValidation.FILE_VERSION_LIST.size() - 1));
        file.enterEula();
        file.createWalletFile("Testnet");

        OkaneWallet wallet = new OkaneWallet();
        EthAccounts accounts = new EthAccounts(wallet, login(wallet));
        EthAccount first = accounts.generateAccount("Account 0");
        // the form ImportKeyDialog passes: the token id as one char, then the key
        EthAccount imported = accounts.importAccount("Account 1", (char) WalletConst.Token.ETH.getId() + KEY);
        assertNotEquals(first.getID(), imported.getID());
        assertEquals(Credentials.create(KEY).getAddress(), "0x" + imported.getAddress());

        OkaneWallet again = new OkaneWallet();
        WalletFile_v20220801 reread = login(again);
        EthAccounts reloaded = new EthAccounts(again, reread);
        for (EthAccount account : new EthAccount[] {first, imported}) {
            assertEquals(WalletConst.Token.ETH, new Pedigree(reread.getAcctPedigree(account.getID())).getTokenId());
            assertEquals(account.getAddress(), reloaded.loadAccount(account.getID()));
            assertEquals(account.getAddress(), again.getAccount(account.getID()));
        }

        again.setToken(WalletConst.Token.BTC);
        BtcAccounts btc = new BtcAccounts(again, reread, reread.getNetwork());
        int id = btc.generateAccount("Spare").getId();
        btc.setName(id, "Savings");
        assertEquals("Savings", login(new OkaneWallet()).getAcctName(id));
    }

    /** Opens the wallet file with the wallet as LocalWalletLogin does. */
    private WalletFile_v20220801 login(OkaneWallet wallet) throws Exception {
        WalletFile_v20220801 file = new WalletFile_v20220801();
        file.setup(dir.toString(), "w.owf");
        wallet.setCredential("IV", file.getIV());
        wallet.setCredential("ciphertext", file.getCipherText());
        wallet.setCredential("salt", file.getSalt());
        wallet.setCredential("mac", file.getMac());
        assertTrue(wallet.login("Secret#123"));
        file.initWalletFileSecurity(wallet);
        file.initFirstLoginCheck();
        assertEquals(0, file.readWalletData().getId());
        return file;
    }
}
