package com.teldedex.desktop.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvino.wallet.OkaneWallet;
import com.selvino.wallet.TestWallets;
import com.teldedex.desktop.files.walletfile.WalletFile_v20220801;
import com.teldedex.desktop.settings.Settings;
import com.teldedex.desktop.settings.ThemeSettings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.MenuBar;
import javafx.scene.control.RadioButton;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The main window (J6, J15) of a logged-in local wallet: Navigator.fxml and its pages, loaded and
 * driven the way LocalWalletLogin.openNavigator and the navigation controls do.
 */
class MainWindowTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void startToolkit() {
        Platform.startup(() -> { });
    }

    private static <T> T onFx(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(60, TimeUnit.SECONDS);
    }

    private record Window(Navigator navigator, AnchorPane root) { }

    /** Creates and logs in a wallet file, then opens the main window as LocalWalletLogin does. */
    private Window open() throws Exception {
        TestWallets.Session session = TestWallets.login(TestWallets.create(dir, "main.owf", null, "Secret#123"), "Secret#123");
        OkaneWallet wallet = session.wallet();
        WalletFile_v20220801 file = session.file();
        Settings settings = new Settings(dir.toString(), "colorSetting.json");
        return onFx(() -> {
            Stage stage = new Stage();
            Navigator navigator = new Navigator(stage, wallet, file, settings, new MenuBar());
            FXMLLoader loader = new FXMLLoader(Navigator.class.getResource("/fxml/Navigator.fxml"));
            loader.setController(navigator);
            AnchorPane root = loader.load();
            stage.setScene(new Scene(root, 1200, 800));
            stage.show();
            navigator.openHomePage();
            return new Window(navigator, root);
        });
    }

    private static String page(AnchorPane root) {
        return ((BorderPane) root.lookup("#borderPaneNavigator")).getCenter().getId();
    }

    /** Controls put their content in the scene graph with their skins, so CSS is applied first. */
    private static Node find(AnchorPane root, String id) {
        root.applyCss();
        return root.lookup(id);
    }

    @Test
    void navigationSwitchesPagesAndTheNavbarCollapsesAndExpands() throws Exception {
        Window w = open();
        onFx(() -> {
            HBox leftPane = (HBox) find(w.root(), "#hboxLeftPane");
            Node homeLabel = find(w.root(), "#labelHome");
            assertEquals("anchorPaneHome", page(w.root()));
            w.navigator().openWallet();
            assertEquals("paneWallet", page(w.root()));
            w.navigator().openSettings();
            assertEquals("anchorPaneSettings", page(w.root()));
            w.navigator().openConnect();
            assertEquals("anchorPaneConnect", page(w.root()));

            w.navigator().toggleNavBarWidth();
            assertEquals(33, leftPane.getPrefWidth());
            assertFalse(homeLabel.isVisible());
            w.navigator().toggleNavBarWidth();
            assertEquals(290, leftPane.getPrefWidth());
            assertTrue(homeLabel.isVisible());
            return null;
        });
    }

    @Test
    void settingsSwitchThemeAndSaveColourScheme() throws Exception {
        Window w = open();
        String theme = ThemeSettings.getTheme();
        try {
            onFx(() -> {
                w.navigator().openSettings();
                ((RadioButton) find(w.root(), "#rbDark")).fire();
                assertTrue(ThemeSettings.isDarkTheme());
                assertTrue(w.root().getScene().getStylesheets().contains("theming/css/dark-theme.css"));
                ((RadioButton) find(w.root(), "#rbLight")).fire();
                assertTrue(ThemeSettings.isLightTheme());
                for (Node n : w.root().lookupAll(".button")) {
                    if (n instanceof Button b && b.getText().equals("Calm")) b.fire();
                }
                return null;
            });
            assertTrue(Files.readString(dir.resolve("colorSetting.json")).contains("\"icon_color\":\"blue-white\""));
        } finally {
            ThemeSettings.setTheme(theme);
        }
    }
}
