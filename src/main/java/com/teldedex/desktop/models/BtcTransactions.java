/*
 * Keeps the parsed transactions for one address, keyed by hash, plus a list of hashes whose date
 * is still "Unconfirmed". addTransaction parses the JSON and records the hash as pending when
 * needed. updateTransaction re-parses an existing entry and drops its hash from the pending list
 * once it has a confirmed date.
 */
package com.teldedex.desktop.models;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;

public class BtcTransactions {

    private final String address;
    private final HashMap<String, BtcTransaction> transactions;

    private final ArrayList<String> unconfirmedTxnList;

    public BtcTransactions(String address) {
        this.address = address;
        this.transactions = new HashMap<>();
        this.unconfirmedTxnList = new ArrayList<>();
    }

    public void addTransaction(String txnHash, JsonObject transaction) {
        BtcTransaction btcTransaction = new BtcTransaction(this.address, transaction);
        // Adding a hash that is already present replaces the earlier BtcTransaction.
        transactions.put(txnHash, btcTransaction);
        if (btcTransaction.getDate().equalsIgnoreCase("Unconfirmed")) {
            this.unconfirmedTxnList.add(txnHash);
        }
    }

    public void updateTransaction(String txnHash, JsonObject transaction) {
        // The hash must already have been added. Otherwise get returns null and the next line
        // throws.
        BtcTransaction btcTransaction = transactions.get(txnHash);
        btcTransaction.updateBtcTransaction(transaction);
        if (! btcTransaction.getDate().equalsIgnoreCase("Unconfirmed")) {
            // Because the argument is a String, this calls remove(Object), which drops the first
            // equal hash, not an index.
            this.unconfirmedTxnList.remove(txnHash);
        }
    }

    public String getAddress() {
        return this.address;
    }

    public HashMap<String, BtcTransaction> getTransactions() {
        return this.transactions;
    }

    public int getNumTransactions() {
        return this.transactions.size();
    }

    public ArrayList<String> getTransactionHashList() {
        // This returns a copy of the keys, in HashMap order, which is unspecified.
        return new ArrayList<>(transactions.keySet());
    }

    public BtcTransaction getTransaction(String hash) {
        return this.transactions.get(hash);
    }

    /**
     * This returns the live list, so callers see later changes.
     */
    public ArrayList<String> getUnconfirmedTxnList() {
        return this.unconfirmedTxnList;
    }

}
