package com.teldedex.desktop.controller;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

/**
 * The main window of the tests, reached as a user reaches it: the wallet-selection window imports a
 * phrase as a Testnet wallet (licence, seed, verify, password, name, network, status) and logs in to
 * it from the login view that import hands on to. The caller sets user.home and the stand-in
 * settings first, and starts the JavaFX toolkit.
 */
final class DesktopSession {

    private DesktopSession() {
    }

    /** Runs the call on the FX thread; an assertion it fails reaches the test as it is. */
    static <T> T fx(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        try {
            return task.get(60, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Error error) throw error;
            throw e;
        }
    }

    /** Polls the condition on the FX thread until it holds. */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        while (!fx(condition)) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
            Thread.sleep(100);
        }
    }

    /** Controls put their content in the scene graph with their skins, so CSS is applied first. */
    @SuppressWarnings("unchecked")
    static <T extends Node> T find(Scene scene, String id) {
        scene.getRoot().applyCss();
        return (T) scene.lookup(id);
    }

    static void fire(Scene scene, String id) {
        ((ButtonBase) find(scene, id)).fire();
    }

    static void fireText(Scene scene, String text) {
        scene.getRoot().applyCss();
        scene.getRoot().lookupAll(".button").stream()
                .filter(n -> n instanceof Button b && b.getText().equals(text) && b.isVisible())
                .findFirst().map(Button.class::cast).orElseThrow().fire();
    }

    static void type(Scene scene, String id, String text) {
        ((TextInputControl) find(scene, id)).setText(text);
    }

    /** The wallet-selection window as Splash.openWalletSelection opens it. */
    static Stage walletSelection() throws Exception {
        return fx(() -> {
            Stage stage = new Stage();
            FXMLLoader loader = new FXMLLoader(WalletSelection.class.getResource("/fxml/WalletSelection.fxml"));
            loader.setController(new WalletSelection(stage));
            stage.setScene(new Scene(loader.load()));
            stage.show();
            return stage;
        });
    }

    /** Imports the phrase as the Testnet wallet NAME and logs in; gives the stage with the main window. */
    static Stage login(String name, String phrase, String password) throws Exception {
        Stage stage = walletSelection();
        Scene selection = stage.getScene();
        fx(() -> {
            fire(selection, "#tbImport");
            fireText(selection, "Accept");
            type(selection, "#textAreaSeedDisplay", phrase);
            fire(selection, "#buttonConfirmSeedConfirm");
            GridPane boxes = find(selection, "#gridPaneSeed");
            String[] words = phrase.split(" ");
            for (int i = 0; i < words.length; i++) {
                ((TextInputControl) ((HBox) boxes.getChildren().get(i)).getChildren().get(1)).setText(words[i]);
            }
            fire(selection, "#buttonConfirmSeedVerify");
            type(selection, "#textfieldWalletPassword", password);
            type(selection, "#textfieldWalletPasswordReEnter", password);
            fire(selection, "#buttonConfirmCreatePassword");
            type(selection, "#textfieldWalletName", name);
            fire(selection, "#buttonConfirmNameWallet");
            ((ComboBox<?>) find(selection, "#comboBoxNetwork")).getSelectionModel().select(1);
            fire(selection, "#buttonConfirmSelectNetwork");
            fire(selection, "#buttonContinueWalletStatus");
            type(selection, "#passwordField", password);
            // WalletSelection has a buttonLogin of its own: the login view's is under its switcher
            ((ButtonBase) find(selection, "#pnlSwitcher").lookup("#buttonLogin")).fire();
            return null;
        });
        await("the main window", () -> stage.getScene() != selection && find(stage.getScene(), "#borderPaneNavigator") != null);
        return stage;
    }
}
