/*
 * Keeps one address's data in a JSON file, as AddrCacheBcy does. Off mainnet it reads ETH and
 * ERC20 data through the Geth methods of EthAPI, which return parsed JSON instead of an HTTP
 * response. ETH and ERC20 transactions are pushed through pushTxGeth on every network.
 * Construction, file naming and token rules match AddrCacheBcy except that the default record has
 * no txs field. sync fetches, renames txrefs to txs, adds details to ETH transactions and rewrites
 * the file; getBalance and getTxns read from it.
 */
package com.selvino.zazen.cache;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.selvino.zazen.api.BtcAPI;
import com.selvino.zazen.api.EthAPI;
import com.selvino.zazen.storage.JSONFile;
import com.selvino.zazen.utils.Constants;
import com.selvino.zazen.utils.TokenConst;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("Duplicates")
public class AddrCacheGeth implements AddrCache {
    private static final Logger logger = LogManager.getLogger(AddrCacheGeth.class);
    private final String addr;
    private final String path;
    private final JSONFile file;
    /**
     * Assigned only through setToken, so once construction succeeds it is ETH, ERC20 or BTC.
     */
    private TokenConst.TokenID tokenID;

    /**
     * The defaults carry no txs field, so getTxns yields a JSON null txs until the first
     * successful sync. A fresh file starts with unconfirmed_n_tx "0"; a repaired file starts with
     * it empty, which makes sync return false.
     */
    public AddrCacheGeth(final String address, final String savePath, final long id) throws Exception {
        this.addr = address;
        this.path = savePath;
        setToken(id);
        this.file = new JSONFile();
        this.file.setup(savePath, fileName(savePath, address));
        if (this.file.getData() == null) {
            JsonObject data = new JsonObject();
            data.addProperty("address", this.addr);
            data.addProperty("token", this.tokenID.getId());
            data.addProperty("final_balance", 0);
            data.addProperty("unconfirmed_n_tx", "0");
            data.addProperty("balance", "");
            data.addProperty("final_n_tx", "");
            data.addProperty("n_tx", "");
            data.addProperty("total_sent", "");
            data.addProperty("unconfirmed_balance", "");
            data.addProperty("total_received", "");
            this.file.setData(data);
            this.file.write();
        } else {
            // A file that already has an address field is kept unchanged, whatever token it
            // records.
            if (!this.file.getData().has("address")) {
                JsonObject data = new JsonObject();
                data.addProperty("address", this.addr);
                data.addProperty("token", tokenID.getId());
                data.addProperty("final_balance", 0);
                data.addProperty("unconfirmed_n_tx", "");
                data.addProperty("balance", "");
                data.addProperty("final_n_tx", "");
                data.addProperty("n_tx", "");
                data.addProperty("total_sent", "");
                data.addProperty("unconfirmed_balance", "");
                data.addProperty("total_received", "");
                this.file.setData(data);
                this.file.write();
            }
        }
    }

    /**
     * Reopens an earlier file and relies on its token field being present.
     */
    public AddrCacheGeth(final String address, final String savePath) throws Exception {
        this.addr = address;
        this.path = savePath;
        this.file = new JSONFile();
        this.file.setup(savePath, fileName(savePath, address));
        setToken(this.file.getData().get("token").getAsLong());
    }

