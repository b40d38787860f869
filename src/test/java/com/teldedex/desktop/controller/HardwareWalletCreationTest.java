package com.teldedex.desktop.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J19: a new device set up on its display, then network, licence, wallet file and login. */
class HardwareWalletCreationTest {
    @TempDir
    static Path home;

    @BeforeAll
    static void start() throws Exception {
        HardwareWallets.start(home, false, false);
    }

    @Test
    void j19CreationOnTheDeviceWritesAWalletFileThatLogsIn() throws Exception {
        HardwareWallets.open()
                .press("Search").press("Continue")
                .press("Start")
                // the device's user steps CREATE, PIN, SEED, PW, LOGIN on its display
                .await("#labelTitleVerify", "Enter pin on the display")
                .await("#labelTitleVerify", "Generate your seed\n")
                .await("#labelTitleVerify", "Create a password")
                .press("Confirm").press("Accept")
                .await("#labelMessage", "Wallet successfully created").press("Continue")
                // the login view opens the new file with the device's key
                .await("#labelMessage", "Authentication successful");

        assertEquals(List.of("rv-tachi_52560A17C3E4000000000128.owf"), new WalletFileManager().getWallets());
    }
}
