/*
 * Finds and connects a hardware device over HID, then sends the user to wallet login or wallet
 * creation depending on whether the device already holds a wallet. initialize resets the view and
 * disconnects the device. The Search action in onCommonAction discovers and connects the device,
 * records its serial-based wallet name and shows Continue. Continue runs setPage, which asks a
 * fresh TachiWLT whether a wallet is set up. The single DeviceHID instance is shared with
 * WalletSelection, the firmware update screen and the next screen, while walletName links the
 * search to openWalletFileDeletion.
 */
package com.teldedex.desktop.controller;

import com.selvino.wallet.WalletException;
import com.telrivel.vault.core.DeviceHID;
import com.telrivel.vault.tachi.TachiWLT;
import com.teldedex.desktop.gui.UserInterfaceUtils;
import com.teldedex.desktop.settings.Settings;
import com.teldedex.desktop.utils.Constants;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HardwareWalletSearch {
    private static final Logger logger = LogManager.getLogger(HardwareWalletSearch.class);

    @FXML
    private Button buttonCommon;

    @FXML
    private ImageView imageViewStatus;

    @FXML
    private Label labelMessage;

    @FXML
    private Label labelStatus;

    @FXML
    private Button buttonUpdate;

    @FXML
    private Button buttonContinue;


    @FXML
    private VBox vboxLoginControls;

    @FXML
    private Hyperlink hyperlinkWalletFileDeletion;

    @FXML
    private VBox vboxLoader;

    @FXML
    private HBox hboxSteppers;

    @FXML
    private Label createPinLabel;

    @FXML
    private Label createSeedLabel;

    @FXML
    private VBox vBoxLoginStatus;

    @FXML
    private AnchorPane anchorPaneHardware;

    @FXML
    private AnchorPane releaseNotes;

    /**
     * Only this constructor argument is kept; the Stage and Settings are not stored.
     */
    private WalletSelection walletSelection;

    /**
     * One instance is reused for every search; disconnectDevice and the Continue failure path
     * release it.
     */
    private final DeviceHID device = DeviceHID.create(true);
    /**
     * Set only by a successful search, as rv-tachi_<serial>, and read by openWalletFileDeletion.
     */
    private String walletName;

    public HardwareWalletSearch(Stage s, Settings se, WalletSelection ws) {
        this.walletSelection = ws;
    }

    @FXML
    public void initialize() {
        buttonUpdate.setVisible(false);
        hyperlinkWalletFileDeletion.setVisible(false);
        // Disconnecting first means each load of this screen starts from the not-found state,
        // whatever state the device was in.
        device.disconnect();
        showConnectionStatus(false);

        vboxLoginControls.toFront();
        vboxLoader.setVisible(false);
        vBoxLoginStatus.setVisible(false);


        buttonCommon.toFront();
        buttonCommon.setVisible(true);

        buttonContinue.setVisible(false);

        // Continue is shown only after a successful search, so setPage always runs with a
        // connected device. Failures are logged and return the view to the "No device found" state.
        buttonContinue.setOnAction(event -> {
            try {
                setPage();
            } catch (WalletException | InterruptedException | IOException | NoSuchAlgorithmException e) {
                logger.error(e.getMessage()+": "+ Arrays.toString(e.getStackTrace()));
                device.disconnect();
                buttonUpdate.setVisible(false);
                hyperlinkWalletFileDeletion.setVisible(false);
                showConnectionStatus(false);
            }
        });

        // Hands the same device instance to the firmware update screen.
        buttonUpdate.setOnAction(event -> walletSelection.openFirmwareUpdate(this.device));

        walletSelection.showMainSideMenu();

        releaseNotes.setVisible(false);
        anchorPaneHardware.setVisible(true);
    }

    @FXML
    public void onCommonAction(ActionEvent event) throws WalletException, IOException, InterruptedException {
        Button btn = (Button) event.getSource();

        // Search always disconnects before discovering, so a repeated press reconnects instead of
        // reusing an old link. If no device is available, nothing on screen changes.
        if ("Search".equalsIgnoreCase(btn.getText())) {
            device.disconnect();
            device.discover();
            if (device.isDeviceAvailable()) {
                device.connect();
                showConnectionStatus(true);
                buttonUpdate.setVisible(true);
                walletSelection.setDevice(this.device);
                String serial = new TachiWLT(this.device).getSerial();
                walletName = "rv-tachi_"+serial;
                String walletFileName = walletName+".owf";
                String walletPath = Paths.get(Constants.WALLET_FILE_PATH.toString(), walletName).toAbsolutePath().toString();
                File file = new File(Paths.get(walletPath, walletFileName).toString());
                // showConnectionStatus(true) has just shown the deletion link. It is hidden again
                // when no wallet file exists for this serial, for example
                // <WALLET_FILE_PATH>/rv-tachi_ABC123/rv-tachi_ABC123.owf.
                if (!file.exists()) {
                    hyperlinkWalletFileDeletion.setVisible(false);
                }
            }
        }
    }

    @FXML
    private void onConfirmUpdate() {

    }

    /**
     * Both states switch which of buttonCommon and buttonContinue is visible, so only one action
     * button shows at a time. The steppers and create labels are hidden in both states.
     */
    private void showConnectionStatus(boolean isConnected) {
        hboxSteppers.setVisible(false);
        createPinLabel.setVisible(false);
        createSeedLabel.setVisible(false);

        if (isConnected){
            imageViewStatus.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/colored/successful-connection.png"));
            labelMessage.setText("Click continue to authenticate");
            labelStatus.setText("Found");
            hyperlinkWalletFileDeletion.setVisible(true);
            buttonContinue.toFront();
            buttonContinue.setVisible(true);
            buttonCommon.setVisible(false);

        }
        else{
            imageViewStatus.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/colored/usb_disconnected.png"));
            labelMessage.setText("Connect your Telrivel Vault");
            labelStatus.setText("No device found");
            buttonCommon.setText("Search");
            buttonCommon.toFront();
            buttonCommon.setVisible(true);
            buttonContinue.setVisible(false);
        }
    }

    @FXML
    public void openWalletFileDeletion() throws WalletException, InterruptedException {
        // Uses the same folder and file naming as the search, so it must follow a successful
        // search, which is what sets walletName.
        String walletFileName = walletName+".owf";
        String walletPath = Paths.get(Constants.WALLET_FILE_PATH.toString(), walletName).toAbsolutePath().toString();
        walletSelection.openWalletFileDeletion(walletFileName, walletPath, false, this);
    }

    public void disconnectDevice() {
        this.device.disconnect();
    }

    /**
     * A new TachiWLT over the connected device reports whether a wallet is set up: true opens
     * login and false opens creation. Any exception goes back to the Continue handler in
     * initialize.
     */
    private void setPage() throws WalletException, IOException, InterruptedException, NoSuchAlgorithmException {
        TachiWLT tw = new TachiWLT(this.device);
        boolean isWltSetup = tw.isWalletSetup();
        if (isWltSetup) {walletSelection.openHardwareWalletLogin(this.device);}
        else {walletSelection.openHardwareWalletCreation(this.device);}
    }
}
