/*
 * Drives the desktop side of setting up a new wallet on a connected Tachi device. It starts a
 * TachiWLT session, follows the device's current page through an observable, and switches the
 * instruction, network-selection, status and error panes to match. Pressing Start makes create()
 * subscribe to the page stream, and each page id is mapped to a show* method on the JavaFX thread.
 * The login page leads to network selection, then setNetwork, showEula and showCreateStatus(true),
 * which calls createWallet to write, validate and register a wallet file named after the device
 * serial. The errorMessage field is shared by createWallet, showCreateStatus and showError, so
 * whatever text a failure leaves there is what the error pane shows.
 */
package com.teldedex.desktop.controller;

import com.selvino.wallet.WalletException;
import com.telrivel.vault.core.Device;
import com.telrivel.vault.core.DeviceHID;
import com.telrivel.vault.tachi.TachiConst;
import com.telrivel.vault.tachi.TachiWLT;
import com.teldedex.desktop.error.ErrorCode;
import com.teldedex.desktop.files.walletfile.WalletFile;
import com.teldedex.desktop.files.walletfile.WalletFile_v20220801;
import com.teldedex.desktop.gui.UserInterfaceUtils;
import com.teldedex.desktop.updater.walletfileupdater.WalletFileUpdater_v20220801;
import com.teldedex.desktop.utils.Constants;
import com.teldedex.desktop.validations.WalletFileValidation;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.parser.ParseException;

public class HardwareWalletCreation implements Initializable{
    private static final Logger logger = LogManager.getLogger(HardwareWalletCreation.class);
    private final int CREATE_POLL_MS = 200;

    private final int AUTH_CONFIRM_WAIT_MS = 1000;

    @FXML
    private Button buttonCancelCreate;

    @FXML
    private Button buttonCancelVerify;

    @FXML
    private Button buttonCommon;

    @FXML
    private Button buttonCreateWallet;

    @FXML
    private Button buttonUpdate;

    @FXML
    private Button buttonImportWallet;

    @FXML
    private ImageView imageViewStatus;

    @FXML
    private ImageView imageViewVerify;

    @FXML
    private Label labelMessage;

    @FXML
    private Label labelMessageCreation;

    @FXML
    private Label labelMessageImport;

    @FXML
    private Label labelStatus;

    @FXML
    private Label labelTitleVerify;

    @FXML
    private Label labelTitleCreation;

    @FXML
    private Label labelVerifyMessage;

    @FXML
    private VBox vBoxConnectionStatus;

    @FXML
    private VBox vBoxCreate;

    @FXML
    private VBox vBoxVerify;

    @FXML
    private HBox stepperPinComplete;

    @FXML
    private HBox stepperPinProgress;

    @FXML
    private HBox stepperPinProgress1;

    @FXML
    private HBox stepperSeedComplete;

    @FXML
    private HBox stepperSeedProgress;

    @FXML
    private HBox stepperSeedProgress1;

    @FXML
    private HBox stepperPasswordComplete;

    @FXML
    private HBox stepperPasswordProgress;

    @FXML
    private HBox stepperPasswordProgress1;

    @FXML
    private VBox vboxSelectNetwork;

    @FXML
    private ComboBox<String> comboBoxNetwork;

    @FXML
    private Button buttonConfirmSelectNetwork;

    @FXML
    private ImageView imageViewCreateStatus;

    @FXML
    private TextArea textAreaCreateStatus;

    @FXML
    private Button buttonCreateStatusClose;

    @FXML
    private Button buttonCreateReport;

    @FXML
    private VBox vBoxCreateStatus;

    /**
     * Navigation host for the side menu, license agreement, search and login screens; every call
     * made through this field is guarded by isWalletSelectionEnabled.
     */
    private final WalletSelection walletSelection;
    boolean isWalletSelectionEnabled;
    /**
     * Device session built over device and started in the constructor; it is terminated on
     * Continue or Cancel and disabled when the window closes.
     */
    private final TachiWLT tachiWLT;
    private final Device device;
    private final WalletFileManager walletFileManager;
    /**
     * Set only through setEulaComplete and read only in initialize, so it must be set before the
     * FXML loader calls initialize for wallet creation to start at once.
     */
    private boolean isEulaComplete;
    private final Stage primaryStage;
    /**
     * Text for the error pane, filled by createWallet or by a caught exception; showError replaces
     * it with a default message only while it is still empty.
     */
    private String errorMessage = "";

