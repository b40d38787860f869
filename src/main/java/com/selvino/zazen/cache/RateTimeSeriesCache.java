package com.selvino.zazen.cache;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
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

/**
 * Caches BTC and ETH USD rate time series in a per-wallet JSON file. Each API response must be a
 * JSON array.
 */
public class RateTimeSeriesCache {
    private static final Duration SYNC_PERIOD = Duration.ofMinutes(60 * 24);
    private final Logger log = LogManager.getLogger();
    private final String path;
    private final JSONFile file;
    private LocalDateTime lastSynced;

    public RateTimeSeriesCache(String savePath, String walletName) throws Exception {
        // generate local rate database
        path = savePath;
        file = new JSONFile();
        file.setup(path, walletName + "-rate-time-series.osf");
        if (file.getData() == null) {
            // generate new file if doesn't exist
            lastSynced = LocalDateTime.now().minusHours(SYNC_PERIOD.toMinutes());
            JsonObject data = new JsonObject();
            JsonArray rates = new JsonArray();
            data.addProperty("last_updated", lastSynced.toString());
            data.add("btc_rate_time_series", rates);
            data.add("eth_rate_time_series", rates);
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
        // Minutes are truncated, so anything under 1440 whole minutes since lastSynced counts as
        // synced.
        return timeSinceSynced.toMinutes() < SYNC_PERIOD.toMinutes();
    }

    /**
     * Sync USD rate time series from API
     *
     * @return set to true if successful
     * @throws IOException exception if http request fails
     */
    public final boolean sync() throws IOException {
        JsonObject data = new JsonObject();
        // Stamped before the requests; lastSynced only moves forward when sync returns true.
        // On failure the file keeps its old contents.
        LocalDateTime syncedAt = LocalDateTime.now();
        data.addProperty("last_updated", syncedAt.toString());
        try {
            // get btc rates
            HttpResponse response = UsdAPI.getRateTimeSeriesUSD(TokenConst.TokenID.BTC);
            String jsonString = EntityUtils.toString(response.getEntity());
            // A response that is not a JSON array throws here, which leads to a false return.
            JsonArray btcRates = new Gson().fromJson(jsonString, JsonArray.class);
            data.add("btc_rate_time_series", btcRates);
            // Pauses 3 seconds between the two requests, so a sync blocks its caller for at least
            // that long.
            TimeUnit.SECONDS.sleep(3);
            // get eth rates
            response = UsdAPI.getRateTimeSeriesUSD(TokenConst.TokenID.ETH);
            jsonString = EntityUtils.toString(response.getEntity());
            JsonArray ethRates = new Gson().fromJson(jsonString, JsonArray.class);
            data.add("eth_rate_time_series", ethRates);
            // save json file
            file.setData(data);
            file.write();
            lastSynced = syncedAt;
            return true;
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Get the cached rate time series
     *
     * @return the rates
     */
    public final JsonObject getRates() {
        // Returns the two series from memory, without last_updated.
        JsonObject rates = new JsonObject();
        rates.add("btc_rate_time_series", file.getData().get("btc_rate_time_series"));
        rates.add("eth_rate_time_series", file.getData().get("eth_rate_time_series"));
        return rates;
    }

}
