/*
 * Keeps one wallet, one prompt controller and one loaded prompt node in static fields for the
 * whole application. setup must run first: it builds the controller, loads the FXML with it, which
 * wires the buttons, then starts the wallet and subscribes to its presence-required stream.
 */
package com.teldedex.desktop.controller;

import com.selvino.wallet.OkaneWallet;
import com.selvino.wallet.Wallet;
import com.selvino.wallet.WalletConst;
import com.telrivel.vault.tachi.TachiWLT;
import com.teldedex.desktop.gui.UserInterfaceUtils;

import java.io.IOException;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;

public class TupManager {
    private static Wallet wallet;
    private static TupController tupController;
    private static Node tupNode;

    public static void setup(Wallet w) throws IOException, InterruptedException {
        wallet = w;
        tupController = new TupController(wallet);

        loadTup();

        setTupListener();
    }
    private static void loadTup() throws IOException {

        FXMLLoader loader = new FXMLLoader(TupManager.class.getResource("/fxml/TestUserPresence.fxml"));
        loader.setController(tupController);
        tupNode = loader.load();
    }

    private static void setTupListener() throws InterruptedException {
        // Any wallet type other than LOCAL is cast to TachiWLT and must be one. Local wallets only
        // open the prompt here and it closes through its buttons, while hardware wallets also
        // close it when the requirement clears.
        if(wallet.getType() == WalletConst.WalletType.LOCAL){
            ((OkaneWallet)wallet).start();
            wallet.getTupRequiredObservable().subscribe(tupRequired -> {
                // The show method sets the displayed flag at once, before the queued dialog
                // appears, so repeated true values arriving in between do not queue a second
                // dialog.
                if(tupRequired && !tupController.isTupDisplayed()){
                    tupController.showLocalTup();
                    // Run on UI thread
                    Platform.runLater(() -> {
                        UserInterfaceUtils.showTupDialog(tupNode, "Idle timeout warning");
                    });
                }
            });
        }
        else{
            ((TachiWLT)wallet).enable();
            wallet.getTupRequiredObservable().subscribe(tupRequired -> {
                if(tupRequired && !tupController.isTupDisplayed()){
                    tupController.showHardwareTup();
                    // Run on UI thread
                    Platform.runLater(() -> {
                        UserInterfaceUtils.showTupDialog(tupNode, "Idle timeout warning");
                    });
                }
                else if(!tupRequired && tupController.isTupDisplayed()){
                    // Run on UI thread
                    Platform.runLater(() -> {
                        tupController.closeTupDialog();
                    });
                }
            });
        }
    }
}
