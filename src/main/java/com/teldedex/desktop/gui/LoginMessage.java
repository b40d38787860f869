/*
 * Holds one application-wide login status string as a JavaFX property that views can bind to. A
 * setter call pauses the calling thread for 100 ms and then queues the write on the JavaFX
 * application thread.
 */
package com.teldedex.desktop.gui;

import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoginMessage {

    private static final Logger logger = LogManager.getLogger(LoginMessage.class);
    private final static SimpleStringProperty LOGIN_STATUS = new SimpleStringProperty("");

    public static StringProperty getLoginStatus() {
        return LOGIN_STATUS;
    }

    public static void setLoginStatus(String loginStatus) {
        try {
            TimeUnit.MILLISECONDS.sleep(100);
        } catch (InterruptedException e) {
            // An interrupt is logged and the flag restored, and the status is still updated.
            logger.trace("InterruptedException in login message update sleep.");
            Thread.currentThread().interrupt();
        }
        // The write runs later on the FX thread, so a bound control is changed only there, and the
        // new value appears after this method returns.
        Platform.runLater(() -> LOGIN_STATUS.set(loginStatus));
    }
}
