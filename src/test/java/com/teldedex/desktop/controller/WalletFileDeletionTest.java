package com.teldedex.desktop.controller;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * J5: a wallet file deleted from the login view, through the wallet-selection window (needs a display).
 */
class WalletFileDeletionTest {

    @TempDir
    static Path home;

    @BeforeAll
    static void start() throws Exception {
        // The wallet and settings folders are read from user.home when their classes load.
        System.setProperty("user.home", home.toString());
        Platform.startup(() -> { });
        Platform.setImplicitExit(false);
    }

    private static <T> T fx(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(30, TimeUnit.SECONDS);
    }

    @Test
    void deletingOneOfTwoWalletsKeepsTheOtherRegistered() throws Exception {
        WalletFileManager manager = new WalletFileManager();
        for (String name : List.of("alpha", "beta")) {
            Path dir = Files.createDirectories(home.resolve(".wallets").resolve(name));
            Files.writeString(dir.resolve(name + ".owf"), "{}");
            manager.addWallet(name + ".owf", dir.toString());
        }
        Path alphaDir = home.resolve(".wallets").resolve("alpha");

        Parent view = fx(() -> {
            Stage stage = new Stage();
            FXMLLoader loader = new FXMLLoader(WalletSelection.class.getResource("/fxml/WalletSelection.fxml"));
            WalletSelection selection = new WalletSelection(stage);
            loader.setController(selection);
            Parent root = loader.load();
            stage.setScene(new Scene(root));
            // The login view hands on the wallet's name as it lists it, without ".owf".
            selection.openWalletFileDeletion("alpha", alphaDir.toString(), true, null);
            ((Button) root.lookup("#buttonDelete")).fire();
            return root;
        });

        // The view returns to login after a three-second pause, having updated the registry.
        for (int i = 0; i < 100 && fx(() -> view.lookup("#buttonDelete") != null); i++) {
            Thread.sleep(100);
        }
        assertFalse(Files.exists(alphaDir.resolve("alpha.owf")));
        assertEquals(1, Files.list(alphaDir.resolve(".backup")).count());
        WalletFileManager restarted = new WalletFileManager();
        assertEquals(List.of("beta.owf"), restarted.getWallets());
        assertEquals(1, restarted.getNumWallets());
    }
}
