/*
 * Stores USD rate data for Bitcoin and Ethereum in a per-wallet JSON file, refreshed at most once
 * a day. The constructor loads the file or seeds empty rate objects. isSynced compares the
 * in-memory lastSynced with a 24-hour window. sync downloads both rate objects, rewrites the file
 * and advances lastSynced. getRates returns the two stored objects as they currently stand in
 * memory.
 */
package com.selvino.zazen.cache;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.selvino.zazen.api.UsdAPI;
import com.selvino.zazen.storage.JSONFile;
import com.selvino.zazen.utils.TokenConst;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RateCache {
    private static final Logger logger = LogManager.getLogger(RateCache.class);
    /**
     * 60 * 24 = 1440 minutes, one day; isSynced compares whole minutes against it.
     */
    private static final Duration SYNC_PERIOD = Duration.ofMinutes(60 * 24);
    private final String path;
    private final JSONFile file;
    private LocalDateTime lastSynced;


    public RateCache(String savePath, String walletName) throws Exception {
        // generate local rate database
        path = savePath;
        file = new JSONFile();
        file.setup(path, walletName + "-rates.osf");
        if (file.getData() == null) {
            // generate new file if doesn't exist
            lastSynced = LocalDateTime.now().minusHours(SYNC_PERIOD.toMinutes());
            JsonObject data = new JsonObject();
            data.addProperty("last_updated", lastSynced.toString());
            data.add("btc_rates", new JsonObject());
            data.add("eth_rates", new JsonObject());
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
        // Truncated minutes: 1439 min 59 s still counts as synced, 1440 min does not.
        return timeSinceSynced.toMinutes() < SYNC_PERIOD.toMinutes();
    }

    /**
     * Sync USD rates from API
     *
     * @return set to true if successful
     * @throws IOException exception if http request fails
     */
    public final boolean sync() throws IOException {
        JsonObject data = new JsonObject();
        try {
            // get btc rates
            HttpResponse response = UsdAPI.getRateUSD(TokenConst.TokenID.BTC);
            String jsonString = EntityUtils.toString(response.getEntity());
            JsonObject btcRates = new Gson().fromJson(jsonString, JsonObject.class);
            // The whole parsed reply replaces the previous btc_rates object; nothing is merged
            // with older data.
            data.add("btc_rates", btcRates);
            // Pauses 3 seconds between the two requests, blocking the calling thread.
            TimeUnit.SECONDS.sleep(3);
            // get eth rates
            response = UsdAPI.getRateUSD(TokenConst.TokenID.ETH);
            jsonString = EntityUtils.toString(response.getEntity());
            JsonObject ethRates = new Gson().fromJson(jsonString, JsonObject.class);
            data.add("eth_rates", ethRates);
            // save json file
            lastSynced = LocalDateTime.now();
            data.addProperty("last_updated", lastSynced.toString());
            file.setData(data);
            file.write();
            return true;
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            logger.error("Error updating rates -> " + e.getMessage(), e);
            // Every exception is logged and turned into false, so callers must check the return
            // value.
            return false;
        }
    }

    /**
     * Get the cached rates
     *
     * @return the rates
     */
    public final JsonObject getRates() {
        // Returns the btc_rates and eth_rates entries held in memory, which are empty objects
        // before the first successful sync.
        JsonObject rates = new JsonObject();
        rates.add("btc_rates", file.getData().get("btc_rates"));
        rates.add("eth_rates", file.getData().get("eth_rates"));
        return rates;
    }

}
