/*
 * Runs a JavaFX wizard that imports a wallet from a typed seed phrase and writes it to an
 * encrypted wallet file. The steps are seed entry, re-typing the seed word by word, creating a
 * password, naming the wallet, picking a network, and a final status view. Each step is a VBox in
 * a stack: setAllVboxVisibleFalse hides them all, then one is brought to the front, and the
 * stepper HBoxes are toggled to mark progress. The seed string saved by importSeed is what
 * isSeedValid checks against. The password, name and network chosen in later steps are read by
 * importWallet, which runs from the Rx subscription built in initialize; its result, stored in
 * isWalletImported, decides where onContinueWalletStatus goes.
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

import io.reactivex.Observable;
import io.reactivex.rxjavafx.observables.JavaFxObservable;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ResourceBundle;

import javafx.animation.PauseTransition;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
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
import javafx.util.Duration;

public class LocalWalletSeedImport implements Initializable {

  @FXML
  private AnchorPane anchorPaneLocalWalletSeedImport;

  @FXML
  private Button buttonBackSeedConfirm;

  @FXML
  private Button buttonConfirmSeedConfirm;

  @FXML
  private Button buttonCopySeed;

  @FXML
  private TextArea textAreaSeedDisplay;

  @FXML
  private VBox vboxLocalWalletSeedConfirm;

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

  @FXML
  private VBox vboxLocalWalletCreatePassword;

  @FXML
  private VBox vboxLocalWalletNameWallet;

  @FXML
  private VBox vboxLocalWalletSelectNetwork;

  @FXML
  private VBox vboxLocalWalletSeedImportStatus;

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
  private HBox stepperSeedGenerationProgress;

  @FXML
  private HBox stepperSeedGenerationProgress1;

  @FXML
  private HBox stepperSeedGenerationComplete;

  @FXML
  private HBox stepperSeedConfirmProgress;

  @FXML
  private HBox stepperSeedConfirmProgress1;

  @FXML
  private HBox stepperSeedConfirmComplete;

  @FXML
  private HBox stepperSeedVerifyProgress;

  @FXML
  private HBox stepperSeedVerifyProgress1;

  @FXML
  private HBox stepperSeedVerifyComplete;

  @FXML
  private HBox stepperCreatePasswordProgress;

  @FXML
  private HBox stepperCreatePasswordProgress1;

  @FXML
  private HBox stepperCreatePasswordComplete;

  @FXML
  private HBox stepperNameWalletProgress;

  @FXML
  private HBox stepperNameWalletProgress1;

  @FXML
  private HBox stepperNameWalletComplete;

  @FXML
  private HBox stepperSelectNetworkProgress;

  @FXML
  private HBox stepperSelectNetworkProgress1;

  @FXML
  private HBox stepperSelectNetworkComplete;

  @FXML
  private StackPane stackPaneLocalWalletCreation;

  @FXML
  private HBox hboxProgressStepper;

  @FXML
  private Label labelSeedVerifyMessage;

  @FXML
  private FlowPane flowPaneProgressStepper;

  /**
   * Created in the constructor and kept for the controller's whole life; importSeed loads the
   * phrase into it and importWallet later asks it for credentials.
   */
  private final OkaneWallet wallet;

  /**
   * Holds the raw text last confirmed on the seed step, whether or not the wallet accepted it;
   * isSeedValid splits this value into words.
   */
  private String seed = "";

  /**
   * Matches the 25 verification boxes tf1 to tf25; both loops over gridPaneSeed assume its first
   * 25 children are HBoxes whose child at index 1 is a TextField, otherwise the casts or get calls
   * throw.
   */
  private final int SEED_MAXIMUM_LENGTH = 25;

  private final WalletFileManager walletFileManager;

  private final WalletSelection walletSelection;

  /**
   * Starts as the base wallet directory; importWallet replaces it with base plus wallet name, and
   * that longer path is what onContinueWalletStatus passes on.
   */
  private Path walletFilePath = Constants.WALLET_FILE_PATH;

  private String walletFileName;

  /**
   * Written only by the success path of the subscription in initialize; the error path leaves it
   * unchanged, so it stays false unless an import succeeded.
   */
  private boolean isWalletImported;

  public LocalWalletSeedImport(WalletSelection wSelection) {
    // Security state is reset before the wallet object is built, so each new import wizard starts
    // from a reset state.
    WalletFileSecurity.reset();
    wallet = new OkaneWallet();

    this.walletSelection = wSelection;
    // The file manager comes from the WalletSelection passed in, so a successful import is
    // registered with the caller's manager and not with a private one.
    this.walletFileManager = this.walletSelection.getWalletFileManager();
  }

  @Override
  public void initialize(final URL location, final ResourceBundle resources) {

    // Only the seed entry panel is visible at start; every other step stays hidden until its
    // confirm handler runs.
    setAllVboxVisibleFalse();

    vboxLocalWalletSeedConfirm.toFront();
    vboxLocalWalletSeedConfirm.setVisible(true);
    stepperSeedConfirmProgress1.setVisible(true);

    stepperSeedConfirmProgress.setVisible(false);
    stepperSeedConfirmProgress.setVisible(true);
    stepperSeedConfirmComplete.setVisible(false);
    stepperSeedVerifyProgress.setVisible(true);
    stepperSeedVerifyComplete.setVisible(false);
    stepperCreatePasswordProgress.setVisible(true);
    stepperCreatePasswordComplete.setVisible(false);
    stepperNameWalletProgress.setVisible(true);
    stepperNameWalletComplete.setVisible(false);

    // Password confirm and re-entry start disabled; only the listeners below enable them once the
    // first password passes validation.
    buttonConfirmCreatePassword.setDisable(true);
    textfieldWalletPasswordReEnter.setDisable(true);

    textFieldListenerWalletPassword();

    buttonConfirmNameWallet.setDisable(true);

    textFieldListenerWalletName();

    // The chosen string is later handed unchanged to createWalletFile, so these two labels are the
    // only network values importWallet can produce.
    ObservableList<String> networkList = FXCollections.observableArrayList("Mainnet", "Testnet");
    comboBoxNetwork.setItems(networkList);
    comboBoxNetwork.getSelectionModel().selectFirst();

    // actionEventsOf emits on the JavaFX thread and map has no scheduler, so importWallet runs on
    // the UI thread, blocking it until the file is written; its checked exceptions are allowed by
    // the Rx function type and go to the error handler below.
    Observable<Boolean> buttonConfirmSelectNetworkEvent =
        JavaFxObservable.actionEventsOf(buttonConfirmSelectNetwork)
            .map(ae -> {
              return importWallet();
            });

    buttonConfirmSelectNetworkEvent.subscribe(
        isSuccess -> {
          // Both branches end on the status view with the stepper hidden; only the message, the
          // icon and this flag differ.
          isWalletImported = isSuccess;
          if (isSuccess) {
            labelStatusMessage.setText("Wallet import successful\nClick continue to login");
            imageViewStatus.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/colored/check.png"));
          } else {
            labelStatusMessage.setText("Wallet import error\nClick continue to try again");
            imageViewStatus.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/colored/close.png"));

          }
          setAllVboxVisibleFalse();
          vboxLocalWalletSeedImportStatus.toFront();
          vboxLocalWalletSeedImportStatus.setVisible(true);
          hboxProgressStepper.setVisible(false);
        },

        error -> {
          labelStatusMessage.setText("Wallet import error\n" + error + "\nClick continue to try again");
          imageViewStatus.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/colored/close.png"));
          setAllVboxVisibleFalse();
          vboxLocalWalletSeedImportStatus.toFront();
          vboxLocalWalletSeedImportStatus.setVisible(true);
          hboxProgressStepper.setVisible(false);
        }
    );

  }

  @FXML
  void onCopySeed() {
    // In this flow the text area holds whatever the user typed, so this copies their own input
    // rather than a generated phrase.
    Clipboard clipboard = Clipboard.getSystemClipboard();
    ClipboardContent content = new ClipboardContent();
    content.putString(textAreaSeedDisplay.getText());
    clipboard.setContent(content);
  }

  @FXML
  void onBackSeedConfirm() throws IOException {
    walletSelection.openLocalWalletLogin();
  }

  @FXML
  void onConfirmSeedConfirm() throws WalletException {
    // All 25 boxes are cleared before the verify step is shown, so a user returning to it after
    // going back starts from empty fields.
    if (importSeed()) {
      for (int i = 0; i < SEED_MAXIMUM_LENGTH; i++) {
        HBox hbox = (HBox) gridPaneSeed.getChildren().get(i);
        TextField textField = (TextField) hbox.getChildren().get(1);
        textField.setText("");
      }
      labelSeedVerifyMessage.setText("Leave the remaining boxes blank.");

      setAllVboxVisibleFalse();
      vboxLocalWalletSeedVerify.toFront();
      vboxLocalWalletSeedVerify.setVisible(true);
      stepperSeedConfirmProgress1.setVisible(false);
      stepperSeedConfirmProgress.setVisible(false);
      stepperSeedConfirmComplete.setVisible(true);
      stepperSeedVerifyProgress1.setVisible(true);

    }
  }

  /**
   * Returns true only if the text is non-empty and OkaneWallet accepts it. An invalid phrase is
   * wiped from the area and a red prompt takes its place; an empty one only gets the red prompt.
   * The text is copied to seed before any check, so seed holds even a rejected value.
   */
  public boolean importSeed() throws WalletException {
    boolean isSeedImported = false;
    seed = textAreaSeedDisplay.getText();

    if (!seed.isEmpty()) {
      isSeedImported = wallet.importSeed(seed);
      if (!isSeedImported) {
        textAreaSeedDisplay.setText("");
        textAreaSeedDisplay.setPromptText("Invalid seed phrase. Enter again.");
        textAreaSeedDisplay.setStyle("-fx-prompt-text-fill: red;");
      }
    } else {
      textAreaSeedDisplay.setPromptText("Seed cannot be empty.");
      textAreaSeedDisplay.setStyle("-fx-prompt-text-fill: red;");
    }
    return isSeedImported;
  }

  @FXML
  void onBackSeedVerify() {

    setAllVboxVisibleFalse();
    vboxLocalWalletSeedConfirm.toFront();
    vboxLocalWalletSeedConfirm.setVisible(true);
    stepperSeedConfirmProgress.setVisible(true);
    stepperSeedConfirmComplete.setVisible(false);
  }

  /*
   * Seed Verification 
   * -----------------
   * After seed import, user re-enters the seed words in order to proceed to the next screen.
   * 
   * This function:
   * 
   *          Reveals next view           (vboxLocalWalletCreatePassword)
   *          
   *          Next progress step          (stepperCreatePasswordProgress1)
   */
  @FXML
  void onConfirmSeedVerify() {

    if (isSeedValid()) {

      setAllVboxVisibleFalse();
      vboxLocalWalletCreatePassword.toFront();
      vboxLocalWalletCreatePassword.setVisible(true);
      stepperSeedVerifyProgress1.setVisible(false);
      stepperSeedVerifyProgress.setVisible(false);
      stepperSeedVerifyComplete.setVisible(true);
      stepperCreatePasswordProgress1.setVisible(true);

      // Disables the verify confirm after it has passed; no handler in this class enables it
      // again.
      buttonConfirmSeedVerify.setDisable(true);

    } else {
      labelSeedVerifyMessage.setText("Seed phrase does not match. Enter again.");
      labelSeedVerifyMessage.setStyle("-fx-text-fill: red;");

      // The mismatch text stays for two seconds and is then replaced by the usual hint; only the
      // text is reset, and the red style set above stays.
      PauseTransition pause = new PauseTransition(Duration.seconds(2));
      pause.setOnFinished(
          event -> {
            labelSeedVerifyMessage.setText("Leave the remaining boxes blank.");
          });
      pause.play();
    }
  }

  /*
   * Seed Verification 
   * -----------------
   * This function:
   * 
   *          Checks if user has entered correct seed words in correct order
   */
  private boolean isSeedValid() {
    // Splitting on runs of whitespace after trim makes "apple  banana cherry " three words. Boxes
    // 0 to 2 must then equal them exactly: the comparison is case-sensitive and the box text is
    // not trimmed. Boxes 3 to 24 must be empty.
    String[] splitSeed = seed.trim().split("\\s+");

    for (int i = 0; i < splitSeed.length; i++) {
      HBox hbox = (HBox) gridPaneSeed.getChildren().get(i);
      TextField textField = (TextField) hbox.getChildren().get(1);

      if (!textField.getText().equals(splitSeed[i])) {
        return false;
      }
    }

    // Any text in a box past the seed's word count fails the check, so a correct seed followed by
    // an extra word is rejected.
    for (int i = splitSeed.length; i < SEED_MAXIMUM_LENGTH; i++) {
      HBox hbox = (HBox) gridPaneSeed.getChildren().get(i);
      TextField textField = (TextField) hbox.getChildren().get(1);

      if (!textField.getText().isEmpty()) {
        return false;
      }
    }

    return true;

  }

  @FXML
  void onBackCreatePassword() {
    // Hands control back to WalletSelection and then restores this controller's verify stepper to
    // its in-progress look.
    walletSelection.setLocalWalletSeedImport();
    stepperSeedVerifyProgress.setVisible(true);
    stepperSeedVerifyComplete.setVisible(false);
  }

  @FXML
  void onConfirmCreatePassword() {
    setAllVboxVisibleFalse();
    vboxLocalWalletNameWallet.toFront();
    vboxLocalWalletNameWallet.setVisible(true);
    stepperCreatePasswordProgress1.setVisible(false);
    stepperCreatePasswordProgress.setVisible(false);
    stepperCreatePasswordComplete.setVisible(true);
    stepperNameWalletProgress1.setVisible(true);
  }
  
  /*
   * Input Validation
   * -----------------
   * Listens to the password fields to make sure user's password entry is valid for next step.
   * 
   * Helper function to :
   *          Show validation icon
   *          Reveal error messages
   */
  private void textFieldListenerWalletPassword() {
    textfieldWalletPassword
        .textProperty()
        .addListener(
            (ChangeListener<String>)
                (obs, oldText, newText) -> {
                  // Validation runs on every keystroke; an ErrorCode id of 0 means the password is
                  // acceptable, and any other id supplies the actionable message shown below.
                  ErrorCode validatePassword = PasswordValidation.validate(textfieldWalletPassword.getText());
                  // Clearing the re-entry fires its listener at once, which briefly shows the
                  // re-entry message. This listener then continues and overwrites the label, so
                  // the label shown reflects the first field. If re-entry was already empty,
                  // setText does not fire and only this listener updates the label.
                  textfieldWalletPasswordReEnter.setText("");
                  if (textfieldWalletPassword.getText().isEmpty()) {
                    labelErrorCreatePassword.setVisible(true);
                    labelErrorCreatePassword.setText("Password cannot be empty");
                    UserInterfaceUtils.showValidated(false, imageViewEnterValidation);
                    buttonConfirmCreatePassword.setDisable(true);
                    textfieldWalletPasswordReEnter.setDisable(true);
                  } else if (validatePassword.getId() != 0) {
                    labelErrorCreatePassword.setVisible(true);
                    labelErrorCreatePassword.setText(validatePassword.getActionable());
                    UserInterfaceUtils.showValidated(false, imageViewEnterValidation);
                    buttonConfirmCreatePassword.setDisable(true);
                    textfieldWalletPasswordReEnter.setDisable(true);
                  } else {
                    labelErrorCreatePassword.setVisible(false);
                    // Even a valid first password keeps confirm disabled; only a matching,
                    // non-empty re-entry below enables it.
                    buttonConfirmCreatePassword.setDisable(true);
                    textfieldWalletPasswordReEnter.setDisable(false);
                    UserInterfaceUtils.showValidated(true, imageViewEnterValidation);
                  }
                });

    textfieldWalletPasswordReEnter
        .textProperty()
        .addListener(
            (ChangeListener<String>)
                (obs, oldText, newText) -> {
                  if (textfieldWalletPasswordReEnter.getText().isEmpty()) {
                    labelErrorCreatePassword.setVisible(true);
                    labelErrorCreatePassword.setText("Password re-entry cannot be empty");
                    UserInterfaceUtils.showValidated(false, imageViewReEnterValidation);
                    buttonConfirmCreatePassword.setDisable(true);
                  } else if (!textfieldWalletPassword
                      .getText()
                      .contentEquals(textfieldWalletPasswordReEnter.getText())) {
                    labelErrorCreatePassword.setVisible(true);
                    labelErrorCreatePassword.setText("Both passwords must match");
                    UserInterfaceUtils.showValidated(false, imageViewReEnterValidation);
                    buttonConfirmCreatePassword.setDisable(true);
                  } else {
                    labelErrorCreatePassword.setVisible(false);
                    buttonConfirmCreatePassword.setDisable(false);
                    UserInterfaceUtils.showValidated(true, imageViewReEnterValidation);
                  }
                });
  }
  
  /*
   * Input Validation
   * -----------------
   * Listens to the wallet name field to make sure user's wallet name is as per allowed format
   * 
   * Helper function to :
   *          Show validation icon
   *          Reveal error messages
   */
  private void textFieldListenerWalletName() {
    textfieldWalletName
        .textProperty()
        .addListener(
            (ChangeListener<String>)
                (obs, oldText, newText) -> {
                  // Checks run from cheapest to costliest: empty, then allowed characters, then
                  // uniqueness against existing wallets, and the first failure decides the message
                  // shown.
                  if (textfieldWalletName.getText().isEmpty()) {
                    labelErrorNameWallet.setVisible(true);
                    labelErrorNameWallet.setText("Wallet name cannot be empty");
                    UserInterfaceUtils.showValidated(false, imageViewWalletNameValidation);
                    buttonConfirmNameWallet.setDisable(true);
                  } else if (!WalletFileValidation.validateWalletName(textfieldWalletName.getText())) {
                    labelErrorNameWallet.setVisible(true);
                    labelErrorNameWallet.setText(
                        "Allowed characters are numbers, alphabets, -, _\nName cannot end with _ or -");
                    UserInterfaceUtils.showValidated(false, imageViewWalletNameValidation);
                    buttonConfirmNameWallet.setDisable(true);
                  } else if (!WalletFileValidation.validateWalletNameUnique(textfieldWalletName.getText())) {
                    labelErrorNameWallet.setVisible(true);
                    labelErrorNameWallet.setText(
                        "Wallet with same name already exists. Choose a different name.");
                    UserInterfaceUtils.showValidated(false, imageViewWalletNameValidation);
                    buttonConfirmNameWallet.setDisable(true);
                  } else {
                    labelErrorNameWallet.setVisible(false);
                    buttonConfirmNameWallet.setDisable(false);
                    UserInterfaceUtils.showValidated(true, imageViewWalletNameValidation);
                  }
                });
  }
  
  @FXML
  void onBackNameWallet() {
    setAllVboxVisibleFalse();
    vboxLocalWalletCreatePassword.toFront();
    vboxLocalWalletCreatePassword.setVisible(true);
    // Clearing both fields fires the listeners above, which disable the password confirm and the
    // re-entry field again. The user must type both passwords anew before moving on.
    textfieldWalletPassword.setText("");
    textfieldWalletPasswordReEnter.setText("");
    stepperCreatePasswordProgress.setVisible(true);
    stepperCreatePasswordComplete.setVisible(false);
  }

  @FXML
  void onConfirmNameWallet() {
    setAllVboxVisibleFalse();
    vboxLocalWalletSelectNetwork.toFront();
    vboxLocalWalletSelectNetwork.setVisible(true);
    stepperNameWalletProgress1.setVisible(false);
    stepperNameWalletProgress.setVisible(false);
    stepperNameWalletComplete.setVisible(true);
    stepperSelectNetworkProgress1.setVisible(true);
  }

  @FXML
  void onBackSelectNetwork() {
    setAllVboxVisibleFalse();
    vboxLocalWalletNameWallet.toFront();
    vboxLocalWalletNameWallet.setVisible(true);
    stepperNameWalletProgress.setVisible(true);
    stepperNameWalletComplete.setVisible(false);
  }

  /*
   * Import Status
   * -----------------
   * After user clicks confirm button, the status view is shown; the import itself
   * runs through the subscription set up in initialize
   */
  @FXML
  void onConfirmSelectNetwork()
      throws WalletException, IOException, NoSuchAlgorithmException, InvalidKeySpecException {
    // Only switches views; the import work is done in importWallet through the subscription built
    // in initialize.
    setAllVboxVisibleFalse();
    vboxLocalWalletSeedImportStatus.toFront();
    vboxLocalWalletSeedImportStatus.setVisible(true);
    hboxProgressStepper.setVisible(false);
    flowPaneProgressStepper.setVisible(false);
  }

  private boolean importWallet()
      throws WalletException, IOException, NoSuchAlgorithmException, InvalidKeySpecException {
    // The wallet name typed in the name step is reused for both the directory and the file name.
    final String walletName = textfieldWalletName.getText();

    // The name is appended to the current walletFilePath, so setWalletFilePath must be called
    // before this method if a different base directory is wanted. For base "wallets" and name
    // "savings" the directory becomes the absolute form of wallets/savings.
    walletFilePath = Paths.get(walletFilePath.toString(), walletName).toAbsolutePath();
    if (!Files.exists(walletFilePath)) {
      File file = new File(walletFilePath.toString());
      // The boolean result of mkdirs is not checked; if the directory cannot be made, the failure
      // only shows up later when the file is written.
      file.mkdirs();
    }

    // Check if credentials can be created with password
    if (wallet.createCredentials(textfieldWalletPassword.getText())) {

      // Adds the extension only when missing, so "savings" becomes "savings.owf" while
      // "savings.owf" is kept as typed. The directory above still uses the raw name in both cases.
      if (!walletName.endsWith(".owf")) {
        walletFileName = walletName + ".owf";
      } else {
        walletFileName = walletName;
      }

      // These four values come from the wallet's credentials and are copied into the file
      // unchanged; this class never reads the password again after this point.
      final String iv = wallet.getCredential("IV");
      final String ciphertext = wallet.getCredential("ciphertext");
      final String salt = wallet.getCredential("salt");
      final String mac = wallet.getCredential("mac");

      WalletFile_v20220801 walletFile_v20220801 = new WalletFile_v20220801();

      walletFile_v20220801.setup(walletFilePath.toString(), walletFileName);
      walletFile_v20220801.setIV(iv);
      walletFile_v20220801.setCipherText(ciphertext);
      walletFile_v20220801.setSalt(salt);
      walletFile_v20220801.setMac(mac);
      walletFile_v20220801.setVersion(
          WalletFileValidation.FILE_VERSION_LIST.get(WalletFileValidation.FILE_VERSION_LIST.size() - 1));
      walletFile_v20220801.enterEula();
      // Writes the file with the network label taken from the combo box, either "Mainnet" or
      // "Testnet".
      walletFile_v20220801.createWalletFile(comboBoxNetwork.getValue());

      WalletFileUpdater_v20220801 walletFileUpdater_v20220801 =
          new WalletFileUpdater_v20220801(walletFile_v20220801);

      // Validate the created wallet file; discard it if invalid
      try {
        // The new file is checked the same way a file is checked before login. An id of 0 means it
        // is valid, and only then is it registered with the file manager.
        ErrorCode validationResult = walletFileUpdater_v20220801.validatePreLogin();
        if (validationResult.getId() == 0) {
          walletFileManager.addWallet(walletFileName, walletFilePath.toString());
          return true;
        } else {
          // A file that fails validation is passed to rebase and is not registered, and the method
          // reports failure.
          walletFile_v20220801.rebase();
          return false;
        }
      } catch (Exception e) {
        walletFile_v20220801.rebase();
        throw new IOException(e);
      }
    }
    return false;
  }

  @FXML
  void onContinueWalletStatus() {

    if (isWalletImported) {
      // After a successful import, the login screen receives the directory, the file name with its
      // extension, and the name as typed.
      walletSelection.openLocalWalletLogin(
          walletFilePath.toString(), walletFileName, textfieldWalletName.getText());
    } else {
      // After a failure, control goes back to WalletSelection to restart the import flow.
      walletSelection.setLocalWalletSeedImport();
    }
  }

  /**
   * Replaces the base directory that importWallet appends the wallet name to; a call made after an
   * import has run replaces the combined path as well.
   */
  public void setWalletFilePath(Path path) {
    walletFilePath = path;
  }

  public OkaneWallet getWallet() {
    return wallet;
  }

  public WalletFileManager getWalletFileManager() {
    return walletFileManager;
  }

  /**
   * Hides all six step panels but leaves the stepper bars alone; each caller then shows one panel
   * and adjusts the steppers itself.
   */
  private void setAllVboxVisibleFalse() {
    vboxLocalWalletSeedConfirm.setVisible(false);
    vboxLocalWalletSeedVerify.setVisible(false);
    vboxLocalWalletCreatePassword.setVisible(false);
    vboxLocalWalletNameWallet.setVisible(false);
    vboxLocalWalletSelectNetwork.setVisible(false);
    vboxLocalWalletSeedImportStatus.setVisible(false);
  }
}
