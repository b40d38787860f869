package com.teldedex.desktop.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;
import java.nio.file.Path;

import javafx.scene.layout.BorderPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.chain.ChainServer;
import stubs.chain.Ledger;

/** J18: a set-up device found by the search view, logged in on its display, then the main window. */
class HardwareWalletLoginTest {
    @TempDir
    static Path home;

    @BeforeAll
    static void start() throws Exception {
        HardwareWallets.start(home, true, false);
        // the main window asks the chain API for the ERC20 token list as it opens
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("telrivel.api.url", "http://127.0.0.1:" + port + "/");
        new ChainServer(new Ledger(0), port);
    }

    @Test
    void j18DeviceLoginAsksNetworkAndLicenceOnFirstUseThenOpensTheMainWindow() throws Exception {
        HardwareWallets w = HardwareWallets.open()
                .await("#labelStatus", "No device found").press("Search")
                .await("#labelStatus", "Found").press("Continue")
                // the device's user steps LOGIN, PIN, PW, HOME on its display
                .await("#labelMessage", "Enter pin on the display")
                .await("#labelMessage", "Enter password on the display")
                // no wallet file yet for this device: network, then licence
                .press("Confirm").press("Accept")
                .await("#labelMessage", "Authentication successful").press("Continue");

        String page = null;
        for (int i = 0; i < 600 && !"anchorPaneHome".equals(page); i++) {
            Thread.sleep(100);
            page = DesktopSession.fx(() -> w.stage.getScene().getRoot().lookup("#borderPaneNavigator")
                    instanceof BorderPane b && b.getCenter() != null ? b.getCenter().getId() : null);
        }
        assertEquals("anchorPaneHome", page);
    }
}
