/*
 * Refreshes the wei balance, the transaction count (taken from the account nonce) and the USD
 * value of each Ethereum account every SYNC_PERIOD seconds, using the EthService API and the
 * cached ETH rate. When any of the three changes, the account model is updated and pushed to the
 * PieChartUpdate observable from this thread, and its table row is refreshed on the JavaFX
 * application thread. Like the other sync threads, it is driven by volatile enable, disable and
 * terminate flags.
 */
package com.teldedex.desktop.threads;

import com.google.gson.JsonObject;
import com.teldedex.desktop.api.zazen.EthService;
import com.teldedex.desktop.gui.PieChartUpdate;
import com.teldedex.desktop.models.EthAccount;
import com.teldedex.desktop.models.EthAccounts;
import com.teldedex.desktop.models.rates.RateCrypto;
import com.teldedex.desktop.tables.EthAccountsTable;
import com.teldedex.desktop.tokens.EthUnitConverter;
import com.teldedex.desktop.utils.Constants;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EthAcctSync extends Thread {
    private static final Logger logger = LogManager.getLogger(EthAcctSync.class);
    public static final int SYNC_PERIOD = 5; // seconds

    private volatile boolean isTerminated = false;
    private volatile boolean isEnabled = false;
    private volatile boolean isRunning = false;

    private final EthAccounts ethAccounts;
    private final EthAccountsTable ethAccountsTable;

    public EthAcctSync(final EthAccounts accounts, final EthAccountsTable table) {
        ethAccounts = accounts;
        ethAccountsTable = table;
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
                    // Read once per pass so every account in the pass is priced with the same
                    // rate.
                    String ethRate = RateCrypto.getETH();
                    for (EthAccount ethAccount : ethAccounts.getAccounts()) {
                        boolean isValueChanged = false;
                        JsonObject account;
                        // The old values are captured as numbers before the request so they can be
                        // compared with the response; these parses run outside the inner try, so a
                        // NullPointerException here goes to the outer catch and ends the pass for
                        // the remaining accounts.
                        BigInteger oldBalance = new BigInteger(ethAccount.getBalance());
                        BigInteger oldNumTx = new BigInteger(ethAccount.getNumTx());
                        String oldUsdBalance = ethAccount.getUsdBalance();
                        try {
                            account = EthService.getAccount(ethAccount.getAddress());
                            if (account.get("status").getAsBoolean()) {
                                BigInteger newBalance = account.get("data").getAsJsonObject().get("balance").getAsBigInteger();
                                // The nonce is what gets stored through setNumTx as the
                                // transaction count.
                                BigInteger newNumTx = account.get("data").getAsJsonObject().get("nonce").getAsBigInteger();
                                BigDecimal bal = EthUnitConverter.convertUnit(newBalance.toString(), "wei", "eth");
                                String newUsdBalance;
                                // While the rate is the error marker, the USD text is a
                                // placeholder rather than a number, so a later valid rate counts
                                // as a change and replaces it.
                                if (ethRate.equals(Constants.RATE_ERROR_VALUE)) {
                                    newUsdBalance = "Syncing...";
                                } else {
                                    // Example: 0.5 ETH at a rate of 1843.337 gives 921.6685, which
                                    // HALF_UP at scale 2 turns into 921.67; toPlainString keeps
                                    // the result out of exponent notation.
                                    newUsdBalance = bal.multiply(new BigDecimal(ethRate)).setScale(2, RoundingMode.HALF_UP).toPlainString();
                                }

                                // USD values are compared as strings, so a rate move that changes
                                // the rounded value updates the account even when balance and
                                // nonce are unchanged.
                                if (!oldBalance.equals(newBalance) || !oldNumTx.equals(newNumTx) || !oldUsdBalance.equals(newUsdBalance)) {
                                    ethAccount.setBalance(newBalance.toString());
                                    ethAccount.setUsdBalance(newUsdBalance);
                                    ethAccount.setNumTx(newNumTx.toString(10));
                                    isValueChanged = true;
                                }
                                if (isValueChanged) {
                                    // The observable receives the account on this sync thread;
                                    // only the table update below is moved to the JavaFX thread.
                                    PieChartUpdate.getEthAccountObservable().onNext(ethAccount);
                                    Platform.runLater(() -> ethAccountsTable.updateAccountsTable(ethAccount)); // needed to ensure thread safe updates
                                }
                            }
                        } catch (Exception e) {
                            logger.error(e.getMessage() +": "+ Arrays.toString(e.getStackTrace()));
                        }
                    }
                }
            } catch (NullPointerException e) {
                logger.error(e.getMessage() +": "+ Arrays.toString(e.getStackTrace()));
            } finally {
                try {
                    TimeUnit.SECONDS.sleep(SYNC_PERIOD);
                } catch (InterruptedException e) {
                    logger.error(e.getMessage() +": "+ Arrays.toString(e.getStackTrace()));
                }
            }
            // As in the other sync threads, isRunning turns true only after the first pass and its
            // sleep.
            isRunning = true;
        }
        isRunning = false;
    }
}
