/*
 * Drives TachiWLT over a DeviceHID that is connected afresh before each test. Before that,
 * class-wide system properties point the user home and a state file into a JUnit temporary
 * directory and set the device class property. One test generates an ETH account, exports it as a
 * pedigree and imports it under id 200. The other builds an ETH transfer with EthTxConstructor and
 * a BTC spend with BtcTxConstructor on the same wallet, then signs both. Each flow selects a token
 * with setToken before generating an account, and each send calls resetTransaction before its
 * constructor and signTransaction after it.
 */
package com.telrivel.vault.tachi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.selvino.wallet.WalletConst;
import com.selvino.wallet.WalletException;
import com.teldedex.desktop.api.zazen.EthService;
import com.teldedex.desktop.models.Pedigree;
import com.teldedex.desktop.tokens.BtcTxConstructor;
import com.teldedex.desktop.tokens.EthTxConstructor;
import com.telrivel.vault.core.DeviceHID;

import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

import org.bitcoinj.core.Base58;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.web3j.crypto.SignedRawTransaction;
import org.web3j.crypto.TransactionDecoder;

/**
 * What the main window's accounts and sends (J8, J11, J12 through the device) ask of TachiWLT, against
 * the stand-in device; the hardware controller tests cover search, login, creation and upgrade.
 */
class TachiDeviceTest {
    @TempDir
    static Path home;

    private TachiWLT wlt;

    @BeforeAll
    static void selectStandIn() {
        System.setProperty("user.home", home.toString());
        System.setProperty("stubs.vault.state", home.resolve("vault.json").toString());
        System.setProperty("telrivel.device", "stubs.vault.StandInDevice");
    }

    @BeforeEach
    void connect() {
        // Each test gets a new device and wallet, and connect must report success before TachiWLT
        // wraps the device.
        DeviceHID device = DeviceHID.create(true);
        assertTrue(device.connect());
        wlt = new TachiWLT(device);
    }

    /** Account ids are 4 bytes from the device: ids from 128 up keep their value (once read as signed). */
    @Test
    void accountsKeepIdsFrom128UpAndSurviveExportAndImport() throws Exception {
        assertTrue(wlt.setToken(WalletConst.Token.ETH));
        int id = wlt.generateAccount(5, WalletConst.AddrMeta.ETH_DEFAULT);
        String address = wlt.getAccount(id);
        String pedigree = wlt.exportAccount(id);
        // The exported pedigree string parses with Pedigree and names ETH, the token selected
        // before generating, as its token.
        assertEquals(WalletConst.Token.ETH, new Pedigree(pedigree).getTokenId());

        // 200 is above 127, the largest value a signed byte holds. Getting the same address back
        // from getAccount(200) shows that both the id and the exported account survived the round
        // trip.
        assertTrue(wlt.importAccount(200, pedigree, WalletConst.AddrMeta.ETH_DEFAULT));
        assertEquals(address, wlt.getAccount(200));
        // The next generated id is expected to be 201, one past the imported 200, so generation
        // continues above imported ids.
        assertEquals(201, wlt.generateAccount(5, WalletConst.AddrMeta.ETH_DEFAULT));
    }

    /** A transaction signed on the device verifies; a refusal by the device arrives as its message. */
    @Test
    void deviceSignsTransactionsAndItsRefusalReachesTheCaller() throws Exception {
        assertTrue(wlt.setToken(WalletConst.Token.ETH));
        int eth = wlt.generateAccount(5, WalletConst.AddrMeta.ETH_DEFAULT);
        BigInteger value = BigInteger.TEN.pow(15);
        assertTrue(wlt.resetTransaction());
        // the chain id lookup goes to a closed port, so the transaction is for chain 1
        try (ServerSocket socket = new ServerSocket(0)) {
            EthService.setURL("http://127.0.0.1:" + socket.getLocalPort() + "/");
        }
        assertTrue(new EthTxConstructor(wlt).constructTx(BigInteger.ONE, "0x" + "22".repeat(20), value,
                BigInteger.valueOf(21000), BigInteger.valueOf(20_000_000_000L), ""));
        // web3j decodes to SignedRawTransaction only when the hex carries a signature, so the cast
        // also checks that signTransaction returned a signed transaction.
        SignedRawTransaction tx = (SignedRawTransaction) TransactionDecoder.decode(wlt.signTransaction(eth));
        // getFrom recovers the sender from the signature as lowercase hex with 0x, so this passes
        // only if the device signed with this account's key and getAccount returns the address
        // without the prefix.
        assertEquals("0x" + wlt.getAccount(eth), tx.getFrom());
        assertEquals(value, tx.getValue());

        assertTrue(wlt.setToken(WalletConst.Token.BTC));
        int btc = wlt.generateAccount(5, WalletConst.AddrMeta.BTC_MAINNET);
        String address = wlt.getAccount(btc);
        // A Base58 P2PKH address decodes to one version byte, the 20-byte public key hash and a
        // 4-byte checksum, so bytes 1 to 20 are the hash.
        byte[] hash = Arrays.copyOfRange(Base58.decode(address), 1, 21);
        JsonObject utxo = new JsonObject();
        utxo.addProperty("tx_hash", "ab".repeat(32));
        utxo.addProperty("index", 0);
        utxo.addProperty("value", 1000);
        // This is a pay-to-public-key-hash script (OP_DUP OP_HASH160, push 20 bytes, the hash,
        // OP_EQUALVERIFY OP_CHECKSIG) paying this account. printHexBinary gives upper case, which
        // is lowered to match the rest of the script.
        utxo.addProperty("script", "76a914" + DatatypeConverter.printHexBinary(hash).toLowerCase() + "88ac");
        assertTrue(wlt.resetTransaction());
        // The spend of 5000 is drawn from a single output worth 1000. The constructor accepts it,
        // and only the device refuses when asked to sign.
        assertTrue(new BtcTxConstructor(wlt).constructTx(new ArrayList<>(List.of(utxo)),
                new ArrayList<>(List.of(address)), new ArrayList<>(List.of(5000L))));
        WalletException e = assertThrows(WalletException.class, () -> wlt.signTransaction(btc));
        assertEquals("Insufficient funds", e.getMessage());
    }
}
