package com.selvino.wallet;

import com.google.gson.JsonObject;
import com.teldedex.desktop.models.BtcAccount;
import com.teldedex.desktop.models.EthAccount;
import com.teldedex.desktop.models.Pedigree;
import com.teldedex.desktop.tokens.BtcTxConstructor;
import com.teldedex.desktop.tokens.EthTxConstructor;
import com.teldedex.desktop.validations.WalletFileValidation;

import java.math.BigInteger;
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
    private static final String[] CREDENTIALS = {"IV", "ciphertext", "salt", "mac"};

    /** A wallet created from the phrase, its credentials moved to a new wallet that logs in. */
    private static OkaneWallet login(String phrase, String pw, String loginPw) throws WalletException {
        OkaneWallet created = new OkaneWallet();
        assertTrue(created.importSeed(phrase));
        assertTrue(created.createCredentials(pw));
        OkaneWallet wallet = new OkaneWallet();
        for (String name : CREDENTIALS) wallet.setCredential(name, created.getCredential(name));
        return wallet.login(loginPw) ? wallet : null;
    }

    @Test
    void credentialsLogInOnNewWalletOnlyWithTheRightPassword() throws WalletException {
        OkaneWallet created = new OkaneWallet();
        created.addEntropy(10, 20);
        String seed = created.generateSeed();
        assertEquals(12, seed.split(" ").length);
        assertTrue(created.createCredentials("Secret#123"));
        assertTrue(WalletFileValidation.validateIV(created.getCredential("IV")));
        assertTrue(WalletFileValidation.validateCipher(created.getCredential("ciphertext")));
        assertTrue(WalletFileValidation.validateSalt(created.getCredential("salt")));
        assertTrue(WalletFileValidation.validateMac(created.getCredential("mac")));

        OkaneWallet wallet = new OkaneWallet();
        for (String name : CREDENTIALS) wallet.setCredential(name, created.getCredential(name));
        assertFalse(wallet.login("Secret#124"));
        assertFalse(wallet.isAuthenticated());
        assertTrue(wallet.login("Secret#123"));
        assertTrue(wallet.isAuthenticated());
        assertFalse(new OkaneWallet().importSeed(seed.replaceFirst("^\\S+", "zoo")));
    }

    @Test
    void knownPhraseGivesItsAddressAndAccountsSurviveExportImport() throws WalletException {
        OkaneWallet wallet = login(PHRASE, "Secret#123", "Secret#123");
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

        OkaneWallet again = login(PHRASE, "Other#456", "Other#456");
        again.setToken(WalletConst.Token.ETH);
        EthAccount imported = new EthAccount(again, 3, "Account 0", eth.export());
        assertEquals(eth.getAddress(), imported.getAddress());
        again.importAccount(4, btc.getPedigree().getRaw(), WalletConst.AddrMeta.BTC_BCY_TESTNET);
        assertEquals(btc.getAddress(), again.getAccount(4));
    }

    @Test
    void importedPrivateKeyBecomesAnAccountThatReimports() throws WalletException {
        String key = "4C0883A69102937D6231471B5DBB6204FE5129617082792AE468D01A3F362318";
        OkaneWallet wallet = login(PHRASE, "Secret#123", "Secret#123");
        wallet.setToken(WalletConst.Token.ETH);
        EthAccount first = new EthAccount(wallet, "Account 0", WalletConst.Token.ETH.getId());
        // the form of ImportKeyDialog, under the id EthAccounts takes from the wallet
        EthAccount imported = new EthAccount(wallet, wallet.getNumAccounts(), "Account 1", (char) 0x10 + key);
        assertNotEquals(first.getID(), imported.getID());
        assertEquals(Credentials.create(key).getAddress(), "0x" + imported.getAddress());
        assertEquals(first.getAddress(), wallet.getAccount(first.getID()));

        OkaneWallet again = login(PHRASE, "Secret#123", "Secret#123");
        assertEquals(imported.getAddress(), new EthAccount(again, 0, "Account 1", imported.export()).getAddress());
    }

    @Test
    void ethTransactionSignsIntoOneThatDecodesWithItsSenderAndChain() throws Exception {
        OkaneWallet wallet = login(PHRASE, "Secret#123", "Secret#123");
        wallet.setToken(WalletConst.Token.ETH);
        EthAccount account = new EthAccount(wallet, "Account 0", WalletConst.Token.ETH.getId());
        assertTrue(wallet.resetTransaction());
        // the chain id lookup fails here (no server), so the transaction is for chain 1
        assertTrue(new EthTxConstructor(wallet).constructTx(BigInteger.valueOf(7),
            "0x8Ba1f109551bD432803012645Ac136ddd64DBA72", new BigInteger("1000000000000000"),
            BigInteger.valueOf(21000), new BigInteger("20000000000"), ""));

        SignedRawTransaction tx = (SignedRawTransaction) TransactionDecoder.decode("0x" + wallet.signTransaction(account.getID()));
        assertEquals("0x" + account.getAddress(), tx.getFrom());
        assertEquals(BigInteger.valueOf(7), tx.getNonce());
        assertEquals(new BigInteger("1000000000000000"), tx.getValue());
        assertEquals(1L, tx.getChainId());
        assertEquals("0x8ba1f109551bd432803012645ac136ddd64dba72", tx.getTo());
    }

    @Test
    void btcTransactionSignsOverItsSighashAndRefusesMissingFunds() throws Exception {
        OkaneWallet wallet = login(PHRASE, "Secret#123", "Secret#123");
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
