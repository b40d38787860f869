/*
 * Controller for a four-step send wizard (sending, receiver, fees, confirm) whose step panes are
 * the children of spWizard. initialize copies those panes into steps in load order, and the back
 * and continue handlers move indexPosition through that list. Each move brings the matching pane
 * to the front and calls selectView, which recolours the step indicators and fades the Back,
 * Continue and Finish buttons in or out. Every cancel handler goes through onFinish, which shows
 * the status pane and closes the window.
 */
package com.teldedex.desktop.controller;

import com.teldedex.desktop.gui.UserInterfaceUtils;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.animation.FadeTransition;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;
import javafx.stage.Stage;
import javafx.util.Duration;

public class BTCSendAdvanced implements Initializable{

    @FXML
    private Button btnBBack;

    @FXML
    private Button btnBCancel;

    @FXML
    private Button btnBContinue;

    @FXML
    private Button btnBFinish;

    @FXML
    private Button btnBasic;

    @FXML
    private Button btnConfirmCancel;

    @FXML
    private Button btnConfirmConttinue;

    @FXML
    private Button btnFFees;

    @FXML
    private Button btnFeesCancel;

    @FXML
    private Button btnReceiverAdd;

    @FXML
    private Button btnReceiverCancel;

    @FXML
    private Button btnSendingAdd;

    @FXML
    private Button btnSendingCancel;

    @FXML
    private Circle cConfirm;

    @FXML
    private Circle cFees;

    @FXML
    private Circle cReceiver;

    @FXML
    private Circle cSending;

    @FXML
    private ComboBox<?> cbSendingAddress;

    @FXML
    private TableColumn<?, ?> columnConfirmAddress;

    @FXML
    private TableColumn<?, ?> columnConfirmAmount;

    @FXML
    private TableColumn<?, ?> columnFeesAddress;

    @FXML
    private TableColumn<?, ?> columnFeesAmount;

    @FXML
    private TableColumn<?, ?> columnReceiverAddress;

    @FXML
    private TableColumn<?, ?> columnReceiverAmount;

    @FXML
    private TableColumn<?, ?> columnSendingAddress;

    @FXML
    private TableColumn<?, ?> columnSendingAmount;

    @FXML
    private TextField ftFeesLow;

    @FXML
    private ImageView ivCEIcon;

    @FXML
    private ImageView ivSendingValidation;

    @FXML
    private Label lblCEStatusMsg;

    @FXML
    private Label lblConfirmTotalBalance;

    @FXML
    private Label lblFeesTotalBalance;

    @FXML
    private Label lblFeesTotalFees;

    @FXML
    private Label lblReceiverTotalBalance;

    @FXML
    private Label lblSendingTotalBalance;

    @FXML
    private Line lineConfirm;

    @FXML
    private Line lineFees;

    @FXML
    private Line lineReceiver;

    @FXML
    private Line lineSending;

    @FXML
    private StackPane spWizard;

    @FXML
    private TableView<?> tblConfirm;

    @FXML
    private TableView<?> tblFees;

    @FXML
    private TableView<?> tblReceiver;

    @FXML
    private TableView<?> tblSending;

    @FXML
    private TextField tfFeesFees;

    @FXML
    private TextField tfFeesHigh;

    @FXML
    private TextField tfFeesMedium;

    @FXML
    private TextField tfReceiverAddress;

    @FXML
    private TextField tfReceiverAmount;

    @FXML
    private VBox vbConfirm;

    @FXML
    private VBox vbFees;

    @FXML
    private VBox vbReceiver;

    @FXML
    private VBox vbSending;

    @FXML
    private VBox vbStatus;

    /**
     * Fixed copy of the wizard panes in their load order. It is needed because toFront reorders
     * spWizard's own child list, so indexing that list directly would drift after the first move.
     */
    private final List<Node> steps = FXCollections.observableArrayList();
    /**
     * Index of the last pane in steps, set once in initialize. With four panes it is 3.
     */
    private int stepSize;
    /**
     * Index into steps of the pane being shown. It starts at 0 and stays between 0 and stepSize.
     */
    private int indexPosition = 0;

    @FXML
    void onBack(ActionEvent event) {
        // At the first pane Back does nothing, so the index never goes below 0.
        if(indexPosition > 0){
            indexPosition--;
            steps.get(indexPosition).toFront();
            selectView(indexPosition);
        }
    }

    @FXML
    void onCancel(ActionEvent event) {
        // Each cancel handler here delegates to onFinish, so all of them close the window the same
        // way.
        onFinish(event);
    }

    @FXML
    void onConfirmCancel(ActionEvent event) {
        onFinish(event);
    }

    @FXML
    void onConfirmContinue(ActionEvent event) {

    }

    @FXML
    void onContinue(ActionEvent event) {
        // The index can reach stepSize but not go past it. With four panes, Continue from index 2
        // moves to 3, which selectView maps to onConfirm, and further presses do nothing.
        if(indexPosition < stepSize){
            indexPosition++;
            steps.get(indexPosition).toFront();
            selectView(indexPosition);
        }
    }

    @FXML
    void onFeesCancel(ActionEvent event) {
        onFinish(event);
    }

    @FXML
    void onFeesSet(ActionEvent event) {

    }

    @FXML
    void onReceiverAdd(ActionEvent event) {

    }

