/*
 * Checked exception declared by most Wallet and OkaneWallet operations, built with or without a
 * message.
 */
package com.selvino.wallet;

public class WalletException extends Exception
{
    public WalletException() { super(); }

    public WalletException(String msg) { super(msg); }
}