    /**
     * Network passed to createWalletFile. initialize sets it to "mainnet" if it is empty, and
     * setNetwork later replaces it with the combo box value, such as "Testnet".
     */
    private String network = "";

    @FXML
    private Button buttonHelp;

    /**
     * The checked exceptions come from building and starting the device session and from deleting
     * the old wallet; if any is thrown, the controller is not created.
     */
    public HardwareWalletCreation(WalletSelection wallSelection, boolean wse, Stage s, Device device, WalletFileManager wfm) throws WalletException, InterruptedException, IOException {
        this.device = device;
        this.tachiWLT = new TachiWLT(device);
        this.walletSelection = wallSelection;
        this.isWalletSelectionEnabled = wse;
        this.primaryStage = s;
        this.walletFileManager = wfm;
        this.isEulaComplete = false;
        // walletFileDirectory has a field initializer, so it already holds
        // Constants.WALLET_FILE_PATH here even though it is declared below. For serial ABC123 this
        // deletes <WALLET_FILE_PATH>/rv-tachi_ABC123, and a later setWalletFilePath does not
        // change this deletion.
        WalletFile.deleteWallet(Paths.get(this.walletFileDirectory, "rv-tachi_"+ tachiWLT.getSerial()).toAbsolutePath());
        this.tachiWLT.start();
    }

    /**
     * Base directory for the per-device wallet folders that createWallet writes into.
     */
    private String walletFileDirectory = Constants.WALLET_FILE_PATH.toString();

    public void initialize(URL location, ResourceBundle resources) {

        buttonHelp.setVisible(false);

        // The list order makes Mainnet the default selection, which matches the "mainnet" fallback
        // for network below.
        ObservableList<String> networkList = FXCollections.observableArrayList("Mainnet", "Testnet");
        comboBoxNetwork.setItems(networkList);
        comboBoxNetwork.getSelectionModel().selectFirst();
        if (network.equals("")) {network = "mainnet";}

        // When the EULA was accepted before loading, creation and its status are shown
        // immediately; otherwise the connection-status pane comes first.
        if (this.isEulaComplete) {
            showCreateStatus(true);
        } else {
            vBoxConnectionStatus.toFront();
        }

        //When program exits, disable device
        primaryStage.setOnCloseRequest(event -> {
            // The device session is disabled before exit, and an interruption is only logged, so
            // System.exit still runs.
            try {
                tachiWLT.disable();
            } catch (InterruptedException e) {
                logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
            }
            System.exit(0);
        });
    }

    /**
     * Has effect only if called before initialize, the only reader of the flag.
     */
    public void setEulaComplete() {
        this.isEulaComplete = true;
    }

    public void showCreateSelectionInstructions() {
        vBoxCreate.toFront();
    }

    /**
     * Shows the first step of the stepper. For each step, the *Progress1 box marks it as current
     * and *Complete marks it as done, while the *Progress boxes are only ever hidden.
     */
    public void showPinInstructions() {
        vBoxVerify.toFront();

        if (isWalletSelectionEnabled) {
        }

        imageViewVerify.setImage(UserInterfaceUtils.getImageFromPath("imgs/enter_pin.png"));
        labelVerifyMessage.setText("What is a pin?\n\n" +
                "The pin is required to access the\n" +
                "device (not the wallet). Is the initial\n" +
                "point of authentication before your\n" +
                "wallet is authenticated.\n\n" +
                "Without the pin an unwanted party\n" +
                "cannot to attempt to even\n" +
                "authenticate the wallet.\n");
        labelTitleVerify.setText("Enter pin on the display");
        buttonCancelVerify.setText("Cancel");
        stepperPinProgress1.setVisible(true);
        stepperPinProgress.setVisible(false);
        stepperPinComplete.setVisible(false);
    }

    /**
     * Same pane and stepper state as showPinInstructions, with the verification title and text.
     */
    public void showPinVerifyInstructions() {
        vBoxVerify.toFront();

        imageViewVerify.setImage(UserInterfaceUtils.getImageFromPath("imgs/enter_pin.png"));
        labelVerifyMessage.setText("What is a pin?\n\n" +
                "An unwanted attacker has 4 tries to\n" +
                "enter your pin, before the device\n" +
                "locks for 24 hrs.\n\n" +
                "If the pin has been entered\n" +
                "incorrectly 10 times. All device data\n" +
                "will be deleted.\n\n" +
                "You can view how many times the\n" +
                "pin has been entered on the device\n" +
                "in the settings. This serves as an\n" +
                "indication if an unwanted attacker\n" +
                "has been trying to enter a pin\n" +
                "without your knowing");
        labelTitleVerify.setText("Verify your pin");
        buttonCancelVerify.setText("Cancel");
        stepperPinProgress1.setVisible(true);
        stepperPinProgress.setVisible(false);
        stepperPinComplete.setVisible(false);
    }

