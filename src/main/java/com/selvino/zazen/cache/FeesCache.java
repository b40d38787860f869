/*
 * Keeps Bitcoin fee-per-kb and Ethereum gas-price tiers in a per-wallet JSON file so callers can
 * read fees without hitting the network each time. The constructor loads the file or seeds it with
 * zeros. isSynced checks the in-memory lastSynced against a five-minute window. sync fetches both
 * fee sets, replaces the whole file and moves lastSynced forward. getFees reads whatever the file
 * object currently holds, so it returns zeros until the first successful sync.
 */
package com.selvino.zazen.cache;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.selvino.zazen.api.BtcAPI;
import com.selvino.zazen.api.EthAPI;
import com.selvino.zazen.storage.JSONFile;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FeesCache {
    private static final Logger logger = LogManager.getLogger(FeesCache.class);
    /**
     * Freshness window; isSynced compares whole elapsed minutes against its 5 minutes.
     */
    private static final Duration SYNC_PERIOD = Duration.ofMinutes(5);
    private final Logger log = LogManager.getLogger();
    private final String path;
    private final JSONFile file;
    /**
     * Mirrors the file's last_updated value; only the constructor and a successful sync change it.
     */
    private LocalDateTime lastSynced;

    public FeesCache(String savePath, String walletName) throws Exception {
        // generate local fee database
        path = savePath;
        file = new JSONFile();
        file.setup(path, walletName + "-fees.osf");
        // JSONFile.setup reads only a file that already exists, so data is null after it has just
        // created the file.
        if (file.getData() == null) {
            // generate new file if doesn't exist
            lastSynced = LocalDateTime.now().minusHours(SYNC_PERIOD.toMinutes());
            JsonObject data = new JsonObject();
            data.addProperty("last_updated", lastSynced.toString());
            data.addProperty("btc_fee_per_kb_high", 0);
            data.addProperty("btc_fee_per_kb_avg", 0);
            data.addProperty("btc_fee_per_kb_low", 0);
            data.addProperty("eth_gas_price_high", 0);
            data.addProperty("eth_gas_price_avg", 0);
            data.addProperty("eth_gas_price_low", 0);
            file.setData(data);
            file.write();
        } else {
            // update last updated variable
            lastSynced = LocalDateTime.parse(file.getData().get("last_updated").getAsString());
        }
    }

    /**
     * Determine if the cache was synced recently
     *
     * @return set to true if last sync was recent
     */
    public final boolean isSynced() {
        LocalDateTime now = LocalDateTime.now();
        Duration timeSinceSynced = Duration.between(lastSynced, now);
        // Elapsed time is truncated to whole minutes, so 4 min 59 s gives 4 < 5 (synced) and
        // exactly 5 min gives 5 < 5 (not synced).
        return timeSinceSynced.toMinutes() < SYNC_PERIOD.toMinutes();
    }

    /**
     * Sync fee rates from API
     *
     * @return set to true if successful
     * @throws IOException exception if http request fails
     */
    public final boolean sync() throws IOException {
        // Built from scratch, so the saved file holds only the keys added below and last_updated.
        JsonObject data = new JsonObject();
        try {
            // get btc fees
            HttpResponse response = BtcAPI.getFees();
            // Any non-200 reply aborts before the file or lastSynced is touched.
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new IOException("BTC fee request returned status " + response.getStatusLine().getStatusCode());
            }
            String jsonString = EntityUtils.toString(response.getEntity());
            JsonObject btcFeesData = new Gson().fromJson(jsonString, JsonObject.class);
            // A key absent from the reply comes back null, which Gson stores as JSON null instead
            // of failing.
            data.add("btc_fee_per_kb_high", btcFeesData.get("high_fee_per_kb"));
            data.add("btc_fee_per_kb_avg", btcFeesData.get("medium_fee_per_kb"));
            data.add("btc_fee_per_kb_low", btcFeesData.get("low_fee_per_kb"));
            // Blocks the calling thread 3 seconds between the two requests, so every sync takes at
            // least that long.
            TimeUnit.SECONDS.sleep(3);
            // get eth fees
            response = EthAPI.getFees();
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new IOException("ETH fee request returned status " + response.getStatusLine().getStatusCode());
            }
            jsonString = EntityUtils.toString(response.getEntity());
            JsonObject ethFeesData = new Gson().fromJson(jsonString, JsonObject.class);
            data.add("eth_gas_price_high", ethFeesData.get("high_gas_price"));
            data.add("eth_gas_price_avg", ethFeesData.get("medium_gas_price"));
            data.add("eth_gas_price_low", ethFeesData.get("low_gas_price"));
            // save json file
            lastSynced = LocalDateTime.now();
            data.addProperty("last_updated", lastSynced.toString());
            file.setData(data);
            file.write();
            return true;
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                // Restores the interrupt flag that sleep cleared so callers can still see the
                // interruption.
                Thread.currentThread().interrupt();
            }
            logger.error("Error updating fees -> " + e.getMessage(), e);
            // Every failure, including parse errors and nulls, ends here and is reported as false,
            // not thrown.
            return false;
        }
    }

    /**
     * Get the cached fees
     *
     * @return the fees
     */
    public final JsonObject getFees() {
        // Reads the six fee keys from the loaded data; an old file missing one yields JSON null
        // for it.
        JsonObject fees = new JsonObject();
        fees.add("btc_fee_per_kb_high", file.getData().get("btc_fee_per_kb_high"));
        fees.add("btc_fee_per_kb_avg", file.getData().get("btc_fee_per_kb_avg"));
        fees.add("btc_fee_per_kb_low", file.getData().get("btc_fee_per_kb_low"));
        fees.add("eth_gas_price_high", file.getData().get("eth_gas_price_high"));
        fees.add("eth_gas_price_avg", file.getData().get("eth_gas_price_avg"));
        fees.add("eth_gas_price_low", file.getData().get("eth_gas_price_low"));
        return fees;
    }

}
