/*
 * Controls the user-presence prompt, whose FXML holds a local and a hardware panel in one window.
 * TupManager picks a panel through the show methods, which also set a flag it reads to avoid
 * opening the prompt twice. The duration buttons pass a threshold to the wallet and close the
 * window.
 */
package com.teldedex.desktop.controller;

import com.selvino.wallet.OkaneWallet;
import com.selvino.wallet.Wallet;
import com.teldedex.desktop.utils.Constants;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class TupController {
    @FXML
    private VBox vBoxLocalTUP, vBoxHardwareTUP;
    @FXML
    private Button buttonFiveMin, buttonTenMin, buttonThirtyMin;

    private final Wallet wallet;

    private boolean isTupDisplayed;

    public TupController(Wallet w){
        wallet = w;
        isTupDisplayed = false;
    }

    @FXML
    public void initialize(){
        addButtonListener();
    }

    public void showLocalTup(){
        vBoxLocalTUP.toFront();
        vBoxLocalTUP.setVisible(true);
        vBoxHardwareTUP.setVisible(false);
        isTupDisplayed = true;
    }

    public void showHardwareTup(){
        vBoxHardwareTUP.toFront();
        vBoxHardwareTUP.setVisible(true);
        vBoxLocalTUP.setVisible(false);
        isTupDisplayed = true;
    }

    /**
     * Each button sends the seconds of its matching threshold constant to tupPass; the wallet must
     * be an OkaneWallet when one fires, or the cast throws ClassCastException.
     */
    private void addButtonListener(){
         buttonFiveMin.setOnAction((e) -> {
             ((OkaneWallet)wallet).tupPass(Constants.TupThreshold_s.TUP_THRESHOLD_300S.getSeconds());
             closeTupDialog();
         });
         buttonTenMin.setOnAction((e) -> {
            ((OkaneWallet)wallet).tupPass(Constants.TupThreshold_s.TUP_THRESHOLD_600S.getSeconds());
            closeTupDialog();
         });
         buttonThirtyMin.setOnAction((e) -> {
            ((OkaneWallet)wallet).tupPass(Constants.TupThreshold_s.TUP_THRESHOLD_1800S.getSeconds());
            closeTupDialog();
         });
    }

    /**
     * Either panel's window is found through vBoxLocalTUP, since both come from the same loaded
     * FXML; clearing the flag lets a later presence request show the prompt again.
     */
    public void closeTupDialog(){
        isTupDisplayed = false;
        Navigator.getPrimaryStage().setAlwaysOnTop(false);
        ((Stage)vBoxLocalTUP.getScene().getWindow()).close();
    }


    public boolean isTupDisplayed() {
        return isTupDisplayed;
    }
}
