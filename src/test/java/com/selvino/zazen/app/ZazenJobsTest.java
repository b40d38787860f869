package com.selvino.zazen.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selvino.wallet.OkaneWallet;
import com.selvino.wallet.WalletConst;
import com.selvino.zazen.api.BtcAPI;
import com.selvino.zazen.api.RestAPI;
import com.selvino.zazen.cache.AddrCacheBcy;
import com.selvino.zazen.sync.SyncNode;
import com.selvino.zazen.utils.ApiValidation;
import com.selvino.zazen.utils.Config;
import com.selvino.zazen.utils.TokenConst;
import com.teldedex.desktop.api.zazen.ERC20Service;
import com.teldedex.desktop.api.zazen.EthService;
import com.teldedex.desktop.models.BtcAccount;
import com.teldedex.desktop.models.EthAccount;
import com.teldedex.desktop.tokens.BtcTxConstructor;
import com.teldedex.desktop.tokens.EthTxConstructor;

import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import spark.Spark;
import stubs.chain.ChainServer;
import stubs.chain.Ledger;

/**
 * Jobs Z1-Z8 through Zazen's client helpers and its RestAPI, against the chain stand-in on a free
 * port (blocks mined by the test). The sync loop's steps are driven with SyncNode.execute() instead
 * of the agent's 40 s sleep; the server's files go to a temp folder. The tests run in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ZazenJobsTest {

    private static final String ETH_WEI = "3000000000000000000";
    private static final String OTHER_ETH = "0x000000000000000000000000000000000000dead";
    private static ChainServer chain;
    private static Ledger.Chain testnet;
    private static Path dir;
    private static int port;
    private static SyncNode node;
    private static RestAPI restAPI;
    private static OkaneWallet wallet;
    private static EthAccount eth;
    private static BtcAccount btc;
    private static BtcAccount btc2;

    @BeforeAll
    static void startChainAndServer() throws Exception {
        chain = new ChainServer(new Ledger(0), freePort());
        testnet = chain.ledger().chain("testnet");
        port = freePort();
        dir = Files.createTempDirectory("zazen");
        setup("testnet");
        // as Zazen's constructor and SyncAgent join them; the agent's first pass boots the node
        node = new SyncNode(dir + "/", "okane-zazen");
        restAPI = new RestAPI(node);
        restAPI.startService();
        Spark.awaitInitialization();
        node.execute();

        // accounts of the wallet library stand-in; the desktop's chain API gives the signer its chain id
        EthService.setURL("http://127.0.0.1:" + chain.port() + "/testnet/eth/v2/eth/");
        ERC20Service.setURL("http://127.0.0.1:" + chain.port() + "/testnet/eth/v2/erc20/");
        wallet = new OkaneWallet();
        assertTrue(wallet.importSeed("abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about"));
        assertTrue(wallet.createCredentials("Passw0rd~1") && wallet.login("Passw0rd~1"));
        wallet.setToken(WalletConst.Token.ETH);
        eth = new EthAccount(wallet, "ETH 0", WalletConst.Token.ETH.getId());
        wallet.setToken(WalletConst.Token.BTC);
        btc = new BtcAccount(wallet, null, "BTC 0", Integer.MIN_VALUE, WalletConst.AddrMeta.BTC_BCY_TESTNET);
        btc2 = new BtcAccount(wallet, null, "BTC 1", Integer.MIN_VALUE + 1, WalletConst.AddrMeta.BTC_BCY_TESTNET);
    }

    /** Writes the .env for the stand-in and reads it as Zazen.main does. */
    private static void setup(String network) throws Exception {
        String upstream = "http://127.0.0.1:" + chain.port();
        Files.writeString(dir.resolve(".env"), "{\"API_PORT\":\"" + port + "\",\"API_TOKEN\":\"\",\"NETWORK\":\"" + network
                + "\",\"API_URL\":\"http://127.0.0.1\",\"ETH_RPC_URL\":\"" + upstream + "/rpc/" + network
                + "\",\"BCY_API_URL\":\"" + upstream + "/v1/\",\"RATES_API_URL\":\"" + upstream + "/v1/exchangerate/\"}");
        Config.setupServer(dir + "/");
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static String body(String route) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/zazen" + route)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    private static JsonObject data(JsonObject reply) {
        return reply.getAsJsonObject("data");
    }

    @Test
    @Order(1)
    void z2z3z7AddressesAreTrackedFundedAndSynced() throws Exception {
        assertTrue(Zazen.addAddress(btc.getAddress(), "BTC"));
        assertTrue(Zazen.addAddress("0x" + eth.getAddress(), "ETH"));
        assertTrue(Zazen.loadAddress(btc2.getAddress(), "BTC"));
        assertEquals(3, Zazen.getAddrList().size());
        assertEquals("[\"" + btc.getAddress() + "\",\"" + eth.getAddress() + "\",\"" + btc2.getAddress() + "\"]", body("/addresses"));

        String btcRef = Zazen.fundAddress(btc.getAddress(), "500000", "BTC").get("tx_ref").getAsString();
        assertTrue(Zazen.fundAddress(eth.getAddress(), ETH_WEI, "eth").has("tx_ref"));
        testnet.mine();
        node.execute();
        node.execute();

        JsonObject btcBalance = Zazen.getBalance(btc.getAddress());
        assertEquals(500000, btcBalance.get("final_balance").getAsLong());
        assertEquals(1, btcBalance.get("n_tx").getAsInt());
        assertEquals(btcRef, Zazen.getTxn(btc.getAddress()).getAsJsonArray("txs").get(0).getAsJsonObject().get("hash").getAsString());
        assertEquals(ETH_WEI, Zazen.getBalance("0x" + eth.getAddress()).get("balance").getAsString());
        assertEquals("Address not found.", Zazen.getBalance(OTHER_ETH).get("Error").getAsString());
    }

    @Test
    @Order(2)
    void z4NonceGasAndChainIdComeFromTheNode() throws Exception {
        assertEquals(0, data(Zazen.getNonce(eth.getAddress())).get("nonce").getAsInt());
        JsonObject prices = data(Zazen.getGasPrice());
        assertEquals(testnet.gasPrices()[1], prices.get("gas_price_low").getAsBigInteger());
        assertTrue(prices.get("gas_price_average").getAsBigInteger().compareTo(prices.get("gas_price_high").getAsBigInteger()) < 0);
        assertEquals("21000", data(Zazen.getGasLimit("0x" + eth.getAddress(), OTHER_ETH, "1000", "0x")).get("gas_limit").getAsString());
        assertFalse(Zazen.getGasLimit("0x" + eth.getAddress(), OTHER_ETH, ETH_WEI + "0", "0x").get("status").getAsBoolean());
        assertEquals(testnet.chainId, data(Zazen.getChainId()).get("chain_id").getAsLong());
    }

    @Test
    @Order(3)
    void z5TransactionsSignedByTheWalletArePushedAndSynced() throws Exception {
        wallet.setToken(WalletConst.Token.ETH);
        assertTrue(wallet.resetTransaction());
        BigInteger gasPrice = data(Zazen.getGasPrice()).get("gas_price_average").getAsBigInteger();
        assertTrue(new EthTxConstructor(wallet).constructTx(BigInteger.ZERO, OTHER_ETH, BigInteger.TEN.pow(18), BigInteger.valueOf(21000), gasPrice, ""));
        String ethTx = wallet.signTransaction(eth.getID());
        assertTrue(Zazen.pushTx(eth.getAddress(), ethTx).get("tx").getAsString().startsWith("0x"));

        // spends the faucet output that Zazen cached
        JsonObject funding = Zazen.getTxn(btc.getAddress()).getAsJsonArray("txs").get(0).getAsJsonObject();
        JsonObject output = funding.getAsJsonArray("outputs").get(0).getAsJsonObject();
        JsonObject utxo = new JsonObject();
        utxo.add("tx_hash", funding.get("hash"));
        utxo.addProperty("index", 0);
        utxo.add("script", output.get("script"));
        utxo.add("value", output.get("value"));
        wallet.setToken(WalletConst.Token.BTC);
        assertTrue(wallet.resetTransaction());
        assertTrue(new BtcTxConstructor(wallet).constructTx(new ArrayList<>(List.of(utxo)),
                new ArrayList<>(List.of(btc2.getAddress(), btc.getAddress())), new ArrayList<>(List.of(200000L, 290000L))));
        JsonObject pushed = Zazen.pushTx(btc.getAddress(), wallet.signTransaction(btc.getId())).getAsJsonObject("tx");
        assertEquals(10000, pushed.get("fees").getAsLong());

        testnet.mine();
        node.execute();
        node.execute();
        assertEquals(1, data(Zazen.getNonce(eth.getAddress())).get("nonce").getAsInt());
        assertEquals(1, Zazen.getBalance(eth.getAddress()).get("nonce").getAsInt());
        assertEquals(290000, Zazen.getBalance(btc.getAddress()).get("final_balance").getAsLong());
        assertEquals(pushed.get("hash"), Zazen.getTxn(btc.getAddress()).getAsJsonArray("txs").get(0).getAsJsonObject().get("hash"));
    }

    @Test
    @Order(4)
    void z6FeesRatesAndSeriesComeFromTheCaches() throws Exception {
        JsonObject fees = Zazen.getFees();
        assertEquals(testnet.btcFeesPerKb()[2], fees.get("btc_fee_per_kb_high").getAsLong());
        assertEquals(testnet.gasPrices()[0], fees.get("eth_gas_price_low").getAsBigInteger());
        JsonObject rates = Zazen.getRates();
        assertEquals(chain.ledger().rates().price("ETH", LocalDate.now()), rates.getAsJsonObject("eth_rates").get("rate").getAsBigDecimal());
        JsonArray series = Zazen.getRatesTimeSeries().getAsJsonArray("btc_rate_time_series");
        assertEquals(99, series.size());
        JsonObject month = data(Zazen.getRatesTimeSeriesMonthEth());
        assertTrue(month.getAsJsonObject("series").size() >= 23);
        assertTrue(month.get("min").getAsBigDecimal().compareTo(month.get("max").getAsBigDecimal()) < 0);
        JsonObject weekly = data(JsonParser.parseString(body("/ratesTimeSeries/btc")).getAsJsonObject());
        String lastClose = series.get(98).getAsJsonObject().get("time_close").getAsString().substring(0, 10);
        assertEquals(series.get(98).getAsJsonObject().get("rate_close").getAsBigDecimal(), weekly.getAsJsonObject("series").get(lastClose).getAsBigDecimal());
    }

    @Test
    @Order(5)
    void networkSelectsTheChainSoMainnetIsNotFunded() throws Exception {
        setup("mainnet");
        try {
            assertEquals("Mainnet address cannot be funded", Zazen.fundAddress(btc.getAddress(), "1000", "BTC").get("error").getAsString());
            assertEquals("BTC.main", JsonParser.parseString(EntityUtils.toString(BtcAPI.getFees().getEntity())).getAsJsonObject().get("name").getAsString());
        } finally {
            setup("testnet");
        }
    }

    @Test
    @Order(6)
    void ethSyncTellsNoUnconfirmedTxAndKeepsStoredDetails() throws Exception {
        AddrCacheBcy cache = new AddrCacheBcy(eth.getAddress(), dir + "/bcy", TokenConst.TokenID.ETH.getId());
        assertTrue(cache.sync());
        JsonObject details = cache.getTxns().getAsJsonArray("txs").get(1).getAsJsonObject().getAsJsonObject("tx_details");
        assertEquals(eth.getAddress(), details.getAsJsonArray("addresses").get(1).getAsString());

        testnet.fundEth(eth.getAddress(), BigInteger.ONE);
        testnet.mine();
        assertTrue(cache.sync());
        JsonArray txs = cache.getTxns().getAsJsonArray("txs");
        assertEquals(3, txs.size());
        assertEquals(details, txs.get(2).getAsJsonObject().get("tx_details"));
        assertEquals("ab0xcd", ApiValidation.prefixApi("0xab0xcd"));
    }

    @Test
    @Order(7)
    void z1StopClearsTheRunningFlagSoTheAgentCanRestartIt() throws Exception {
        Zazen.stop();
        assertFalse(restAPI.isRunning());
    }
}
