package com.teldedex.desktop.controller;

import com.teldedex.desktop.files.walletfile.WalletFile;
import com.teldedex.desktop.files.walletfile.WalletFileFactory;
import com.teldedex.desktop.settings.Settings;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WalletIndexController {

    private static final Logger logger = LogManager.getLogger(WalletIndexController.class);

    @FXML
    Button buttonBrowse;
    @FXML
    Button buttonOpenLocation;
    @FXML
    ComboBox cbWallets;
    @FXML
    TextField textFieldWallet;

    Stage primaryStage;
    WalletFileManager walletFileManager;
    LocalWalletLogin localWalletLogin;
    Settings settings;

    List<String> walletList = null;

    String walletName = "";
    String walletPath = "";

    public WalletIndexController(Stage primaryStage, WalletFileManager walletFileManager,
                                 LocalWalletLogin localWalletLogin, Settings settings){

        this.primaryStage = primaryStage;
        this.walletFileManager = walletFileManager;
        this.localWalletLogin = localWalletLogin;
        this.settings = settings;
    }

    public void initialize(){
        loadWallets();

        // Open-location starts disabled. The listener below only enables it. It is disabled again
        // on empty text only at the end of setManuallySelectedFile.
        buttonOpenLocation.setDisable(true);
        textFieldWallet.textProperty().addListener((observable, oldValue, newValue) -> {
            if(!newValue.isEmpty()){
                buttonOpenLocation.setDisable(false);
            }
        });
    }

    /**
     * Sets name and path of selected wallet.
     */
    public void cbWalletsAction(ActionEvent e){

        String name = cbWallets.getValue().toString();
        textFieldWallet.setText(name);
        walletName = name;

        // walletPath comes from the manager's stored path for this name, not from the combo box.
        walletPath = walletFileManager.getWalletPath(name);
    }

    /**
     * Loads list of existing wallets to cbWallets combo box.
     */
    private void loadWallets(){

        if(walletList!=null)
            walletList.clear();

        int numWallets = walletFileManager.getNumWallets();

        //Populates wallets combo box
        if(numWallets > 0)
            walletList = walletFileManager.getWallets();

        if(walletList!=null) {
            for (String wallet : walletList) {
                // Any wallet whose file cannot be read or set up is left out of the combo box
                // without an error.
                try {
                    // The version is read from the file first, so the factory returns the matching
                    // WalletFile implementation before setup.
                    String walletFileVersion = WalletFileFactory.getWalletFileVersion(walletFileManager.getWalletPath(wallet), wallet);
                    WalletFile walletFile = WalletFileFactory.getWalletFile(walletFileVersion);
                    walletFile.setup(walletFileManager.getWalletPath(wallet), wallet);
                    String hardwareSerenityCipher = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";

                    //Do not display hardware wallet files as selectable options
                    if(!walletFile.getCipherText().equals(hardwareSerenityCipher) && !cbWallets.getItems().contains(wallet)) {
                        cbWallets.getItems().add(wallet);
                    }
                } catch (Exception e){

                }
            }
        }
    }

    /**
     * Opens file explorer window in the directory of the selected wallet file.
     */
    public void setButtonOpenLocation(){

        // Both buttons stay disabled while the chooser is open. setManuallySelectedFile re-enables
        // them on every path.
        buttonBrowse.setDisable(true);
        buttonOpenLocation.setDisable(true);

        Stage chooserStage = new Stage();
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Show File");

        // walletPath holds the directory last set by the combo box or a chosen file.
        File initialDirectory = new File(walletPath);
        if(initialDirectory.isDirectory()) {
            chooser.setInitialDirectory(initialDirectory);
        }

        File selectedFile = chooser.showOpenDialog(chooserStage);

        setManuallySelectedFile(selectedFile);
    }

    /**
     * Opens file explorer window to allow user to traverse file system to find the wallet.
     * If wallet file is not added to the wallets combo box, will add it.
     */
    public void setButtonBrowse(){
        buttonBrowse.setDisable(true);
        buttonOpenLocation.setDisable(true);

        Stage chooserStage = new Stage();
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Select Wallet File Location");

        File selectedFile = chooser.showOpenDialog(chooserStage);

        setManuallySelectedFile(selectedFile);
    }

    /**
     * If the file is null, it enables the buttonOpenLocation and buttonBrowse
     * If the file is set, it tests that it exists, it's a valid wallet file and makes sure it isn't empty (length = 0)
     * If the file fails any of these tests, then the user can try again.
     * @param selectedFile file chosen by the user, or null
     */
    private void setManuallySelectedFile(File selectedFile){
        // Checks run in this order: existence, wallet-file setup, then zero length. Each failure
        // shows a dialog and lets the user choose again.
        if(selectedFile!=null) {
            if(!selectedFile.exists()){
                openErrorDialog("No such file: File does not exist. Try again.");
                buttonBrowse.setDisable(false);
                buttonOpenLocation.setDisable(false);
            } else if(!validateWalletFile(selectedFile.getParent(), selectedFile.getName())){
                openErrorDialog("Invalid file: Selected wallet file is invalid.");
                buttonBrowse.setDisable(false);
                buttonOpenLocation.setDisable(false);
            } else if(selectedFile.length() == 0){
                openErrorDialog("Empty File: Selected file is empty.");
                buttonBrowse.setDisable(false);
                buttonOpenLocation.setDisable(false);
            } else {
                walletName = selectedFile.getName();
                walletPath = selectedFile.getParent();

                // Known wallets are matched by file name only. A file with an already listed name
                // in another directory is not added again.
                if(walletList==null || !walletList.contains(walletName)){
                    try {
                        walletFileManager.addExistingWalletFile(walletName, walletPath);

                    } catch (IOException e) {
                        // A failed add is only logged. The list is still reloaded and the name
                        // still shown.
                        logger.error(e.getMessage()+": "+Arrays.toString(e.getStackTrace()));
                    }
                    loadWallets();
                }
                textFieldWallet.setText(walletName);

                buttonBrowse.setDisable(false);
                buttonOpenLocation.setDisable(false);
            }
        }else {
            buttonBrowse.setDisable(false);
            buttonOpenLocation.setDisable(false);
        }

        // Open-location stays disabled while no wallet name is shown, whatever happened above.
        if(textFieldWallet.getText().isEmpty()){
            buttonOpenLocation.setDisable(true);
        }
    }

    /**
     * Tests a file to see if its a valid wallet file by creating an WalletFile object and setting it up.
     * If there are any problems in its creation, it will return false, meaning it's not a valid wallet file
     * @param walletFilePath directory of the file
     * @param walletFileName name of the file
     * @return true if the file could be set up as a wallet file
     */
    public boolean validateWalletFile(String walletFilePath, String walletFileName){
        // Returns true only if setup with the file's own version finishes. Any exception counts as not
        // a wallet file.
        boolean isWalletJSON;
        try{
            WalletFile walletFile = WalletFileFactory.getWalletFile(WalletFileFactory.getWalletFileData(walletFilePath, walletFileName).get("version").getAsString());
            walletFile.setup(walletFilePath, walletFileName);
            isWalletJSON = true;
        }catch (Exception e){
            isWalletJSON = false;
        }

        return isWalletJSON;
    }

    /**
     * Continues to wallet login.
     * @throws NoSuchAlgorithmException
     */
    public void continueToWalletLogin() throws NoSuchAlgorithmException{

        // An empty name does nothing. Otherwise the shown name is sent with the last walletPath.
        if(!textFieldWallet.getText().isEmpty()) {
            localWalletLogin.setWallet(textFieldWallet.getText(), walletPath);
        }
    }

    private void openErrorDialog(String message){
        ErrorDialog errorDialog = new ErrorDialog(message, settings);
        errorDialog.open();
    }
}
