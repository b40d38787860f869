/*
 * Confirms and carries out removal of a wallet file, which is moved into a ".backup" folder beside
 * it rather than erased. After a successful move it waits three seconds, then returns to the local
 * wallet login after dropping the file from the wallet list, or to hardware wallet search after
 * disconnecting the device. Cancel takes the same route without touching the file.
 * isFromLocalWallet picks the route, so only one of the two collaborators is used per instance.
 */
package com.teldedex.desktop.controller;

import com.teldedex.desktop.settings.Settings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import javafx.animation.PauseTransition;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WalleFileDeletion {
    private static final Logger logger = LogManager.getLogger(WalleFileDeletion.class);
    @FXML
    private VBox vboxWalleFileDelete;
    @FXML
    private TextArea textAreaWalletFileDeletion;
    @FXML
    Button buttonCancel, buttonDelete;
    private final Settings settings;

    private final String walletFileName, walletFilePath;

    private final WalletSelection walletSelection;

    private final boolean isFromLocalWallet;
    private final HardwareWalletSearch hardwareWalletSearch;

    public WalleFileDeletion(String walletFileName, String walletFilePath, WalletSelection ws, HardwareWalletSearch hardwareWalletSearch, boolean isFromLocalWallet, Settings set){
        this.walletFileName = walletFileName;
        this.walletFilePath = walletFilePath;
        this.hardwareWalletSearch = hardwareWalletSearch;
        this.walletSelection = ws;
        this.settings = set;
        this.isFromLocalWallet = isFromLocalWallet;
    }

    @FXML
    public void initialize(){
        textAreaWalletFileDeletion.setText("Please confirm that you want to delete the following wallet file.\n"+walletFileName+"\n\nPlease note the deleted wallet file cannot be recovered.\nThe user must import the seed and password to get the same wallet file again.");
    }

    @FXML
    public void deleteWalletFile() throws IOException {
        // The backup folder is walletFilePath/.backup made absolute; mkdirs returns false when it
        // cannot create it, which leads to the failure message below.
        Path backupFilePath = Paths.get(walletFilePath,".backup").toAbsolutePath();
        boolean backupPathExists;
        if(!Files.exists(backupFilePath)) {
            File file = new File(backupFilePath.toString());
            backupPathExists = file.mkdirs();
        }
        else{
            backupPathExists = true;
        }

        if(backupPathExists) {
            // Every ".owf" in the name is stripped before a millisecond timestamp and ".owf" are
            // added, so "main.owf" moved at 1234 ms becomes "main_1234.owf"; the timestamp keeps
            // repeated deletions of a same-named wallet from colliding.
            String backupFileName = walletFileName.replace(".owf","")+"_"+System.currentTimeMillis()+".owf";
            // ".owf" is appended to the source name only when missing, matching the list entry
            // removed later; a failing Files.move throws IOException out of this method instead of
            // setting the message text.
            Path movedFilePath = Files.move(Paths.get(walletFilePath, walletFileName.endsWith(".owf")? walletFileName : walletFileName+".owf"), Paths.get(backupFilePath.toString(), backupFileName));
            if (movedFilePath.equals(Paths.get(backupFilePath.toString(), backupFileName))){
                textAreaWalletFileDeletion.setText("Wallet file deletion is SUCCESSFUL.\n\nPlease wait , redirecting to the LOGIN page...");
                // Both buttons stay disabled through the pause, so neither a second delete nor a
                // cancel can run before navigation.
                buttonCancel.setDisable(true);
                buttonDelete.setDisable(true);
                // After a pause, open login pane
                PauseTransition pause = new PauseTransition(Duration.seconds(3));
                pause.setOnFinished(event -> {
                    buttonCancel.setDisable(false);
                    buttonDelete.setDisable(false);
                    // The handler cannot throw checked exceptions, so navigation errors are only
                    // logged; by this point the file has already been moved.
                    try {
                        if(isFromLocalWallet) {
                            walletSelection.getWalletFileManager().removeWallet(walletFileName.endsWith(".owf")? walletFileName : walletFileName+".owf");
                            walletSelection.openLocalWalletLogin();
                        }
                        else{
                            hardwareWalletSearch.disconnectDevice();
                            walletSelection.openHardwareWalletSearch();
                        }
                    } catch (Exception exception) {
                        logger.error("Wallet file deleted, but unable to open login pane. "+Arrays.toString(exception.getStackTrace()));
                    }
                });
                pause.play();
            }
            else{
                textAreaWalletFileDeletion.setText("Unable to move the wallet file. \nPlease check that the user has required access and try again.\n\nYou can click cancel button to go back to the login screen.");
            }
        }
        else {
            textAreaWalletFileDeletion.setText("Unable to move the wallet file. \nPlease check that the user has required access and try again.\n\nYou can click cancel button to go back to the login screen.");
        }
    }

    /**
     * Leads to the same screen as a successful delete, disconnecting the device for hardware
     * wallets, but leaves the wallet file and the wallet list untouched.
     */
    @FXML
    public void cancelDelete() throws IOException {
        if(isFromLocalWallet)
            walletSelection.openLocalWalletLogin();
        else {
            hardwareWalletSearch.disconnectDevice();
            walletSelection.openHardwareWalletSearch();
        }
    }
}