    @FXML
    void onReceiverCancel(ActionEvent event) {
        onFinish(event);
    }

    @FXML
    void onSendingCancel(ActionEvent event) {
        onFinish(event);
    }

    /**
     * Closes the window that holds the clicked control. The event source must be a Button, or the
     * cast throws ClassCastException.
     */
    @FXML
    void onFinish(ActionEvent event){
        showStatus(true);
        showStatus(false);
        ((Stage)((Button)event.getSource()).getScene().getWindow()).close();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Must run before anything reads steps, because the first pane in load order becomes step
        // 0.
        steps.addAll(spWizard.getChildren());
        steps.get(indexPosition).toFront();
        selectView(indexPosition);
        // Computed after the first selectView call, which does not read it. An empty spWizard
        // would already have failed at steps.get(0).
        stepSize = steps.size() - 1;
    }

    @FXML
    private void onSendingEntry(){
        vbSending.toFront();
        // Each entry method colours its own circle and line green and resets the next step's
        // indicators to light grey, so stepping back clears the highlight of the step just left.
        cSending.setFill(Color.GREEN);
        lineSending.setStroke(Color.GREEN);
        cReceiver.setFill(Color.LIGHTGREY);
        lineReceiver.setStroke(Color.LIGHTGREY);

        // The first step has no previous step and cannot finish, so only Continue stays enabled.
        showHideButton(false, btnBBack, btnBFinish);
        showHideButton(true, btnBContinue);
    }

    @FXML
    private void onReceiveEntry(){
        vbReceiver.toFront();
        cReceiver.setFill(Color.GREEN);
        lineReceiver.setStroke(Color.GREEN);
        cFees.setFill(Color.LIGHTGREY);
        lineFees.setStroke(Color.LIGHTGREY);

        // Middle steps keep Back and Continue and hide Finish.
        showHideButton(true, btnBBack, btnBContinue);
        showHideButton(false, btnBFinish);
    }

    @FXML
    private void onFeesEntry(){
        vbFees.toFront();
        cFees.setFill(Color.GREEN);
        lineFees.setStroke(Color.GREEN);
        cConfirm.setFill(Color.LIGHTGREY);
        lineConfirm.setStroke(Color.LIGHTGREY);

        showHideButton(true, btnBBack, btnBContinue);
        showHideButton(false, btnBFinish);
    }

    @FXML
    private void onConfirm(){
        // The last step has no following indicator to reset. It swaps Continue for Finish instead.
        vbConfirm.toFront();
        cConfirm.setFill(Color.GREEN);
        lineConfirm.setStroke(Color.GREEN);

        showHideButton(true, btnBBack, btnBFinish);
        showHideButton(false, btnBContinue);
    }

    private void showStatus(boolean esSuccessful){
        // Brings the status pane in front of the wizard panes. The flag only picks the icon and
        // message text.
        vbStatus.toFront();
        if (esSuccessful == true){
            ivCEIcon.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/colored/completed.png"));
            lblCEStatusMsg.setText("Sent successfully");
        } else {
            ivCEIcon.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/colored/error.png"));
            lblCEStatusMsg.setText("Error sending");
        }
    }

    private void showValidated(boolean isValid, ImageView imageView){
        // Sets the given ImageView to a completed icon or an error icon. Nothing in this class
        // calls it.
        if(isValid == true){
            imageView.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/colored/completed.png"));
        } else {
            imageView.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/colored/error3.png"));
        }
    }

    @FXML
    private void onContinue(){
        // Same stepping rule as the ActionEvent version of onContinue, for FXML bindings that pass
        // no event.
        if(indexPosition < stepSize){
            indexPosition++;
            steps.get(indexPosition).toFront();
            selectView(indexPosition);
        }
    }

    @FXML
    private void onBack(){
        if(indexPosition > 0){
            indexPosition--;
            steps.get(indexPosition).toFront();
            selectView(indexPosition);
        }
    }

    private void selectView(int index){
        // Maps a steps index to its entry method. Index 0 is sending, 1 receiver, 2 fees and 3
        // confirm, and any other index leaves the view unchanged.
        switch (index){
            case 0: onSendingEntry();
                break;
            case 1: onReceiveEntry();
                break;
            case 2: onFeesEntry();
                break;
            case 3: onConfirm();
                break;
            default: break;
        }
    }

    private void showHideButton(boolean isVisible, Button... btns){
        for(Button btn: btns){
            FadeTransition fadeTransition = new FadeTransition(Duration.millis(200), btn);
            // Disabling happens at once while the opacity fades over 200 ms, so a button that is
            // fading out cannot be clicked mid-animation.
            btn.setDisable(!isVisible);
            if(isVisible == true){
                fadeTransition.setToValue(1);
            } else {
                fadeTransition.setToValue(0);
            }
            fadeTransition.play();

            // After the fade ends, the button's managed property is bound to its visible property,
            // so layout follows visibility from then on.
            fadeTransition.setOnFinished((finished) -> {
                btn.managedProperty().bind(btn.visibleProperty());
            });
        }
    }

    @FXML
    private void showBasic(ActionEvent event) throws IOException{
        // Opens the basic send form as a separate dialog. An IOException from loading it is passed
        // on to the caller.
        UserInterfaceUtils.showAsDialog(AccountDetails.loadBtcSend(), "BTC Send Basic");
    }
}
