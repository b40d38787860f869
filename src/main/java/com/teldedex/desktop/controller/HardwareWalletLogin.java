/*
 * Runs the login screen for a hardware wallet and carries the session from device unlock to the
 * main wallet window. The constructor starts TachiWLT and subscribes to its page-id stream. Each
 * page id is mapped, on the JavaFX thread, to a panel of instructions. When the device reports its
 * home page, the wallet file is either created after a network choice or validated and upgraded
 * before login. It is then read on a worker thread, and success shows Continue. Continue runs an
 * Rx chain that checks for a firmware update and then opens either the Navigator scene or the
 * firmware update. walletFile, walletFileUpdater and errorMessage are shared state, replaced as
 * file versions step forward.
 */
package com.teldedex.desktop.controller;

import com.selvino.wallet.WalletException;
import com.telrivel.vault.core.Device;
import com.telrivel.vault.core.DeviceHID;
import com.telrivel.vault.tachi.TachiWLT;
import com.teldedex.desktop.error.ErrorCode;
import com.teldedex.desktop.files.walletfile.WalletFile;
import com.teldedex.desktop.files.walletfile.WalletFileFactory;
import com.teldedex.desktop.files.walletfile.WalletFile_v20220801;
import com.teldedex.desktop.gui.LoginMessage;
import com.teldedex.desktop.gui.UserInterfaceUtils;
import com.teldedex.desktop.settings.Settings;
import com.teldedex.desktop.settings.ThemeSettings;
import com.teldedex.desktop.updater.walletfileupdater.WalletFileUpdater;
import com.teldedex.desktop.updater.walletfileupdater.WalletFileUpdaterFactory;
import com.teldedex.desktop.validations.WalletFileSecurity;

import io.reactivex.Observable;
import io.reactivex.rxjavafx.observables.JavaFxObservable;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextArea;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.parser.ParseException;

import static com.telrivel.vault.tachi.TachiConst.PAGE_ID;
import static com.teldedex.desktop.gui.UserInterfaceUtils.getImageFromPath;
import static com.teldedex.desktop.utils.Constants.WALLET_FILE_PATH;
import static com.teldedex.desktop.validations.WalletFileValidation.FILE_VERSION_LIST;
import static com.teldedex.desktop.validations.WalletFileValidation.validateVersion;

public class HardwareWalletLogin extends Thread implements Initializable {
    private static final Logger logger = LogManager.getLogger(HardwareWalletLogin.class);
    public static final int AUTH_POLL_MS = 200;

    private final int AUTH_CONFIRM_WAIT_MS = 1000;

    /**
     * The OS name is lowercased once, so the contains("win") and contains("mac") checks in
     * initialize match however the property is capitalised.
     */
    private final String os = (System.getProperty("os.name")).toLowerCase();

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
    private Button buttonLoginStatusClose;
    @FXML
    private Button buttonLoginReport;
    @FXML
    private VBox vboxLoginControls;
    @FXML
    private VBox vboxLoader;
    @FXML
    private VBox vBoxLoginStatus;
    @FXML
    private VBox vboxSelectNetwork;
    @FXML
    private ComboBox<String> comboBoxNetwork;
    @FXML
    private Button buttonConfirmSelectNetwork;
    @FXML
    private ProgressIndicator progressIndLogin;
    @FXML
    private Label labelLoader;
    @FXML
    private ImageView imageViewLoginStatus;
    @FXML
    private TextArea textAreaLoginStatus;

    @FXML
    private HBox stepperEnterPinComplete;

    @FXML
    private HBox stepperEnterPinProgress;

    @FXML
    private HBox stepperEnterPinProgress1;

    @FXML
    private HBox stepperEnterPasswordComplete;

    @FXML
    private HBox stepperEnterPasswordProgress;

    @FXML
    private HBox stepperEnterPasswordProgress1;

    @FXML
    private Label createPinLabel;

    @FXML
    private Label createSeedLabel;

    @FXML
    private HBox hboxSteppers;

    @FXML
    private Hyperlink hyperlinkWalletFileDeletion;

    @FXML private AnchorPane anchorPaneHardware;

    @FXML private AnchorPane releaseNotes;

    @FXML private Label labelVersion;

