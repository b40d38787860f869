/*
 * Runs a step-by-step wizard that builds a local wallet. Mouse movement over a canvas feeds
 * entropy into one OkaneWallet and regenerates its seed on each accepted move. The user then sees
 * the seed, types it back word by word, sets a password, names the wallet and picks a network.
 * Each step is its own VBox: handlers call setAllVboxVisibleFalse, show one pane and swap that
 * step's progress and complete stepper boxes. Clicking the network confirm button runs
 * createWallet, which writes and checks the wallet file and registers it with the shared
 * WalletFileManager. The status pane's Continue then opens login or returns control to
 * WalletSelection.
 */
package com.teldedex.desktop.controller;

import com.selvino.wallet.OkaneWallet;
import com.selvino.wallet.WalletException;
import com.teldedex.desktop.error.ErrorCode;
import com.teldedex.desktop.files.walletfile.WalletFile_v20220801;
import com.teldedex.desktop.gui.UserInterfaceUtils;
import com.teldedex.desktop.updater.walletfileupdater.WalletFileUpdater_v20220801;
import com.teldedex.desktop.utils.Constants;
import com.teldedex.desktop.validations.PasswordValidation;
import com.teldedex.desktop.validations.WalletFileSecurity;
import com.teldedex.desktop.validations.WalletFileValidation;

import io.reactivex.rxjavafx.observables.JavaFxObservable;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.ResourceBundle;

import javafx.animation.PauseTransition;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Controller for Local Wallet Creation.
 */
public class LocalWalletCreation implements Initializable {

    /* LOGGER */
    private static final Logger logger = LogManager.getLogger(LocalWalletCreation.class);

    /* GUI ELEMENTS - GENERAL */
    @FXML
    private AnchorPane anchorPaneLocalWalletCreation;

    /* GUI ELEMENTS - SEED GENERATION */
    @FXML
    private Button buttonCancelSeedGeneration;
    @FXML
    private Button buttonContinueSeedGeneration;
    @FXML
    private Canvas canvasEntropy;
    @FXML
    private Label labelSeedStrengthIndicator;
    @FXML
    private VBox vboxLocalWalletSeedGeneration;

    /* GUI ELEMENTS - SEED CONFIRM */
    @FXML
    private Button buttonBackSeedConfirm;
    @FXML
    private Button buttonConfirmSeedConfirm;
    @FXML
    private Button buttonCopySeed;
    @FXML
    private Button buttonGenerateSeed;
    @FXML
    private TextArea textAreaSeedDisplay;
    @FXML
    private VBox vboxLocalWalletSeedConfirm;

    /* GUI ELEMENTS - SEED VERIFY */
    @FXML
    private Button buttonBackSeedVerify;
    @FXML
    private Button buttonConfirmSeedVerify;
    @FXML
    private TextField tf1;
    @FXML
    private TextField tf10;
    @FXML
    private TextField tf11;
    @FXML
    private TextField tf12;
    @FXML
    private TextField tf13;
    @FXML
    private TextField tf14;
    @FXML
    private TextField tf15;
    @FXML
    private TextField tf16;
    @FXML
    private TextField tf17;
    @FXML
    private TextField tf18;
    @FXML
    private TextField tf19;
    @FXML
    private TextField tf2;
    @FXML
    private TextField tf20;
    @FXML
    private TextField tf21;
    @FXML
    private TextField tf22;
    @FXML
    private TextField tf23;
    @FXML
    private TextField tf24;
    @FXML
    private TextField tf25;
    @FXML
    private TextField tf3;
    @FXML
    private TextField tf4;
    @FXML
    private TextField tf5;
    @FXML
    private TextField tf6;
    @FXML
    private TextField tf7;
    @FXML
    private TextField tf8;
    @FXML
    private TextField tf9;
    @FXML
    private VBox vboxLocalWalletSeedVerify;
    @FXML
    private GridPane gridPaneSeed;

    /* GUI ELEMENTS - CREATE PASSWORD */
    @FXML
    private VBox vboxLocalWalletCreatePassword;

    /* GUI ELEMENTS - NAME WALLET */
    @FXML
    private VBox vboxLocalWalletNameWallet;

    /* GUI ELEMENTS - SELECT NETWORK */
    @FXML
    private VBox vboxLocalWalletSelectNetwork;

    /* GUI ELEMENTS - STATUS */
    @FXML
    private VBox vboxLocalWalletCreationStatus;

    @FXML
    private Button buttonBackCreatePassword;

    @FXML
    private ImageView imageViewEnterValidation;

    @FXML
    private ImageView imageViewReEnterValidation;

    @FXML
    private Button buttonConfirmCreatePassword;

    @FXML
    private PasswordField textfieldWalletPassword;

    @FXML
    private PasswordField textfieldWalletPasswordReEnter;

    @FXML
    private Label labelErrorCreatePassword;

