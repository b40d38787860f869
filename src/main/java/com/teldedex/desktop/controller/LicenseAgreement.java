/*
 * Shows the bundled terms of service in a text area and, when the user accepts, hands control back
 * to the wallet-selection flow that matches the page chosen in the constructor. For the local
 * login, hardware creation and hardware login pages, the caller must first pass in the matching
 * controller through its setter, because the accept branch for that page uses the stored
 * controller. Declining only shows a dialog and leaves the view open.
 */
package com.teldedex.desktop.controller;

import com.telrivel.vault.core.Device;
import com.teldedex.desktop.gui.UserInterfaceUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.stream.Collectors;

import javafx.fxml.FXML;
import javafx.scene.control.TextArea;

public class LicenseAgreement {

    /**
     * Identifies the screen that opened the agreement; onLicenseAccept picks where to continue
     * from this value alone.
     */
    enum PAGE {
        LOCAL_LOGIN, LOCAL_CREATE, LOCAL_IMPORT, HARDWARE_CREATE, HARDWARE_LOGIN
    }

    private final PAGE page;

    private final WalletSelection walletSelection;

    private Device device;

    private LocalWalletLogin localWalletLogin;

    private HardwareWalletCreation hardwareWalletCreation;

    private HardwareWalletLogin hardwareWalletLogin;

    @FXML
    private TextArea textAreaEula;

    public LicenseAgreement(WalletSelection ws, PAGE p) {
        walletSelection = ws;
        page = p;
    }

    @FXML
    public void initialize() throws IOException, URISyntaxException {
        setTermsOfService();
    }

    @FXML
    public void onLicenseDecline() {
        UserInterfaceUtils.showDefaultDialog("Agreement declined", "You must accept in order to continue.");
    }

    @FXML
    public void onLicenseAccept() throws IOException, NoSuchAlgorithmException {
        // Local create and import need no controller. The two login pages first record acceptance
        // in the wallet file through setEula, then hand the same controller back so its login can
        // resume. Hardware creation passes its controller on without recording anything.
        if (page == PAGE.LOCAL_CREATE) {
            walletSelection.openWalletCreation();
        } else if (page == PAGE.LOCAL_IMPORT) {
            walletSelection.openLocalWalletSeedImport();
        } else if (page == PAGE.LOCAL_LOGIN) {
            localWalletLogin.setEula();
            walletSelection.openLocalWalletLoginAfterEula(localWalletLogin);
        } else if (page == PAGE.HARDWARE_CREATE) {
            walletSelection.openHardwareWalletCreationAfterEula(hardwareWalletCreation);
        } else if (page == PAGE.HARDWARE_LOGIN) {
            hardwareWalletLogin.setEula();
            walletSelection.openHardwareWalletLoginAfterEula(hardwareWalletLogin);
        }
    }

    public void setTermsOfService() throws IOException, URISyntaxException {
        // Decodes the resource as UTF-8 and joins the lines with "\n", so every line ending
        // becomes "\n" and a trailing newline is dropped.
        InputStream in = getClass().getResourceAsStream("/legal/terms_of_service.txt");
        String text = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).lines().collect(Collectors.joining("\n"));
        textAreaEula.setText(text);
    }

    public void setDevice(Device d) {
        device = d;
    }

    public void setLocalWalletLogin(LocalWalletLogin l) {
        localWalletLogin = l;
    }

    public void setHardwareWalletCreation(HardwareWalletCreation h) {
        hardwareWalletCreation = h;
    }

    public void setHardwareWalletLogin(HardwareWalletLogin hl) {
        hardwareWalletLogin = hl;
    }
}
