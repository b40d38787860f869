/*
 * Fetches the list of transaction hashes for each Ethereum account every SYNC_PERIOD seconds, then
 * requests details only for hashes not already stored in that account's EthTransactions. Each
 * successful detail response is added under its hash. The account is pushed to the
 * TransactionUpdate observable whenever new hashes were found. Like the other sync threads, it
 * idles until enable() and stops after terminate().
 */
package com.teldedex.desktop.threads;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.teldedex.desktop.api.zazen.EthService;
import com.teldedex.desktop.gui.TransactionUpdate;
import com.teldedex.desktop.models.EthAccount;
import com.teldedex.desktop.models.EthAccounts;
import com.teldedex.desktop.models.EthTransactions;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EthTransactionSync extends Thread {
    private static final Logger logger = LogManager.getLogger(EthTransactionSync.class);
    public static final int SYNC_PERIOD = 20; // seconds

    private volatile boolean isTerminated = false;
    private volatile boolean isEnabled = false;
    private boolean isRunning = false;

    private final EthAccounts ethAccounts;

    public EthTransactionSync(final EthAccounts accounts) {
        ethAccounts = accounts;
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
        while(!isTerminated) {
            try {
                if (isEnabled) {
                    for (EthAccount ethAccount : ethAccounts.getAccounts()) {
                        boolean isValueChanged = false;
                        EthTransactions currentEthTransactions = ethAccount.getEthTransactions();
                        JsonObject ethTxnListJson;
                        try {
                            ethTxnListJson = EthService.getTransactions(ethAccount.getAddress());
                            if (ethTxnListJson.get("status").getAsBoolean()) {
                                Type listType = new TypeToken<ArrayList<String>>(){}.getType();
                                // Gson turns the JSON array of hash strings into an
                                // ArrayList<String> through the TypeToken above, which keeps the
                                // generic type that a plain class literal would lose.
                                ArrayList<String> txnList = new Gson().fromJson(ethTxnListJson.get("data").getAsJsonObject().get("transactions").getAsJsonArray(), listType);
                                ArrayList<String> currentTxnList = currentEthTransactions.getTransactionHashList();
                                // A null stored list means nothing is known yet, so every fetched
                                // hash counts as new.
                                if (currentTxnList != null) {
                                    // Example: fetching [a, b, c] with [a, b] stored leaves [c],
                                    // so only one detail request is made.
                                    txnList.removeAll(currentTxnList); // Retrieve only the new transactions for the current wallet
                                }
                                if (txnList.size() > 0) {
                                    isValueChanged = true;
                                    for (String hash : txnList) {
                                        JsonObject txnResult = EthService.getTransactionDetails(hash);
                                        // A failed detail response skips that hash without storing
                                        // it, so the hash stays new and is requested again on the
                                        // next pass.
                                        if (txnResult.get("status").getAsBoolean()) {
                                            currentEthTransactions.addTransaction(hash, txnResult.get("data").getAsJsonObject().get("transaction").getAsJsonObject());
                                        }
                                    }
                                }
                                // Set as soon as new hashes exist, so the account is published
                                // even if every detail request failed.
                                if (isValueChanged) {
                                    TransactionUpdate.getEthAccountObservable().onNext(ethAccount);
                                }
                            } // end if
                        } catch (Exception e) {
                            // An exception in one account, including one from a detail request,
                            // drops the rest of that account's new hashes for this pass; hashes
                            // already added are kept and later accounts are still synced.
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
            isRunning = true;
        }
        isRunning = false;
    }
}
