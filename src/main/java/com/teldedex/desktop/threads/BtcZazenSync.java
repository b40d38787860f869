/*
 * Polls the BtcService version endpoint every SYNC_PERIOD seconds while enabled and records in
 * ZazenState whether the BTC instance is available. The recorded value is the response's status
 * flag when the call returns, and false when it throws. enable and disable gate the polling, and
 * terminate ends the loop after the current sleep.
 */
package com.teldedex.desktop.threads;

import com.google.gson.JsonObject;
import com.teldedex.desktop.api.zazen.BtcService;
import com.teldedex.desktop.gui.ZazenState;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BtcZazenSync extends Thread {

    private static final Logger logger = LogManager.getLogger(BtcZazenSync.class);

    public static final int SYNC_PERIOD = 5;

    private volatile boolean isTerminated = false;
    private volatile boolean isEnabled = false;
    private volatile boolean isRunning = false;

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
                        JsonObject version = BtcService.getVersion();
                        // A returned status of false also marks the instance unavailable.
                        ZazenState.setIsBtcInstanceAvailable(version.get("status").getAsBoolean());

                    } catch (Exception e) {
                        // Any exception, including a failed connection, counts as unavailable. It
                        // is logged at info level rather than as an error.
                        ZazenState.setIsBtcInstanceAvailable(false);
                        logger.info("Zazen BTC instance not detected.");
                    }
                }
            } catch (NullPointerException e) {
                logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
            } finally {
                try {
                    TimeUnit.SECONDS.sleep(SYNC_PERIOD);
                } catch (InterruptedException e) {
                    logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
                }
            }

            // Becomes true only after the first full pass and sleep, so a caller sees true at the
            // earliest SYNC_PERIOD seconds after start.
            isRunning = true;
        }

        isRunning = false;
    }
}
