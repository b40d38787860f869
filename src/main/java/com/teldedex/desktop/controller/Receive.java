/*
 * Shows a QR code for an account address in the receive pane and lets the user save it as a PNG.
 * setReceivePane renders the code through the QRCode helper into the image view, and
 * clearReceivePane blanks the view again. exportQRCode writes the helper's image to a file the
 * user picks. Export problems are reported to the user through an ErrorDialog built with the
 * shared settings.
 */
package com.teldedex.desktop.controller;

import com.google.zxing.WriterException;
import com.selvino.wallet.Wallet;
import com.teldedex.desktop.artifacts.QRCode;
import com.teldedex.desktop.settings.Settings;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Receive {

    private static final Logger logger = LogManager.getLogger(Receive.class);
    private final Settings settings;
    private final Wallet wallet;
    private final QRCode qrCode;

    @FXML private ImageView qrCodeImageView;
    @FXML private Label labelSelectAccount;
    @FXML private Label labelAccountAddr;
    @FXML private BorderPane borderPaneReceive;
    @FXML private Button buttonExport;

    public Receive(Wallet wallet, Settings settings) {
        this.wallet = wallet;
        this.settings = settings;
        qrCode = new QRCode();
    }

    @FXML private void initialize() {
        labelSelectAccount.setText("Select an account to display QR code");
        labelAccountAddr.setText("");
        labelSelectAccount.setVisible(true);
        qrCodeImageView.setVisible(false);
    }

    private void displayQRCode(String address) {
        try {
            // Renders a 500 by 500 code; a WriterException is only logged, and the view is then
            // given whatever qrCode.get() returns.
            qrCode.generateQRCodeImage(address, 500, 500);
        } catch (WriterException e) {
            logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
        }
        Image image = qrCode.get();
        qrCodeImageView.setImage(image);
    }

    public void setReceivePane(String address) {
        displayQRCode(address);
        labelAccountAddr.setText(address);
        labelSelectAccount.setVisible(false);
        qrCodeImageView.setVisible(true);
    }

    public void clearReceivePane() {
        labelAccountAddr.setText("");
        labelSelectAccount.setVisible(true);
        qrCodeImageView.setVisible(false);
        // Clearing the image matters because exportQRCode treats a null image as no account
        // selected.
        qrCodeImageView.setImage(null);
    }

    public void exportQRCode() {

        // The image view's content, not a separate flag, decides whether there is anything to
        // export.
        if(qrCodeImageView.getImage() != null) {
            Stage stage = new Stage();
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Export QR Code");
            FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("PNG files (*.PNG)", "*.PNG");
            fileChooser.getExtensionFilters().add(extFilter);
            // The save dialog is owned by a fresh, unshown Stage and returns null when the user
            // cancels, in which case nothing is written.
            File selectedFile = fileChooser.showSaveDialog(stage);

            if (selectedFile != null) {
                try {
                    // Writes from the QRCode helper rather than from the image view; an
                    // IOException is shown to the user instead of logged.
                    qrCode.save(selectedFile.toString());
                } catch (IOException e) {
                    openErrorDialog(e.getMessage());
                }
            }
        } else {
            openErrorDialog("No account selected");
        }
    }

    private void openErrorDialog(String errorMessage) {
        ErrorDialog errorDialog = new ErrorDialog(errorMessage, settings);
        errorDialog.open();
    }

}
