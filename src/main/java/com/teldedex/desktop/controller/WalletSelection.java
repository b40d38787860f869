/*
 * Drives the wallet selection screen: four toggle buttons in one group pick which sub-view fills a
 * shared pane. Each open method builds an FXMLLoader for an FXML resource, gives it a controller
 * that is handed this object back, and passes the loader to selectView, which swaps the pane's
 * contents. That pane sits in a static field set in initialize, so selectView only works after
 * initialize has run. A hardware Device can be held here; the no-argument local login, creation,
 * import and hardware search paths disconnect it before switching views.
 */
package com.teldedex.desktop.controller;

import com.selvino.wallet.WalletException;
import com.telrivel.vault.core.Device;
import com.telrivel.vault.core.DeviceHID;
import com.teldedex.desktop.files.DirectoryIndex;
import com.teldedex.desktop.settings.Settings;
import com.teldedex.desktop.utils.Constants;

import java.io.IOException;
import java.util.Arrays;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WalletSelection {

    private static final Logger logger = LogManager.getLogger(WalletSelection.class);

    //List of hardware wallet steps shown in the nav bar
    enum NAVBAR_HW_STEP {
        STEP_CREATION_PIN_ENTRY      //0
        , STEP_CREATION_SEED_ENTRY   //1
        , STEP_CREATION_PW_ENTRY     //2
        , STEP_CREATION_COMPLETE     //3
        , STEP_AUTH_PIN_ENTRY        //4
        , STEP_AUTH_PW_ENTRY         //5
        , STEP_AUTH_COMPLETE         //6

    }

    /**
     * Read once when the class loads and lower-cased.
     */
    private static final String OS = System.getProperty("os.name").toLowerCase();

    @FXML private AnchorPane anchorPaneWalletSelection;
    @FXML private VBox vboxWalletSelection;
    @FXML private VBox vBoxToggleButtons;
    @FXML private Label lblVersion;
    /**
     * Putting all four toggle buttons in this one group makes selecting one deselect the others.
     */
    final ToggleGroup group = new ToggleGroup();
    @FXML Button buttonLogin;
    @FXML Button buttonCreate;
    @FXML Pane pnlSwitcher;
    @FXML ToggleButton tbCreate;
    @FXML ToggleButton tbLogin;
    @FXML ToggleButton tbImport;
    @FXML ToggleButton tbHardware;
    //=========================================================================
    //================  Nav bar step class variables  =========================
    //=========================================================================

    //Nav Bar
    @FXML private Label labelStep3;
    @FXML private Label labelStepReEnter;
    @FXML private Label labelStepVerifyPassword;
    @FXML private Label labelStepVerifySeed;

    @FXML private Line lineStep1;
    @FXML private Line lineStep2;
    @FXML private Line lineStep3;
    @FXML private Line lineStepReenterPin;
    @FXML private Line lineStepVerifyPassword;
    @FXML private Line lineStepVerifySeed;
    @FXML private VBox vBoxHWSteps;

    @FXML private Button buttonImport;
    @FXML private Button buttonHardware;
    @FXML private TextField textfieldDescription;
    private final Stage primaryStage;
    private final Settings settings;
    private final WalletFileManager walletFileManager;
    private String appDirectory;
    @FXML Label lblTitle;
    /**
     * Static so the static selectView can reach the pane without an instance; each initialize
     * overwrites it, so the most recently initialized screen's pane is the one used.
     */
    private static Pane switcher;

    /**
     * Stays null until setDevice is called; resetDevice checks for null before disconnecting.
     */
    private Device device;

    public WalletSelection(Stage primaryStage) {
        this.primaryStage = primaryStage;
        this.primaryStage.setResizable(true);

        // Colour settings come from colorSetting.json in the app directory; the same Settings
        // object is passed to every sub-controller and dialog.
        settings = new Settings(DirectoryIndex.getAppDir(), "colorSetting.json");
        // Building the WalletFileManager here also prunes registry entries whose files are
        // missing, so that happens each time this screen is constructed.
        walletFileManager = new WalletFileManager();
        this.device = null;
    }

    @FXML
    public void initialize() {
        lblVersion.setText(Constants.VERSION);
        tbCreate.setToggleGroup(group);
        tbLogin.setToggleGroup(group);
        tbImport.setToggleGroup(group);
        tbHardware.setToggleGroup(group);
        // Must be set before openLocalWalletLogin below, because that call reaches selectView,
        // which reads this field.
        switcher = pnlSwitcher;
        tbLogin.setSelected(true);
        try {
            openLocalWalletLogin();
        } catch (IOException e) {
            logger.error(e.getMessage()+": "+Arrays.toString(e.getStackTrace()));
        }
        // Raises the toggle-button column above its siblings; selectHardwareStep raises
        // vBoxHWSteps instead, and showMainSideMenu restores this order.
        vBoxToggleButtons.toFront();
    }

    @FXML
    public void openLocalWalletLogin() throws IOException {
        resetDevice();
        tbLogin.setSelected(true);
        try {
            //Loads LocalWalletLogin
            FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/fxml/LocalWalletLogin.fxml"));
            // The three nulls mean no wallet is preselected, unlike the overload that takes a
            // path, file name and wallet name.
            LocalWalletLogin localWalletLogin = new LocalWalletLogin(primaryStage, null, null,null, settings,
                    walletFileManager, this, true);
            loader.setController(localWalletLogin);
            selectView(loader);
        } catch (Exception e) {
            // Builds the dialog text from the exception class and each stack frame on its own
            // line, e.g. "class java.lang.NullPointerException: " followed by one frame per line;
            // the exception message itself is not included.
            String error = "";
            for(int i = 0; i<e.getStackTrace().length; i++){
                error = error.concat("\n");
                error = error.concat(e.getStackTrace()[i].toString());
            }
            openErrorDialog(e.getClass().toString() + ": " + error);
        }
    }

    public void openLocalWalletLogin(String walletFilePath, String walletFileName, String walletName) {
        // Unlike the no-argument form, this does not call resetDevice, so a held device stays
        // connected.
        tbLogin.setSelected(true);
        try {
            //Loads LocalWalletLogin
            FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/fxml/LocalWalletLogin.fxml"));
            LocalWalletLogin localWalletLogin = new LocalWalletLogin(primaryStage, walletFilePath, walletFileName, walletName, settings,
                    walletFileManager, this, true);
            loader.setController(localWalletLogin);
            selectView(loader);
        } catch (Exception e) {
            String error = "";
            for(int i = 0; i<e.getStackTrace().length; i++){
                error = error.concat("\n");
                error = error.concat(e.getStackTrace()[i].toString());
            }
            openErrorDialog(e.getClass().toString() + ": " + error);
        }
    }

    public void openLocalWalletLoginAfterEula(LocalWalletLogin localWalletLogin) {
        tbLogin.setSelected(true);
        try {
            //Loads LocalWalletLogin
            FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/fxml/LocalWalletLogin.fxml"));
            // The existing controller is reused, and checkEula runs on it before selectView loads
            // the FXML with that controller attached.
            localWalletLogin.checkEula();
            loader.setController(localWalletLogin);
            selectView(loader);
        } catch (Exception e) {
            String error = "";
            for(int i = 0; i<e.getStackTrace().length; i++){
                error = error.concat("\n");
                error = error.concat(e.getStackTrace()[i].toString());
            }
            openErrorDialog(e.getClass().toString() + ": " + error);
        }
    }

    public void setDevice(Device device){
        this.device = device;
    }

    private void resetDevice(){
        // Any device set here must be a DeviceHID or the cast throws ClassCastException; the field
        // keeps its reference after disconnecting.
        if(device!=null)
            ((DeviceHID)device).disconnect();
    }

    @FXML
    public void setWalletCreation() {
        tbCreate.setSelected(true);
        resetDevice();
        //Loads LicenseAgreement
        openLicenseAgreement(LicenseAgreement.PAGE.LOCAL_CREATE);
    }

    public void openWalletCreation(){
        try {
            //Loads LocalWalletCreation
            FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/fxml/LocalWalletCreation.fxml"));
            LocalWalletCreation localWalletCreation = new LocalWalletCreation(this);
            loader.setController(localWalletCreation);
            selectView(loader);
        } catch (Exception e) {
            // This path reports only the class and message, not the stack trace used by the login
            // paths.
            openErrorDialog(e.getClass().toString()+": "+e.getMessage());
        }
    }

    public void openWalletFileDeletion(String walletName, String walletPath, boolean isLocal, HardwareWalletSearch deviceSearch){
        // There is no try here, so an exception while building WalleFileDeletion reaches the
        // caller, while load failures are logged by selectView.
        FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/fxml/WalletFileDeletion.fxml"));
        WalleFileDeletion walleFileDeletion = new WalleFileDeletion(walletName, walletPath, this, deviceSearch, isLocal, settings);
        loader.setController(walleFileDeletion);
        selectView(loader);

    }

    public static void selectView(FXMLLoader loader){
        try{
            // The pane is cleared before load runs, so if load throws, the pane is left empty and
            // the error is only logged.
            getPnlSwitcher().getChildren().clear();
            getPnlSwitcher().getChildren().add(loader.load());
        }catch (Exception e){
            logger.error(e.getMessage()+": "+Arrays.toString(e.getStackTrace()));
        }
    }

    private static Pane getPnlSwitcher() {
        return switcher;
    }

    @FXML
    public void setLocalWalletSeedImport() {
        tbImport.setSelected(true);
        resetDevice();
        //Loads LicenseAgreement
        openLicenseAgreement(LicenseAgreement.PAGE.LOCAL_IMPORT);
    }

    public void openLocalWalletSeedImport() {
        try {
            //Loads LocalWalletSeedImport
            FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/fxml/LocalWalletSeedImport.fxml"));
            LocalWalletSeedImport localWalletSeedImport = new LocalWalletSeedImport(this);
            loader.setController(localWalletSeedImport);
            selectView(loader);
        } catch (Exception e) {
            openErrorDialog(e.getClass().toString()+": "+e.getMessage());
        }
    }

    public void openHardwareWalletSearch(){
        tbHardware.setSelected(true);
        resetDevice();
        // The same HardwareWalletLogin.fxml is loaded with different controllers for search, login
        // and firmware upgrade.
        FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/fxml/HardwareWalletLogin.fxml"));
        HardwareWalletSearch hardwareWalletSearch = new HardwareWalletSearch(primaryStage, settings, this);
        loader.setController(hardwareWalletSearch);
        selectView(loader);
    }

    public void openHardwareWalletLogin(Device device){
        FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/fxml/HardwareWalletLogin.fxml"));
        HardwareWalletLogin hardwareWalletLogin = new HardwareWalletLogin(this, true, primaryStage, settings, device);
        loader.setController(hardwareWalletLogin);
        selectView(loader);
    }

    public void openHardwareWalletLoginAfterEula(HardwareWalletLogin hardwareWalletLogin){
        FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/fxml/HardwareWalletLogin.fxml"));
        // Marks the existing controller's EULA as done before it is attached and loaded again.
        hardwareWalletLogin.setEulaComplete();
        loader.setController(hardwareWalletLogin);
        selectView(loader);
    }

    public void openHardwareWalletCreation(Device device) throws WalletException, IOException, InterruptedException{
        FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/fxml/HardwareWalletCreation.fxml"));
        // Any exception from building the controller propagates, which is why this method declares
        // WalletException, IOException and InterruptedException.
        HardwareWalletCreation hardwareWalletCreation = new HardwareWalletCreation(this, true, primaryStage, device, walletFileManager);
        loader.setController(hardwareWalletCreation);
        selectView(loader);
    }

    public void openHardwareWalletCreationAfterEula(HardwareWalletCreation hardwareWalletCreation){
        FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/fxml/HardwareWalletCreation.fxml"));
        hardwareWalletCreation.setEulaComplete();
        loader.setController(hardwareWalletCreation);
        selectView(loader);
    }

    public void openLicenseAgreement(LicenseAgreement.PAGE page){
        FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/fxml/LicenseAgreement.fxml"));
        LicenseAgreement licenseAgreement = new LicenseAgreement(this, page);
        loader.setController(licenseAgreement);
        selectView(loader);
    }

    /**
     * This and the overloads that follow differ only in which controller is handed to
     * LicenseAgreement through its setter before the view loads.
     */
    public void openLicenseAgreement(LicenseAgreement.PAGE page, HardwareWalletLogin hardwareWalletLogin){
        FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/fxml/LicenseAgreement.fxml"));
        LicenseAgreement licenseAgreement = new LicenseAgreement(this, page);
        licenseAgreement.setHardwareWalletLogin(hardwareWalletLogin);
        loader.setController(licenseAgreement);
        selectView(loader);
    }

    public void openLicenseAgreement(LicenseAgreement.PAGE page, LocalWalletLogin localWalletLogin){
        FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/fxml/LicenseAgreement.fxml"));
        LicenseAgreement licenseAgreement = new LicenseAgreement(this, page);
        licenseAgreement.setLocalWalletLogin(localWalletLogin);
        loader.setController(licenseAgreement);
        selectView(loader);
    }

    public void openLicenseAgreement(LicenseAgreement.PAGE page, HardwareWalletCreation hardwareWalletCreation){
        FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/fxml/LicenseAgreement.fxml"));
        LicenseAgreement licenseAgreement = new LicenseAgreement(this, page);
        licenseAgreement.setHardwareWalletCreation(hardwareWalletCreation);
        loader.setController(licenseAgreement);
        selectView(loader);
    }

    public void openFirmwareUpdate(DeviceHID device){
        FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/fxml/HardwareWalletLogin.fxml"));
        FirmwareUpgrade firmwareUpgrade = new FirmwareUpgrade(this, true, primaryStage, settings, device, true);
        loader.setController(firmwareUpgrade);
        selectView(loader);
        // Called after selectView so the toggle-button column is raised over the newly loaded
        // view.
        showMainSideMenu();
    }

    private void openErrorDialog(String message){
        ErrorDialog errorDialog = new ErrorDialog(message, settings);
        errorDialog.open();
    }

    /**
     * Assigns active step to HW creation steps.
     * @param selectedStep step to show as active
     */
    public void selectHardwareStep(NAVBAR_HW_STEP selectedStep){
        // Raising vBoxHWSteps shows the hardware step bar; showMainSideMenu brings the toggle
        // buttons back.
        vBoxHWSteps.toFront();
        // The creation steps show labelStep3 as "Create Password", white until
        // STEP_CREATION_COMPLETE turns the label and lineStep3 gold; the auth pin and password
        // steps reset both to white and hide the label, and STEP_AUTH_COMPLETE only hides it,
        // leaving its colour as it was.
        switch (selectedStep)
        {
            case STEP_CREATION_PIN_ENTRY:
                setStepFill(labelStep3, lineStep3, false);
                labelStep3.setText("Create Password");
                labelStep3.setVisible(true);
                break;
            case STEP_CREATION_SEED_ENTRY:
                setStepFill(labelStep3, lineStep3, false);
                labelStep3.setText("Create Password");
                labelStep3.setVisible(true);
                break;
            case STEP_CREATION_PW_ENTRY:
                setStepFill(labelStep3, lineStep3, false);
                labelStep3.setText("Create Password");
                labelStep3.setVisible(true);
                break;
            case STEP_CREATION_COMPLETE:
                setStepFill(labelStep3, lineStep3, true);
                labelStep3.setText("Create Password");
                labelStep3.setVisible(true);
                break;

            case STEP_AUTH_PIN_ENTRY:
                setStepFill(labelStep3, lineStep3, false);
                labelStep3.setVisible(false);
                break;
            case STEP_AUTH_PW_ENTRY:
                setStepFill(labelStep3, lineStep3, false);
                labelStep3.setVisible(false);
                break;
            case STEP_AUTH_COMPLETE:
                labelStep3.setVisible(false);
                break;
            default:
                break;
        }
    }

    private void setStepFill(Label label, Line line, boolean complete){
        // Gold marks a finished step and white one not yet reached; label and line always change
        // together.
        if(complete){
            label.setTextFill(Color.GOLD);
            line.setStroke(Color.GOLD);
        }else {
            label.setTextFill(Color.WHITE);
            line.setStroke(Color.WHITE);

        }
    }

    public void showMainSideMenu(){
        vBoxToggleButtons.toFront();
    }

    public WalletFileManager getWalletFileManager(){
        // Gives other controllers the same registry this screen uses, so additions and removals
        // made there are visible here.
        return walletFileManager;
    }
}