    @FXML private Label releaseName;

    @FXML private Label releaseDesc;

    @FXML private ListView<HBox> releaseNotesListView;

    @FXML
    private TextArea txtAreaReleaseInfo;

    /**
     * The parent screen that handles navigation. Calls to it are guarded by
     * isWalletSelectionEnabled, except openLicenseAgreement in loadWalletFile.
     */
    private final WalletSelection walletSelection;

    boolean isWalletSelectionEnabled;

    /**
     * Built over the given device and started in the constructor. It is disabled on Continue or
     * app close, terminated on Cancel or Back, and destroyed after a failed wallet read.
     */
    private final TachiWLT tachiWLT;
    private final Device device;

    /**
     * Both are set by isWalletFileValid and replaced at each version step. readWalletFile needs
     * walletFileUpdater already set, so isWalletFileValid must have returned true first.
     */
    WalletFile walletFile;
    WalletFileUpdater walletFileUpdater;

    /**
     * walletName and walletFileName stay empty until checkWalletFileExists derives them from the
     * device serial. When setWalletFilePath has set isWalletFileSet, those values are kept
     * instead.
     */
    private String walletDir = WALLET_FILE_PATH.toString();
    private String walletName = "";
    private String walletFileName = "";
    private boolean isWalletFileSet = false;

    private boolean isCancelled;
    /**
     * The update check and the Cancel handler both wait in 100 ms steps while this is true.
     */
    private boolean isPolling;

    private boolean isAuthenticated;

    private final Stage primaryStage;

    private final Settings settings;

    /**
     * The force flags override the device query in the update check. Disable is tested first, so
     * if both are set no update is reported.
     */
    private boolean isForceDisableUpdate;
    private boolean isForceEnableUpdate;
    private boolean isUpdateReq;
    /**
     * Read only in initialize, so setEulaComplete affects the first panel only if it is called
     * before the FXML is loaded.
     */
    private boolean isEulaComplete;

    Navigator navigator;

    /**
     * Chooses where errors go. Once the Navigator scene is shown, errors open a modal dialog and
     * exit; before that they use the in-screen status panel.
     */
    private boolean isNavigatorOpen;

    /**
     * Written by the validation, read and load steps and shown by showError(). Its text also
     * decides whether the Retry/report button is shown.
     */
    private String errorMessage;

    /**
     * Absolute path of the wallet's own directory, walletDir/walletName, set in
     * checkWalletFileExists and read by setNetwork and isWalletFileValid.
     */
    private Path walletFilePath;

