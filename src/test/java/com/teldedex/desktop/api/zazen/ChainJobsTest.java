package com.teldedex.desktop.api.zazen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.selvino.wallet.OkaneWallet;
import com.selvino.wallet.TestWallets;
import com.selvino.wallet.WalletConst;
import com.teldedex.desktop.cache.CacheToken;
import com.teldedex.desktop.files.walletfile.WalletFile_v20220801;
import com.teldedex.desktop.gui.RateUpdate;
import com.teldedex.desktop.gui.TransactionUpdate;
import com.teldedex.desktop.models.BtcAccount;
import com.teldedex.desktop.models.BtcAccounts;
import com.teldedex.desktop.models.EthAccount;
import com.teldedex.desktop.models.EthAccounts;
import com.teldedex.desktop.models.rates.RateCrypto;
import com.teldedex.desktop.models.rates.RateFiat;
import com.teldedex.desktop.threads.BtcAcctSync;
import com.teldedex.desktop.threads.BtcTransactionSync;
import com.teldedex.desktop.threads.Erc20TransactionSync;
import com.teldedex.desktop.threads.EthAcctSync;
import com.teldedex.desktop.threads.RateSync;
import com.teldedex.desktop.tokens.BtcTxConstructor;
import com.teldedex.desktop.tokens.EthTxConstructor;
import com.teldedex.desktop.utils.Constants;

import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.chain.ChainServer;
import stubs.chain.Ledger;

/**
 * Jobs J7-J13 through the desktop's services, models, sync threads, transaction constructors and
 * the wallet library stand-in, against the chain API stand-in on a free port (its blocks are mined
 * by the test). The services are pointed at it the way WalletController.initZazen does.
 */
class ChainJobsTest {

    private static final String PASSWORD = "Passw0rd~1";
    private static ChainServer server;
    private static Ledger.Chain chain;
    private static OkaneWallet wallet;
    private static BtcAccounts btcAccounts;
    private static EthAccounts ethAccounts;
    private static Path walletDir;

    @BeforeAll
    static void startChainAndLogIn() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("telrivel.api.url", "http://127.0.0.1:" + port + "/");
        server = new ChainServer(new Ledger(0), port);
        chain = server.ledger().chain("testnet");
        EthService.setURL(Constants.API_BASE_URL + "testnet/eth/v2/eth/");
        ERC20Service.setURL(Constants.API_BASE_URL + "testnet/eth/v2/erc20/");
        BtcService.setURL(Constants.API_BASE_URL + "testnet/btc/v1/");
        RateService.setURL(Constants.API_BASE_URL + "rates/v1/");
        ERC20Service.loadTokens();

        // a new testnet wallet, created and logged in to as LocalWalletCreation and LocalWalletLogin do
        walletDir = Files.createTempDirectory("chain-jobs");
        Path dir = walletDir;
        TestWallets.Session session = TestWallets.login(TestWallets.create(dir, "jobs.owf", null, PASSWORD), PASSWORD);
        wallet = session.wallet();
        WalletFile_v20220801 walletFile = session.file();

        ethAccounts = new EthAccounts(wallet, walletFile);
        btcAccounts = new BtcAccounts(wallet, walletFile, walletFile.getNetwork());
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void j7RatesAndSeriesReachTheRateModels() throws Exception {
        RateSync rateSync = new RateSync();
        rateSync.enable();
        rateSync.start();
        waitFor(() -> RateCrypto.getCryptoSeriesErc20("USDX").size() > 0, 20);
        rateSync.terminate();
        // the Home and Wallet pages subscribe after RateSync's first pass; they still get the fiat list
        List<JsonObject> fiatUpdates = new ArrayList<>();
        RateUpdate.getFiatRatesObservable().subscribe(fiatUpdates::add).dispose();
        assertEquals(1, fiatUpdates.size());

        assertEquals(server.ledger().rates().latest().get("BTC"), new BigDecimal(RateCrypto.getBTC()));
        assertEquals(server.ledger().rates().latest().get("TLC"), new BigDecimal(RateCrypto.getToken("TLC")));
        assertEquals(new BigDecimal("1312.5"), new BigDecimal(RateFiat.getWON()));
        JsonObject series = RateCrypto.getCryptoSeriesEth();
        assertTrue(series.getAsJsonObject("rate_series").size() >= 89);
        BigDecimal max = series.getAsJsonObject("max").entrySet().iterator().next().getValue().getAsBigDecimal();
        BigDecimal highest = series.getAsJsonObject("rate_series").entrySet().stream()
                .map(e -> e.getValue().getAsBigDecimal()).max(BigDecimal::compareTo).get();
        assertEquals(highest, max);
    }

