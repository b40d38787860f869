/*
 * Guides the user to a Solidity compiler and verifies it, either in its own fixed-size undecorated
 * dialog or embedded in a parent pane, depending on which constructor is used. After FXML
 * injection, initialize picks the macOS or Windows instruction panel and binds widths so the
 * panels follow their container. On Windows the user picks a solc.exe file, which enables Verify
 * and is stored in both the SolidityCommand and the SOLCFile. Verify runs the command and, on
 * success, persists a true flag and passes it to the IDE before switching to the verification
 * panel.
 */
package com.teldedex.desktop.controller;

import com.teldedex.desktop.artifacts.SolidityCommand;
import com.teldedex.desktop.files.SOLCFile;
import com.teldedex.desktop.settings.ColorSettings;
import com.teldedex.desktop.settings.Settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Pair;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SolcInstaller {
    private static final Logger logger = LogManager.getLogger(SolcInstaller.class);

    @FXML
    private Button buttonVerify, buttonMacInstructions, buttonSolcPath;
    @FXML
    private TextField textFieldSolcPath, textFieldVerificationResult, textFieldSolcVersion;
    @FXML
    private TextField textFieldMac1,textFieldMac2,textFieldMac3,textFieldMac4,textFieldMac5;
    @FXML
    private TextField textFieldWin1,textFieldWin2;
    @FXML
    AnchorPane anchorPaneSolcInstaller;
    @FXML
    VBox vboxSolcInstaller;
    @FXML
    private VBox vboxVerification, vboxMacInstructions, vboxWinInstructions;
    @FXML
    HBox hboxSolcPath;
    @FXML
    Label labelSolcInstaller;
    Stage dialogStage;
    SolidityCommand solidityCommand;
    SOLCFile solcFile;
    IDE ide;
    Settings settings;
    Pane paneSolc;


    /**
     * Lowercased once so the substring tests in initialize match names such as "Mac OS X" or
     * "Windows 10" whatever their case.
     */
    final String os = System.getProperty("os.name").toLowerCase();

    // shown in its own undecorated dialog stage
    public SolcInstaller(Stage s, SOLCFile file, IDE ideObj, SolidityCommand solidityCommand, Settings set) {
        dialogStage = s;
        // JavaFX rejects initStyle on a stage that has already been shown, so this constructor
        // must receive a stage that is not yet visible; the window is fixed at 400 by 275.
        dialogStage.initStyle(StageStyle.UNDECORATED);
        dialogStage.setHeight(275);
        dialogStage.setWidth(400);
        dialogStage.setResizable(false);
        solcFile = file;
        ide = ideObj;
        this.solidityCommand = solidityCommand;
        settings = set;
    }

    // embedded in a parent pane, sized relative to it
    public SolcInstaller(SOLCFile file, IDE ideObj, SolidityCommand solidityCommand, Settings set, Pane p) {
        // Leaves dialogStage unset; a non-null paneSolc is what makes layoutManager bind the root
        // pane's size to the parent.
        solcFile = file;
        ide = ideObj;
        this.solidityCommand = solidityCommand;
        settings = set;
        paneSolc = p;
    }


    /**
     * FXMLLoader calls this after injecting the annotated fields and after the constructor ran, so
     * paneSolc is already set when layoutManager reads it. On macOS the instructions button is
     * disabled because it would only reopen the panel already showing; on Windows Verify stays
     * disabled until a solc.exe path is chosen; other systems keep the visibility set in the FXML.
     */
    @FXML
    private void initialize(){
        if(os.contains("mac")) {
            vboxWinInstructions.setVisible(false);
            vboxVerification.setVisible(false);
            vboxMacInstructions.setVisible(true);
            buttonMacInstructions.setVisible(true);
            buttonMacInstructions.setDisable(true);
        }
        else if(os.contains("win")) {
            vboxMacInstructions.setVisible(false);
            vboxVerification.setVisible(false);
            vboxWinInstructions.setVisible(true);
            buttonVerify.setDisable(true);
        }
        layoutManager();
    }

    /**
     * Embedded mode keeps a 55-pixel margin inside the parent, and the content column is 70 pixels
     * narrower than the root pane: a parent 800 wide gives the root a preferred 745, and once laid
     * out at that width the column prefers 675. The inner panels, the Mac button and the title
     * label all follow the column's actual width.
     */
    private void layoutManager(){
        if(paneSolc != null) {
            anchorPaneSolcInstaller.prefWidthProperty().bind(paneSolc.widthProperty().subtract(55));
            anchorPaneSolcInstaller.prefHeightProperty().bind(paneSolc.heightProperty().subtract(55));
        }
        vboxSolcInstaller.prefWidthProperty().bind(anchorPaneSolcInstaller.widthProperty().subtract(70));
        vboxMacInstructions.prefWidthProperty().bind(vboxSolcInstaller.widthProperty());
        vboxWinInstructions.prefWidthProperty().bind(vboxSolcInstaller.widthProperty());
        vboxVerification.prefWidthProperty().bind(vboxSolcInstaller.widthProperty());
        buttonMacInstructions.prefWidthProperty().bind(vboxSolcInstaller.widthProperty());
        labelSolcInstaller.prefWidthProperty().bind(vboxSolcInstaller.widthProperty());
    }

    /**
     * Every target is an injected node, so this only works after FXML loading.
     */
    public void setColor(){
        settings.colorSettings.setColorAnchorPane(anchorPaneSolcInstaller, ColorSettings.ColorType.PRIMARY);
        settings.colorSettings.setColorVBox(vboxSolcInstaller, ColorSettings.ColorType.PRIMARY);
        settings.colorSettings.setColorVBox(vboxWinInstructions, ColorSettings.ColorType.PRIMARY);
        settings.colorSettings.setColorVBox(vboxMacInstructions, ColorSettings.ColorType.PRIMARY);
        settings.colorSettings.setColorVBox(vboxVerification,ColorSettings.ColorType.PRIMARY);
        settings.colorSettings.setColorHBox(hboxSolcPath,ColorSettings.ColorType.PRIMARY);
        settings.colorSettings.setColorLabel(labelSolcInstaller, ColorSettings.ColorType.SECONDARY);
        settings.colorSettings.setColorButton(buttonVerify, ColorSettings.ColorType.POSITIVE);
        settings.colorSettings.setColorButton(buttonMacInstructions, ColorSettings.ColorType.NEUTRAL);
        settings.colorSettings.setColorButton(buttonSolcPath, ColorSettings.ColorType.NEUTRAL);
        settings.colorSettings.setColorTextField(textFieldMac1,ColorSettings.ColorType.PRIMARY,ColorSettings.ColorType.SECONDARY);
        settings.colorSettings.setColorTextField(textFieldMac2,ColorSettings.ColorType.PRIMARY,ColorSettings.ColorType.SECONDARY);
        settings.colorSettings.setColorTextField(textFieldMac3,ColorSettings.ColorType.PRIMARY,ColorSettings.ColorType.SECONDARY);
        settings.colorSettings.setColorTextField(textFieldMac4,ColorSettings.ColorType.PRIMARY,ColorSettings.ColorType.SECONDARY);
        settings.colorSettings.setColorTextField(textFieldMac5,ColorSettings.ColorType.PRIMARY,ColorSettings.ColorType.SECONDARY);
        settings.colorSettings.setColorTextField(textFieldVerificationResult, ColorSettings.ColorType.PRIMARY, ColorSettings.ColorType.SECONDARY);
        settings.colorSettings.setColorTextField(textFieldSolcVersion, ColorSettings.ColorType.PRIMARY, ColorSettings.ColorType.SECONDARY);
        settings.colorSettings.setColorTextField(textFieldSolcPath, ColorSettings.ColorType.PRIMARY, ColorSettings.ColorType.SECONDARY);
        settings.colorSettings.setColorTextField(textFieldWin1, ColorSettings.ColorType.PRIMARY, ColorSettings.ColorType.SECONDARY);
        settings.colorSettings.setColorTextField(textFieldWin2, ColorSettings.ColorType.PRIMARY, ColorSettings.ColorType.SECONDARY);
    }

    /**
     * The check is a case-sensitive substring test on the whole path, so "C:\tools\solc.exe" is
     * accepted and "C:\tools\SOLC.EXE" is not. On a match the field, Verify button and invoke
     * command are updated before the path is written to the SOLCFile, whose FileNotFoundException
     * reaches the caller; on a miss nothing is stored.
     */
    public void selectSolcPath() throws FileNotFoundException {
        Stage fileChooserStage = new Stage();
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Select path to Solc.exe");
        File selectedFilePath = fileChooser.showOpenDialog(fileChooserStage);
        // dialog was cancelled
        if(selectedFilePath == null) {
            return;
        }
        String solcPath = selectedFilePath.toString();
        //if solc.exe is found set the solidity command.
        if(solcPath.contains("solc.exe")) {
            textFieldSolcPath.setText(solcPath);
            buttonVerify.setDisable(false);
            solidityCommand.setSolcInvokeCommand(solcPath);
            solcFile.writeSolcPath(solcPath);
        }
        else{
            textFieldSolcPath.setText("Invalid path: solc.exe not found.");
        }
    }

    public void closeDialog(){
        dialogStage.close();
    }

    /**
     * Verify re-enables this button, and disabling it here stops a redundant click while the macOS
     * panel is already showing.
     */
    @FXML
    public void macInstructionsButtonAction(){
        vboxWinInstructions.setVisible(false);
        vboxVerification.setVisible(false);
        vboxMacInstructions.setVisible(true);
        buttonMacInstructions.setDisable(true);
    }

    /**
     * The result Pair's key is read as a Boolean success flag and its value as the version text,
     * so runCommand must return a Boolean key or the cast throws ClassCastException. If writing
     * the flag fails it is only logged; the IDE is then not told either, since setSolcFlag follows
     * the write in the same try, yet the result still reads as detected.
     */
    @FXML
    public void verifyButtonAction(){
        Pair compileResult = solidityCommand.runCommand("", "version");
        if((Boolean) compileResult.getKey()){
            // persist the Solc flag and pass it to the IDE
            try {
                solcFile.writeSolcFlag("true");
                ide.setSolcFlag("true");
            } catch (FileNotFoundException e) {
                logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
            }
            textFieldVerificationResult.setText("Solidity compiler detected.");
            textFieldSolcVersion.setText(compileResult.getValue().toString());
        }
        else{
            textFieldVerificationResult.setText("Solidity compiler not detected.");
        }
        vboxMacInstructions.setVisible(false);
        vboxWinInstructions.setVisible(false);
        buttonMacInstructions.setDisable(false);
        vboxVerification.setVisible(true);
    }
}