    /**
     * All flags start false. authenticate() subscribes to device page changes right away, before
     * the view exists.
     */
    public HardwareWalletLogin(WalletSelection selection, boolean wse, Stage s, Settings set, Device device) {
        walletSelection = selection;

        isWalletSelectionEnabled = wse;
        primaryStage = s;

        settings = set;
        this.device = device;
        tachiWLT = new TachiWLT(this.device);
        isNavigatorOpen = false;
        isCancelled = false;
        isPolling = false;
        isForceDisableUpdate = false;
        isForceEnableUpdate = false;
        isUpdateReq = false;
        isEulaComplete = false;

        // Guards against starting a TachiWLT that is already running.
        if (!tachiWLT.isRunning()) {
            tachiWLT.start();
        }

        authenticate();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        stepperEnterPinComplete.setVisible(false);
        stepperEnterPinProgress.setVisible(false);
        stepperEnterPinProgress1.setVisible(false);
        stepperEnterPasswordComplete.setVisible(false);
        stepperEnterPasswordProgress.setVisible(false);
        stepperEnterPasswordProgress1.setVisible(false);
        createPinLabel.setVisible(true);
        createSeedLabel.setVisible(true);
        setAllVboxVisibleFalse();
        hyperlinkWalletFileDeletion.setVisible(false);

        // The first entry is preselected, so setNetwork gets a value even if the user never opens
        // the list.
        ObservableList<String> networkList = FXCollections.observableArrayList("Mainnet", "Testnet");
        comboBoxNetwork.setItems(networkList);
        comboBoxNetwork.getSelectionModel().selectFirst();

        buttonLoginStatusClose.setOnAction(event -> close());

        buttonLoginReport.setOnAction(event -> {
            // The button reads "Retry" only after an invalid password. Reopening the login with
            // the same device then starts the whole flow again.
            if(buttonLoginReport.getText().equals("Retry") && isWalletSelectionEnabled){
                walletSelection.openHardwareWalletLogin(device);
            }
        });

        // Handle app close
        primaryStage.setOnCloseRequest(event -> {
            try {
                tachiWLT.disable();
            } catch (final InterruptedException e) {
                logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
            }
            System.exit(0);
        });

        // After the EULA is accepted, the view opens straight on the success panel with Continue,
        // instead of the login instructions.
        if (isEulaComplete) {
            vboxLoginControls.toFront();
            vboxLoader.setVisible(false);
            vBoxLoginStatus.setVisible(false);

            showAuthStatus(true);
            buttonUpdate.setVisible(false);
        } else {
            showLoginInstructions();
            vboxLoginControls.toFront();
            vboxLoader.setVisible(false);
            vBoxLoginStatus.setVisible(false);

            buttonCommon.toFront();
            buttonCommon.setVisible(true);
            buttonContinue.setVisible(false);
            buttonUpdate.setVisible(false);
        }

        vboxLoginControls.setVisible(true);
        releaseNotes.setVisible(false);
        anchorPaneHardware.setVisible(true);
        // Binding means every LoginMessage.setLoginStatus call in the later steps updates this
        // label without touching it directly.
        labelLoader.textProperty().bind(LoginMessage.getLoginStatus());

        // The first map runs on the JavaFX thread for each Continue click. It hides the steppers,
        // disables the device link and shows the loader. The update decision then runs on an IO
        // thread and returns to the JavaFX thread. publish().autoConnect(2) connects upstream only
        // once both subscriptions below are attached, so each click is checked once and its result
        // feeds both branches.
        Observable<Boolean> observable = JavaFxObservable.actionEventsOf(buttonContinue)
                .map(ae -> {
                    stepperEnterPinComplete.setVisible(false);
                    stepperEnterPinProgress.setVisible(false);
                    stepperEnterPinProgress1.setVisible(false);
                    stepperEnterPasswordComplete.setVisible(false);
                    stepperEnterPasswordProgress.setVisible(false);
                    stepperEnterPasswordProgress1.setVisible(false);
                    createPinLabel.setVisible(false);
                    createSeedLabel.setVisible(false);

                    tachiWLT.disable();
                    vboxLoader.toFront();
                    vboxLoginControls.setVisible(false);
                    vboxLoader.setVisible(true);

                    // A negative progress value puts the JavaFX ProgressIndicator into its
                    // indeterminate spinning mode.
                    progressIndLogin.setProgress(-1.0f);
                    LoginMessage.setLoginStatus("Checking for updates...");
                    return ae;
                })
                .observeOn(Schedulers.io())
                .map(b -> {
                    // Blocks only this IO worker, not the JavaFX thread, while a poll is in
                    // progress.
                    while (isPolling) {
                        TimeUnit.MILLISECONDS.sleep(100);
                    }
                    if (isForceDisableUpdate) {
                        isUpdateReq = false;
                    } else if (isForceEnableUpdate) {
                        isUpdateReq = true;
                    } else {
                        isUpdateReq = tachiWLT.updateAvailable();
                    }
                    return isUpdateReq;
                })
                .observeOn(JavaFxScheduler.platform())
                .publish()
                .autoConnect(2);

        // No-update branch. It loads the Navigator FXML on an IO thread, then switches the stage
        // to the new scene on the JavaFX thread.
        observable
                .filter(isUpdate -> !isUpdate)
                .map(b -> {
                    LoginMessage.setLoginStatus("Please wait while the wallet is loading.");
                    return b;
                })
                .observeOn(Schedulers.io())
                .map(b -> openNavigator())
                .observeOn(JavaFxScheduler.platform())
                .subscribe(
                        scene -> {
                            LoginMessage.setLoginStatus("Starting wallet display..");
                            if(os.contains("win")) {
                                navigator.setWindowsApplicationMenu();
                            } else if(os.contains("mac")) {
                            }

                            // Deferred with runLater, so the theme is applied after this handler
                            // has set the scene on the stage.
                            Platform.runLater(() -> ThemeSettings.applyTheme(scene));
                            navigator.openHomePage();
                            navigator.setTupManager();
                            navigator.setAuthenticatedListener();
                            // Set before the stage switches scenes, so a later error in this chain
                            // takes the dialog-and-exit path.
                            isNavigatorOpen = true;
                            primaryStage.setScene(scene);
                            UserInterfaceUtils.showUndecoratedStage(primaryStage);
                            navigator.setProgressManager();
                        },
                        error -> {
                            logger.error(error.getMessage() + ": " + Arrays.toString(error.getStackTrace()));

                            // Failures before the Navigator opens, such as an IOException from
                            // openNavigator, stay on the login screen with the report button
                            // hidden.
                            if(isNavigatorOpen){
                                openErrorDialog("Error initializing wallet. Disconnect device and try again.");
                                System.exit(0);
                            } else {
                                buttonLoginReport.setVisible(false);
                                showError("Error initializing wallet. Disconnect device and try again.");
                            }
                        }
                );

        // Update branch. It shows the notice with the login controls brought forward, then hands
        // over to the firmware update screen.
        observable
                .filter(isUpdate -> isUpdate)
                .subscribe(b -> {
                    labelStatus.setText("Update available!");
                    vboxLoginControls.toFront();
                    vboxLoginControls.setVisible(true);
                    vboxLoader.setVisible(false);
                    // "Update available!" stays on screen for two seconds before the firmware
                    // update opens; the pause leaves the JavaFX thread free to draw it.
                    PauseTransition pause = new PauseTransition(Duration.seconds(2));
                    pause.setOnFinished(event -> {
                        if (isWalletSelectionEnabled) {
                            openFirmwareUpdate();
                        }
                    });
                    pause.play();
                },
                error -> {
                    // This local errorMessage shadows the field. Its text is the exception plus
                    // its stack trace, shown through showError(String), which leaves the
                    // Retry/report button as it is.
                    String errorMessage = error.toString() + Arrays.toString(error.getStackTrace());
                    if(isNavigatorOpen){
                        logger.trace(errorMessage);
                        openErrorDialog(errorMessage);
                        System.exit(0);
                    } else {
                        showError(errorMessage);
                    }
                });

    }

