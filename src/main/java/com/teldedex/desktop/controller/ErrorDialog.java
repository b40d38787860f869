/*
 * Shows a modal message window that serves either as an error notice or as a testnet confirmation
 * with a cancel option. A caller constructs the dialog, calls open, which blocks in showAndWait
 * until the window closes, then reads getButtonCancel to learn whether cancel was chosen. open
 * loads the FXML with this object as controller, so initialize runs during loading, after the
 * constructor has set the message, settings and dialog kind. initialize colours the controls,
 * fills in the text and picks the title and whether the cancel button is visible.
 */
package com.teldedex.desktop.controller;

import com.teldedex.desktop.settings.ColorSettings;
import com.teldedex.desktop.settings.Settings;

import java.util.Objects;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ErrorDialog {

    /**
     * Sized to 400 by 300 and made non-resizable in both constructors.
     */
    private final Stage stage = new Stage();
    private final Settings settings;
    private final String errorMessage;
    @FXML
    private AnchorPane anchorPaneErrorDialog;
    @FXML
    private TextArea textAreaErrorMsg;
    @FXML
    private Label labelErrorDialog;
    @FXML
    private Button buttonOkay, buttonCancel;

    private final Logger logger;

    private final boolean isTestnetDialog;
    /**
     * False until cancel runs; close sets it back to false, so the window's own close control
     * leaves the last value.
     */
    private boolean isButtonCancel;

    public ErrorDialog(String errorMsg, Settings set) {
        stage.setHeight(300);
        stage.setWidth(400);
        stage.setResizable(false);

        errorMessage = errorMsg;
        settings = set;
        logger = LogManager.getLogger(ErrorDialog.class);
        isTestnetDialog = false;
    }

    /**
     * Passing true turns the dialog into the testnet confirmation with a visible cancel button.
     */
    public ErrorDialog(boolean isTestDialog, String msg, Settings set) {
        stage.setHeight(300);
        stage.setWidth(400);
        stage.setResizable(false);

        errorMessage = msg;
        settings = set;
        isTestnetDialog = isTestDialog;
        logger = LogManager.getLogger(ErrorDialog.class);
    }

    @FXML
    private void initialize() {
        setColor();
        textAreaErrorMsg.setText(errorMessage);
        // A missing icon resource throws inside initialize during loading, and open then logs the
        // message without showing the window.
        stage.getIcons().add(new Image(Objects.requireNonNull(getClass().getResourceAsStream("/imgs/Telrivel.png"))));

        if (isTestnetDialog) {
            labelErrorDialog.setText("Testnet Confirmation");
            buttonCancel.setVisible(true);
        } else {
            labelErrorDialog.setText("Exception Occurred");
            buttonCancel.setVisible(false);
        }
    }

    /**
     * Only the OK button is coloured; the cancel button keeps its FXML styling.
     */
    private void setColor() {
        settings.colorSettings.setColorAnchorPane(anchorPaneErrorDialog, ColorSettings.ColorType.PRIMARY);
        settings.colorSettings.setColorLabel(labelErrorDialog, ColorSettings.ColorType.SECONDARY);
        settings.colorSettings.setColorButton(buttonOkay, ColorSettings.ColorType.NEUTRAL);
        settings.colorSettings.setColorTextArea(textAreaErrorMsg, ColorSettings.ColorType.PRIMARY);
    }

    public void close() {
        isButtonCancel = false;
        stage.close();
    }

    public void cancel() {
        isButtonCancel = true;
        stage.close();
    }

    public boolean getButtonCancel() {
        return isButtonCancel;
    }

    /**
     * The modality is set here, before the stage is shown. Any load or display failure is only
     * logged, and getButtonCancel then still reports false.
     */
    public void open() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/ErrorDialog.fxml"));
            loader.setController(this);
            AnchorPane root = loader.load();
            Scene scene = new Scene(root);
            stage.setScene(scene);
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setAlwaysOnTop(true);
            stage.showAndWait();
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }
}
