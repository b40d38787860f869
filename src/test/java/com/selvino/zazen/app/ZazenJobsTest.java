package com.selvino.zazen.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selvino.wallet.OkaneWallet;
import com.selvino.wallet.WalletConst;
import com.selvino.zazen.cache.AddrCacheBcy;
import com.selvino.zazen.sync.SyncAgent;
import com.selvino.zazen.utils.ApiUtils;
import com.selvino.zazen.utils.Config;
import com.selvino.zazen.utils.Constants;
import com.selvino.zazen.utils.TokenConst;
import com.teldedex.desktop.api.zazen.ERC20Service;
import com.teldedex.desktop.api.zazen.EthService;
import com.teldedex.desktop.models.BtcAccount;
import com.teldedex.desktop.models.EthAccount;
import com.teldedex.desktop.tokens.BtcTxConstructor;
import com.teldedex.desktop.tokens.EthTxConstructor;

import java.io.IOException;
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
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import spark.Spark;
import stubs.chain.ChainServer;
import stubs.chain.Ledger;

/**
 * Jobs Z1-Z8: the server is started as Zazen.main starts it (.env read by Config, new Zazen,
 * start) on a temp folder, against the chain stand-in on a free port; the test mines the blocks.
 * The agent sleeps 40 s after each pass and goes on when woken, so a step wakes it. Ordered.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ZazenJobsTest {

    /**
     * Three ether in wei, 3 × 10^18: the ETH funding amount and the expected synced balance.
     */
    private static final String ETH_WEI = "3000000000000000000";
    /**
     * Never registered with the server: it serves as the untracked address, the ETH recipient and
     * the rejected DOGE entry.
     */
    private static final String OTHER_ETH = "0x000000000000000000000000000000000000dead";
    /**
     * Added without funds, so it only shows up in the address list.
     */
    private static final String BECH = "tb1q0xw508d6qejxtdg4y5r3zarvary0c5xw7kxpjzsx";
    /**
     * Static fields carry state across tests because JUnit builds a new instance for each test
     * method.
     */
    private static ChainServer chain;
    private static Ledger.Chain testnet;
    private static Path dir;
    private static int port;
    private static Thread agent;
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
        new Zazen(dir + "/", "okane-zazen").start();
        // Zazen.start launched the agent thread; get fails the setup if none is running, and
        // awaitSleep lets its first pass finish.
        agent = Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof SyncAgent).findFirst().get();
        awaitSleep();
        Spark.awaitInitialization();

        // accounts of the wallet library stand-in; the desktop's chain API gives the signer its chain id
        EthService.setURL("http://127.0.0.1:" + chain.port() + "/testnet/eth/v2/eth/");
        ERC20Service.setURL("http://127.0.0.1:" + chain.port() + "/testnet/eth/v2/erc20/");
        wallet = new OkaneWallet();
        assertTrue(wallet.importSeed("abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about"));
        assertTrue(wallet.createCredentials("Passw0rd~1") && wallet.login("Passw0rd~1"));
        wallet.setToken(WalletConst.Token.ETH);
        eth = new EthAccount(wallet, "ETH 0", WalletConst.Token.ETH.getId());
        wallet.setToken(WalletConst.Token.BTC);
        // The two BTC accounts take consecutive ids, giving a separate sender and recipient.
        btc = new BtcAccount(wallet, null, "BTC 0", Integer.MIN_VALUE, WalletConst.AddrMeta.BTC_BCY_TESTNET);
        btc2 = new BtcAccount(wallet, null, "BTC 1", Integer.MIN_VALUE + 1, WalletConst.AddrMeta.BTC_BCY_TESTNET);
    }

    /** Writes the .env for the stand-in and reads it as Zazen.main does. */
    private static void setup(String network) throws Exception {
        String upstream = "http://127.0.0.1:" + chain.port();
        Files.writeString(dir.resolve(".env"), "{\"API_PORT\":\"" + port + "\",\"API_TOKEN\":\"\",\"NETWORK\":\"" + network
                + "\",\"API_URL\":\"http://127.0.0.1\",\"ETH_RPC_URL\":\"" + upstream + "/rpc/" + network
                + "\",\"BCY_API_URL\":\"" + upstream + "/v1/\",\"RATES_API_URL\":\"" + upstream + "/v1/exchangerate/\"}");
        // Config copies the values into Constants, so calling setup again switches network while
        // the server runs.
        Config.setupServer(dir + "/");
    }

    private static int freePort() throws Exception {
        // Port 0 lets the OS pick a free port; closing the socket frees it for the caller to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** True while the agent sleeps between passes (not in a sleep inside a pass). */
    private static boolean asleep() {
        boolean waiting = agent.getState() == Thread.State.TIMED_WAITING;
        // The first com.selvino frame must be SyncAgent itself, so a sleep inside a helper called
        // during a pass is not taken for the end of a pass. The state is read again because the
        // thread may have woken while the stack was captured.
        return waiting && Arrays.stream(agent.getStackTrace()).filter(f -> f.getClassName().startsWith("com.selvino"))
                .findFirst().map(f -> f.getClassName().equals(SyncAgent.class.getName())).orElse(false)
                && agent.getState() == Thread.State.TIMED_WAITING;
    }

    private static void awaitSleep() throws Exception {
        // Polls up to 2000 times at 10 ms, about 20 s, before failing.
        for (int i = 0; !asleep(); i++) {
            assertTrue(i < 2000, "agent pass did not end");
            Thread.sleep(10);
        }
    }

    /** One pass of the agent. */
    private static void step() throws Exception {
        awaitSleep();
        agent.interrupt();
        // The flag clears when the agent's sleep throws on the interrupt; until then the old sleep
        // may still be seen, and the next awaitSleep would return before the pass ran.
        while (agent.isInterrupted()) {
            Thread.sleep(5);
        }
        awaitSleep();
    }

    private interface Check {
        boolean holds() throws Exception;
    }

    private static void stepUntil(Check check) throws Exception {
        // Checks up to eight times and runs one agent pass after each failed check; after the pass
        // that follows the eighth failure, fail is reached.
        for (int i = 0; i < 8; i++, step()) {
            if (check.holds()) {
                return;
            }
        }
        fail("not synced");
    }

    private static String body(String route) throws Exception {
        // Routes live under /zazen on the configured port.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/zazen" + route)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    private static JsonObject data(JsonObject reply) {
        return reply.getAsJsonObject("data");
    }

    @Test
    @Order(1)
    void z2AddedLoadedAndSyncAddressesAreListedAndFetched() throws Exception {
        testnet.fundBtc(btc.getAddress(), 500000);
        testnet.fundEth(eth.getAddress(), new BigInteger(ETH_WEI));
        // Mining first puts the funding in a block before any sync reads it.
        testnet.mine();
        assertTrue(Zazen.addAddress(btc.getAddress(), "BTC"));
        // The address is passed with the 0x prefix but listed without it, as the expected body
        // below shows.
        assertTrue(Zazen.loadAddress("0x" + eth.getAddress(), "ETH"));
        assertTrue(Zazen.addAddress(BECH, "BTC"));
        // An unknown token is refused, so the list holds three entries.
        assertFalse(Zazen.addAddress(OTHER_ETH, "DOGE"));
        assertEquals(3, Zazen.getAddrList().size());
        // The route answers with a bare JSON array in insertion order, not the envelope.
        assertEquals("[\"" + btc.getAddress() + "\",\"" + eth.getAddress() + "\",\"" + BECH + "\"]", body("/addresses"));

        // a loaded address is fetched on request only
        assertTrue(Zazen.syncAddress(eth.getAddress()));
        // The ETH balance is compared as a string, keeping all 19 digits exact.
        stepUntil(() -> Zazen.getBalance(btc.getAddress()).get("final_balance").getAsLong() == 500000
                && ETH_WEI.equals(Zazen.getBalance(eth.getAddress()).get("balance").getAsString()));
    }

    @Test
    @Order(2)
    void z3TrackedAddressHasTxnsAndUntrackedIsNotFound() throws Exception {
        assertEquals(1, Zazen.getBalance(btc.getAddress()).get("n_tx").getAsInt());
        JsonArray txs = Zazen.getTxn(btc.getAddress()).getAsJsonArray("txs");
        assertEquals(testnet.btcTxHashes(btc.getAddress()).get(0), txs.get(0).getAsJsonObject().get("hash").getAsString());
        // Untracked addresses answer with an Error key instead of the envelope.
        assertEquals("Address not found.", Zazen.getBalance(OTHER_ETH).get("Error").getAsString());
        assertEquals("Address not found.", Zazen.getTxn(OTHER_ETH).get("Error").getAsString());
    }

    @Test
    @Order(3)
    void z4NonceGasAndChainIdComeFromTheNode() throws Exception {
        // Zero because nothing has been sent from the account yet.
        assertEquals(0, data(Zazen.getNonce(eth.getAddress())).get("nonce").getAsInt());
        JsonObject prices = data(Zazen.getGasPrice());
        assertEquals(testnet.gasPrices()[1], prices.get("gas_price_low").getAsBigInteger());
        assertTrue(prices.get("gas_price_average").getAsBigInteger().compareTo(prices.get("gas_price_high").getAsBigInteger()) < 0);
        assertEquals(testnet.chainId, data(Zazen.getChainId()).get("chain_id").getAsLong());
        // A plain transfer with empty data costs 21000 gas.
        assertEquals("21000", data(Zazen.getGasLimit("0x" + eth.getAddress(), OTHER_ETH, "1000", "0x")).get("gas_limit").getAsString());
        // Ten times the funded amount, 3 × 10^19 wei, so the node refuses and the envelope carries
        // its error with status false.
        JsonObject refused = Zazen.getGasLimit("0x" + eth.getAddress(), OTHER_ETH, ETH_WEI + "0", "0x");
        assertFalse(refused.get("status").getAsBoolean());
        assertEquals("insufficient funds for transfer", refused.get("error").getAsString());
        // a new contract's body may leave "to" out
        JsonObject creation = JsonParser.parseString("{\"from\":\"0x" + eth.getAddress() + "\",\"value\":\"0\",\"data\":\"0x6000\"}").getAsJsonObject();
        // Posts straight to the route because getGasLimit takes a to argument.
        assertTrue(ApiUtils.postJson(Constants.API_URL + "/gas_limit", creation).get("status").getAsBoolean());
    }

    @Test
    @Order(4)
    void z7FaucetFundsOnTestnetAndRefusesOnMainnet() throws Exception {
        assertTrue(Zazen.fundAddress(btc2.getAddress(), "100000", "BTC").has("tx_ref"));
        assertEquals(100000, testnet.btcBalance(btc2.getAddress(), false));
        // Rewriting the .env to mainnet makes the faucet refuse; finally restores testnet even if
        // the assertion fails, so later tests keep running on testnet.
        setup("mainnet");
        try {
            assertEquals("Mainnet address cannot be funded", Zazen.fundAddress(OTHER_ETH, "1000", "eth").get("error").getAsString());
        } finally {
            setup("testnet");
        }
    }

    @Test
    @Order(5)
    void z5TransactionsSignedByTheWalletArePushedAndSynced() throws Exception {
        wallet.setToken(WalletConst.Token.ETH);
        // Clears earlier transaction state before the constructor builds a new one.
        assertTrue(wallet.resetTransaction());
        BigInteger gasPrice = testnet.gasPrices()[1];
        // Nonce 0, one ether to the untracked address, 21000 gas at the low price.
        assertTrue(new EthTxConstructor(wallet).constructTx(BigInteger.ZERO, OTHER_ETH, BigInteger.TEN.pow(18), BigInteger.valueOf(21000), gasPrice, ""));
        assertTrue(Zazen.pushTx(eth.getAddress(), wallet.signTransaction(eth.getID())).get("tx").getAsString().startsWith("0x"));

        // spends the funding output that Zazen cached
        JsonObject funding = Zazen.getTxn(btc.getAddress()).getAsJsonArray("txs").get(0).getAsJsonObject();
        // Output 0 supplies the script and value of the spent input.
        JsonObject output = funding.getAsJsonArray("outputs").get(0).getAsJsonObject();
        JsonObject utxo = new JsonObject();
        utxo.add("tx_hash", funding.get("hash"));
        utxo.addProperty("index", 0);
        utxo.add("script", output.get("script"));
        utxo.add("value", output.get("value"));
        wallet.setToken(WalletConst.Token.BTC);
        assertTrue(wallet.resetTransaction());
        // Sends 200000 to the second account and 290000 back as change, so 500000 minus 490000
        // leaves the 10000 fee asserted below.
        assertTrue(new BtcTxConstructor(wallet).constructTx(new ArrayList<>(List.of(utxo)),
                new ArrayList<>(List.of(btc2.getAddress(), btc.getAddress())), new ArrayList<>(List.of(200000L, 290000L))));
        JsonObject pushed = Zazen.pushTx(btc.getAddress(), wallet.signTransaction(btc.getId())).getAsJsonObject("tx");
        assertEquals(10000, pushed.get("fees").getAsLong());

        testnet.mine();
        // After mining, the one sent transaction raises the nonce to 1, and the BTC balance drops
        // to the change.
        stepUntil(() -> Zazen.getBalance(eth.getAddress()).get("nonce").getAsInt() == 1
                && Zazen.getBalance(btc.getAddress()).get("final_balance").getAsLong() == 290000);
    }

    @Test
    @Order(6)
    void z6FeesRatesAndSeriesComeFromTheCaches() throws Exception {
        JsonObject fees = Zazen.getFees();
        assertEquals(testnet.btcFeesPerKb()[2], fees.get("btc_fee_per_kb_high").getAsLong());
        assertEquals(testnet.gasPrices()[0], fees.get("eth_gas_price_low").getAsBigInteger());
        JsonObject rates = Zazen.getRates();
        assertEquals(chain.ledger().rates().price("ETH", LocalDate.now()), rates.getAsJsonObject("eth_rates").get("rate").getAsBigDecimal());
        JsonArray series = Zazen.getRatesTimeSeries().getAsJsonArray("btc_rate_time_series");
        assertEquals(99, series.size());
        JsonObject month = data(Zazen.getRatesTimeSeriesMonthEth());
        // At least 23 points in the month series, with min strictly below max.
        assertTrue(month.getAsJsonObject("series").size() >= 23);
        assertTrue(month.get("min").getAsBigDecimal().compareTo(month.get("max").getAsBigDecimal()) < 0);
        JsonObject weekly = data(JsonParser.parseString(body("/ratesTimeSeries/btc")).getAsJsonObject());
        JsonObject last = series.get(98).getAsJsonObject();
        // The weekly route keys by date, the first ten characters of time_close, and must hold the
        // last point's closing rate.
        assertEquals(last.get("rate_close").getAsBigDecimal(), weekly.getAsJsonObject("series").get(last.get("time_close").getAsString().substring(0, 10)).getAsBigDecimal());
    }

    @Test
    @Order(7)
    void ethSyncTellsNoUnconfirmedTxAndKeepsStoredDetails() throws Exception {
        // A separate cache over the server's bcy folder reads what the agent stored for the ETH
        // address.
        AddrCacheBcy cache = new AddrCacheBcy(eth.getAddress(), dir + "/bcy", TokenConst.TokenID.ETH.getId());
        assertTrue(cache.sync());
        // The second stored transaction's details list the account's address second.
        JsonObject details = cache.getTxns().getAsJsonArray("txs").get(1).getAsJsonObject().getAsJsonObject("tx_details");
        assertEquals(eth.getAddress(), details.getAsJsonArray("addresses").get(1).getAsString());

        testnet.fundEth(eth.getAddress(), BigInteger.ONE);
        testnet.mine();
        assertTrue(cache.sync());
        JsonArray txs = cache.getTxns().getAsJsonArray("txs");
        // One new 1-wei transfer brings the count to three, and the entry that was second is now
        // third with its details unchanged.
        assertEquals(3, txs.size());
        assertEquals(details, txs.get(2).getAsJsonObject().get("tx_details"));
    }

    @Test
    @Order(8)
    void z1VersionAnswersAndStopEndsTheApiTillTheAgentStartsItAgain() throws Exception {
        assertEquals("Okane Zazen v2023.04.01", Zazen.getVersion());
        Zazen.stop();
        Spark.awaitStop();
        // With the API stopped nothing listens on the port, so the request fails.
        assertThrows(IOException.class, Zazen::getVersion);
        // One agent pass brings the API back, and awaitInitialization waits for its routes.
        step();
        Spark.awaitInitialization();
        assertEquals("Okane Zazen v2023.04.01", Zazen.getVersion());
    }
}