    public void setEulaComplete() {
        isEulaComplete = true;
    }

    private void showLoginInstructions() {
        hboxSteppers.setVisible(false);
        createPinLabel.setVisible(false);
        createSeedLabel.setVisible(false);
        imageViewStatus.setImage(getImageFromPath("imgs/login.png"));
        labelMessage.setText("Press login on the display");
        labelStatus.setText("");
        buttonCommon.setText("Cancel");
        buttonCommon.toFront();
        buttonCommon.setVisible(true);
        buttonContinue.setVisible(false);
    }

    /**
     * Also moves the parent's navigation bar to the PIN entry step when the parent is present.
     */
    private void showPinInstructions() {
        if (isWalletSelectionEnabled) {
            walletSelection.selectHardwareStep(WalletSelection.NAVBAR_HW_STEP.STEP_AUTH_PIN_ENTRY);
        }
        imageViewStatus.setImage(getImageFromPath("imgs/enter_pin.png"));
        labelMessage.setText("Enter pin on the display");
        labelStatus.setText("This pin secures your device");
        buttonCommon.setText("Cancel");
        buttonCommon.toFront();
        buttonCommon.setVisible(true);
        buttonContinue.setVisible(false);
    }

    /**
     * The PIN stepper is shown complete and the password stepper in progress, which marks the
     * second authentication step.
     */
    private void showPwInstructions() {
        stepperEnterPinComplete.setVisible(true);
        stepperEnterPinProgress.setVisible(false);
        stepperEnterPinProgress1.setVisible(false);
        stepperEnterPasswordComplete.setVisible(false);
        stepperEnterPasswordProgress.setVisible(false);
        stepperEnterPasswordProgress1.setVisible(true);
        imageViewStatus.setImage(getImageFromPath("imgs/enter_password.png"));
        labelMessage.setText("Enter password on the display");
        labelStatus.setText("This password secures your seed");
        buttonCommon.setText("Cancel");
        buttonCommon.toFront();
        buttonCommon.setVisible(true);
        buttonContinue.setVisible(false);
    }

