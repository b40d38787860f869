/*
 * Declares the account, address, constraint, token and transaction operations that callers use
 * without knowing the implementation, plus two observables that report flag changes. OkaneWallet
 * implements it with a native library and a polling thread.
 */
package com.selvino.wallet;

import io.reactivex.Observable;

/**
 * Wallet interface to be implemented by platform specific wallet implementations.
 */
public interface Wallet
{
    /**
     * In OkaneWallet this deletes the extracted library files and hands the native handle to
     * destruct.
     */
    void destroy();

    WalletConst.WalletType getType();

    int getNumAccounts() throws WalletException;

    String getAccount(int acct_id) throws WalletException;

    String getPubKey(int acct_id) throws WalletException;

    int generateAccount(int y, WalletConst.AddrMeta meta) throws WalletException;

    int getAccountToken(int acct_id) throws WalletException;

    String generateAddr(int y, WalletConst.AddrMeta meta) throws WalletException;

    boolean addConstraint(int x, int y) throws WalletException;

    boolean removeConstraint(int y) throws WalletException;

    String exportAccount(int acct_id) throws WalletException;

    boolean importAccount(int acct_id, String exported, WalletConst.AddrMeta meta) throws WalletException;

    boolean setToken(WalletConst.Token token) throws WalletException;

    /**
     * Returns a WalletConst.Token id as given by Token.getId.
     */
    int getToken() throws WalletException;

    boolean loadTransaction(String meta, String data) throws WalletException;

    String signTransaction(int index) throws WalletException;

    boolean resetTransaction() throws WalletException;

    Observable<Boolean> getTupRequiredObservable();

    Observable<Boolean> getAuthenticatedObservable();
}
