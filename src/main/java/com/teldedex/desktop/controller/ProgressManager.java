/*
 * Owns the undecorated stage that shows the progress dialog and forwards each state change to its
 * ProgressDialogController. With the Stage constructor, setProgressLayout must run before
 * loadProgressDialog, because loading sets the scene on dialogStage, and both must run before
 * setRunning. isLocked is true from setRunning until setClose and decides whether the delayed
 * close still happens.
 */
package com.teldedex.desktop.controller;

import java.io.IOException;
import java.util.Arrays;

import javafx.animation.PauseTransition;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProgressManager {

    private static final Logger logger = LogManager.getLogger(ProgressManager.class);
    private Stage primaryStage;
    /**
     * Per instance, so each ProgressManager has its own lock; each constructor resets it to false.
     */
    private boolean isLocked;
    private Stage dialogStage;
    private ProgressDialogController progressDialogController;

    public ProgressManager(Label labelStatus, Label labelError, ProgressIndicator progressIndicator) {
        this.dialogStage = new Stage();
        isLocked = false;
        loadProgressDialog();
    }

    public ProgressManager(Stage primaryStage) {
        this.primaryStage = primaryStage;
        isLocked = false;
    }

    public void setProgressLayout() {
        dialogStage = new Stage();
        dialogStage.setResizable(false);
        dialogStage.initStyle(StageStyle.UNDECORATED);
        dialogStage.setWidth(300);
        dialogStage.setHeight(200);
        dialogStage.setAlwaysOnTop(true);
        // Places the 300 by 200 window 20 pixels in from the primary stage's bottom-right corner;
        // for a stage at x 100 with width 1280, X is 100 + 1280 - 300 - 20 = 1060.
        dialogStage.setX((primaryStage.getX() + primaryStage.getWidth()) - 300 - 20);
        dialogStage.setY((primaryStage.getY() + primaryStage.getHeight()) - 200 - 20);
    }

    public void loadProgressDialog() {

        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/ProgressDialog.fxml"));
        // The controller is created here and set on the loader before load, so the @FXML fields of
        // this instance are the ones that get injected.
        progressDialogController = new ProgressDialogController();
        loader.setController(progressDialogController);

        Scene scene = null;
        try {
            scene = new Scene((Parent) loader.load());
        } catch (IOException e) {
            logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
        }
        dialogStage.setScene(scene);
    }

    public boolean isLocked() {
        return isLocked;
    }

    public void setClose() {
        progressDialogController.setClose();
        isLocked = false;
        PauseTransition pause = new PauseTransition(Duration.seconds(3));
        pause.setOnFinished(event -> {
            // The window closes only if no setRunning relocked it during the three seconds;
            // setClose at 0 s followed by setRunning at 1 s keeps it open.
            if(!isLocked) {
                dialogStage.close();
            }
        });
        pause.play();
    }

    public void setComplete(String message) {
        progressDialogController.setComplete(message);
    }

    public void setRunning(String message) {
        dialogStage.show();
        progressDialogController.setRunning(message);
        isLocked = true;
    }

    public void setBusy(String message) {
        progressDialogController.setBusy(message);
    }

    public void setError(String message) {
        progressDialogController.setError(message);
    }

}