    /**
     * Reached from PAGE_SEED in create(); it marks the PIN step complete and makes the seed step
     * current.
     */
    public void showSeedInstructions() {
        vBoxVerify.toFront();

        if (isWalletSelectionEnabled) {
        }

        imageViewVerify.setImage(UserInterfaceUtils.getImageFromPath("imgs/generate_seed.png"));
        labelVerifyMessage.setText("What is a seed?\n\n" +
                "The seed is the master key of your\n" +
                "wallet. Each account you generate\n" +
                "has an associated private key. Each\n" +
                "of these private keys is derived\n" +
                "from the master key (i.e. seed).\n\n" +
                "Someone who has your seed has\n" +
                "access to your entire wallet. Do\n" +
                "not share your seed with anyone.");
        labelTitleVerify.setText("Generate your seed\n");
        stepperPinComplete.setVisible(true);
        stepperPinProgress.setVisible(false);
        stepperPinProgress1.setVisible(false);
        stepperSeedProgress.setVisible(false);
        stepperSeedProgress1.setVisible(true);
        stepperSeedComplete.setVisible(false);
        buttonCancelVerify.setText("Cancel");
    }

    /**
     * Variant for PAGE_IMPORT; its stepper state matches showSeedInstructions.
     */
    public void showSeedImportInstructions() {
        vBoxVerify.toFront();

        imageViewVerify.setImage(UserInterfaceUtils.getImageFromPath("imgs/enter_seed.png"));
        labelVerifyMessage.setText("What is a seed?\n\n" +
                "It is recommended to store your seed\n" +
                "safely in non-electronic format.\n\n" +
                "Do not take a picture of your seed.\n\n" +
                "Do not store your seed in electronic\n" +
                "text format");
        labelTitleVerify.setText("Enter your seed\n");
        stepperPinComplete.setVisible(true);
        stepperPinProgress.setVisible(false);
        stepperPinProgress1.setVisible(false);
        stepperSeedProgress.setVisible(false);
        stepperSeedProgress1.setVisible(true);
        stepperSeedComplete.setVisible(false);
        buttonCancelVerify.setText("Cancel");
    }

    /**
     * Marks the seed step complete and makes the password step current; the PIN boxes keep the
     * state the seed step gave them.
     */
    public void showPwInstructions() {
        vBoxVerify.toFront();

        if (isWalletSelectionEnabled) {
        }

        imageViewVerify.setImage(UserInterfaceUtils.getImageFromPath("imgs/enter_password.png"));
        labelVerifyMessage.setText("What is this password?\n\n" +
                "This password protects your seed.\n" +
                "In the event an unwanted person\n" +
                "gets access to your seed, they will\n" +
                "also need access to your password\n" +
                "to access your wallet. It acts as a\n" +
                "second layer of security for your\n" +
                "wallet.\n\n" +
                "Do not store your password in the\n" +
                "same place as your seed.");
        labelTitleVerify.setText("Create a password");
        buttonCancelVerify.setText("Cancel");

        stepperSeedProgress.setVisible(false);
        stepperSeedProgress1.setVisible(false);
        stepperPasswordProgress1.setVisible(true);
        stepperSeedComplete.setVisible(true);
        stepperPasswordComplete.setVisible(false);
    }

    /**
     * Same stepper state as showPwInstructions, with the verification title and text.
     */
    public void showPwVerifyInstructions() {
        vBoxVerify.toFront();

        imageViewVerify.setImage(UserInterfaceUtils.getImageFromPath("imgs/enter_password.png"));
        labelVerifyMessage.setText("What is this password?\n\n" +
                "Your seed and password together\n" +
                "can be used to recover your wallet\n" +
                "on another Telrivel Vault device.\n\n" +
                "It can also be used to recover your\n" +
                "wallet on the Telrivel Wallet desktop\n" +
                "application although this is highly\n" +
                "discouraged.");
        labelTitleVerify.setText("Verify your password");

        stepperSeedProgress.setVisible(false);
        stepperSeedProgress1.setVisible(false);
        stepperPasswordProgress1.setVisible(true);
        stepperSeedComplete.setVisible(true);
        stepperPasswordComplete.setVisible(false);
        buttonCancelVerify.setText("Cancel");
    }

