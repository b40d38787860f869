/*
 * Checks every SYNC_PERIOD seconds whether the ETH service answers a version request and records
 * the result in ZazenState; the result is false after any exception, such as a connection failure.
 */
package com.teldedex.desktop.threads;

import com.google.gson.JsonObject;
import com.teldedex.desktop.api.zazen.EthService;
import com.teldedex.desktop.gui.ZazenState;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EthZazenSync extends Thread {
    private static final Logger logger = LogManager.getLogger(EthZazenSync.class);
    public static final int SYNC_PERIOD = 5; // seconds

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
        while (!isTerminated) {
            try {
                if (isEnabled) {
                    try {
                        JsonObject version = EthService.getVersion();
                        // The reply's status flag becomes the availability; a missing status field
                        // throws and falls into the catch below.
                        ZazenState.setIsEthInstanceAvailable(version.get("status").getAsBoolean());
                    } catch (Exception e) {
                        ZazenState.setIsEthInstanceAvailable(false);
                        // Absence is logged at info level and checked again next period, and the
                        // flag stays false until a reply succeeds.
                        logger.info("Zazen ETH instance not detected.");
                    }
                }
            } catch (NullPointerException e) {
                logger.error(e.getMessage() +": "+ Arrays.toString(e.getStackTrace()));
            } finally {
                try {
                    TimeUnit.SECONDS.sleep(SYNC_PERIOD);
                } catch (InterruptedException e) {
                    logger.error(e.getMessage() +": "+ Arrays.toString(e.getStackTrace()));
                }
            }
            // isRunning turns true only after the first check and its sleep.
            isRunning = true;
        }
        isRunning = false;
    }
}
