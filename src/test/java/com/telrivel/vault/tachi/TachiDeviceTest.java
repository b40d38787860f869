package com.telrivel.vault.tachi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import java.util.concurrent.TimeUnit;

import javax.xml.bind.DatatypeConverter;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.bitcoinj.core.Base58;
import org.web3j.crypto.SignedRawTransaction;
import org.web3j.crypto.TransactionDecoder;

/**
 * The hardware wallet jobs through DeviceHID, TachiWLT and TachiDFU, against the stand-in device
 * selected the way the desktop selects it (telrivel.device), with older firmware on it.
 */
class TachiDeviceTest {
    @TempDir
    static Path home;

    private DeviceHID device;

    @BeforeAll
    static void selectStandIn() {
        System.setProperty("stubs.vault.state", home.resolve("vault.json").toString());
        System.setProperty("stubs.vault.oldFirmware", "true");
        System.setProperty("telrivel.device", "stubs.vault.StandInDevice");
    }

    /** As the search view does it: disconnect, discover, connect. */
    @BeforeEach
    void search() {
        device = DeviceHID.create(true);
        device.disconnect();
        device.discover();
        assertTrue(device.isDeviceAvailable());
        assertTrue(device.connect());
    }

    @Test
    void searchFindsTheDeviceAndReadsItsSerial() throws Exception {
        assertEquals(device.getSerial(), new TachiWLT(device).getSerial());
    }

    @Test
    void generatedAccountSurvivesExportAndImport() throws Exception {
        TachiWLT wlt = new TachiWLT(device);
        assertTrue(wlt.setToken(WalletConst.Token.ETH));
        int id = wlt.generateAccount(5, WalletConst.AddrMeta.ETH_DEFAULT);
        String address = wlt.getAccount(id);
        String pedigree = wlt.exportAccount(id);
        assertEquals(WalletConst.Token.ETH, new Pedigree(pedigree).getTokenId());

        assertTrue(wlt.importAccount(200, pedigree, WalletConst.AddrMeta.ETH_DEFAULT));
        assertEquals(address, wlt.getAccount(200));
        assertEquals(pedigree, wlt.exportAccount(200));
        // ids from 128 up keep their value
        assertEquals(201, wlt.generateAccount(5, WalletConst.AddrMeta.ETH_DEFAULT));
    }

    @Test
    void transactionSignedOnTheDeviceVerifies() throws Exception {
        TachiWLT wlt = new TachiWLT(device);
        assertTrue(wlt.setToken(WalletConst.Token.ETH));
        int id = wlt.generateAccount(5, WalletConst.AddrMeta.ETH_DEFAULT);
        BigInteger value = BigInteger.TEN.pow(15);
        assertTrue(wlt.resetTransaction());
        // the chain id lookup goes to a closed port, so the transaction is for chain 1
        try (ServerSocket socket = new ServerSocket(0)) {
            EthService.setURL("http://127.0.0.1:" + socket.getLocalPort() + "/");
        }
        assertTrue(new EthTxConstructor(wlt).constructTx(BigInteger.ONE, "0x" + "22".repeat(20), value,
                BigInteger.valueOf(21000), BigInteger.valueOf(20_000_000_000L), ""));

        SignedRawTransaction tx = (SignedRawTransaction) TransactionDecoder.decode(wlt.signTransaction(id));
        assertEquals("0x" + wlt.getAccount(id), tx.getFrom());
        assertEquals(value, tx.getValue());
    }

    @Test
    void deviceErrorSurfacesAsItsMessage() throws Exception {
        TachiWLT wlt = new TachiWLT(device);
        assertTrue(wlt.setToken(WalletConst.Token.BTC));
        int id = wlt.generateAccount(5, WalletConst.AddrMeta.BTC_MAINNET);
        String address = wlt.getAccount(id);
        byte[] hash = Arrays.copyOfRange(Base58.decode(address), 1, 21);
        JsonObject utxo = new JsonObject();
        utxo.addProperty("tx_hash", "ab".repeat(32));
        utxo.addProperty("index", 0);
        utxo.addProperty("value", 1000);
        utxo.addProperty("script", "76a914" + DatatypeConverter.printHexBinary(hash).toLowerCase() + "88ac");
        assertTrue(wlt.resetTransaction());
        assertTrue(new BtcTxConstructor(wlt).constructTx(new ArrayList<>(List.of(utxo)),
                new ArrayList<>(List.of(address)), new ArrayList<>(List.of(5000L))));

        WalletException e = assertThrows(WalletException.class, () -> wlt.signTransaction(id));
        assertEquals("Insufficient funds", e.getMessage());
    }

    @Test
    void firmwareUpgradeSendsBothFilesAndCompletes() throws Exception {
        TachiWLT wlt = new TachiWLT(device);
        assertTrue(wlt.updateAvailable());
        wlt.reqDFU();
        assertTrue(device.waitForDisconnect(3000));
        while (!device.isDeviceAvailable()) {
            TimeUnit.MILLISECONDS.sleep(100);
            device.discover();
        }
        device.connect();

        TachiDFU dfu = new TachiDFU(device);
        assertTrue(dfu.sendTSP(1000));
        assertEquals(TachiDFUConst.STATE.GENEALOGY_RECV, dfu.getState());
        assertTrue(dfu.sendGenealogy("prod", TachiDFUConst.LATEST_FW_VER));
        do {
            assertTrue(dfu.sendTSP(1000));
        } while (dfu.getState() == TachiDFUConst.STATE.TUP);
        assertTrue(dfu.sendApplication("prod", TachiDFUConst.LATEST_FW_VER));
        assertTrue(dfu.sendTSP(1000));
        assertEquals(TachiDFUConst.STATE.APP_COMPLETE, dfu.getState());
        dfu.destroy();

        search();
        assertFalse(new TachiWLT(device).updateAvailable());
    }
}
