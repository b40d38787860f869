/*
 * Drives the widgets of a progress dialog loaded from FXML. It switches between four states:
 * running, with a spinner and blue status text; complete, with a check icon; a red error state;
 * and a short busy notice. setRunning, setComplete and setError each set the visibility of every
 * widget they touch, so they can follow one another in any order. errorShown records whether a
 * lasting error is on screen, so that the busy notice's timer does not hide it.
 */
package com.teldedex.desktop.controller;

import com.teldedex.desktop.gui.UserInterfaceUtils;

import javafx.animation.PauseTransition;
import javafx.fxml.FXML;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextArea;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public class ProgressDialogController {

    @FXML private ProgressIndicator progressIndicatorWallet;
    @FXML private TextArea textAreaStatusMessage;
    @FXML private TextArea textAreaErrorMessage;
    @FXML private VBox vBoxProgress;
    @FXML private ImageView imageStatus;

    /**
     * Static, so a busy notice from any instance blocks busy notices from every other instance
     * until its four-second timer ends.
     */
    private static boolean isErrorDisplayed = false;

    /**
     * Set by setError and cleared by setRunning and setComplete; read when the busy timer
     * finishes.
     */
    private boolean errorShown = false;

    @FXML
    private void initialize() {
        textAreaErrorMessage.setVisible(false);
        progressIndicatorWallet.setVisible(false);
        progressIndicatorWallet.setProgress(ProgressIndicator.INDETERMINATE_PROGRESS);
        setStatusMessage("Ready");
        textAreaStatusMessage.setVisible(true);
    }

    public void setClose() {
        progressIndicatorWallet.setVisible(false);
    }

    public void setRunning(String message) {
        progressIndicatorWallet.setVisible(true);
        errorShown = false;
        textAreaErrorMessage.setVisible(false);
        textAreaStatusMessage.setVisible(true);
        imageStatus.setVisible(false);
        textAreaStatusMessage.setStyle("-fx-text-fill: #0180FE;");
        setStatusMessage(message);
    }

    public void setBusy(String message) {
        // A busy call made while a notice is already up is dropped, not queued.
        if(!isErrorDisplayed) {
            setErrorMessage(message);
            textAreaErrorMessage.setVisible(true);
            isErrorDisplayed = true;
            PauseTransition pause = new PauseTransition(Duration.seconds(4));
            pause.setOnFinished(event -> {
                // If setError ran during the four seconds, its message now sits in the same text
                // area and must stay visible.
                if (!errorShown) {
                    textAreaErrorMessage.setVisible(false);
                }
                isErrorDisplayed = false;
            });
            pause.play();
        }
    }

    public void setComplete(String message) {
        setStatusMessage(message);
        progressIndicatorWallet.setVisible(false);
        textAreaStatusMessage.setStyle("-fx-text-fill: #0180FE;");
        textAreaStatusMessage.setVisible(true);
        errorShown = false;
        textAreaErrorMessage.setVisible(false);
        imageStatus.setVisible(true);
        imageStatus.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/colored/check.png"));

    }

    public void setError(String message) {
        setErrorMessage(message);
        errorShown = true;
        progressIndicatorWallet.setVisible(false);
        textAreaErrorMessage.setVisible(true);
        textAreaErrorMessage.setStyle("-fx-text-fill: #EB5757");
        textAreaStatusMessage.setVisible(false);
        imageStatus.setVisible(true);
        imageStatus.setImage(UserInterfaceUtils.getImageFromPath("imgs/attention.png"));
    }

    private void setStatusMessage(String message) {
        textAreaStatusMessage.setText(message);
    }

    private void setErrorMessage(String message) {
        textAreaErrorMessage.setText(message);
    }

}
