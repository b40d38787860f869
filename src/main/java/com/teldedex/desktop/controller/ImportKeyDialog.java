/*
 * Runs a fixed-size, undecorated dialog for importing a private key as a new Ethereum account.
 * Paste fills the field from the system clipboard with a hex prefix. Confirm strips every 0x,
 * validates the key, upper-cases it and prefixes it with the wallet's token id as a character. It
 * then picks an unused account name, imports the key through EthAccounts, and adds the result to
 * the accounts table before closing.
 */
package com.teldedex.desktop.controller;

import com.selvino.wallet.Wallet;
import com.selvino.wallet.WalletException;
import com.teldedex.desktop.models.EthAccount;
import com.teldedex.desktop.models.EthAccounts;
import com.teldedex.desktop.settings.ColorSettings;
import com.teldedex.desktop.settings.Settings;
import com.teldedex.desktop.tables.EthAccountsTable;
import com.teldedex.desktop.validations.EthValidation;
import com.teldedex.desktop.validations.WalletValidation;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class ImportKeyDialog {

    Stage dialogStage;
    EthAccounts ethAccounts;
    Wallet wallet;
    EthAccountsTable ethAccountsTable;
    Settings settings;

    @FXML
    AnchorPane anchorPaneImportKeyDialog;
    @FXML
    VBox vboxImportKeyDialog;
    @FXML
    Label labelImportKeyDialog;
    @FXML
    Button buttonPaste;
    @FXML
    Button buttonCancel;
    @FXML
    Button buttonConfirm;
    @FXML
    TextField textFieldPrivateKey;

    /**
     * Settings must be assigned here because initialize, which the FXML loader calls on this
     * already constructed controller, reads it to color the controls.
     */
    public ImportKeyDialog(Stage stage, EthAccounts ethAccounts, Wallet wallet, EthAccountsTable ethAccountsTable,
                           Settings settings){
        this.dialogStage = stage;
        this.ethAccounts = ethAccounts;
        this.wallet = wallet;
        this.ethAccountsTable = ethAccountsTable;

        // Set dialog stage styling
        dialogStage.initStyle(StageStyle.UNDECORATED);

        // Fix dialog height and width dims
        dialogStage.setHeight(275);
        dialogStage.setWidth(400);
        // Fix the dialog size
        dialogStage.setResizable(false);

        this.settings = settings;
    }

    @FXML
    private void initialize() { setColor(); }

    private void setColor(){
        settings.colorSettings.setColorAnchorPane(anchorPaneImportKeyDialog, ColorSettings.ColorType.PRIMARY);
        settings.colorSettings.setColorVBox(vboxImportKeyDialog, ColorSettings.ColorType.PRIMARY);
        settings.colorSettings.setColorLabel(labelImportKeyDialog, ColorSettings.ColorType.SECONDARY);
        settings.colorSettings.setColorButton(buttonPaste, ColorSettings.ColorType.POSITIVE);
        settings.colorSettings.setColorButton(buttonCancel, ColorSettings.ColorType.NEGATIVE);
        settings.colorSettings.setColorButton(buttonConfirm, ColorSettings.ColorType.POSITIVE);
    }

    /**
     * The clipboard text goes through addHexPrefix so the field shows the key in 0x form;
     * importPrivateKey removes the prefix again.
     */
    public void pastePriKey () {
        Clipboard clipboard = Clipboard.getSystemClipboard();
        String priKey = clipboard.getString();
        textFieldPrivateKey.setText(EthValidation.addHexPrefix(priKey));
    }

    public void closeDialog () {
        dialogStage.close();
    }

    /**
     * Empty or invalid input only changes the field's prompt and leaves the dialog open; the
     * dialog closes only after a successful import.
     */
    public void importPrivateKey() throws IOException, InterruptedException, WalletException {
        // replaceAll removes every 0x in the text, not only a leading one. The empty check below
        // uses the raw field text instead.
        String priKey = textFieldPrivateKey.getText().replaceAll("0x","");
        if (textFieldPrivateKey.getText().isEmpty()) {
            textFieldPrivateKey.setPromptText("Required Field");
        } else if (!WalletValidation.validatePrivateKey(priKey)){
            // The field is cleared so that the "Invalid key" prompt text becomes visible.
            textFieldPrivateKey.setText("");
            textFieldPrivateKey.setPromptText("Invalid key");
        } else {
            //If everything checks out create the account: typecast the token to char and concatenate to the prikey,
            //then import it into ethAccounts under a free account name
            char tokenId = (char) wallet.getToken();
            // The token id is cast to a char and placed before the upper-cased hex key, so a
            // single string carries both the token and the key.
            priKey = tokenId + priKey.toUpperCase();
            String accName = "Account " + Integer.toString(ethAccounts.getNumAccts());

            // Names start at "Account N", where N is the current account count, and count upward
            // until validateEthAccName accepts one. With 3 accounts and "Account 3" rejected,
            // "Account 4" is tried next.
            int i=1;
            while (!WalletValidation.validateEthAccName(accName, ethAccounts)){
                accName = "Account " + Integer.toString(ethAccounts.getNumAccts()+i);
                i++;
            }

            EthAccount ethAccount = ethAccounts.importAccount(accName, priKey);
            ethAccountsTable.addAccount(ethAccount);
            closeDialog();
        }
    }
}
