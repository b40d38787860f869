/*
 * Contract for a per-address cache: a token type, a storage location, a sync step that reports a
 * boolean, cached balance and transactions, and transaction push.
 */
package com.selvino.zazen.cache;

import com.google.gson.JsonObject;
import com.selvino.zazen.utils.TokenConst;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

public interface AddrCache {
    void setToken(long id) throws Exception;
    TokenConst.TokenID getToken();
    String getLocation();
    boolean sync() throws IOException, InterruptedException, ExecutionException;
    JsonObject getBalance();
    JsonObject getTxns();
    JsonObject pushTx(String txn) throws IOException;
}