    @FXML
    private Button buttonBackNameWallet;

    @FXML
    private ImageView imageViewWalletNameValidation;
    @FXML
    private Button buttonConfirmNameWallet;

    @FXML
    private TextField textfieldWalletName;

    @FXML
    private Label labelErrorNameWallet;

    @FXML
    private Button buttonBackSelectNetwork;

    @FXML
    private Button buttonConfirmSelectNetwork;

    @FXML
    private Label labelErrorSelectNetwork;

    @FXML
    private ComboBox<String> comboBoxNetwork;

    @FXML
    private Button buttonContinueWalletStatus;

    @FXML
    private ImageView imageViewStatus;

    @FXML
    private Label labelStatusMessage;

    @FXML
    private HBox stepperSeedGenerationProgress; // Seed generation

    @FXML
    private HBox stepperSeedGenerationProgress1; // Seed generation

    @FXML
    private HBox stepperSeedGenerationComplete; // Seed generation

    @FXML
    private HBox stepperSeedConfirmProgress; // Seed confirm

    @FXML
    private HBox stepperSeedConfirmProgress1; // Seed confirm

    @FXML
    private HBox stepperSeedConfirmComplete; // Seed confirm

    @FXML
    private HBox stepperSeedVerifyProgress; // Seed verify

    @FXML
    private HBox stepperSeedVerifyProgress1; // Seed verify

    @FXML
    private HBox stepperSeedVerifyComplete; // Seed verify

    @FXML
    private HBox stepperCreatePasswordProgress; // Create password

    @FXML
    private HBox stepperCreatePasswordProgress1; // Create password

    @FXML
    private HBox stepperCreatePasswordComplete; // Create password

    @FXML
    private HBox stepperNameWalletProgress; // Name Wallet

    @FXML
    private HBox stepperNameWalletProgress1; // Name Wallet

    @FXML
    private HBox stepperNameWalletComplete; // Name Wallet

    @FXML
    private HBox stepperSelectNetworkProgress; // Select network

    @FXML
    private HBox stepperSelectNetworkProgress1; // Select network

    @FXML
    private HBox stepperSelectNetworkComplete; // Select network

    @FXML
    private StackPane stackPaneLocalWalletCreation;

    @FXML
    private HBox hboxProgressStepper;

    @FXML
    private Label labelSeedVerifyMessage;

    @FXML
    private FlowPane flowPaneProgressStepper;

    /* SEED GENERATION DATA */
    private GraphicsContext entropyDraw;
    /**
     * Counts accepted entropy samples; each successful mouse-move sample adds one through
     * generateSeed, and resetEntropyCanvas sets it back to zero.
     */
    private float entropyCounter;
    /**
     * Number of samples treated as full strength: a counter of 250 shows 25%, and reaching 1000
     * ends sampling.
     */
    private final float entropyLimit = 1000f;
    /**
     * Set once the counter reaches entropyLimit; the mouse listener ignores all later moves until
     * clearSeed resets it.
     */
    private boolean isSeedStrengthComplete = false;
    /**
     * True once at least one seed has come from the entropy canvas; updateContinue needs it
     * together with isStrongSeed.
     */
    private boolean isSeedGenerated = false;

    /* WALLET GENERATION DATA */
    private final OkaneWallet wallet;
    private String seed = "";
    /**
     * Number of word boxes in gridPaneSeed that the verify step clears and checks, counted from
     * the grid's first child.
     */
    private final int SEED_MAXIMUM_LENGTH = 25; // Word count
    /**
     * Same instance WalletSelection holds; a successfully created wallet is added to it, and
     * getWalletFileManager exposes it.
     */
    private final WalletFileManager walletFileManager;
    private final WalletSelection walletSelection;
    /**
     * Starts as the base wallet folder; createWallet replaces it with the per-wallet folder, which
     * onContinueWalletStatus then passes to login.
     */
    private Path walletFilePath = Constants.WALLET_FILE_PATH;
    /**
     * File name with the .owf suffix, set only when createWallet gets past createCredentials.
     */
    private String walletFileName;
    /**
     * Result of the last createWallet call as seen by the action subscription;
     * onContinueWalletStatus uses it to choose between login and restarting creation.
     */
    private boolean isWalletCreated;

    /**
     * Initiator that gets the instance of WalletSelection
     *
     * @param wSelection Instance of WalletSelection
     */
    public LocalWalletCreation(WalletSelection wSelection) {
        // Called before the wallet object is built, so the reset happens once for each new wizard
        // instance.
        WalletFileSecurity.reset();
        this.wallet = new OkaneWallet();
        this.walletSelection = wSelection;
        // Taken from the passed WalletSelection rather than built here, so this controller and its
        // caller register wallets in the same manager.
        this.walletFileManager = this.walletSelection.getWalletFileManager();
    }

