/*
 * Transport contract: a connection check, a single command/response exchange, a chained TLV
 * exchange, and HID attach/detach events through HidServicesListener.
 */
package com.telrivel.vault.core;

import com.selvino.wallet.WalletException;

import java.util.ArrayList;

import org.hid4java.HidServicesListener;

public interface Device extends HidServicesListener {
	boolean isConnected();
	ApduRsp sendReceive(ApduCmd cmd, int timeout) throws InterruptedException, WalletException;
	boolean chainSendRecv(ApduCmd cmdStmt, ArrayList<TLV> txTlvs, ArrayList<TLV> rxTlvs, int polling, int timeout) throws WalletException, InterruptedException;
}
