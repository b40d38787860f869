/*
 * A background thread that keeps each BTC account's transaction set current, polling every
 * SYNC_PERIOD seconds while enabled. For each account it fetches the list of transaction hashes
 * from BtcService and removes the hashes already known. It re-fetches details for every
 * transaction still listed as unconfirmed, then fetches and adds the details of each new hash. If
 * the account had unconfirmed or new transactions, the account is emitted on TransactionUpdate's
 * observable. Errors for one account are logged and do not stop the others. The enable, disable
 * and terminate flags work as in the other sync threads.
 */
package com.teldedex.desktop.threads;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.teldedex.desktop.api.zazen.BtcService;
import com.teldedex.desktop.gui.TransactionUpdate;
import com.teldedex.desktop.models.BtcAccount;
import com.teldedex.desktop.models.BtcAccounts;
import com.teldedex.desktop.models.BtcTransactions;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BtcTransactionSync extends Thread {

    private static final Logger logger = LogManager.getLogger(BtcTransactionSync.class);

    public static final int SYNC_PERIOD = 20;

    private volatile boolean isTerminated = false;
    private volatile boolean isEnabled = false;
    /**
     * Becomes true only after the first full pass including its sleep, and false when the loop
     * ends.
     */
    private volatile boolean isRunning = false;

    private final BtcAccounts btcAccounts;

    public BtcTransactionSync(BtcAccounts accounts) {
        this.btcAccounts = accounts;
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

                    for (BtcAccount btcAccount : btcAccounts.getAccounts()) {

                        boolean isValueChanged = false;
                        BtcTransactions currentBtcTransactions = btcAccount.getBtcTransactions();

                        try {

                            JsonObject btcTxnListJson = BtcService.getTransactions(
                                    btcAccount.getAddress());
                            if (btcTxnListJson.get("status").getAsBoolean()) {

                                // The anonymous TypeToken subclass captures the generic type
                                // ArrayList<String>, so Gson can read the JSON array of hash
                                // strings into it.
                                Type listType = new TypeToken<ArrayList<String>>() {
                                }.getType();
                                ArrayList<String> txnList = new Gson()
                                        .fromJson(btcTxnListJson.get("data").getAsJsonObject()
                                        .get("transactions")
                                        .getAsJsonArray(), listType);
                                ArrayList<String> currentTxnList = currentBtcTransactions
                                        .getTransactionHashList();

                                // A null local list means no transaction is known yet, so every
                                // remote hash counts as new. Otherwise removeAll keeps only the
                                // unknown ones: remote [a, b, c] minus local [a, b] leaves [c].
                                if (currentTxnList != null) {
                                    txnList.removeAll(currentTxnList);
                                }

                                ArrayList<String> unconfirmedTxns = btcAccount.getBtcTransactions()
                                        .getUnconfirmedTxnList();
                                // Any unconfirmed transaction marks the account changed, so
                                // observers are notified on every pass while one remains, even if
                                // its details did not change.
                                if (unconfirmedTxns.size() > 0) {

                                    isValueChanged = true;

                                    // The loop iterates over a copy, so updateTransaction can
                                    // change the unconfirmed list without a
                                    // ConcurrentModificationException.
                                    for (String hash : new ArrayList<>(unconfirmedTxns)) {

                                        JsonObject txnResult = BtcService.getTransactionDetails(hash);

                                        // A response with a false status is skipped, and the hash
                                        // is left in the unconfirmed list for the next pass.
                                        if (txnResult.get("status").getAsBoolean()) {
                                            currentBtcTransactions.updateTransaction(hash,
                                                    txnResult.get("data")
                                                    .getAsJsonObject().get(
                                                            "transaction")
                                                    .getAsJsonObject());
                                        }
                                    }
                                }

                                // A new hash whose details request fails is not added, so it stays
                                // unknown and is fetched again on the next pass.
                                if (txnList.size() > 0) {

                                    // The account is flagged as changed as soon as there are new
                                    // hashes, even if every details request then fails.
                                    isValueChanged = true;

                                    for (String hash : txnList) {

                                        JsonObject txnResult = BtcService.getTransactionDetails(hash);

                                        if (txnResult.get("status").getAsBoolean()) {
                                            currentBtcTransactions.addTransaction(hash,
                                                    txnResult.get("data")
                                                    .getAsJsonObject().get(
                                                            "transaction")
                                                    .getAsJsonObject());
                                        }
                                    }
                                }

                                if (isValueChanged) {

                                    // The account is emitted from this background thread and not
                                    // posted to the JavaFX thread.
                                    TransactionUpdate.getBtcAccountObservable().onNext(btcAccount);
                                }
                            }
                        } catch (Exception e) {
                            logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
                        }
                    }
                }
            } catch (NullPointerException e) {
                logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
            } finally {
                try {
                    // Every pass sleeps, whether it worked, failed or was disabled. An interrupt
                    // is only logged, so only terminate ends the loop.
                    TimeUnit.SECONDS.sleep(SYNC_PERIOD);
                } catch (InterruptedException e) {
                    logger.error(
                            e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
                }
            }

            isRunning = true;
        }

        isRunning = false;
    }
}