    /**
     * With isSuccessful true, it writes the wallet through createWallet and, on success, changes
     * buttonCommon's text to "Continue", which onCommonAction then uses to open login. Any
     * failure, whether returned or thrown, ends in showError.
     */
    public void showCreateStatus(boolean isSuccessful){
        vBoxConnectionStatus.toFront();
        vBoxConnectionStatus.setVisible(true);

        if (isSuccessful){
            try {
                if(createWallet()){
                    if (isWalletSelectionEnabled) {
                    }
                    imageViewStatus.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/colored/check.png"));
                    labelMessage.setText("Wallet successfully created");
                    stepperPasswordProgress1.setVisible(false);
                    stepperPasswordComplete.setVisible(true);
                    labelStatus.setText("Click continue to login");
                    buttonCommon.setText("Continue");
                }
                else {
                    showError();
                }
            } catch (IOException | InterruptedException | ParseException | WalletException | NoSuchAlgorithmException | InvalidKeySpecException e) {
                // Only the stack trace, without the exception message, becomes the error text.
                this.errorMessage = Arrays.toString(e.getStackTrace());
                showError();
            }
        }
        else{
            // In the shown callers, false comes from create() when the device reports an unknown
            // page or the page stream errors.
            if (isWalletSelectionEnabled) {
                walletSelection.showMainSideMenu();
            }
            showError();
        }
    }

    /**
     * Hides every pane, then shows the status pane with the error icon and the stored message. The
     * default text appears only when no earlier step stored one.
     */
    private void showError(){
        if (this.errorMessage.equals("")) {
            this.errorMessage = "Something went wrong\nDisconnect device and try again";
        }
        setAllVboxVisibleFalse();
        vBoxCreateStatus.toFront();
        vBoxCreateStatus.setVisible(true);
        imageViewCreateStatus.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/colored/error3.png"));
        textAreaCreateStatus.setText(this.errorMessage);
    }

    /**
     * With wallet selection, the license page is opened and given this controller; without it,
     * creation goes straight to showCreateStatus(true).
     */
    private void showEula() {
        if (isWalletSelectionEnabled) {
            walletSelection.openLicenseAgreement(LicenseAgreement.PAGE.HARDWARE_CREATE, this);
        } else {
            showCreateStatus(true);
        }
    }

    private void showNetworkSelection() {
        setAllVboxVisibleFalse();
        vboxSelectNetwork.toFront();
        vboxSelectNetwork.setVisible(true);
    }

    @FXML
    private void showHelp(ActionEvent event) {

    }


    /**
     * Ends the device session before disconnecting, then returns to the search screen. The cast
     * requires device to be a DeviceHID, otherwise a ClassCastException is thrown.
     */
    private void cancelImportCreate() throws InterruptedException {
        this.tachiWLT.terminate();
        ((DeviceHID)this.device).disconnect();
        walletSelection.showMainSideMenu();
        walletSelection.openHardwareWalletSearch();
    }

    @FXML
    private void onCommonAction(ActionEvent event) throws InterruptedException {
        // The action is chosen by the button's current label, so each state that changes the label
        // also changes what the button does. Continue and Cancel do nothing when wallet selection
        // is disabled.
        Button btn = (Button) event.getSource();
        if ("Start".equalsIgnoreCase(btn.getText())) {
            showCreateSelectionInstructions();
            create();
        }
        else if ("Continue".equalsIgnoreCase(btn.getText())){
            if (isWalletSelectionEnabled) {
                tachiWLT.terminate();
                walletSelection.openHardwareWalletLogin(this.device);
            }
        } else if ("Cancel".equalsIgnoreCase(btn.getText())) {
            if (isWalletSelectionEnabled) {
                cancelImportCreate();
            }
        }
    }

    /**
     * Stores the chosen network, for example "Testnet", then moves on to the EULA step. It is
     * reached after create() has shown the network pane for PAGE_LOGIN.
     */
    @FXML
    public void setNetwork() {
        this.network = comboBoxNetwork.getValue();
        showEula();
    }

