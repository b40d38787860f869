/*
 * Holds the launch stage and, on request, closes it and opens the wallet selection window.
 */
package com.teldedex.desktop.controller;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

public class Splash {
    private final Stage primaryStage;


    public Splash(Stage s){
        primaryStage = s;
        primaryStage.setResizable(false);
    }

    /**
     * The splash is closed first; the controller is attached before load so the loader uses this
     * instance, which is built around the new stage.
     */
    public void openWalletSelection() throws IOException {
        primaryStage.close();

        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/WalletSelection.fxml"));
        Stage stage = new Stage();
        WalletSelection walletSelection = new WalletSelection(stage);
        loader.setController(walletSelection);
        AnchorPane root = loader.load();
        Scene scene = new Scene(root);
        stage.setScene(scene);
        stage.show();
    }
}
