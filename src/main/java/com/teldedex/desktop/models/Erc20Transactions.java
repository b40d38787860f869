/*
 * Stores EthTransaction objects for one address, grouped first by token and then by transaction
 * hash. addTransaction creates a token's inner map the first time that token is seen. The getters
 * return empty results rather than null for unknown tokens.
 */
package com.teldedex.desktop.models;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Erc20Transactions {
    private static final Logger logger = LogManager.getLogger(Erc20Transactions.class);

    private final String address;
    private final HashMap<String, HashMap<String, EthTransaction>> allTransactions;

    public Erc20Transactions(String address) {
        this.address = address;
        allTransactions = new HashMap<>();
    }

    public void addTransaction(String token, String txnHash, JsonObject transaction) {
        HashMap<String, EthTransaction> tokenTransactionMap;
        // Each entry is built from this instance's address and the given JSON.
        EthTransaction ethTransaction = new EthTransaction(this.address, transaction);
        if (this.allTransactions.containsKey(token)) {
            tokenTransactionMap = allTransactions.get(token);
        } else {
            tokenTransactionMap = new HashMap<>();
        }

        // Within a token, a repeated hash replaces the earlier transaction.
        tokenTransactionMap.put(txnHash, ethTransaction);
        // Putting the map back has no effect for a known token and registers the new map for a
        // first-seen token.
        allTransactions.put(token, tokenTransactionMap);
    }

    public String getAddress() { return this.address; }

    public HashMap<String, EthTransaction> getTransactions(String token) {
        if (this.allTransactions.containsKey(token)) {
            // This returns the live inner map, so changes made through it affect stored data.
            return this.allTransactions.get(token);
        }
        return new HashMap<>();
    }

    public int getNumTransactions(String token) {
        if (this.allTransactions.containsKey(token)) {
            return this.allTransactions.get(token).size();
        }
        return 0;
    }

    public ArrayList<String> getTransactionHashList(String token) {
        if (this.allTransactions.containsKey(token)) {
            // This returns a copy of the hashes, in HashMap order, which is unspecified.
            return new ArrayList<>(this.allTransactions.get(token).keySet());
        }
        return new ArrayList<>();
    }
}