    /**
     * Builds the folder and file names from the serial: serial ABC123 gives folder rv-tachi_ABC123
     * and file rv-tachi_ABC123.owf. It returns true only when validation gives error id 0, after
     * adding the wallet to walletFileManager. Exceptions thrown before validation propagate to
     * showCreateStatus.
     */
    public boolean createWallet() throws IOException, InterruptedException, ParseException, WalletException, NoSuchAlgorithmException, InvalidKeySpecException {

        String serial = this.tachiWLT.getSerial();
        String walletName = "rv-tachi_"+serial;
        String walletFileName = walletName+".owf";
        Path walletDataPath = Paths.get(walletFileDirectory, walletName).toAbsolutePath();
        File walletDataDir = new File(walletDataPath.toString());
        // The boolean result is ignored, so an existing folder is simply reused.
        walletDataDir.mkdir();

        String iv = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
        String ciphertext = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
        String salt = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
        String mac = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";

        // The file is configured with setup, the fixed IV, ciphertext, salt and MAC strings, the
        // version and enterEula, and only then created for the chosen network.
        WalletFile_v20220801 walletFile = new WalletFile_v20220801();
        walletFile.setup(walletDataPath.toString(), walletFileName);
        walletFile.setIV(iv);
        walletFile.setCipherText(ciphertext);
        walletFile.setSalt(salt);
        walletFile.setMac(mac);
        // Uses the last entry of FILE_VERSION_LIST; with three versions, that is index 2.
        walletFile.setVersion(WalletFileValidation.FILE_VERSION_LIST.get(WalletFileValidation.FILE_VERSION_LIST.size()-1));
        walletFile.enterEula();
        walletFile.createWalletFile(network);

        WalletFileUpdater_v20220801 walletFileUpdater = new WalletFileUpdater_v20220801(walletFile);
        try {
            ErrorCode isWalletFileValid = walletFileUpdater.validatePreLogin();
            // Id 0 means the file is valid, and only then is the wallet registered with the
            // manager.
            if (isWalletFileValid.getId() == 0){
                walletFileManager.addWallet(walletFileName, walletDataPath.toString());
                return true;
            }
            else {
                // On an invalid result or an exception, rebase is called on the file, and the
                // actionable text or the stack trace is kept for showError.
                walletFile.rebase();
                errorMessage = isWalletFileValid.getActionable();
                return false;
            }
        }
        catch (Exception e) {
            walletFile.rebase();
            errorMessage = Arrays.toString(e.getStackTrace());
            return false;
        }

    }

    /**
     * The callbacks may run outside the JavaFX application thread, so each screen change is queued
     * with Platform.runLater. An unknown page id, or an error in the stream, ends in
     * showCreateStatus(false).
     */
    private void create() {
        tachiWLT.getPageIdObservable().subscribe(
                devicePageId -> {
                    if (devicePageId.getId() == TachiConst.PAGE_ID.PAGE_CREATE.getId()) {
                        Platform.runLater(this::showCreateSelectionInstructions);
                    }
                    else if (devicePageId.getId() == TachiConst.PAGE_ID.PAGE_PIN.getId()) {
                        Platform.runLater(this::showPinInstructions);
                    }
                    else if (devicePageId.getId() == TachiConst.PAGE_ID.PAGE_SEED.getId()) {
                        Platform.runLater(this::showSeedInstructions);
                    }
                    else if (devicePageId.getId() == TachiConst.PAGE_ID.PAGE_IMPORT.getId()) {
                        Platform.runLater(this::showSeedImportInstructions);
                    }
                    else if (devicePageId.getId() == TachiConst.PAGE_ID.PAGE_PW.getId()) {
                        Platform.runLater(this::showPwInstructions);
                    }
                    else if (devicePageId.getId() == TachiConst.PAGE_ID.PAGE_LOGIN.getId()) {
                        Platform.runLater(this::showNetworkSelection);
                    }
                    else {
                        Platform.runLater(() -> showCreateStatus(false));
                    }
                },
                error -> Platform.runLater(() -> showCreateStatus(false))
        );
    }

    /**
     * Changes only where createWallet writes, because the constructor's deletion has already used
     * the initial directory.
     */
    public void setWalletFilePath(String path) {
        walletFileDirectory = path;
    }


    /**
     * Hides all five panes; callers then bring one pane to the front and make it visible.
     */
    private void setAllVboxVisibleFalse() {
        vBoxConnectionStatus.setVisible(false);
        vBoxCreate.setVisible(false);
        vBoxVerify.setVisible(false);
        vBoxCreateStatus.setVisible(false);
        vboxSelectNetwork.setVisible(false);
    }
}