    @Test
    void j8FundedAccountsBalanceReachesItsModel() throws Exception {
        BtcAccount btc = newBtcAccount();
        EthAccount eth = newEthAccount();
        chain.fundBtc(btc.getAddress(), 250_000);
        chain.fundEth(eth.getAddress(), new BigInteger("1500000000000000000"));

        BtcAcctSync btcSync = new BtcAcctSync(btcAccounts, null);
        EthAcctSync ethSync = new EthAcctSync(ethAccounts, null);
        btcSync.enable();
        ethSync.enable();
        btcSync.start();
        ethSync.start();
        waitFor(() -> btc.getBalance().equals("250000") && eth.getBalance().equals("1500000000000000000"), 15);
        btcSync.terminate();
        ethSync.terminate();
        assertEquals("1", btc.getNumTx());
    }

    @Test
    void j10SentTransactionAppearsThenIsConfirmed() throws Exception {
        BtcAccount from = fundedBtcAccount(100_000);
        String hash = sendBtc(from, newBtcAccount().getAddress(), 40_000, 2_000);
        assertNotNull(hash);

        List<Boolean> published = new ArrayList<>();
        CountDownLatch confirmed = new CountDownLatch(1);
        Disposable subscription = TransactionUpdate.getBtcAccountObservable().subscribe(account -> {
            if (account == from && from.getBtcTransactions().getTransaction(hash) != null) {
                boolean isConfirmed = !from.getBtcTransactions().getTransaction(hash).getDate().equals("Unconfirmed");
                published.add(isConfirmed);
                if (isConfirmed) {
                    confirmed.countDown();
                }
            }
        });
        BtcTransactionSync sync = new BtcTransactionSync(btcAccounts);
        sync.enable();
        sync.start();
        waitFor(() -> !published.isEmpty(), 10);
        assertFalse(published.get(0));
        chain.mine();
        assertTrue(confirmed.await(BtcTransactionSync.SYNC_PERIOD + 10, TimeUnit.SECONDS));
        sync.terminate();
        subscription.dispose();
        assertEquals(String.valueOf(chain.height()), from.getBtcTransactions().getTransaction(hash).getBlockHeight());
    }

    @Test
    void j11BtcSendMovesTheBalanceAndOneAboveTheBalanceIsRefused() throws Exception {
        BtcAccount from = fundedBtcAccount(100_000);
        BtcAccount to = newBtcAccount();
        assertEquals(null, sendBtc(from, to.getAddress(), 100_000, 2_000));

        assertNotNull(sendBtc(from, to.getAddress(), 30_000, 2_000));
        assertEquals(30_000, BtcService.getAccount(to.getAddress()).getAsJsonObject("data").get("balance").getAsLong());
        assertEquals(68_000, BtcService.getAccount(from.getAddress()).getAsJsonObject("data").get("balance").getAsLong());
    }

    @Test
    void j12EthSendIsAccepted() throws Exception {
        EthAccount from = newEthAccount();
        EthAccount to = newEthAccount();
        chain.fundEth(from.getAddress(), new BigInteger("1000000000000000000"));

        JsonObject reply = sendEth(from, to.getAddress(), new BigInteger("250000000000000000"), "");
        assertTrue(reply.get("status").getAsBoolean(), reply.toString());
        assertEquals("250000000000000000", EthService.getAccount(to.getAddress()).getAsJsonObject("data").get("balance").getAsString());
        assertEquals("1", EthService.getNonce(from.getAddress()).getAsJsonObject("data").get("nonce").getAsString());
    }

    @Test
    void j13TokenTransferIsAcceptedAndMovesTheTokenBalance() throws Exception {
        EthAccount from = newEthAccount();
        EthAccount to = newEthAccount();
        chain.fundEth(from.getAddress(), new BigInteger("100000000000000000"));
        chain.fundToken(server.ledger().token("USDX"), from.getAddress(), new BigInteger("5000000"));

        String data = ERC20Service.getTransferBinary(to.getAddress(), "1250000").getAsJsonObject("data").get("bin").getAsString();
        JsonObject reply = sendEth(from, ERC20Service.getTokenContract("USDX"), BigInteger.ZERO, data);
        assertTrue(reply.get("status").getAsBoolean(), reply.toString());
        CacheToken.CURRENT_TOKEN = "USDX";
        assertEquals("1.25", ERC20Service.getBalanceByAddress(to.getAddress()).getAsJsonObject("data").get("balance").getAsString());
        assertEquals("3.75", ERC20Service.getBalanceByAddress(from.getAddress()).getAsJsonObject("data").get("balance").getAsString());

        // the receiver's token history is refreshed by Erc20TransactionSync
        String hash = reply.getAsJsonObject("data").get("tx_hash").getAsString();
        CountDownLatch listed = new CountDownLatch(1);
        Disposable subscription = TransactionUpdate.getEthAccountObservable().subscribe(account -> {
            if (account == to && to.erc20.getErc20Transactions().getTransactions("USDX").containsKey(hash)) {
                listed.countDown();
            }
        });
        Erc20TransactionSync sync = new Erc20TransactionSync(ethAccounts);
        sync.enable();
        sync.start();
        assertTrue(listed.await(Erc20TransactionSync.SYNC_PERIOD + 5, TimeUnit.SECONDS));
        sync.terminate();
        subscription.dispose();
    }