    /**
     * Unlike showError(), this version takes its text as an argument and also resets the parent's
     * step. It never changes buttonLoginReport. An empty message leaves the screen unchanged.
     */
    private void showError(String errorMessage){
        if (isWalletSelectionEnabled) {
            walletSelection.selectHardwareStep(WalletSelection.NAVBAR_HW_STEP.STEP_AUTH_PIN_ENTRY);
        }
        if (!errorMessage.isEmpty()) {
            vBoxLoginStatus.toFront();
            vBoxLoginStatus.setVisible(true);
            vboxLoader.setVisible(false);
            vboxLoginControls.setVisible(false);

            imageViewLoginStatus.setImage(getImageFromPath("theming/icons/colored/error3.png"));
            textAreaLoginStatus.setText(errorMessage);
        }
    }

    private void openErrorDialog(String errorMessage){
        ErrorDialog errorDialog = new ErrorDialog(errorMessage, settings);
        errorDialog.open();
    }

    /**
     * Must be called before Continue is pressed, because the flag is read inside the update check.
     */
    public void forceDisableUpdate() {
        isForceDisableUpdate = true;
    }

    public void forceEnableUpdate() {
        isForceEnableUpdate = true;
    }

    /**
     * Holds the result of the last update check, false until Continue has been processed.
     */
    public boolean isUpdateRequired() {
        return isUpdateReq;
    }

    /**
     * Runs on an IO thread. The Navigator gets the current walletFile, which by now has been
     * upgraded to the latest version by readWalletFile. It is set as controller before load() so
     * FXML injection targets it. An IOException here reaches the subscriber's error handler.
     */
    private Scene openNavigator() throws IOException {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/Navigator.fxml"));
        navigator = new Navigator(
                primaryStage,
                tachiWLT,
                walletFile,
                settings,
                new MenuBar()
        );
        loader.setController(navigator);
        AnchorPane root = loader.load();
        // The two statuses are set back to back, so the bound label ends on the second one.
        LoginMessage.setLoginStatus("Done loading wallet.");
        LoginMessage.setLoginStatus("Initializing wallet display..");
        return new Scene(root);
    }

    /**
     * Records EULA acceptance in the loaded wallet file, so walletFile must already be set.
     */
    public void setEula() throws FileNotFoundException, NoSuchAlgorithmException {
        walletFile.enterEula();
    }

    private void openFirmwareUpdate() {
        // The cast throws ClassCastException if the device is not a DeviceHID.
        walletSelection.openFirmwareUpdate((DeviceHID) device);
    }

    @FXML
    public void openWalletFileDeletion() {}

    @FXML
    private void onConfirmUpdate() {
    }

    /**
     * Runs when the wallet file is missing and the user confirms a network. mkdir creates only the
     * last directory level, and an existing directory leaves it false without an exception. The
     * new file is built with fixed field values and the newest version, written for the chosen
     * network, and then goes through the normal load path.
     */
    private void setNetwork() throws IOException {
        String network = comboBoxNetwork.getValue();

        File walletDataDir = new File(walletFilePath.toString());
        walletDataDir.mkdir();

        WalletFile_v20220801 walletFile_v20220801 = new WalletFile_v20220801();
        walletFile_v20220801.setup(walletFilePath.toString(), walletFileName);
        walletFile_v20220801.setIV(
                "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF"
        );
        walletFile_v20220801.setCipherText(
                "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF"
        );
        walletFile_v20220801.setSalt(
                "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF"
        );
        walletFile_v20220801.setMac(
                "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF"
        );
        // The last entry of FILE_VERSION_LIST is taken as the current version here and in both
        // upgrade loops.
        walletFile_v20220801.setVersion(FILE_VERSION_LIST.get(FILE_VERSION_LIST.size()-1));
        walletFile_v20220801.createWalletFile(network);

        loadWalletFile();
    }

