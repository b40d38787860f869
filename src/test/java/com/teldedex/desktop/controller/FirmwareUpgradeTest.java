package com.teldedex.desktop.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrivel.vault.core.DeviceHID;
import com.telrivel.vault.tachi.TachiWLT;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J20: login finds older firmware on the device; the upgrade view installs the new one. */
class FirmwareUpgradeTest {
    @TempDir
    static Path home;

    @BeforeAll
    static void start() throws Exception {
        HardwareWallets.start(home, true, true);
    }

    @Test
    void j20OlderFirmwareIsOfferedAndUpgraded() throws Exception {
        HardwareWallets.open()
                .press("Search").press("Continue")
                .press("Confirm").press("Accept")
                .await("#labelMessage", "Authentication successful").press("Continue")
                // the update check says so, then sends the user to the release notes instead of the main window
                .await("#labelStatus", "Update available!")
                .await("#labelVersion", "v2023.07.01").press("Update")
                .await("#labelMessage", "Firmware update complete.").press("Continue")
                .await("#labelStatus", "No device found");

        DeviceHID device = DeviceHID.create(true);
        assertTrue(device.connect());
        assertEquals("2023.07.01", new TachiWLT(device).getAppVer());
    }
}