    /**
     * Default initialize method
     *
     * @param location  Default parameter
     * @param resources Default parameter
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {

        /* Set to First Layer */
        setAllVboxVisibleFalse();
        // Only the seed generation pane is visible at start; every later pane is reached through
        // the step handlers.
        this.vboxLocalWalletSeedGeneration.toFront();
        this.vboxLocalWalletSeedGeneration.setVisible(true);
        this.stepperSeedGenerationProgress.setVisible(true);
        this.stepperSeedGenerationComplete.setVisible(false);

        // Each later step shows its progress indicator, and its complete indicator appears only
        // when the user passes that step.
        this.stepperSeedConfirmProgress.setVisible(true);
        this.stepperSeedConfirmComplete.setVisible(false);

        this.stepperSeedVerifyProgress.setVisible(true);
        this.stepperSeedVerifyComplete.setVisible(false);

        this.stepperCreatePasswordProgress.setVisible(true);
        this.stepperCreatePasswordComplete.setVisible(false);

        this.stepperNameWalletProgress.setVisible(true);
        this.stepperNameWalletComplete.setVisible(false);

        /* Disable continue button until step is complete */
        resetEntropyCanvas();
        // Continue stays disabled until updateContinue finds a generated seed and a counter above
        // 750.
        buttonContinueSeedGeneration.setDisable(true);


        /* Lock buttons until requirements have been met */
        buttonConfirmCreatePassword.setDisable(true);
        // The re-entry field unlocks only after the first password passes validation, which the
        // first listener handles.
        textfieldWalletPasswordReEnter.setDisable(true);
        // Both password listeners are installed once here; they drive the confirm button from then
        // on.
        textFieldListenerWalletPassword();

        /* Lock buttons until requirements have been met */
        buttonConfirmNameWallet.setDisable(true);
        // Installs the name checks that drive the name confirm button on every keystroke.
        textFieldListenerWalletName();

        /* Set network */
        ObservableList<String> networkList = FXCollections.observableArrayList("Mainnet", "Testnet");
        comboBoxNetwork.setItems(networkList);
        // Preselecting Mainnet keeps comboBoxNetwork.getValue non-null when createWallet passes it
        // to createWalletFile.
        comboBoxNetwork.getSelectionModel().selectFirst();

