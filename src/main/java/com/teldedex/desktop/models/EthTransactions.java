package com.teldedex.desktop.models;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Transactions of one address, keyed by hash.
 */
public class EthTransactions {
    private static final Logger logger = LogManager.getLogger(EthTransactions.class);

    private final String address;

    // Transactions map
    private final HashMap<String, EthTransaction> transactions;

    public EthTransactions(String ownerAddress){
        this.address = ownerAddress;
        this.transactions = new HashMap<>();
    }

    /**
     * Keyed by the caller's hash, so reusing a hash replaces the earlier transaction.
     */
    public void addTransaction(String txnHash, JsonObject transaction){
        EthTransaction ethTransaction = new EthTransaction(this.address, transaction);
        this.transactions.put(txnHash, ethTransaction);
    }

    /**
     * Returns the address
     * @return address
     */
    public String getAddress(){
        return this.address;
    }

    /**
     * Returns transactions map
     * @return transactions hashmap
     */
    public HashMap<String, EthTransaction> getTransactions(){
        // The live map is returned; changes made by the caller alter this history.
        return this.transactions;
    }

    /**
     * Returns number of transactions in transactions list
     * @return num transactions
     */
    public int getNumTransactions(){
        return this.transactions.size();
    }

    /**
     * Returns a list of transactions hashes
     * @return transaction hashes list
     */
    public ArrayList<String> getTransactionHashList(){
        // Follows HashMap order, not time order.
        return new ArrayList<>(this.transactions.keySet());
    }

    /**
     * Returns a transaction from a given hash
     * @param hash transaction hash
     * @return EthTransaction
     */
    public EthTransaction getTransaction(String hash){
        return this.transactions.get(hash);
    }

}
