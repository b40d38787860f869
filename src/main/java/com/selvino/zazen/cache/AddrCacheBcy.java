/*
 * Keeps one address's balance and transaction data in a JSON file under a save directory and
 * refreshes it from BtcAPI or EthAPI, depending on the token type. The first constructor creates
 * or repairs the file with default fields; the second reopens an existing file and takes the token
 * from it. sync fetches fresh data, renames txrefs to txs, attaches per-transaction details for
 * ETH and overwrites the file. getBalance and getTxns then read from that file. pushTx forwards a
 * raw transaction to the API matching the token.
 */
package com.selvino.zazen.cache;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.selvino.zazen.api.BtcAPI;
import com.selvino.zazen.api.EthAPI;
import com.selvino.zazen.storage.JSONFile;
import com.selvino.zazen.utils.TokenConst;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("Duplicates")
public class AddrCacheBcy implements AddrCache {
    private static final Logger logger = LogManager.getLogger(AddrCacheBcy.class);
    private final String addr;
    private final String path;
    private final JSONFile file;
    /**
     * Assigned only through setToken, so once construction succeeds it is ETH, ERC20 or BTC.
     */
    private TokenConst.TokenID tokenID;

    /**
     * The token is resolved before the file is touched, so an unknown id throws without creating a
     * file. A missing file gets defaults with unconfirmed_n_tx set to "0", so a sync whose fetch
     * fails still returns true. A file lacking an address field gets the same defaults except that
     * unconfirmed_n_tx is empty, which makes sync return false until real data arrives.
     */
    public AddrCacheBcy(final String address, final String savePath, final long id) throws Exception {
        this.addr = address;
        this.path = savePath;
        setToken(id);
        this.file = new JSONFile();
        this.file.setup(savePath, fileName(savePath, address));
        if (this.file.getData() == null) {
            JsonObject data = new JsonObject();
            data.addProperty("address", this.addr);
            data.addProperty("token", tokenID.getId());
            data.addProperty("final_balance", 0);
            data.addProperty("unconfirmed_n_tx", "0");
            data.addProperty("balance", "");
            data.addProperty("final_n_tx", "");
            data.addProperty("n_tx", "");
            data.addProperty("total_sent", "");
            data.addProperty("unconfirmed_balance", "");
            data.addProperty("total_received", "");
            data.addProperty("txs", "");
            this.file.setData(data);
            this.file.write();
        } else {
            // An existing file with an address field is kept as is, even if its stored token
            // differs from id.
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
                data.addProperty("txs", "");
                this.file.setData(data);
                this.file.write();
            }
        }
    }

    /**
     * Reopens a file written earlier: the token comes from its token field, so this form relies on
     * the file already existing with that field.
     */
    public AddrCacheBcy(final String address, final String savePath) throws Exception {
        this.addr = address;
        this.path = savePath;
        this.file = new JSONFile();
        this.file.setup(savePath, fileName(savePath, address));
        setToken(this.file.getData().get("token").getAsLong());
    }

    /**
     * Builds the name address + ".osf" and rejects any address that, resolved against the absolute
     * save directory, lands outside it or on the directory itself; for example "../x" resolves to
     * x.osf in the parent directory and throws IllegalArgumentException.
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
     * Matches id against each known token's id in turn; any other id throws and leaves the current
     * token unchanged.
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
     * Returns true only when the stored unconfirmed_n_tx reads "0" after the attempt, whether or
     * not the fetch succeeded; a failed fetch is logged and leaves the file untouched.
     */
    @Override
    public final boolean sync() throws IOException, InterruptedException {
        HttpResponse response = null;
        if (this.tokenID.equals(TokenConst.TokenID.BTC)) {
            response = BtcAPI.getAddrData(this.addr);
        }
        else if (this.tokenID.equals(TokenConst.TokenID.ETH) || this.tokenID.equals(TokenConst.TokenID.ERC20)) {
            response = EthAPI.getAddrTxns(this.addr);
        }
        // A non-200 reply is logged and skipped, so the previous file contents stay in place.
        if (response.getStatusLine().getStatusCode() != 200) {
            logger.error("Sync Error -> Address: " + this.addr + " Error: " + response.getStatusLine().getReasonPhrase());
        }
        else {
            String jsonString = EntityUtils.toString(response.getEntity());
            JsonObject data = new Gson().fromJson(jsonString, JsonObject.class);
            // A 200 reply can still carry an error field; that case is also logged without
            // writing.
            if (data.has("error")) {
                logger.error("Sync Error -> Address: " + this.addr + " Error: " + data.get("error").toString());
            } else {
                // A txrefs list is renamed to txs because getTxns reads only txs.
                if (data.has("txrefs")) {
                    data.add("txs", data.get("txrefs"));
                    data.remove("txrefs");
                }
                // Only ETH transactions are enriched; ERC20 and BTC lists are stored as fetched.
                // getTxns still returns the previous sync's data here because the file is written
                // only after this loop. Details already fetched are reused by matching tx_hash,
                // and only stored entries whose tx_details is present and not JSON null count as
                // stored.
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
                                if (hash.equals(txn.get("tx_hash").getAsString()) && storedTxn.has("tx_details")
                                        && !storedTxn.get("tx_details").isJsonNull()) {
                                    isStored = true;
                                    txn.add("tx_details", storedTxn.get("tx_details"));
                                }
                            }
                        }
                        // Each missing detail costs one request and a one-second pause, so n new
                        // transactions add at least n seconds to the sync. A failed detail fetch
                        // is logged; that entry is written without tx_details and is fetched again
                        // on a later sync if it is still listed.
                        if (!isStored) {
                            HttpResponse txnResponse = EthAPI.getTxnData(txn.get("tx_hash").getAsString());
                            String txnJsonString = EntityUtils.toString(txnResponse.getEntity());
                            if (txnResponse.getStatusLine().getStatusCode() == 200) {
                                JsonObject txnData = new Gson().fromJson(txnJsonString, JsonObject.class);
                                txn.add("tx_details", txnData);
                            } else {
                                logger.error("Sync Error -> Txn: " + txn.get("tx_hash").getAsString() + " Error: " + txnResponse.getStatusLine().getReasonPhrase());
                            }
                            TimeUnit.SECONDS.sleep(1);
                        }
                    }
                }
                // address and token are written over the API reply so the reopening constructor
                // can read the token back; the whole reply replaces the file contents, including
                // fields outside the defaults.
                data.addProperty("address", this.addr);
                data.addProperty("token", tokenID.getId());
                this.file.setData(data);
                this.file.write();
            }
        }
        // A reply without unconfirmed_n_tx yields false rather than an exception.
        if (!this.file.getData().has("unconfirmed_n_tx")) {
            return false;
        }
        return this.file.getData().get("unconfirmed_n_tx").getAsString().equals("0");
    }

    /**
     * Copies fields from the stored data into a fresh object; a field absent from the file is
     * stored as JSON null by Gson's add, and nonce is included only when the file has it.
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
     * Returns only the txs entry; after the defaults are written it is an empty string, not an
     * array, which is why sync checks isJsonArray before iterating.
     */
    @Override
    public final JsonObject getTxns() {
        JsonObject txns = new JsonObject();
        txns.add("txs", this.file.getData().get("txs"));
        return txns;
    }

    /**
     * A non-200 reply is logged, but its body is still parsed and returned, so callers must
     * inspect the returned object to detect failure.
     */
    @Override
    public final JsonObject pushTx(final String txn) throws IOException {
        HttpResponse response = null;
        if (this.tokenID.equals(TokenConst.TokenID.BTC)) {
            response = BtcAPI.pushTx(txn);
        }
        else if (this.tokenID.equals(TokenConst.TokenID.ETH) || this.tokenID.equals(TokenConst.TokenID.ERC20)) {
            response = EthAPI.pushTx(txn);
        }
        if (response.getStatusLine().getStatusCode() != 200) {
            logger.error("Sync Error -> Address: " + this.addr + " Error: " + response.getStatusLine().getReasonPhrase());
        }
        String jsonString = EntityUtils.toString(response.getEntity());
        return new Gson().fromJson(jsonString, JsonObject.class);
    }
}