    @Test
    void renamedBtcAccountIsSavedToTheWalletFile() throws Exception {
        BtcAccount account = newBtcAccount();
        btcAccounts.setName(account.getId(), "Savings");

        WalletFile_v20220801 reread = new WalletFile_v20220801();
        reread.setup(walletDir.toString(), "jobs.owf");
        reread.initWalletFileSecurity(wallet);
        assertEquals(0, reread.readWalletData().getId());
        assertEquals("Savings", reread.getAcctName(account.getId()));
    }

    @Test
    void sendsTheLedgerCannotCoverAreRefusedWithTheirReason() throws Exception {
        EthAccount eth = newEthAccount();
        chain.fundEth(eth.getAddress(), new BigInteger("1000000000000000"));
        JsonObject reply = sendEth(eth, newEthAccount().getAddress(), new BigInteger("1000000000000000"), "");
        assertFalse(reply.get("status").getAsBoolean());
        assertTrue(reply.get("error").getAsString().startsWith("Insufficient funds"), reply.toString());

        BtcAccount btc = fundedBtcAccount(50_000);
        String first = sendBtc(btc, newBtcAccount().getAddress(), 10_000, 1_000);
        JsonObject again = BtcService.sendTransaction(lastSignedBtc);
        assertFalse(again.get("status").getAsBoolean());
        assertTrue(again.get("error").getAsString().contains(first + " already exists"), again.toString());
    }

    // ------------------------------------------------------------------ the desktop's send steps

    private static String lastSignedBtc;

    /** BtcSend.constructTransaction, signing and sendTransaction; null where BtcSend refuses (funds). */
    private static String sendBtc(BtcAccount from, String to, long amount, long fee) throws Exception {
        wallet.setToken(WalletConst.Token.BTC);
        assertTrue(wallet.resetTransaction());
        BtcTxConstructor constructor = new BtcTxConstructor(wallet);
        JsonObject txns = BtcService.getTransactionDetailList(from.getAddress()).getAsJsonObject("data");
        ArrayList<JsonObject> txOuts = constructor.getSpendable(txns, from.getAddress(), amount + fee);
        long inputs = constructor.getBalance(txOuts).longValue();
        if (inputs < amount + fee) {
            return null;
        }
        ArrayList<String> recvAddrs = new ArrayList<>(List.of(to));
        ArrayList<Long> amounts = new ArrayList<>(List.of(amount));
        if (inputs > amount + fee) {
            recvAddrs.add(from.getAddress());
            amounts.add(inputs - amount - fee);
        }
        assertTrue(constructor.constructTx(txOuts, recvAddrs, amounts));
        lastSignedBtc = wallet.signTransaction(from.getId());
        JsonObject reply = BtcService.sendTransaction(lastSignedBtc);
        assertTrue(reply.get("status").getAsBoolean(), reply.toString());
        return reply.getAsJsonObject("data").getAsJsonObject("tx").get("hash").getAsString();
    }

    /** EthSend/Erc20Send: fee estimate, nonce, EthTxConstructor, signing and sendTransaction. */
    private static JsonObject sendEth(EthAccount from, String to, BigInteger value, String data) throws Exception {
        wallet.setToken(WalletConst.Token.ETH);
        assertTrue(wallet.resetTransaction());
        JsonObject fees = EthService.getEthFees(from.getAddress(), to, value.toString(), data).getAsJsonObject("data");
        BigInteger gasLimit = fees.get("gas_limit").getAsBigInteger();
        BigInteger gasPrice = fees.get("gas_price_average").getAsBigInteger();
        BigInteger nonce = EthService.getNonce(from.getAddress()).getAsJsonObject("data").get("nonce").getAsBigInteger();
        assertTrue(new EthTxConstructor(wallet).constructTx(nonce, to, value, gasLimit, gasPrice, data));
        String signed = wallet.signTransaction(from.getID());
        return EthService.sendTransaction(signed.startsWith("0x") ? signed : "0x" + signed);
    }

    private static BtcAccount newBtcAccount() throws Exception {
        wallet.setToken(WalletConst.Token.BTC);
        return btcAccounts.generateAccount("Account " + btcAccounts.getNumAccts());
    }

    private static EthAccount newEthAccount() throws Exception {
        wallet.setToken(WalletConst.Token.ETH);
        return ethAccounts.generateAccount("Account " + ethAccounts.getNumAccts());
    }

    /** A BTC account funded with one output buried under the 6 blocks the desktop waits for. */
    private static BtcAccount fundedBtcAccount(long sat) throws Exception {
        BtcAccount account = newBtcAccount();
        chain.fundBtc(account.getAddress(), sat);
        for (int i = 0; i < Integer.parseInt(Constants.BTC_CONFIRMATIONS); i++) {
            chain.mine();
        }
        return account;
    }

    private static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(100);
        }
    }
}