    /**
     * Reads the version stored in the file and rejects unknown or unsupported ones. It builds the
     * matching WalletFile and updater and runs the pre-login check. Pre-login upgrades then step
     * one version at a time until the newest is reached. Example with versions A, B, C and a file
     * at A: the A updater runs updatePreLogin, then the B updater takes over, and so on until
     * version is C. Only the corrupted and exception paths write errorMessage.
     */
    private boolean isWalletFileValid() {
        try {
            String version = WalletFileFactory.getWalletFileVersion(walletFilePath.toString(), walletFileName);
            if(version == null) {
                return false;
            }
            if(!validateVersion(version)) {
                return false;
            }
            walletFile = WalletFileFactory.getWalletFile(version);
            // Paths.get(walletDir, walletName) is the same directory as walletFilePath. The file
            // name is passed separately.
            walletFile.setup(Paths.get(walletDir, walletName).toAbsolutePath().toString(), walletFileName);
            walletFileUpdater = WalletFileUpdaterFactory.getWalletFileUpdater(version, walletFile);
            ErrorCode isWalletFileCorrupted = walletFileUpdater.validatePreLogin();

            // An ErrorCode id of 0 counts as success here and in readWalletFile.
            if(isWalletFileCorrupted.getId() == 0) {
                while(!version.equals(FILE_VERSION_LIST.get(FILE_VERSION_LIST.size()-1))) {
                    walletFileUpdater.updatePreLogin();
                    // If a pre-login step cannot finish, upgrading stops but the file still counts
                    // as valid. readWalletFile resumes from walletFileUpdater's current version.
                    if (!walletFileUpdater.isUpdateComplete()) {
                        return true;
                    }
                    walletFileUpdater = walletFileUpdater.getNextUpdater();
                    walletFile = walletFileUpdater.getNextWalletFile();
                    version = walletFileUpdater.getVersion();
                }
                return true;
            } else {
                errorMessage = "Error reading wallet - " + walletName + "\nSelected wallet file is corrupted - " + isWalletFileCorrupted.getActionable();
                return false;
            }
        } catch (Exception e) {
            errorMessage = "Error reading wallet - " + walletName + "\n" + e.getClass().toString() + ": " + e.getMessage();
            return false;
        }
    }

    /**
     * Called on the worker thread in loadWalletFile, once the device has reached its home page.
     * The device is handed to the updater, and the loop finishes the remaining steps. Each step
     * runs updatePostLogin on the current updater, then updatePreLogin on the next one, until the
     * newest version is reached. The casts hold only while the last version in FILE_VERSION_LIST
     * maps to WalletFile_v20220801.
     */
    public boolean readWalletFile() throws WalletException, NoSuchAlgorithmException, InvalidKeySpecException, InterruptedException, ParseException, IOException {
        String version = walletFileUpdater.getVersion();
        walletFileUpdater.setWallet(tachiWLT);

        while(!version.equals(FILE_VERSION_LIST.get(FILE_VERSION_LIST.size()-1))) {
            walletFileUpdater.updatePostLogin();

            walletFileUpdater = walletFileUpdater.getNextUpdater();
            walletFile = walletFileUpdater.getNextWalletFile();
            walletFileUpdater.updatePreLogin();
            version = walletFileUpdater.getVersion();
        }

        ((WalletFile_v20220801) walletFile).initWalletFileSecurity(tachiWLT);
        ((WalletFile_v20220801) walletFile).initFirstLoginCheck();
        ErrorCode isSuccess = ((WalletFile_v20220801) walletFile).readWalletData();

        // Any nonzero id is reported as an invalid password. The device session and
        // WalletFileSecurity are torn down before returning false. The exact text "Invalid
        // Password" is what later enables Retry.
        if(isSuccess.getId() == 0) {
            return true;
        } else {
            errorMessage = "Invalid Password.";
            tachiWLT.destroy();
            WalletFileSecurity.reset();
            return false;
        }
    }

