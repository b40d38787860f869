package com.teldedex.desktop.controller;

import static com.teldedex.desktop.controller.DesktopSession.fx;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Labeled;
import javafx.stage.Stage;

/**
 * The wallet-selection window as Splash opens it, with the stand-in device (README "Hardware wallet
 * stand-in") and the user's presses on the hardware views it shows.
 */
final class HardwareWallets {
    final Stage stage;

    private HardwareWallets(Stage stage) {
        this.stage = stage;
    }

    /** In @BeforeAll, before program classes load: home, the device and its state, the toolkit. */
    static void start(Path home, boolean setUp, boolean oldFirmware) throws Exception {
        System.setProperty("user.home", home.toString());
        Path state = home.resolve("vault.json");
        if (setUp) {
            Files.writeString(state, "{\"setup\":true}");
        }
        System.setProperty("stubs.vault.state", state.toString());
        System.setProperty("stubs.vault.pagePolls", "1");
        System.setProperty("stubs.vault.oldFirmware", Boolean.toString(oldFirmware));
        System.setProperty("telrivel.device", "stubs.vault.StandInDevice");
        Platform.startup(() -> { });
        Platform.setImplicitExit(false);
    }

    /** Opens the window and presses Hardware in its side menu. */
    static HardwareWallets open() throws Exception {
        Stage stage = DesktopSession.walletSelection();
        return fx(() -> {
            DesktopSession.fire(stage.getScene(), "#tbHardware");
            return new HardwareWallets(stage);
        });
    }

    /** Shown: the node and every pane above it visible. */
    private static boolean shown(Node node) {
        for (Node n = node; n != null; n = n.getParent()) {
            if (!n.isVisible()) {
                return false;
            }
        }
        return node != null;
    }

    private Node find(String id) {
        Node node = stage.getScene().getRoot().lookup(id);
        return shown(node) ? node : null;
    }

    /** Waits until the control is shown with this text. */
    HardwareWallets await(String id, String text) throws Exception {
        String last = null;
        for (int i = 0; i < 600; i++) {
            last = fx(() -> find(id) instanceof Labeled l ? l.getText() : null);
            if (text.equals(last)) {
                return this;
            }
            Thread.sleep(100);
        }
        return fail(id + " shows " + last + ", not " + text);
    }

    /** Waits until a button is shown and enabled, found by id or, without '#', by its text; presses it. */
    HardwareWallets press(String button) throws Exception {
        for (int i = 0; i < 600; i++) {
            boolean pressed = fx(() -> {
                Node b = button.startsWith("#") ? find(button) : stage.getScene().getRoot().lookupAll(".button").stream()
                        .filter(n -> button.equals(((Labeled) n).getText()) && shown(n)).findFirst().orElse(null);
                if (b instanceof ButtonBase bb && !bb.isDisabled()) {
                    bb.fire();
                    return true;
                }
                return false;
            });
            if (pressed) {
                return this;
            }
            Thread.sleep(100);
        }
        return fail(button + " is not shown");
    }
}
