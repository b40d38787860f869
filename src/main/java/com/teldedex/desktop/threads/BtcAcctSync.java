/*
 * A background thread that refreshes each BTC account's balance, transaction count and USD value
 * every SYNC_PERIOD seconds while enabled. Balance and count come from BtcService, and the USD
 * value uses the BTC rate from RateCrypto. When any of the three values differs, the thread writes
 * them back into the account and emits the account on PieChartUpdate's observable from this
 * thread. It then schedules the accounts table refresh on the JavaFX application thread. enable
 * and disable only gate the work inside the loop, and terminate ends the loop once the current
 * pass and sleep finish. A failure for one account is logged and the pass continues with the next
 * account.
 */
package com.teldedex.desktop.threads;

import com.google.gson.JsonObject;
import com.teldedex.desktop.api.zazen.BtcService;
import com.teldedex.desktop.gui.PieChartUpdate;
import com.teldedex.desktop.models.BtcAccount;
import com.teldedex.desktop.models.BtcAccounts;
import com.teldedex.desktop.models.rates.RateCrypto;
import com.teldedex.desktop.tables.BtcAccountsTable;
import com.teldedex.desktop.tokens.BtcUnitConverter;
import com.teldedex.desktop.utils.Constants;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BtcAcctSync extends Thread {

    private static final Logger logger = LogManager.getLogger(BtcAcctSync.class);

    public static final int SYNC_PERIOD = 5;

    /**
     * These flags are written by other threads through enable, disable and terminate, and volatile
     * makes each new value visible at the next loop check.
     */
    private volatile boolean isTerminated = false;
    private volatile boolean isEnabled = false;
    /**
     * Becomes true only after the first full pass, sleep included, and false once the loop exits.
     */
    private boolean isRunning = false;

    private final BtcAccounts btcAccounts;
    private final BtcAccountsTable btcAccountsTable;

    public BtcAcctSync(BtcAccounts accounts, BtcAccountsTable btcTable) {
        this.btcAccounts = accounts;
        this.btcAccountsTable = btcTable;
    }

    public void disable() {
        isEnabled = false;
    }

    public void enable() {
        isEnabled = true;
    }

    public void terminate() {
        isTerminated = true;
    }

    public boolean isRunning() {
        return isRunning;
    }

    @Override
    public void run() {

        while (!isTerminated) {

            try {

                if (isEnabled) {

                    // The rate is read once per pass, so every account in the pass is valued at
                    // the same rate.
                    String btcRate = RateCrypto.getBTC();

                    for (BtcAccount btcAccount : btcAccounts.getAccounts()) {

                        boolean isValueChanged = false;
                        // The old values are captured before the service call so the comparison
                        // below can detect any change.
                        BigInteger oldBalance = new BigInteger(btcAccount.getBalance());
                        BigInteger oldNumTx = new BigInteger(btcAccount.getNumTx());
                        String oldUsdBalance = btcAccount.getUsdBalance();

                        try {

                            JsonObject account = BtcService.getAccount(btcAccount.getAddress());
                            BigInteger newBalance = account.get("data").getAsJsonObject().get("balance").getAsBigInteger();
                            // The "nonce" field of the response is what gets stored as the
                            // account's transaction count.
                            BigInteger newNumTx = account.get("data").getAsJsonObject().get("nonce").getAsBigInteger();

                            if (account.get("status").getAsBoolean()) {

                                BigDecimal bal = BtcUnitConverter.convertUnit(newBalance.toString(), "sat", "btc");
                                String newUsdBalance;

                                // When the rate is unavailable the USD column shows "Syncing...".
                                // Because that text differs from an earlier numeric value, it
                                // counts as a change and triggers an update.
                                if (btcRate.equals(Constants.RATE_ERROR_VALUE)) {
                                    newUsdBalance = "Syncing...";
                                } else {
                                    // Example: a balance of 0.5 btc at a rate of 40000.123 gives
                                    // 20000.0615, which rounds HALF_UP to "20000.06".
                                    newUsdBalance = bal
                                            .multiply(new BigDecimal(btcRate))
                                            .setScale(2, RoundingMode.HALF_UP)
                                            .toPlainString();
                                }

                                // A change in any one of balance, count or USD text is enough, and
                                // then all three are written back together.
                                if (!oldBalance.equals(newBalance)
                                        || !oldNumTx.equals(newNumTx)
                                        || !oldUsdBalance.equals(newUsdBalance)) {

                                    btcAccount.setBalance(newBalance);
                                    btcAccount.setUsdBalance(newUsdBalance);
                                    btcAccount.setNumTx(newNumTx.toString(10));

                                    isValueChanged = true;
                                }
                            }

                            if (isValueChanged) {

                                // The observable is notified on this sync thread, while the table
                                // update is posted to the JavaFX thread, where JavaFX controls
                                // must be modified.
                                PieChartUpdate.getBtcAccountObservable().onNext(btcAccount);

                                Platform.runLater(
                                        () -> {
                                            btcAccountsTable.updateAccountsTable(btcAccount);
                                        });

                            }
                        } catch (Exception e) {
                            logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
                        }
                    }
                }
            } catch (NullPointerException e) {
                // Catches null failures outside the per-account try, such as a null account list,
                // so the loop keeps running.
                logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
            } finally {
                try {
                    // The sleep sits in finally, so every pass waits SYNC_PERIOD seconds,
                    // including disabled or failed passes. An interrupt is only logged and does
                    // not stop the thread; only terminate does.
                    TimeUnit.SECONDS.sleep(SYNC_PERIOD);
                } catch (InterruptedException e) {
                    logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
                }
            }

            isRunning = true;
        }

        isRunning = false;
    }
}
