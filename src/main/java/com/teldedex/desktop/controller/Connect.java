/*
 * Runs a JavaFX page that links this wallet to the Telrivel socket and unlinks it. A single button
 * does both, and its current label picks the action. connectAction shows a spinner and starts a
 * ten-second timeout, which resets the page unless a reply or a disconnect has already cleared
 * isConnectInProgress. After the socket opens, two subscriptions are attached. Responses are
 * handled on the JavaFX thread, where they switch the button to DISCONNECT or report a refusal.
 * Close events are handled on an io thread, which makes up to three reopen attempts while
 * keepConnectionAlive stays set.
 */
package com.teldedex.desktop.controller;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.teldedex.desktop.api.telrivel.TelrivelSocketRouter;
import com.teldedex.desktop.api.telrivel.TelrivelWebSocket;
import com.teldedex.desktop.models.BtcAccounts;
import com.teldedex.desktop.models.EthAccounts;
import com.teldedex.desktop.settings.Settings;

import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.concurrent.TimeUnit;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * Controller for linking this wallet to the Telrivel socket through a link ID typed into textFieldID.
 * The accounts, wallet controller and walletId are static, so every new Connect replaces the
 * values that earlier instances use.
 */
public class Connect {
    @FXML
    private AnchorPane anchorPaneConnect;
    @FXML
    private VBox vboxConnect;
    @FXML
    private Label labelTitle;
    @FXML
    private TextField textFieldID;
    @FXML
    private Button buttonConnect;
    @FXML
    private TextArea textAreaConnect;
    @FXML
    private ProgressIndicator progressIndicatorConnect;
    private final Settings settings;
    private static EthAccounts ethAccounts;
    private static BtcAccounts btcAccounts;
    private static WalletController walletController;
    private static String walletId;
    /**
     * Set by connectAction and cleared by a wallet/link reply, by disconnect or by the timeout
     * itself, so the timeout only acts when none of these came first.
     */
    boolean isConnectInProgress;
    /**
     * Read by the retry loop on an io thread and written from the UI thread, so it is volatile and
     * shared across instances.
     */
    public static volatile boolean keepConnectionAlive;

    private Subject<JsonObject> closeObservable = PublishSubject.create();

    /**
     * Resetting keepConnectionAlive here stops any retry loop still running from an earlier
     * instance at its next loop check.
     */
    public Connect(EthAccounts ethAccts, BtcAccounts btcAccts, WalletController wc, Settings set) {
        ethAccounts = ethAccts;
        btcAccounts = btcAccts;
        walletController = wc;
        settings = set;
        isConnectInProgress = false;
        keepConnectionAlive = false;
    }

    @FXML
    public void initialize() {
        textAreaConnect.setText("This page is to connect this wallet to the Telrivel Enterprise.\nClick Connect button to get your unique wallet ID that will be required to facilitate this connection.");
        buttonConnect.toFront();
    }

    @FXML
    public void connectAction() {
        progressIndicatorConnect.toFront();
        // A negative progress makes the JavaFX indicator spin indeterminately instead of showing a
        // fraction.
        progressIndicatorConnect.setProgress(-1);

        isConnectInProgress = true;

        // The old label is kept both to choose the action and to word the timeout message, for
        // example "CONNECT timed out. Please try again."
        String buttonText = buttonConnect.getText();
        buttonConnect.setText("");

        if (buttonText.equalsIgnoreCase("CONNECT")) {
            connect();
        } else if (buttonText.equalsIgnoreCase("DISCONNECT")) {
            disconnect();
        }

        // The pause only resets the page after ten seconds; it does not cancel the socket work
        // started above.
        PauseTransition pause = new PauseTransition(Duration.seconds(10));
        pause.setOnFinished(event -> {
            if (isConnectInProgress) {
                textAreaConnect.setText(buttonText + " timed out. Please try again.");
                buttonConnect.setText("CONNECT");
                buttonConnect.toFront();
                isConnectInProgress = false;
            }
        });
        pause.play();
    }

    /**
     * Acts only when the socket is closed, and reuses the walletId stored by the last connect.
     * Each successful call subscribes both listeners again.
     */
    private void reconnect() {
        if (TelrivelWebSocket.getSocketInstance().isClosed()) {
            try {
                TelrivelSocketRouter.connectionOpen(ethAccounts, btcAccounts, walletController, walletId);
                keepConnectionAlive = true;
                socketResponseListener();
                socketCloseListener();
            } catch (Exception e) {
                // Called from the io retry thread, so UI updates are posted to the JavaFX thread.
                Platform.runLater(() -> {
                    textAreaConnect.setText("Connection cannot be established.\n" + e.getMessage());
                    buttonConnect.setText("CONNECT");
                    textFieldID.setText("");
                    buttonConnect.toFront();
                });
            }
        }
    }

