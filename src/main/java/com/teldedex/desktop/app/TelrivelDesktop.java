/*
 * JavaFX entry point: main hands control to Application.launch, which calls start on the FX
 * thread. start loads the splash layout with a Splash controller built around the primary stage,
 * shows it borderless with the app title and icon, and then asks the splash to open wallet
 * selection.
 */
package com.teldedex.desktop.app;

import com.teldedex.desktop.controller.Splash;

import java.io.IOException;
import java.util.Objects;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class TelrivelDesktop extends Application {

    public void start(Stage primaryStage) throws IOException, InterruptedException {

        // Get the splash screen FXML and controller
        FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/fxml/Splash.fxml"));
        Splash splash = new Splash(primaryStage);
        // The controller is supplied in code before load, so the FXML file must not declare its
        // own controller.
        loader.setController(splash);

        // Load the splash screen layout
        VBox root = loader.load();
        Scene scene = new Scene(root);

        // Set splash screen to stage and show
        primaryStage.initStyle(StageStyle.UNDECORATED);
        primaryStage.setTitle("Telrivel Wallet");
        primaryStage.setScene(scene);
        primaryStage.show();

        // Add logo icon above stage
        primaryStage.getIcons().add(new Image(Objects.requireNonNull(this.getClass().getResourceAsStream("/imgs/Telrivel.png"))));

        splash.openWalletSelection();
    }

    public static void main(String[] args) {
        Application.launch(args);
    }

}
