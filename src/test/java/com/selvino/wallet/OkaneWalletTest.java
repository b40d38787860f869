package com.selvino.wallet;

import com.selvino.wallet.TestWallets.Session;
import com.teldedex.desktop.controller.WalletFileManager;
import com.google.gson.JsonObject;
import com.teldedex.desktop.api.zazen.EthService;
import com.teldedex.desktop.models.BtcAccount;
import com.teldedex.desktop.files.walletfile.WalletFile_v20220801;
import com.teldedex.desktop.models.EthAccount;
import com.teldedex.desktop.models.EthAccounts;
import com.teldedex.desktop.models.Pedigree;
import com.teldedex.desktop.tokens.BtcTxConstructor;
import com.teldedex.desktop.tokens.EthTxConstructor;

import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bitcoinj.core.Base58;
import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.TransactionInput;
import org.bitcoinj.crypto.TransactionSignature;
import org.bitcoinj.params.MainNetParams;
import org.bitcoinj.script.Script;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.web3j.crypto.Credentials;
import org.web3j.crypto.SignedRawTransaction;
import org.web3j.crypto.TransactionDecoder;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The local wallet (OkaneWallet over the wallet library stand-in) through the classes that call it.
 */
class OkaneWalletTest {

    private static final String PHRASE = "abandon abandon abandon abandon abandon abandon abandon abandon "
                                         + "abandon abandon abandon about";

    @TempDir
    Path dir;

    private WalletFile_v20220801 create(String phrase, String pw) throws Exception {
        return TestWallets.create(dir, "w" + System.nanoTime() + ".owf", phrase, pw);
    }

    private static Session login(WalletFile_v20220801 created, String pw) throws Exception {
        return TestWallets.login(created, pw);
    }

    private OkaneWallet login(String phrase) throws Exception {
        return login(create(phrase, "Secret#123"), "Secret#123").wallet();
    }

    @Test
    void walletFileOfANewWalletLogsInOnlyWithTheRightPassword() throws Exception {
        WalletFile_v20220801 file = create(null, "Secret#123");
        assertNull(login(file, "Secret#124"));
        assertTrue(login(file, "Secret#123").wallet().isAuthenticated());
        assertFalse(new OkaneWallet().importSeed(PHRASE.replace("about", "abandon")));
    }

    @Test
    void walletFileAddedByBrowsingIsLeftAsWritten() throws Exception {
        WalletFile_v20220801 file = create(null, "Secret#123");
        Path owf = dir.resolve(file.walletFilename);
        String written = Files.readString(owf);
        System.setProperty("user.home", dir.toString());
        new WalletFileManager().addExistingWalletFile(file.walletFilename, file.walletPath);
        assertEquals(written, Files.readString(owf));
    }

    @Test
    void knownPhraseGivesItsAddressAndAccountsSurviveExportImport() throws Exception {
        OkaneWallet wallet = login(PHRASE);
        wallet.setToken(WalletConst.Token.ETH);
        EthAccount eth = new EthAccount(wallet, "Account 0", WalletConst.Token.ETH.getId());
        // m/44'/60'/0'/0 of the BIP39 test phrase
        assertEquals("b8fd42000d00202dcbcf5e18d6640d656345fd6a", eth.getAddress());
        Pedigree pedigree = new Pedigree(eth.export());
        assertEquals(88, pedigree.getRaw().length());
        assertEquals(WalletConst.Token.ETH, pedigree.getTokenId());
        assertFalse(pedigree.isDeprecated());

        wallet.setToken(WalletConst.Token.BTC);
        BtcAccount btc = new BtcAccount(wallet, null, "BTC 0", Integer.MIN_VALUE, WalletConst.AddrMeta.BTC_BCY_TESTNET);
        assertNotEquals(eth.getID(), btc.getId());
        assertEquals(0x1B, Base58.decodeChecked(btc.getAddress())[0]);

        OkaneWallet again = login(PHRASE);
        again.setToken(WalletConst.Token.ETH);
        EthAccount imported = new EthAccount(again, 3, "Account 0", eth.export());
        assertEquals(eth.getAddress(), imported.getAddress());
        again.importAccount(4, btc.getPedigree().getRaw(), WalletConst.AddrMeta.BTC_BCY_TESTNET);
        assertEquals(btc.getAddress(), again.getAccount(4));
    }

