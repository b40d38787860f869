/*
 * Runs the local wallet login screen. It lists known wallet files, lets the user pick or add one,
 * checks and upgrades that file, and copies its stored credentials into an OkaneWallet. After the
 * password is accepted, it loads the Navigator scene onto the primary stage. Selecting a wallet
 * through the constructor or setWallet runs checkEula, which sets walletFile and walletFileUpdater
 * and then either reads the credentials or opens the license page. The login-button stream built
 * in initialize depends on that state: it authenticates on an IO thread, finishes upgrades on the
 * JavaFX thread, then builds the navigator. Failures are collected in errorMessage and shown by
 * showError.
 */
package com.teldedex.desktop.controller;

import com.selvino.wallet.OkaneWallet;
import com.selvino.wallet.WalletException;
import com.teldedex.desktop.error.ErrorCode;
import com.teldedex.desktop.error.WalletFileErrorCodes;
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
import com.teldedex.desktop.validations.WalletFileValidation;

import io.reactivex.rxjavafx.observables.JavaFxObservable;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuBar;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LocalWalletLogin {

    private static final Logger logger = LogManager.getLogger(LocalWalletLogin.class);
    private final Stage primaryStage;
    private final OkaneWallet wallet;
    /**
     * Folder and file name of the selected wallet, passed to WalletFileFactory and to the deletion
     * screen; walletName is the label shown in the name field, with ".owf" removed.
     */
    private String walletPath = "";
    private String walletFileName = "";
    private String walletName = "";
    /**
     * Set by isWalletFileValid and moved forward through the upgrade chain; the login stream
     * dereferences both walletFile and walletFileUpdater, so a wallet must be validated before the
     * login button is used.
     */
    private WalletFile walletFile;
    private final Settings settings;
    private Navigator navigator;
    private final WalletFileManager walletFileManager;
    /**
     * An empty string means no error. showError acts only when this is non-empty, and
     * openNavigator refuses to build the scene while it is non-empty.
     */
    private String errorMessage = "";
    private final WalletSelection walletSelection;
    /**
     * isNavigatorOpen decides whether an error in the login stream ends the application or only
     * shows the status panel.
     */
    boolean isWalletSelectionEnabled, isNavigatorOpen;
    WalletFileUpdater walletFileUpdater;
    /**
     * Lower-cased so the later contains("win") and contains("mac") checks match regardless of
     * case.
     */
    private final String os = System.getProperty("os.name").toLowerCase();
    @FXML
    private TextField textFieldWalletName, textFieldPassword;
    @FXML
    private PasswordField passwordField;
    @FXML
    private AnchorPane anchorPaneLocalWalletLogin, anchorPanelWallets;
    @FXML
    private VBox vboxLoginControls, vBoxLoginStatus, vboxLoader;
    @FXML
    private Hyperlink hyperlinkWalletFileDeletion;
    @FXML
    private ProgressIndicator progressIndLogin;
    @FXML
    private Label labelLoader;
    @FXML
    private ImageView imageViewLoginStatus;
    @FXML
    private TextArea textAreaLoginStatus;
    @FXML
    private Button buttonBrowse, buttonLogin, buttonBack, buttonOpenLocation, buttonAddWallet;
    @FXML
    private ListView<HBox> walletListView;

    /**
     * Stays null until walletFileManager reports at least one wallet; showWallets and
     * setManuallySelectedFile both treat null as an empty list.
     */
    List<String> walletList = null;

    public LocalWalletLogin(Stage s, String p, String fn, String n, Settings set, WalletFileManager w, WalletSelection selection, boolean wse) throws NoSuchAlgorithmException {
        primaryStage = s;
        primaryStage.setResizable(true);
        primaryStage.setResizable(false);
        settings = set;
        walletFileManager = w;
        walletSelection = selection;
        isWalletSelectionEnabled = wse;
        // Clears the shared security state before a new wallet object is made, so nothing from an
        // earlier session carries into this login.
        WalletFileSecurity.reset();
        wallet = new OkaneWallet();
        isNavigatorOpen = false;

        // The wallet is selected immediately only when path, file name and name are all non-null.
        // checkEula may then store credentials, or it may open the license page before this view
        // is shown.
        if (p != null & fn != null & n != null) {
            walletPath = p;
            walletFileName = fn;
            walletName = n;
            checkEula();
        }
    }

    @FXML
    private void initialize() {
        showWallets();
        textFieldWalletName.setText(walletName);
        vboxLoader.setVisible(false);
        vBoxLoginStatus.setVisible(false);
        hyperlinkWalletFileDeletion.setVisible(false);

        // Binds the loader label to the shared login status, so steps running on other threads can
        // change the text through LoginMessage.setLoginStatus.
        labelLoader.textProperty().bind(LoginMessage.getLoginStatus());
        showError();

        // Each click passes through this chain. It starts on the JavaFX thread, moves to an IO
        // thread for the password check, comes back for the file upgrades and data read, goes to
        // IO again to build the navigator, and ends on the JavaFX thread to show it.
        JavaFxObservable.actionEventsOf(buttonLogin)
                .map(ae -> {
                    vboxLoader.toFront();
                    vboxLoginControls.setVisible(false);
                    vboxLoader.setVisible(true);
                    LoginMessage.setLoginStatus("Authenticating...");

                    return passwordField.getText();
                })
                .observeOn(Schedulers.io())
                .map(s -> {
                    Platform.runLater(() -> progressIndLogin.setProgress(-1.0f));
                    return !s.isEmpty() && wallet.login(s);
                })
                .observeOn(JavaFxScheduler.platform())
                .filter(this::showAuthStatus)
                .map(b -> {
                    // Finishes upgrades begun before login. Each pass runs the current updater's
                    // post-login step with the logged-in wallet, then moves to the next updater
                    // and file and runs its pre-login step. The loop stops when the version equals
                    // the last entry of FILE_VERSION_LIST; for a file two versions behind, it runs
                    // twice.
                    String version = walletFileUpdater.getVersion();
                    walletFileUpdater.setWallet(wallet);
                    while (!version.equals(WalletFileValidation.FILE_VERSION_LIST.get(WalletFileValidation.FILE_VERSION_LIST.size() - 1))) {
                        walletFileUpdater.updatePostLogin();
                        walletFileUpdater = walletFileUpdater.getNextUpdater();
                        walletFile = walletFileUpdater.getNextWalletFile();
                        walletFileUpdater.updatePreLogin();
                        version = walletFileUpdater.getVersion();
                    }

                    ((WalletFile_v20220801) (walletFile)).initWalletFileSecurity(wallet);
                    ((WalletFile_v20220801) (walletFile)).initFirstLoginCheck();
                    // The casts expect the final file to be WalletFile_v20220801. Its security
                    // state and first-login check are set up from the wallet before the wallet
                    // data is read.
                    ErrorCode isSuccess = ((WalletFile_v20220801) (walletFile)).readWalletData();

                    // An id of 0 means success for both checks. On any other result, the wallet is
                    // destroyed and security state reset before false is filtered out, so no
                    // decrypted wallet is left behind.
                    if (isSuccess.getId() == 0) {
                        ErrorCode isPostLoginDataValid = walletFileUpdater.validatePostLogin();
                        if (isPostLoginDataValid.getId() == 0) {
                            LoginMessage.setLoginStatus("Please wait while the wallet is loading.");
                            return true;
                        } else {
                            // Destroys the wallet and resets security state so a failed post-login
                            // validation leaves nothing decrypted, then shows the error's
                            // actionable text.
                            wallet.destroy();
                            WalletFileSecurity.reset();
                            errorMessage = isPostLoginDataValid.getActionable();
                            showError();
                            return false;
                        }
                    } else {
                        // The password was accepted, so this is the wallet data failing, not the
                        // password.
                        wallet.destroy();
                        WalletFileSecurity.reset();
                        errorMessage = WalletFileErrorCodes.INVALID_DECRYPTION.getActionable();
                        showError();
                        return false;
                    }
                })
                .filter(isWalletFileValid -> isWalletFileValid)
                .observeOn(Schedulers.io())
                .map(b -> openNavigator()).observeOn(JavaFxScheduler.platform())
                .subscribe(scene -> { // onnext
                            // Runs on the JavaFX thread. It sets the menu, theme, home page and
                            // listeners on the navigator before the scene replaces the login view
                            // on the stage.
                            LoginMessage.setLoginStatus("Starting wallet display..");

                            //Set application menu based on OS
                            if (os.contains("win")) {
                                navigator.setWindowsApplicationMenu();
                            } else if (os.contains("mac")) {
                                //not implemented
                            }

                            // Queued with runLater, so the theme is applied after this handler has
                            // finished.
                            Platform.runLater(() -> ThemeSettings.applyTheme(scene));
                            navigator.openHomePage();
                            navigator.setTupManager();
                            navigator.setAuthenticatedListener();

                            // Set before the stage switch, so any error from here on ends the
                            // application rather than returning to the login form.
                            isNavigatorOpen = true;
                            primaryStage.setScene(scene);
                            UserInterfaceUtils.showUndecoratedStage(primaryStage);

                            navigator.setProgressManager();
                        },
                        error -> { // onerror
                            // The message holds the exception text plus its full stack trace.
                            // After onError the subscription ends, so later clicks on the login
                            // button do not run this chain.
                            errorMessage = error.toString() + Arrays.toString(error.getStackTrace());
                            // Once the navigator is showing, the error dialog opens and the
                            // process exits with status 0; before that, the error appears in the
                            // login status panel.
                            if (isNavigatorOpen) { // Error after navigator loaded.
                                openErrorDialog(errorMessage);
                                System.exit(0);
                            } else { // Error on login
                                showError();
                            }
                        });
    }

    /**
     * Rebuilds the wallet list view from walletFileManager. For each stored file name, it reads
     * the version, sets up the matching WalletFile and adds a row with a first-letter badge, the
     * name and the path.
     */
    private void showWallets() {
        if (walletList != null) {
            walletList.clear();
        }
        walletListView.getItems().clear();

        // walletList is replaced only when the count is above zero; with zero wallets, the list
        // cleared above stays empty and no rows are added.
        int numWallets = walletFileManager.getNumWallets();
        if (numWallets > 0) {
            walletList = walletFileManager.getWallets();
        }

        if (walletList != null) {
            for (String wallet : walletList) {
                try {
                    String walletFileVersion = WalletFileFactory.getWalletFileVersion(walletFileManager.getWalletPath(wallet), wallet);
                    WalletFile walletFile = WalletFileFactory.getWalletFile(walletFileVersion);
                    walletFile.setup(walletFileManager.getWalletPath(wallet), wallet);
                    // A file whose cipher text equals this fixed string gets no row.
                    if (!walletFile.getCipherText().equals("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF")) {
                        HBox hbox = new HBox();
                        Label walletFirstCharacter = new Label(walletFile.getName().charAt(0) + "");
                        walletFirstCharacter.setStyle("-fx-background-color: #4f4f4f; -fx-text-fill: white; -fx-font-size: 18px; -fx-alignment: center;-fx-background-radius: 8px");
                        walletFirstCharacter.setMaxHeight(43);
                        walletFirstCharacter.setMinHeight(43);
                        walletFirstCharacter.setPrefHeight(43);
                        walletFirstCharacter.setMaxWidth(43);
                        walletFirstCharacter.setMinWidth(43);
                        walletFirstCharacter.setPrefWidth(43);
                        HBox.setMargin(walletFirstCharacter, new Insets(18, 0, 0, 10));
                        VBox vbox = new VBox();
                        Label labelName = new Label(walletFile.getName().replace(".owf", ""));
                        labelName.setStyle("-fx-text-fill: white; -fx-font-size: 16");
                        // The cast to WalletFile_v20220801 is what gives access to walletPath for
                        // the second line of the row.
                        Label labelPath = new Label(((WalletFile_v20220801) walletFile).walletPath);
                        labelPath.setStyle("-fx-text-fill: #8F9BB3; -fx-font-size: 14");
                        VBox.setMargin(labelName, new Insets(18, 0, 0, 10));
                        VBox.setMargin(labelPath, new Insets(5, 0, 18, 10));
                        vbox.getChildren().addAll(labelName, labelPath);
                        hbox.getChildren().addAll(walletFirstCharacter, vbox);
                        // Clicking a row hides the list and selects the wallet. The label text,
                        // already without ".owf", becomes walletFileName in setWallet.
                        hbox.setOnMouseClicked(event -> {
                            anchorPanelWallets.setVisible(false);
                            vboxLoginControls.setVisible(true);
                            try {
                                setWallet(labelName.getText(), labelPath.getText());
                            } catch (NoSuchAlgorithmException e) {
                                throw new RuntimeException(e);
                            }
                        });
                        walletListView.getItems().add(hbox);
                    }
                } catch (Exception e) {

                }
            }
        }
    }

    @FXML
    private void openLocation() {
        Stage fileChooserStage = new Stage();
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Show File");
        // The chooser opens in the folder the manager holds for the typed name plus ".owf".
        walletPath = walletFileManager.getWalletPath(textFieldWalletName.getText() + ".owf");
        fileChooser.setInitialDirectory(new File(walletPath));
        File selectedFile = fileChooser.showOpenDialog(fileChooserStage);
        setManuallySelectedFile(selectedFile);
    }

    /**
     * Checks the chosen file in order: it must exist, pass
     * WalletIndexController.validateWalletFile, and be non-empty. A cancelled chooser gives null,
     * and nothing happens.
     */
    private void setManuallySelectedFile(File selectedFile) {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/WalletIndex.fxml"));
        WalletIndexController walletIndexController = new WalletIndexController(primaryStage, walletFileManager, this, settings);
        loader.setController(walletIndexController);

        if (selectedFile != null) {
            if (!selectedFile.exists()) {
                openErrorDialog("No such file: File does not exist. Try again.");
            } else if (!walletIndexController.validateWalletFile(selectedFile.getParent(), selectedFile.getName())) {
                openErrorDialog("Invalid file: Selected wallet file is invalid.");
            } else if (selectedFile.length() == 0) {
                openErrorDialog("Empty File: Selected file is empty.");
            } else {
                walletName = selectedFile.getName();
                walletPath = selectedFile.getParent();
                // The file is registered and the list rebuilt only when its name is not already
                // listed. If registration throws IOException, it is logged and the list is still
                // rebuilt.
                if (walletList == null || !walletList.contains(walletName)) {
                    try {
                        walletFileManager.addExistingWalletFile(walletName, walletPath);
                    } catch (IOException e) {
                        logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
                    }
                    showWallets();
                }
            }
        }
    }

    @FXML
    private void backToAddWallet() {
        vboxLoader.setVisible(false);
        vboxLoginControls.setVisible(false);
        vBoxLoginStatus.setVisible(false);
        anchorPanelWallets.setVisible(true);
    }

    @FXML
    private void addWallet() {
        Stage fileChooserStage = new Stage();
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Select Wallet File Location");
        // Same as openLocation, except the chooser starts in its default folder.
        File selectedFile = fileChooser.showOpenDialog(fileChooserStage);
        setManuallySelectedFile(selectedFile);
    }

    public void showError() {
        // Before the view is loaded its controls are not there yet; initialize shows the error.
        if (!errorMessage.isEmpty() && vBoxLoginStatus != null) {
            // Brings the status panel forward with an error icon and the text of errorMessage,
            // hiding the loader and login form.
            vBoxLoginStatus.toFront();
            vBoxLoginStatus.setVisible(true);
            vboxLoader.setVisible(false);
            vboxLoginControls.setVisible(false);
            imageViewLoginStatus.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/colored/error3.png"));
            textAreaLoginStatus.setText(errorMessage);
        }
    }

    @FXML
    public void openLocalWalletLogin() throws IOException {
        // Only acts when wallet selection was enabled in the constructor.
        if (isWalletSelectionEnabled) {
            walletSelection.openLocalWalletLogin();
        }
    }

    /**
     * Stores the name and path, shows the name without ".owf", shows the form and deletion link,
     * then runs checkEula for the new selection.
     */
    public void setWallet(String name, String path) throws NoSuchAlgorithmException {
        walletFileName = name;
        walletPath = path;
        walletName = walletFileName;
        walletName = walletName.replace(".owf", "");
        textFieldWalletName.setText(walletName);
        vboxLoginControls.setVisible(true);
        hyperlinkWalletFileDeletion.setVisible(true);
        checkEula();
    }

    @FXML
    public void openWalletFileDeletion() {
        walletSelection.openWalletFileDeletion(walletFileName, walletPath, true, null);
    }

    /**
     * Has three outcomes: an invalid file shows the error; an accepted agreement goes on to read
     * the credentials; otherwise, the license page opens for LOCAL_LOGIN with this controller.
     */
    public void checkEula() throws NoSuchAlgorithmException {
        if (isWalletFileValid()) {
            if (walletFile.isEulaValid()) { // Proceed to read wallet
                if (!readWalletFile()) {
                    showError();
                }
            } else { // Open eula page
                walletSelection.openLicenseAgreement(LicenseAgreement.PAGE.LOCAL_LOGIN, this);
            }
        } else {
            showError();
        }
    }

    /**
     * Called from LicenseAgreement on accept; walletFile must already be set by isWalletFileValid.
     */
    public void setEula() throws FileNotFoundException, NoSuchAlgorithmException {
        walletFile.enterEula();
    }

    /**
     * Shows the wallet index form as a modal undecorated dialog; only the FINISH button goes on to
     * continueToWalletLogin.
     */
    public void selectWalletFileLocation() throws IOException {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/WalletIndex.fxml"));
        WalletIndexController walletIndexController = new WalletIndexController(primaryStage, walletFileManager, this, settings);
        loader.setController(walletIndexController);
        DialogPane dialogPane = loader.load();

        Dialog<ButtonType> dialog = new Dialog<ButtonType>();
        dialogPane.getStylesheets().add("ui/css/dialog-buttons.css");
        dialog.setDialogPane(dialogPane);
        dialog.initStyle(StageStyle.UNDECORATED);
        dialog.showAndWait().ifPresent(rs -> {
            if (rs == ButtonType.FINISH) {
                try {
                    walletIndexController.continueToWalletLogin();
                } catch (NoSuchAlgorithmException e) {
                    logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
                }
            }
        });
    }

    /**
     * Checks in order: a readable version, a known version, and a pre-login validation that
     * returns id 0. It then runs pre-login upgrades until the newest version in FILE_VERSION_LIST
     * is reached.
     */
    private boolean isWalletFileValid() {
        try {
            String version = WalletFileFactory.getWalletFileVersion(walletPath, walletFileName);
            if (version == null) {
                errorMessage = "Error reading version in wallet - " + walletName + "\nSelected wallet file is invalid.";
                return false;
            }
            if (!WalletFileValidation.validateVersion(version)) {
                errorMessage = "Invalid version in wallet - " + walletName + "\nSelected wallet file is corrupted";
                return false;
            }

            walletFile = WalletFileFactory.getWalletFile(version);
            walletFile.setup(walletPath, walletFileName);

            walletFileUpdater = WalletFileUpdaterFactory.getWalletFileUpdater(version, walletFile);

            ErrorCode isWalletFileCorrupted = walletFileUpdater.validatePreLogin();
            if (isWalletFileCorrupted.getId() == 0) {
                while (!version.equals(WalletFileValidation.FILE_VERSION_LIST.get(WalletFileValidation.FILE_VERSION_LIST.size() - 1))) {
                    walletFileUpdater.updatePreLogin();
                    // When an updater reports it is not complete, this returns true with
                    // walletFile and walletFileUpdater left at that step, and the post-login loop
                    // in initialize continues from there.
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
            // Any exception counts as invalid, and the message records its class, text and stack
            // trace.
            errorMessage = "Error reading wallet - " + walletName + "\n" + e.getClass().toString() + ": " + e.getMessage() + ": " + Arrays.toString(e.getStackTrace());
            return false;
        }
    }

    /**
     * Copies IV, cipher text, salt and mac from the file into the wallet; the password is not
     * needed yet, and wallet.login uses these values later.
     */
    public boolean readWalletFile() {
        try {
            wallet.setCredential("IV", walletFile.getIV());
            wallet.setCredential("ciphertext", walletFile.getCipherText());
            wallet.setCredential("salt", walletFile.getSalt());
            wallet.setCredential("mac", walletFile.getMac());
            return true;
        } catch (WalletException e) {
            errorMessage = "Error reading wallet - " + walletName + "\n" + e.getClass().toString() + ": " + e.getMessage();
            return false;
        }
    }

    /**
     * Serves as the filter predicate and returns its input unchanged. On failure, it restores the
     * form, waits one second, then clears the password field and shows "Invalid password" as the
     * prompt.
     */
    public boolean showAuthStatus(boolean isValid) {
        try {
            if (!isValid) { /* user auth failed */
                vboxLoginControls.toFront();
                vboxLoginControls.setVisible(true);
                vboxLoader.setVisible(false);
                TimeUnit.SECONDS.sleep(1);
                passwordField.clear();
                passwordField.setPromptText("Invalid password");
            }
        } catch (Exception e) {
            errorMessage = "Error reading wallet - " + walletName + "\nException occurred: " + e.getClass().toString() + ": " + e.getMessage();
            showError();
        }

        return isValid;
    }

    public Scene openNavigator() throws IOException {
        logger.info("Loading navigator...");
        // Runs off the JavaFX thread, so clearing the password field is queued with runLater.
        Platform.runLater(passwordField::clear);
        // Returns null when an error was already recorded or loading fails; the login stream
        // treats that null as an error.
        if (errorMessage.isEmpty()) {
            try {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/Navigator.fxml"));
                navigator = new Navigator(primaryStage, wallet, walletFile, settings, new MenuBar());
                logger.info("Loading navigator controller...");
                loader.setController(navigator);
                logger.info("Loading navigator controller...done");
                logger.info("Loader" + loader.toString());
                logger.info("Loader" + loader.getLocation());
                AnchorPane root = loader.load();
                logger.info("Root" + root.toString());
                logger.info("Done loading navigator.");
                LoginMessage.setLoginStatus("Done loading wallet.");
                LoginMessage.setLoginStatus("Initializing wallet display..");
                return new Scene(root);
            } catch (Exception e) {
                logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
            }
        } else {
            logger.error(errorMessage);
        }

        return null;
    }

    /**
     * The parameter shadows the field, so the dialog shows the text passed in, not the stored
     * errorMessage.
     */
    private void openErrorDialog(String errorMessage) {
        ErrorDialog errorDialog = new ErrorDialog(errorMessage, settings);
        errorDialog.open();
    }

    public Navigator getNavigator() {
        return navigator;
    }

    public PasswordField getPasswordField() {
        return passwordField;
    }
}