        // Each click on the network confirm button is mapped straight through createWallet, which
        // runs inside the click on the JavaFX thread. Exceptions it throws are delivered to the
        // error handler below instead of the success handler.
        JavaFxObservable.actionEventsOf(buttonConfirmSelectNetwork)
                .map(ae -> createWallet())
                .subscribe(isSuccess -> {
                    // Stored so the status pane's Continue button knows whether to open login or
                    // restart creation.
                    this.isWalletCreated = isSuccess;
                    if (isSuccess) {
                        this.labelStatusMessage.setText("Wallet creation successful\nClick continue to login");
                        this.imageViewStatus.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/colored/check.png"));
                    } else {
                        this.labelStatusMessage.setText("Wallet creation error\nClick continue to try again");
                        this.imageViewStatus.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/colored/close.png"));
                    }
                    // Both outcomes end on the status pane with the stepper hidden; only the
                    // message text and icon differ.
                    setAllVboxVisibleFalse();
                    this.vboxLocalWalletCreationStatus.toFront();
                    this.vboxLocalWalletCreationStatus.setVisible(true);
                    this.hboxProgressStepper.setVisible(false);
                }, (error) -> {
                    // Reached when createWallet throws, for example from creating the folder,
                    // creating credentials or writing the file. Exceptions raised while validating
                    // the written file are caught inside createWallet and arrive above as false
                    // instead.
                    this.labelStatusMessage.setText("Wallet creation error\n" + error + "\nClick continue to try again");
                    this.imageViewStatus.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/colored/close.png"));
                    setAllVboxVisibleFalse();
                    this.vboxLocalWalletCreationStatus.toFront();
                    this.vboxLocalWalletCreationStatus.setVisible(true);
                    this.hboxProgressStepper.setVisible(false);
                });
    }

    /**
     * Returns to WalletSelection controller
     */
    @FXML
    void onCancelSeedGeneration() throws IOException {
        // Leaves the wizard without touching the wallet or any files.
        this.walletSelection.openLocalWalletLogin();
    }


    /**
     * Continues to next step
     */
    @FXML
    void onContinueSeedGeneration() {

        // The seed shown here is the one produced by the last accepted entropy sample.
        setAllVboxVisibleFalse();
        this.vboxLocalWalletSeedConfirm.toFront();
        this.vboxLocalWalletSeedConfirm.setVisible(true);
        this.textAreaSeedDisplay.setText(seed);

        // With no seed, confirming is blocked until onGenerateSeed supplies one.
        if (seed.isEmpty())
            buttonConfirmSeedConfirm.setDisable(true);

        // Marks the entropy step done in the stepper; onBackSeedConfirm reverses it.
        this.stepperSeedGenerationProgress.setVisible(false);
        this.stepperSeedGenerationComplete.setVisible(true);
    }

    /**
     * Initiates the entropy item
     * Resets and cleans it
     */
    private void resetEntropyCanvas() {
        // Paints the whole canvas grey, hiding every dot drawn by earlier samples.
        this.entropyDraw = canvasEntropy.getGraphicsContext2D();
        entropyDraw.setFill(Color.LIGHTSLATEGREY);
        entropyDraw.fillRect(0, 0, canvasEntropy.getWidth(), canvasEntropy.getHeight());
        // setOnMouseMoved replaces any earlier handler, so calling this again on every reset never
        // stacks listeners.
        entropyCanvasListener();
        // Resetting the counter also sets the strength label back to a red 0%.
        this.entropyCounter = 0;
        labelSeedStrengthIndicator.setText("0%");
        labelSeedStrengthIndicator.setStyle("-fx-text-fill: red;");
    }

    /**
     * Generates seed using canvas position
     */
    public void entropyCanvasListener() {

        // Every mouse move over the canvas is one candidate entropy sample, until strength is
        // complete.
        canvasEntropy.setOnMouseMoved(e -> {

            if (!isSeedStrengthComplete) {
                // Maps the pointer to a 0–99 grid whatever the canvas size: at x = 150 on a
                // 300-wide canvas, 150/300*99 = 49.5, which floors to 49.
                int x = (int) Math.floor(e.getX() / canvasEntropy.getWidth() * 99);
                int y = (int) Math.floor(e.getY() / canvasEntropy.getHeight() * 99);

                try {

                    // Only when the wallet accepts the sample is a fresh seed built and a 2×2 dot
                    // drawn at the pointer; a rejected sample changes nothing.
                    if (wallet.addEntropy(x, y)) {
                        generateSeed();
                        this.entropyDraw.setFill(Color.AQUAMARINE);
                        this.entropyDraw.fillRect(e.getX() - 1, e.getY() - 1, 2, 2);
                    } else {
                        // A rejected sample becomes a WalletException so that it ends up in the
                        // same log path as wallet errors.
                        throw new WalletException("Invalid entropy.");
                    }
                } catch (WalletException walletException) {
                    // Failures are only logged, so the user can keep moving the mouse and the
                    // counter just does not advance.
                    logger.error(walletException.getMessage() + ": " + Arrays.toString(walletException.getStackTrace()));
                }
            }
        });
    }

    /**
     * Clears seed entropy and any generated seeds
     */
    public void clearSeed() {
        // Resets canvas, counter and label first, then clears the flags and seed so Continue stays
        // locked until new samples arrive.
        resetEntropyCanvas();
        this.isSeedStrengthComplete = false;
        this.seed = "";
        this.isSeedGenerated = false;
        buttonContinueSeedGeneration.setDisable(true);
    }

    /**
     * Generates a new seed
     *
     * @throws WalletException Invalid Entropy
     */
    public void generateSeed() throws WalletException {
        // Replaces the seed on every accepted sample, so the seed shown later comes from the last
        // sample taken.
        this.seed = this.wallet.generateSeed();

        if (!isSeedGenerated) {
            this.isSeedGenerated = true;
        }

        // Disabled here and re-enabled by updateContinue at the end of updateSeedStrength if the
        // counter is above 750.
        buttonContinueSeedGeneration.setDisable(true);
        // The counter grows only on this path, so it counts seeds generated rather than raw mouse
        // events.
        this.entropyCounter += 1;
        updateSeedStrength();
    }

    /**
     * Checks seed strength
     */
    private void updateSeedStrength() {

        // The percentage branch runs only below the limit; at 1000 or more the label switches to
        // its final message.
        if (entropyCounter < entropyLimit) {

            // For example, a counter of 400 gives floor(0.4 × 100) = 40%, shown as "40%".
            int seedStrength = (int) Math.floor((entropyCounter / entropyLimit) * 100);
            labelSeedStrengthIndicator.setText("" + seedStrength + "%");

            // Below 250 the colour is red-brown, between 250 and 750 orange, above 750 green. At
            // exactly 250 or 750 no branch matches, so the previous colour stays.
            if (entropyCounter < (entropyLimit * 0.25)) {
                labelSeedStrengthIndicator.setStyle("-fx-text-fill: #b75858;");

            } else if (entropyCounter > (entropyLimit * 0.25) && entropyCounter < (entropyLimit * 0.75)) {
                labelSeedStrengthIndicator.setStyle("-fx-text-fill: orange;");

            } else if (entropyCounter > (entropyLimit * 0.75)) {
                labelSeedStrengthIndicator.setStyle("-fx-text-fill: green;");
            }

        } else {
            // Setting isSeedStrengthComplete here makes the mouse listener stop taking samples.
            labelSeedStrengthIndicator.setText("Seed strength: 100%. Click continue to proceed.");
            labelSeedStrengthIndicator.setStyle("-fx-text-fill: green;");
            isSeedStrengthComplete = true;
        }

        // Runs after each strength change, so the Continue button always follows the latest
        // counter.
        updateContinue();
    }

    /**
     * Returns seed strength
     *
     * @return boolean
     */
    public boolean isStrongSeed() {
        // Strict comparison: a counter of 750 is not strong and 751 is, which is when Continue can
        // unlock.
        return (this.entropyCounter > (entropyLimit * 0.75));
    }

    public void updateContinue() {
        // Both conditions are needed: a seed must exist and the counter must be above 750.
        if (this.isSeedGenerated && isStrongSeed()) {
            buttonContinueSeedGeneration.setDisable(false);
        } else {
            buttonContinueSeedGeneration.setDisable(true);
        }
    }

    /**
     * Copies the seed to  user's clipboard
     */
    @FXML
    void onCopySeed() {
        // Copies the text shown in the seed area as plain text onto the system clipboard.
        final Clipboard clipboard = Clipboard.getSystemClipboard();
        final ClipboardContent content = new ClipboardContent();
        content.putString(textAreaSeedDisplay.getText());
        clipboard.setContent(content);
    }

    /**
     * Generates the seed
     */
    @FXML
    void onGenerateSeed() throws WalletException {
        // Replaces the seed from the entropy step, so the verify step then expects this new
        // phrase.
        this.seed = this.wallet.generateSeed();
        textAreaSeedDisplay.setText(seed);
        // Confirming unlocks now because a non-empty seed is shown.
        buttonConfirmSeedConfirm.setDisable(false);
    }

    /**
     * Returns the user to previous window
     */
    @FXML
    void onBackSeedConfirm() {
        // Returns to entropy collection without clearing the seed or counter, so earlier progress
        // is kept.
        setAllVboxVisibleFalse();
        this.vboxLocalWalletSeedGeneration.toFront();
        this.vboxLocalWalletSeedGeneration.setVisible(true);
        this.stepperSeedGenerationProgress.setVisible(true);
        this.stepperSeedGenerationComplete.setVisible(false);

        this.stepperSeedGenerationProgress.setVisible(true);
        this.stepperSeedGenerationComplete.setVisible(false);
    }

    /**
     * Advances to the next window
     */
    @FXML
    void onConfirmSeedConfirm() {
        setAllVboxVisibleFalse();

        // Clears all 25 boxes each time the verify step is entered, so earlier typing never
        // carries over.
        for (int i = 0; i < SEED_MAXIMUM_LENGTH; i++) {
            // Relies on the grid's first 25 children each being an HBox whose second child is the
            // word TextField, in seed-word order.
            HBox hbox = (HBox) gridPaneSeed.getChildren().get(i);
            TextField textField = (TextField) hbox.getChildren().get(1);
            textField.setText("");
        }
        // Words fill the boxes from the start; boxes past the seed's word count must be left empty
        // for isSeedValid to pass.
        this.labelSeedVerifyMessage.setText("Leave the remaining boxes blank.");
        this.vboxLocalWalletSeedVerify.toFront();
        this.vboxLocalWalletSeedVerify.setVisible(true);
        this.stepperSeedConfirmProgress.setVisible(false);
        this.stepperSeedConfirmComplete.setVisible(true);
    }

    /**
     * Returns user to previous window
     */
    @FXML
    void onBackSeedVerify() {
        setAllVboxVisibleFalse();
        this.vboxLocalWalletSeedConfirm.toFront();
        this.vboxLocalWalletSeedConfirm.setVisible(true);
        this.stepperSeedConfirmProgress.setVisible(true);
        this.stepperSeedConfirmComplete.setVisible(false);
    }

    /**
     * Continues to next window
     */
    @FXML
    void onConfirmSeedVerify() {
        // On success the verify button is disabled, so going back to this pane later cannot
        // confirm again without it being re-enabled.
        if (isSeedValid()) {
            setAllVboxVisibleFalse();
            this.vboxLocalWalletCreatePassword.toFront();
            this.vboxLocalWalletCreatePassword.setVisible(true);
            this.stepperSeedVerifyProgress.setVisible(false);
            this.stepperSeedVerifyComplete.setVisible(true);
            buttonConfirmSeedVerify.setDisable(true); // user has passed this stage
        } else {
            // The red style set here is not undone by the pause, so only the text returns to the
            // hint after two seconds.
            this.labelSeedVerifyMessage.setText("Seed phrase does not match. Enter again.");
            this.labelSeedVerifyMessage.setStyle("-fx-text-fill: red;");

            // Shows the mismatch message for two seconds without blocking the UI thread.
            PauseTransition pause = new PauseTransition(Duration.seconds(2));
            pause.setOnFinished(e -> {
                this.labelSeedVerifyMessage.setText("Leave the remaining boxes blank.");
            });
            pause.play();
        }

    }

    /**
     * Checks validity of seed provided by user
     *
     * @return True if seed provided is valid.
     */
    private boolean isSeedValid() {
        // Splits on runs of whitespace, so a 24-word seed gives 24 entries to compare.
        String[] splitSeed = seed.split("\\s+");

        // Each box must equal its word exactly: no trimming and case-sensitive, so "Word" does not
        // match "word".
        for (int i = 0; i < splitSeed.length; i++) {
            HBox hbox = (HBox) gridPaneSeed.getChildren().get(i);
            TextField textField = (TextField) hbox.getChildren().get(1);
            if (!textField.getText().equals(splitSeed[i])) {
                return false;
            }
        }
        // With a 24-word seed, only box 25 is checked here and it must be empty; any extra text
        // fails the check.
        for (int i = splitSeed.length; i < SEED_MAXIMUM_LENGTH; i++) {
            HBox hbox = (HBox) gridPaneSeed.getChildren().get(i);
            TextField textField = (TextField) hbox.getChildren().get(1);
            if (!textField.getText().isEmpty()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns to the previous window
     */
    @FXML
    void onBackCreatePassword() {
        // Leaves the password step by handing control back to WalletSelection; the fields here are
        // not cleared.
        this.walletSelection.setWalletCreation();
    }

    /**
     * Continues to next window
     */
    @FXML
    void onConfirmCreatePassword() {
        // Reached only when the re-entry listener has enabled confirm, which means both passwords
        // match and the first one passed validation.
        setAllVboxVisibleFalse();
        this.vboxLocalWalletNameWallet.toFront();
        this.vboxLocalWalletNameWallet.setVisible(true);
        this.stepperCreatePasswordProgress.setVisible(false);
        this.stepperCreatePasswordComplete.setVisible(true);
    }

    /**
     * Validation
     * Checks password entry errors
     */
    private void textFieldListenerWalletPassword() {
        textfieldWalletPassword.textProperty().addListener(((observableValue, oldN, newN) -> {

            // The code treats an ErrorCode with id 0 as a valid password; any other id supplies
            // the actionable message shown below.
            ErrorCode validatePassword = PasswordValidation.validate(textfieldWalletPassword.getText());
            // Clearing re-entry fires its listener right away, which shows "re-entry cannot be
            // empty". The branches below then run and set the label again, so their message is the
            // one left visible.
            textfieldWalletPasswordReEnter.setText(""); // Clear password re-enter field
            // The empty check comes before validation, so an empty field always shows this message
            // whatever the validator returns.
            if (textfieldWalletPassword.getText().isEmpty()) {
                this.labelErrorCreatePassword.setVisible(true);
                this.labelErrorCreatePassword.setText("Password cannot be empty");
                UserInterfaceUtils.showValidated(false, imageViewEnterValidation);
                buttonConfirmCreatePassword.setDisable(true);
                textfieldWalletPasswordReEnter.setDisable(true);
            } else if (validatePassword.getId() != 0) {
                this.labelErrorCreatePassword.setVisible(true);
                this.labelErrorCreatePassword.setText(validatePassword.getActionable());
                UserInterfaceUtils.showValidated(false, imageViewEnterValidation);
                buttonConfirmCreatePassword.setDisable(true);
                textfieldWalletPasswordReEnter.setDisable(true);
            } else {
                this.labelErrorCreatePassword.setVisible(false);
                // Stays disabled even for a valid password, because a match is still needed in the
                // re-entry field.
                buttonConfirmCreatePassword.setDisable(true); // This is set to false at the second listener
                textfieldWalletPasswordReEnter.setDisable(false);
                UserInterfaceUtils.showValidated(true, imageViewEnterValidation);
            }
        }));

        // Compares against the first field on each keystroke; confirm is enabled only on an exact
        // match.
        textfieldWalletPasswordReEnter.textProperty().addListener(((observableValue, oldN, newN) -> {
            // Also runs when the first listener clears this field, which re-locks confirm after
            // any change to the first password.
            if (textfieldWalletPasswordReEnter.getText().isEmpty()) {
                this.labelErrorCreatePassword.setVisible(true);
                this.labelErrorCreatePassword.setText("Password re-entry cannot be empty");
                UserInterfaceUtils.showValidated(false, imageViewReEnterValidation);
                buttonConfirmCreatePassword.setDisable(true);
            } else if (!textfieldWalletPassword.getText().contentEquals(textfieldWalletPasswordReEnter.getText())) {
                this.labelErrorCreatePassword.setVisible(true);
                this.labelErrorCreatePassword.setText("Both passwords must match");
                UserInterfaceUtils.showValidated(false, imageViewReEnterValidation);
                buttonConfirmCreatePassword.setDisable(true);
            } else {
                this.labelErrorCreatePassword.setVisible(false);
                // The only place the password confirm button is enabled.
                buttonConfirmCreatePassword.setDisable(false);
                UserInterfaceUtils.showValidated(true, imageViewReEnterValidation);
            }
        }));
    }

    /**
     * Validation
     * Checks name entry errors
     */
    private void textFieldListenerWalletName() {
        // Checks run in order: empty, then allowed characters, then uniqueness against existing
        // wallets, so only the first failure is shown.
        textfieldWalletName.textProperty().addListener((observable, oldN, newN) -> {
            // An empty name shows its own message before the character rules are checked.
            if (textfieldWalletName.getText().equals("")) {
                this.labelErrorNameWallet.setVisible(true);
                this.labelErrorNameWallet.setText("Wallet name cannot be empty");
                UserInterfaceUtils.showValidated(false, imageViewWalletNameValidation);
                buttonConfirmNameWallet.setDisable(true);
            } else if (!WalletFileValidation.validateWalletName(textfieldWalletName.getText())) {
                this.labelErrorNameWallet.setVisible(true);
                this.labelErrorNameWallet.setText("Allowed characters are numbers, alphabets, -, _" + "\n" + "Name cannot end with _ or -");
                UserInterfaceUtils.showValidated(false, imageViewWalletNameValidation);
                buttonConfirmNameWallet.setDisable(true);
            } else if (!WalletFileValidation.validateWalletNameUnique(textfieldWalletName.getText())) {
                this.labelErrorNameWallet.setVisible(true);
                this.labelErrorNameWallet.setText("Wallet with same name already exists. Choose a different name.");
                UserInterfaceUtils.showValidated(false, imageViewWalletNameValidation);
                buttonConfirmNameWallet.setDisable(true);
            } else {
                // Confirm unlocks only when all three checks pass for the current text.
                this.labelErrorNameWallet.setVisible(false);
                buttonConfirmNameWallet.setDisable(false);
                UserInterfaceUtils.showValidated(true, imageViewWalletNameValidation);
            }
        });
    }

    /**
     * Returns to the previous window
     */
    @FXML
    void onBackNameWallet() {
        // Going back clears both password fields, so the password must be typed and matched again
        // before confirm unlocks.
        setAllVboxVisibleFalse();
        this.vboxLocalWalletCreatePassword.toFront();
        this.vboxLocalWalletCreatePassword.setVisible(true);
        //Reset last window
        this.textfieldWalletPassword.setText("");
        // Clearing the first field already fires its listener, which shows "Password cannot be
        // empty" and locks confirm and re-entry.
        this.textfieldWalletPasswordReEnter.setText("");
        this.stepperCreatePasswordProgress.setVisible(true);
        this.stepperCreatePasswordComplete.setVisible(false);
    }

    /**
     * Continues to next window
     */
    @FXML
    void onConfirmNameWallet() {
        // Moves on with the name as typed; createWallet reads it again from the field when it
        // runs.
        setAllVboxVisibleFalse();
        this.vboxLocalWalletSelectNetwork.toFront();
        this.vboxLocalWalletSelectNetwork.setVisible(true);
        this.stepperNameWalletProgress.setVisible(false);
        this.stepperNameWalletComplete.setVisible(true);
    }

    /**
     * Returns user to previous window
     */
    @FXML
    void onBackSelectNetwork() {
        // The name field keeps its text, so its listener state and the enabled confirm button
        // remain as they were.
        setAllVboxVisibleFalse();
        this.vboxLocalWalletNameWallet.toFront();
        this.vboxLocalWalletNameWallet.setVisible(true);
        this.stepperNameWalletProgress.setVisible(true);
        this.stepperNameWalletComplete.setVisible(false);
    }

    /**
     * Continues to next window
     */
    @FXML
    void onConfirmSelectNetwork() throws WalletException, IOException, NoSuchAlgorithmException,
            InvalidKeySpecException {

        // Only swaps to the status pane and hides both stepper containers; the wallet itself is
        // built by the action subscription set up in initialize.
        setAllVboxVisibleFalse();
        this.vboxLocalWalletCreationStatus.toFront();
        this.vboxLocalWalletCreationStatus.setVisible(true);
        this.hboxProgressStepper.setVisible(false);
        this.flowPaneProgressStepper.setVisible(false);

    }

    /**
     * WALLET FILE CREATION processes
     * FILE CREATION
     * WALLET FILE OBJECT CREATION
     *
     * @return if wallet was created.
     * @throws WalletException Wallet errors
     * @throws IOException     I/O errors
     */
    private boolean createWallet() throws WalletException, IOException, NoSuchAlgorithmException,
            InvalidKeySpecException {

        // The file name and folder both come from the validated name field; for "savings" the
        // folder is <base>/savings and the file is savings.owf.
        String walletName = this.textfieldWalletName.getText();
        // Resolved against the current walletFilePath, which is the base folder or whatever
        // setWalletFilePath set before this call.
        this.walletFilePath = Paths.get(walletFilePath.toString(), walletName).toAbsolutePath();

        // mkdirs creates any missing parent folders as well; its boolean result is not checked.
        if (!Files.exists(walletFilePath)) {
            File file = new File(walletFilePath.toString());
            file.mkdirs();
        }

        // Credentials come from the password field; if creating them fails, no file is written and
        // false is returned.
        if (this.wallet.createCredentials(textfieldWalletPassword.getText())) {

            // Adds the .owf suffix unless the name already ends with it, so "savings" becomes
            // "savings.owf" and "savings.owf" stays as is.
            if (!walletName.endsWith(".owf")) {
                this.walletFileName = walletName + ".owf";
            } else this.walletFileName = walletName;

            // The four credential values are copied unchanged from the wallet into the file object
            // under matching setters.
            String iv = this.wallet.getCredential("IV");
            String ciphertext = this.wallet.getCredential("ciphertext");
            String salt = this.wallet.getCredential("salt");
            String mac = this.wallet.getCredential("mac");

            WalletFile_v20220801 walletFile_v20220801 = new WalletFile_v20220801();
            walletFile_v20220801.setup(walletFilePath.toString(), walletFileName);
            walletFile_v20220801.setIV(iv);
            walletFile_v20220801.setCipherText(ciphertext);
            walletFile_v20220801.setSalt(salt);
            walletFile_v20220801.setMac(mac);
            // Uses the last entry of FILE_VERSION_LIST as the version written to the new file.
            walletFile_v20220801.setVersion(WalletFileValidation.FILE_VERSION_LIST.get(WalletFileValidation.FILE_VERSION_LIST.size() - 1));
            walletFile_v20220801.enterEula();

            // Writes the file for the chosen network, "Mainnet" or "Testnet". An exception here is
            // not caught below and goes to the subscription's error handler.
            walletFile_v20220801.createWalletFile(comboBoxNetwork.getValue());

            // The updater checks the file just written before the wallet is added to the manager.
            WalletFileUpdater_v20220801 walletFileUpdater_v20220801 =
                    new WalletFileUpdater_v20220801(walletFile_v20220801);

            /* SUCCESS */
            try {
                // Only an id of 0 from the pre-login check counts as success, and only then is the
                // wallet added to the shared manager.
                if (walletFileUpdater_v20220801.validatePreLogin().getId() == 0) {
                    /* ADD WALLET TO CONFIG */
                    this.walletFileManager.addWallet(this.walletFileName, this.walletFilePath.toString());
                    return true;
                }
                /* FAIL */
                else {
                    walletFile_v20220801.rebase(); // Destroy the wallet file that was created
                    return false;
                }
            } catch (Exception exception) {
                /* FAIL */
                logger.error("Wallet creation failed: " + exception.getMessage(), exception);
                // Any exception from the check or from registering is logged and turned into false
                // after rebase, so the status pane shows the plain error text.
                walletFile_v20220801.rebase(); // Destroy the wallet file that was created
                return false;
            }
        } else { /* Create credentials failed */
            // No file object exists on this path, so there is nothing to rebase.
            return false;
        }
    }

    @FXML
    void onContinueWalletStatus() {
        // On success, login gets the folder, the file name with .owf and the name as typed;
        // otherwise WalletSelection restarts creation.
        if (this.isWalletCreated) {
            this.walletSelection.openLocalWalletLogin(this.walletFilePath.toString(), this.walletFileName, this.textfieldWalletName.getText());
        } else this.walletSelection.setWalletCreation();
    }

    /**
     * Only takes effect if called before the network step is confirmed, because createWallet
     * resolves the wallet folder from this value.
     */
    public void setWalletFilePath(Path path) {
        this.walletFilePath = path;
    }

    /* GETTER */
    public WalletFileManager getWalletFileManager() {
        // Returns the same manager taken from WalletSelection in the constructor, not a copy.
        return walletFileManager;
    }

    /**
     * Sets every window to false to set control over visible layer
     */
    private void setAllVboxVisibleFalse() {
        // All seven step panes are hidden; each caller then shows exactly one pane and brings it
        // to the front.
        this.vboxLocalWalletSeedGeneration.setVisible(false);
        this.vboxLocalWalletSeedConfirm.setVisible(false);
        this.vboxLocalWalletSeedVerify.setVisible(false);
        this.vboxLocalWalletCreatePassword.setVisible(false);
        this.vboxLocalWalletNameWallet.setVisible(false);
        this.vboxLocalWalletSelectNetwork.setVisible(false);
        this.vboxLocalWalletCreationStatus.setVisible(false);
    }

}
