/*
 * Refreshes the crypto and fiat rate tables every SYNC_PERIOD seconds, along with the rate time
 * series for ETH, BTC and every token from ERC20Service.getTokenList(). Each result is stored in
 * the static RateCrypto and RateFiat holders, which other threads read. Requests run in a fixed
 * order within a pass. A response whose status is false leaves the value stored on an earlier pass
 * in place.
 */
package com.teldedex.desktop.threads;

import com.google.gson.JsonObject;
import com.teldedex.desktop.api.zazen.ERC20Service;
import com.teldedex.desktop.api.zazen.RateService;
import com.teldedex.desktop.models.rates.RateCrypto;
import com.teldedex.desktop.models.rates.RateFiat;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RateSync extends Thread {
    private static final Logger logger = LogManager.getLogger(RateSync.class);
    public static final int SYNC_PERIOD = 60; // seconds

    private volatile boolean isTerminated = false;
    private volatile boolean isEnabled = false;
    private boolean isRunning = false;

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
                if (isEnabled) {
                    // Retrieve all crypto rates at once
                    JsonObject crypto = RateService.getCryptoRates();
                    if (crypto.get("status").getAsBoolean()) {
                        // Only the crypto_rates object under data is passed on, so the holder
                        // receives the table without the status wrapper.
                        RateCrypto.setCryptoRates(crypto.get("data").getAsJsonObject().get("crypto_rates").getAsJsonObject());
                    }

                    // Retrieve all fiat rates at once
                    JsonObject fiat = RateService.getFiatRates();
                    if (fiat.get("status").getAsBoolean()) {
                        RateFiat.setFiatRates(fiat.get("data").getAsJsonObject().get("fiat_rates").getAsJsonObject());
                    }

                    // Retrieve the crypto rate time series
                    // ETH
                    JsonObject cryptoRateTimeSeriesEth = RateService.getRateTimeSeries("ETH");
                    if (cryptoRateTimeSeriesEth.get("status").getAsBoolean()) {
                        RateCrypto.setCryptoSeriesEth(cryptoRateTimeSeriesEth.get("data").getAsJsonObject());
                    }
                    // BTC
                    JsonObject cryptoRateTimeSeriesBtc = RateService.getRateTimeSeries("BTC");
                    if (cryptoRateTimeSeriesBtc.get("status").getAsBoolean()) {
                        RateCrypto.setCryptoSeriesBtc(cryptoRateTimeSeriesBtc.get("data").getAsJsonObject());
                    }
                    // The token list is fetched again on each pass, so a token added to it gets a
                    // series from the next pass on; one request is made per token.
                    for (String token : ERC20Service.getTokenList()) {
                        JsonObject cryptoRateTimeSeries = RateService.getRateTimeSeries(token);
                        // A token whose request reports failure is skipped, and the loop continues
                        // with the next token.
                        if (cryptoRateTimeSeries.get("status").getAsBoolean()) {
                            RateCrypto.setCryptoSeriesErc20(token, cryptoRateTimeSeries.get("data").getAsJsonObject());
                        }
                    }
                }
            } catch (RuntimeException e) {
                // An unchecked exception at any step, such as a missing or mistyped response field, skips the
                // rest of this pass until the next period.
                logger.error(e.getMessage() +": "+ Arrays.toString(e.getStackTrace()));
            } finally {
                try {
                    TimeUnit.SECONDS.sleep(SYNC_PERIOD);
                } catch (InterruptedException e) {
                    // An interrupted sleep is only logged and the loop goes straight on to the
                    // next pass, so interrupt() alone does not stop the thread.
                    logger.error(e.getMessage() +": "+ Arrays.toString(e.getStackTrace()));
                }
            }
            // isRunning turns true only after the first pass and its sleep, and stays false before
            // that.
            isRunning = true;
        }
        isRunning = false;
    }
}
