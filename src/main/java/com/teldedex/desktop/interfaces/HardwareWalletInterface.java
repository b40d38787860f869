/*
 * Declares the callbacks a step-by-step setup flow implements, covering connection, PIN, seed and
 * password steps, status and view changes.
 */
package com.teldedex.desktop.interfaces;

public interface HardwareWalletInterface {
    void connectVault();
    void enterPin();
    void verifyPin();
    void generateSeed();
    void verifySeed();
    void createPassword();
    void verifyPassword();
    void showCreateStatus(boolean isSuccess);
    void connectionSuccess();
    void showImportCreateView();
}