    @Test
    void importedPrivateKeyTakesAFreeIdAndReloadsFromTheFile() throws Exception {
        String key = "4C0883A69102937D6231471B5DBB6204FE5129617082792AE468D01A3F362318";
        WalletFile_v20220801 created = create(PHRASE, "Secret#123");
        Session session = login(created, "Secret#123");
        EthAccounts accounts = new EthAccounts(session.wallet(), session.file());
        EthAccount first = accounts.generateAccount("Account 0");
        // the form ImportKeyDialog passes
        EthAccount imported = accounts.importAccount("Account 1", (char) WalletConst.Token.ETH.getId() + key);
        assertNotEquals(first.getID(), imported.getID());
        assertEquals(Credentials.create(key).getAddress(), "0x" + imported.getAddress());

        Session again = login(created, "Secret#123");
        EthAccounts reloaded = new EthAccounts(again.wallet(), again.file());
        assertEquals(first.getAddress(), reloaded.loadAccount(first.getID()));
        assertEquals(imported.getAddress(), reloaded.loadAccount(imported.getID()));
        assertEquals(imported.getAddress(), again.wallet().getAccount(imported.getID()));
        assertEquals(first.getAddress(), again.wallet().getAccount(first.getID()));
    }

    @Test
    void ethTransactionSignsIntoOneThatDecodesWithItsSenderAndChain() throws Exception {
        OkaneWallet wallet = login(PHRASE);
        wallet.setToken(WalletConst.Token.ETH);
        EthAccount account = new EthAccount(wallet, "Account 0", WalletConst.Token.ETH.getId());
        assertTrue(wallet.resetTransaction());
        // the chain id lookup goes to a closed port, so the transaction is for chain 1
        String url = EthService.ZAZEN_ETH_BASE_URL;
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) { closedPort = socket.getLocalPort(); }
        EthService.setURL("http://127.0.0.1:" + closedPort + "/");
        try {
            assertTrue(new EthTxConstructor(wallet).constructTx(BigInteger.valueOf(7),
                "0x8Ba1f109551bD432803012645Ac136ddd64DBA72", new BigInteger("1000000000000000"),
                BigInteger.valueOf(21000), new BigInteger("20000000000"), ""));
        } finally {
            EthService.setURL(url);
        }

        SignedRawTransaction tx = (SignedRawTransaction) TransactionDecoder.decode("0x" + wallet.signTransaction(account.getID()));
        assertEquals("0x" + account.getAddress(), tx.getFrom());
        assertEquals(BigInteger.valueOf(7), tx.getNonce());
        assertEquals(new BigInteger("1000000000000000"), tx.getValue());
        assertEquals(1L, tx.getChainId());
        assertEquals("0x8ba1f109551bd432803012645ac136ddd64dba72", tx.getTo());
    }

    @Test
    void btcTransactionSignsOverItsSighashAndRefusesMissingFunds() throws Exception {
        OkaneWallet wallet = login(PHRASE);
        wallet.setToken(WalletConst.Token.BTC);
        BtcAccount from = new BtcAccount(wallet, null, "BTC 0", Integer.MIN_VALUE, WalletConst.AddrMeta.BTC_BCY_TESTNET);
        BtcAccount to = new BtcAccount(wallet, null, "BTC 1", Integer.MIN_VALUE + 1, WalletConst.AddrMeta.BTC_BCY_TESTNET);
        String script = "76a914" + Hex.toHexString(Base58.decodeChecked(from.getAddress()), 1, 20) + "88ac";
        ArrayList<JsonObject> utxos = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            JsonObject utxo = new JsonObject();
            utxo.addProperty("tx_hash", "0" + i + "a1b2c3d4e5f60718293a4b5c6d7e8f90a1b2c3d4e5f60718293a4b5c6d7e8f");
            utxo.addProperty("index", i + 1);
            utxo.addProperty("script", script);
            utxo.addProperty("value", 30000L);
            utxos.add(utxo);
        }
        BtcTxConstructor constructor = new BtcTxConstructor(wallet);
        ArrayList<String> receivers = new ArrayList<>(List.of(to.getAddress(), from.getAddress()));
        assertTrue(constructor.constructTx(utxos, receivers, new ArrayList<>(List.of(45000L, 14000L))));

        Transaction tx = new Transaction(MainNetParams.get(), Hex.decode(wallet.signTransaction(from.getId())));
        assertEquals(2, tx.getInputs().size());
        assertEquals(45000L, tx.getOutput(0).getValue().value);
        for (TransactionInput input : tx.getInputs()) {
            int i = input.getIndex();
            assertEquals(utxos.get(i).get("tx_hash").getAsString(), input.getOutpoint().getHash().toString());
            assertEquals(i + 1, input.getOutpoint().getIndex());
            byte[] sig = input.getScriptSig().getChunks().get(0).data;
            ECKey key = ECKey.fromPublicOnly(input.getScriptSig().getChunks().get(1).data);
            assertTrue(key.verify(tx.hashForSignature(i, new Script(Hex.decode(script)), Transaction.SigHash.ALL, false),
                TransactionSignature.decodeFromBitcoin(sig, true, true)));
        }

        assertTrue(constructor.constructTx(utxos, receivers, new ArrayList<>(List.of(50000L, 10001L))));
        WalletException e = assertThrows(WalletException.class, () -> wallet.signTransaction(from.getId()));
        assertEquals("Insufficient funds", e.getMessage());
    }
}
