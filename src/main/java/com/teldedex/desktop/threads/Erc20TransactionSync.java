/*
 * Polls the ERC20 transaction list of every Ethereum account for the token selected in CacheToken
 * every SYNC_PERIOD seconds and merges it into each account's stored ERC20 transactions. Other
 * threads drive it through enable(), disable() and terminate(), whose volatile flags the loop
 * rereads on each pass. When a fetched list's size differs from the stored count, the account is
 * pushed to the TransactionUpdate observable.
 */
package com.teldedex.desktop.threads;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.teldedex.desktop.api.zazen.ERC20Service;
import com.teldedex.desktop.cache.CacheToken;
import com.teldedex.desktop.gui.TransactionUpdate;
import com.teldedex.desktop.models.Erc20Transactions;
import com.teldedex.desktop.models.EthAccount;
import com.teldedex.desktop.models.EthAccounts;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Erc20TransactionSync extends Thread{
    private static final Logger logger = LogManager.getLogger(Erc20TransactionSync.class);
    public static final int SYNC_PERIOD = 5; // seconds

    private volatile boolean isTerminated = false;
    /**
     * Starts false, so after start() the loop only sleeps until enable() is called.
     */
    private volatile boolean isEnabled = false;
    private volatile boolean isRunning = false;

    private final EthAccounts ethAccounts;

    public Erc20TransactionSync(EthAccounts accounts) {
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
                // Read once per pass so every account in the pass is synced for the same token
                // even if the selection changes meanwhile; a null value fails at the next line
                // with a NullPointerException caught below.
                String currentToken = CacheToken.CURRENT_TOKEN;
                // ETH and BTC are not ERC20 tokens, so a pass with either one selected does
                // nothing but sleep.
                if (isEnabled && !currentToken.equalsIgnoreCase("ETH") && !currentToken.equalsIgnoreCase("BTC")) {
                    for (EthAccount ethAccount : ethAccounts.getAccounts()) {
                        boolean isValueChanged = false;
                        JsonArray erc20TransactionArray;
                        Erc20Transactions currentErc20Transactions = ethAccount.erc20.getErc20Transactions();
                        try {
                            JsonObject erc20TxnListJson = ERC20Service.getTransactions(ethAccount.getAddress(), currentToken);
                            if (erc20TxnListJson.get("status").getAsBoolean()) {
                                erc20TransactionArray = erc20TxnListJson.get("data").getAsJsonObject().get("transactions").getAsJsonArray();
                                // Only the count is compared: with 3 stored and 5 returned, all 5
                                // are passed to addTransaction keyed by their hash; with 5 stored
                                // and 5 returned, nothing is written.
                                if (currentErc20Transactions.getNumTransactions(currentToken) != erc20TransactionArray.size()) {
                                    isValueChanged = true;
                                    for (JsonElement txnElement : erc20TransactionArray) {
                                        JsonObject txn = txnElement.getAsJsonObject();
                                        currentErc20Transactions.addTransaction(currentToken, txn.get("hash").getAsString(), txn);
                                    }
                                }
                                if (isValueChanged) {
                                    TransactionUpdate.getEthAccountObservable().onNext(ethAccount);
                                }
                            }
                        } catch (Exception e) {
                            // A failure for one account is logged and the loop moves on to the
                            // next account.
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
            // Set only after a full pass and its sleep, so isRunning() reports false for the first
            // SYNC_PERIOD seconds after start, and false again once terminate() ends the loop.
            isRunning = true;
        }
        isRunning = false;
    }
}