    /**
     * Success shows both steppers complete and swaps Cancel for Continue. Failure clears the
     * steppers and keeps only Cancel.
     */
    public void showAuthStatus(boolean isSuccessful) {
        vboxLoginControls.toFront();
        vboxLoginControls.setVisible(true);
        if (isSuccessful) {
            stepperEnterPinComplete.setVisible(true);
            stepperEnterPinProgress.setVisible(false);
            stepperEnterPinProgress1.setVisible(false);
            stepperEnterPasswordComplete.setVisible(true);
            stepperEnterPasswordProgress.setVisible(false);
            stepperEnterPasswordProgress1.setVisible(false);

            imageViewStatus.setImage(getImageFromPath("theming/icons/colored/check.png"));
            labelMessage.setText("Authentication successful");
            labelStatus.setText("");
            buttonContinue.toFront();
            buttonContinue.setVisible(true);
            buttonCommon.setVisible(false);
        } else {
            stepperEnterPinComplete.setVisible(false);
            stepperEnterPinProgress.setVisible(false);
            stepperEnterPinProgress1.setVisible(false);
            stepperEnterPasswordComplete.setVisible(false);
            stepperEnterPasswordProgress.setVisible(false);
            stepperEnterPasswordProgress1.setVisible(false);
            createPinLabel.setVisible(false);
            createSeedLabel.setVisible(false);

            // On failure, control of the side menu goes back to the parent.
            if (isWalletSelectionEnabled) {
                walletSelection.showMainSideMenu();
            }
            imageViewStatus.setImage(getImageFromPath("theming/icons/colored/close.png"));
            labelMessage.setText("Something went wrong\nDisconnect device and try again");
            labelStatus.setText("");
            buttonCommon.setText("Cancel");
            buttonCommon.toFront();
            buttonCommon.setVisible(true);
            buttonContinue.setVisible(false);
        }
    }

    /**
     * getSerial is called even when the path was set by setWalletFilePath, so its exceptions still
     * reach authenticate's failure panel. Example: serial "ABC" gives the file
     * walletDir/rv-tachi_ABC/rv-tachi_ABC.owf.
     */
    private void checkWalletFileExists() throws WalletException, InterruptedException {
        String serial = tachiWLT.getSerial();
        if (!this.isWalletFileSet) {
            this.walletName = "rv-tachi_" + serial;
            this.walletFileName = walletName + ".owf";
        }

        walletFilePath = Paths.get(walletDir, walletName).toAbsolutePath();

        // A missing file shows the network picker. Its Confirm action then reaches setNetwork
        // through onCommonAction.
        if(Files.notExists(Paths.get(walletFilePath.toString(), walletFileName))){
            setAllVboxVisibleFalse();
            vboxSelectNetwork.toFront();
            vboxSelectNetwork.setVisible(true);
        } else {
            loadWalletFile();
        }
    }

    /**
     * Validation and pre-login upgrades run on the JavaFX thread. readWalletFile runs on a new
     * thread so the UI is not held while it works. Its result is posted back with
     * Platform.runLater, where the EULA check decides between the success panel and the license
     * page.
     */
    private void loadWalletFile() {
        try {
            setAllVboxVisibleFalse();
            if(isWalletFileValid()) {
                vboxLoader.toFront();
                vboxLoginControls.setVisible(false);
                vboxLoader.setVisible(true);

                progressIndLogin.setProgress(-1.0f);
                LoginMessage.setLoginStatus("Authenticating...");
                new Thread(() -> {
                    boolean isSuccess;
                    try {
                        isSuccess = readWalletFile();
                    } catch (WalletException | NoSuchAlgorithmException | InvalidKeySpecException | InterruptedException | ParseException | IOException e1) {
                        logger.error(e1.getMessage() + ": " + Arrays.toString(e1.getStackTrace()));
                        errorMessage = "Error initializing wallet. Disconnect device and try again.";
                        isSuccess = false;
                    }

                    // The lambda below needs an effectively final copy of isSuccess.
                    boolean isSuccessFinal = isSuccess;
                    Platform.runLater(() -> {
                        vboxLoader.setVisible(false);
                        if (isSuccessFinal) {
                            try {
                                if (walletFile.isEulaValid()) {
                                    showAuthStatus(true);
                                } else {
                                    walletSelection.openLicenseAgreement(LicenseAgreement.PAGE.HARDWARE_LOGIN, this);
                                }
                            } catch (NoSuchAlgorithmException e) {
                                logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
                                errorMessage = "Error initializing wallet. Disconnect device and try again.";
                                showError();
                            }
                        } else {
                            // This substring match depends on the message set in readWalletFile.
                            // Changing either text disables the Retry label.
                            if(errorMessage.contains("Invalid Password")){
                                buttonLoginReport.setText("Retry");
                                showError();
                            } else {
                                logger.error(errorMessage);
                                showError();
                            }
                        }
                    });
                }).start();
            } else {
                logger.error(errorMessage);
                showError();
            }
        } catch (Exception e) {
            logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
            errorMessage = "Error initializing wallet. Disconnect device and try again.";
            showError();
        }
    }