    /**
     * Builds address + ".osf" and throws IllegalArgumentException when that resolves outside the
     * absolute save directory or onto it, as "../x" would.
     */
    private static String fileName(final String savePath, final String address) {
        String name = address + ".osf";
        Path base = Paths.get(savePath).toAbsolutePath().normalize();
        Path target = base.resolve(name).normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IllegalArgumentException("Invalid address: " + address);
        }
        return name;
    }

    /**
     * Matches id against each known token's id in turn; any other id throws and leaves the token
     * unchanged.
     */
    @Override
    public final void setToken(final long id) throws Exception {
        if (id == TokenConst.TokenID.ETH.getId()) {
            this.tokenID = TokenConst.TokenID.ETH;
        } else if (id == TokenConst.TokenID.ERC20.getId()) {
            this.tokenID = TokenConst.TokenID.ERC20;
        } else if (id == TokenConst.TokenID.BTC.getId()) {
            this.tokenID = TokenConst.TokenID.BTC;
        } else {
            throw new Exception("Invalid token ID");
        }
    }

    @Override
    public final TokenConst.TokenID getToken() {
        return this.tokenID;
    }

    @Override
    public final String getLocation() {
        return this.path;
    }

    /**
     * response stays null on the Geth path, so only data is checked there; the return value again
     * depends only on the stored unconfirmed_n_tx being "0".
     */
    @Override
    public final boolean sync() throws IOException, InterruptedException, ExecutionException {
        JsonObject data = new JsonObject();
        HttpResponse response = null;
        if (this.tokenID.equals(TokenConst.TokenID.BTC)) {
            response = BtcAPI.getAddrData(this.addr);
            String jsonString = EntityUtils.toString(response.getEntity());
            data = new Gson().fromJson(jsonString, JsonObject.class);
        }
        else if (this.tokenID.equals(TokenConst.TokenID.ETH) || this.tokenID.equals(TokenConst.TokenID.ERC20)) {
            // Mainnet, compared without case, fetches over HTTP; any other network value goes to
            // getAddrTxnsGeth.
            if (Constants.NETWORK.equalsIgnoreCase("mainnet")) {
                response = EthAPI.getAddrTxns(this.addr);
                String jsonString = EntityUtils.toString(response.getEntity());
                data = new Gson().fromJson(jsonString, JsonObject.class);
            } else {
                data = EthAPI.getAddrTxnsGeth(this.addr);
            }
        }
        // The status check is skipped when response is null, so a Geth reply is judged only by its
        // error field.
        if (response != null && response.getStatusLine().getStatusCode() != 200) {
            logger.error("Sync Error -> Address: " + this.addr + " Error: " + response.getStatusLine().getReasonPhrase());
        }
        else if (data.has("error")) {
            logger.error("Sync Error -> Address: " + this.addr + " Error: " + data.get("error").toString());
        }
        else {
            if (data.has("txrefs")) {
                data.add("txs", data.get("txrefs"));
                data.remove("txrefs");
            }
            // Only ETH entries get tx_details, and the stored list still reflects the previous
            // sync because the file is written after the loop. Unlike AddrCacheBcy, a hash match
            // alone counts as stored, whatever the stored tx_details holds, so each transaction is
            // fetched at most once while it stays in the stored list.
            if (this.tokenID.equals(TokenConst.TokenID.ETH) && data.has("txs") && data.get("txs").isJsonArray()) {
                JsonArray txns = data.get("txs").getAsJsonArray();
                for (int i = 0; i < txns.size(); i++) {
                    JsonObject txn = txns.get(i).getAsJsonObject();
                    boolean isStored = false;
                    if (this.getTxns().get("txs").isJsonArray()) {
                        JsonArray storedTxns = this.getTxns().get("txs").getAsJsonArray();
                        for (int j = 0; j < storedTxns.size(); j++) {
                            JsonObject storedTxn = storedTxns.get(j).getAsJsonObject();
                            String hash = storedTxn.get("tx_hash").getAsString();
                            if (hash.equals(txn.get("tx_hash").getAsString())) {
                                isStored = true;
                                txn.add("tx_details", storedTxn.get("tx_details"));
                            }
                        }
                    }
                    // Each unmatched transaction triggers one getTxnDataGeth call followed by a
                    // one-second pause; the result is attached without any status check.
                    if (!isStored) {
                        JsonObject txnData = EthAPI.getTxnDataGeth(txn.get("tx_hash").getAsString());
                        txn.add("tx_details", txnData);
                        TimeUnit.SECONDS.sleep(1);
                    }
                }
            }
            // address and token are written over the reply so the reopening constructor can read
            // the token back; the reply replaces the whole file.
            data.addProperty("address", this.addr);
            data.addProperty("token", this.tokenID.getId());
            this.file.setData(data);
            this.file.write();
        }
        // A reply without unconfirmed_n_tx yields false rather than an exception.
        if (!this.file.getData().has("unconfirmed_n_tx")) {
            return false;
        }
        return this.file.getData().get("unconfirmed_n_tx").getAsString().equals("0");
    }

    /**
     * Copies the stored balance fields into a fresh object; missing fields become JSON null, and
     * nonce is added only when present.
     */
    @Override
    public final JsonObject getBalance() {
        JsonObject balance = new JsonObject();
        balance.add("final_balance", this.file.getData().get("final_balance"));
        balance.add("unconfirmed_n_tx", this.file.getData().get("unconfirmed_n_tx"));
        balance.add("address", this.file.getData().get("address"));
        balance.add("balance", this.file.getData().get("balance"));
        balance.add("final_n_tx", this.file.getData().get("final_n_tx"));
        balance.add("n_tx", this.file.getData().get("n_tx"));
        balance.add("total_sent", this.file.getData().get("total_sent"));
        balance.add("unconfirmed_balance", this.file.getData().get("unconfirmed_balance"));
        balance.add("total_received", this.file.getData().get("total_received"));
        if (this.file.getData().has("nonce")) {
            balance.add("nonce", this.file.getData().get("nonce"));
        }
        return balance;
    }

    /**
     * Returns only the txs entry, which is JSON null until a sync has stored a list.
     */
    @Override
    public final JsonObject getTxns() {
        JsonObject txns = new JsonObject();
        txns.add("txs", this.file.getData().get("txs"));
        return txns;
    }

    /**
     * BTC goes over HTTP, and a non-200 reply is logged but still parsed and returned. ETH and
     * ERC20 use pushTxGeth on every network, unlike sync, which takes the Geth path only off
     * mainnet. The initial empty object is returned if neither branch runs.
     */
    @Override
    public final JsonObject pushTx(final String txn) throws IOException {
        HttpResponse response;
        JsonObject obj = new JsonObject();
        if (this.tokenID.equals(TokenConst.TokenID.BTC)) {
            response = BtcAPI.pushTx(txn);
            if (response.getStatusLine().getStatusCode() != 200) {
                logger.error("Sync Error -> Address: " + this.addr + " Error: " + response.getStatusLine().getReasonPhrase());
            }
            String jsonString = EntityUtils.toString(response.getEntity());
            obj = new Gson().fromJson(jsonString, JsonObject.class);
        }
        else if (this.tokenID.equals(TokenConst.TokenID.ETH) || this.tokenID.equals(TokenConst.TokenID.ERC20)) {
            obj = EthAPI.pushTxGeth(txn);
        }
        return obj;
    }
}