    private void connect() {
        // Stored statically so reconnect can reopen the link with the same ID after a drop.
        walletId = textFieldID.getText();

        try {
            TelrivelSocketRouter.connectionOpen(ethAccounts, btcAccounts, walletController, walletId);
            keepConnectionAlive = true;
            socketResponseListener();
            socketCloseListener();
        } catch (Exception e) {
            // On failure the button label stays blank, and the timeout later restores CONNECT.
            textAreaConnect.setText("Connection cannot be established.\n" + e.getMessage());
            buttonConnect.toFront();
        }
    }

    private void disconnect() {
        // Cleared before closing so the close listener's loop condition fails and no reconnect is
        // attempted.
        keepConnectionAlive = false;
        try {
            TelrivelSocketRouter.connectionClose();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The page is reset even if closing was interrupted.
        buttonConnect.setText("CONNECT");
        textFieldID.setText("");

        textAreaConnect.setText("This page is to connect this wallet to the Telrivel Enterprise.\nConnect the App to get link ID. Subsequently, enter the link ID here and click connect to establish a link.");
        buttonConnect.toFront();
        isConnectInProgress = false;
    }

    /**
     * Expects JSON such as {"status":true,"error":"...","data":{"route":"wallet/link"}}. Routes
     * other than the two below are ignored.
     */
    public void socketResponseListener() {
        TelrivelSocketRouter.getConnectedResponseObservable()
                .observeOn(JavaFxScheduler.platform())
                .subscribe(incomingData -> {
                    final JsonObject jsonData = new Gson().fromJson(incomingData, JsonObject.class);
                    JsonObject data = jsonData.get("data").getAsJsonObject();
                    final String route = data.get("route").getAsString();

                    switch (route) {
                        case "wallet/link" -> {
                            // The status flag alone decides between the connected view and the
                            // refusal handling below.
                            if (jsonData.get("status").getAsBoolean()) {
                                buttonConnect.setText("DISCONNECT");
                                buttonConnect.toFront();

                                textFieldID.setText(walletId);

                                textAreaConnect.setText("This page is to connect this wallet to the Telrivel Enterprise.\nWallet connected successfully.");
                            } else {
                                // Cleared before closing so the refused link is not reopened.
                                keepConnectionAlive = false;
                                TelrivelSocketRouter.connectionClose();

                                // This exact error text gets its own guidance message, and any
                                // other error is shown verbatim.
                                if (jsonData.get("error").getAsString().equals("No app connected for this link ID.")) {
                                    buttonConnect.setText("CONNECT");
                                    buttonConnect.toFront();

                                    textAreaConnect.setText("This page is to connect this wallet to the Telrivel Enterprise.\nNo App connected for this link ID. Ensure that the app is connected for this link ID before connecting the wallet.");
                                } else {
                                    buttonConnect.setText("CONNECT");
                                    textAreaConnect.setText("Connection cannot be established.\n" + jsonData.get("error").getAsString());
                                    buttonConnect.toFront();
                                }
                            }
                            // Cleared on success or refusal so the pending timeout leaves the page
                            // alone.
                            isConnectInProgress = false;
                        }
                        case "app/status/disconnected" -> {
                            // When the app side drops, the wallet unlinks the same way as a manual
                            // disconnect.
                            disconnect();
                        }
                    }
                });
    }

    public void socketCloseListener() {
        // The retries wait on an io thread, so the window stays responsive meanwhile.
        TelrivelSocketRouter.getCloseObservable()
                .observeOn(Schedulers.io())
                .subscribe(closeData -> {
                    // Each close event starts a fresh count of attempts.
                    boolean isConnected = false;
                    int connectAttempts = 0;
                    // Try up to three times to reopen the socket, waiting two seconds after each attempt
                    while (!isConnected && connectAttempts < 3 && keepConnectionAlive) {
                        reconnect();
                        TimeUnit.SECONDS.sleep(2);
                        // The two-second sleep gives the reopen time to complete before the open
                        // state is checked.
                        isConnected = TelrivelWebSocket.getSocketInstance().isOpen();
                        connectAttempts++;
                    }

                    // The failure is shown only when all three attempts were used. If disconnect
                    // cleared keepConnectionAlive after, say, one attempt, connectAttempts is 1
                    // and nothing is shown.
                    if (!isConnected && connectAttempts == 3) {
                        Platform.runLater(() -> {
                            textAreaConnect.setText("Connection cannot be established. Please try again.");
                            buttonConnect.setText("CONNECT");
                            textFieldID.setText("");
                            buttonConnect.toFront();
                        });
                    }
                });
    }
}
