package com.teldedex.desktop.utils;

/**
 * Contains the global variable flags used free in the application
 *   isWalletFileSecurityInit    : WalletFileSecurity init() is initialized?
 */
public class Flags {
    public static boolean isWalletFileSecurityInit = false;
}