    /**
     * The Retry/report button is shown only for an invalid password. For every other message it is
     * hidden.
     */
    public void showError(){
        if(!errorMessage.isEmpty()){
            if(errorMessage.contains("Invalid Password")) {
                buttonLoginReport.setVisible(true);
            } else {
                buttonLoginReport.setVisible(false);
            }

            vBoxLoginStatus.toFront();
            vBoxLoginStatus.setVisible(true);
            vboxLoader.setVisible(false);
            vboxLoginControls.setVisible(false);

            imageViewLoginStatus.setImage(getImageFromPath("theming/icons/colored/error3.png"));
            textAreaLoginStatus.setText(errorMessage);
        }
    }

    public void close() {
        // Exits directly. The tachiWLT.disable call in the window close handler is not run on this
        // path.
        System.exit(0);
    }

    @FXML
    private void onCommonAction(ActionEvent event) throws IOException, InterruptedException {
        Button btn = (Button) event.getSource();
        if ("Cancel".equalsIgnoreCase(btn.getText())) {
            isCancelled = true;
            tachiWLT.terminate();
            while (isPolling) {
                TimeUnit.MILLISECONDS.sleep(100);
            }

            ((DeviceHID) device).disconnect();
            if(isWalletSelectionEnabled) {
                walletSelection.openHardwareWalletSearch();
            }
        } else if ("Back".equalsIgnoreCase(btn.getText())) {
            tachiWLT.terminate();
            if(isWalletSelectionEnabled) {
                walletSelection.openHardwareWalletSearch();
            }
        } else if ("Confirm".equalsIgnoreCase(btn.getText())) {
            setNetwork();
        }
    }

    /**
     * Each page id reported by the device maps to one panel. Reaching PAGE_HOME starts the wallet
     * file step. Any other page id, any exception from that step and any stream error show the
     * failure panel.
     */
    public void authenticate() {
        tachiWLT.getPageIdObservable().subscribe(
                devicePageId -> {
                    if (devicePageId.getId() == PAGE_ID.PAGE_LOGIN.getId()) {
                        Platform.runLater(this::showLoginInstructions);
                    } else if (devicePageId.getId() == PAGE_ID.PAGE_PIN.getId()) {
                        Platform.runLater(this::showPinInstructions);
                    } else if (devicePageId.getId() == PAGE_ID.PAGE_PW.getId()) {
                        Platform.runLater(this::showPwInstructions);
                    } else if (devicePageId.getId() == PAGE_ID.PAGE_HOME.getId()) {
                        Platform.runLater(() -> {
                            try {
                                checkWalletFileExists();
                            } catch (Exception e) {
                                showAuthStatus(false);
                            }
                        });
                    } else {
                        Platform.runLater(() -> showAuthStatus(false));
                    }
                },
                error -> Platform.runLater(() -> showAuthStatus(false))
        );
    }

    @FXML
    private void showHelp(ActionEvent event) {
    }

    public Navigator getNavigator() {
        return navigator;
    }

    /**
     * Example: "mywallet.owf" gives walletName "mywallet". replace removes every ".owf" in the
     * name, not only the suffix. This must be called before the device reaches its home page, or
     * checkWalletFileExists will have already used the serial-based names.
     */
    public void setWalletFilePath(String walletDir, String walletFileName) {
        this.walletDir = walletDir;
        this.walletName = walletFileName.replace(".owf", "");
        this.walletFileName = walletFileName;
        this.isWalletFileSet = true;
    }

    /**
     * Hides all four panels. Callers then bring exactly the one they need to the front and make it
     * visible.
     */
    private void setAllVboxVisibleFalse(){
        vboxLoader.setVisible(false);
        vboxLoginControls.setVisible(false);
        vBoxLoginStatus.setVisible(false);
        vboxSelectNetwork.setVisible(false);
    }

}
