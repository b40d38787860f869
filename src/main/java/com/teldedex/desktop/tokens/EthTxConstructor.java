package com.teldedex.desktop.tokens;

import com.google.gson.JsonObject;
import com.selvino.wallet.Wallet;
import com.selvino.wallet.WalletConst;
import com.selvino.wallet.WalletException;
import com.teldedex.desktop.api.zazen.EthService;

import java.math.BigDecimal;
import java.math.BigInteger;

public class EthTxConstructor {

    /**
     * Handle for generic wallet and wallet operations.
     */
    private final Wallet wallet;


    /**
     * Construct a new ETH tx builder.
     * @param wallet Handle for generic wallet and wallet operations.
     */
    public EthTxConstructor(Wallet wallet) {

        this.wallet = wallet;
    }



    /**
     * Perform ETH transaction construction.
     * @param nonce Nonce of account used for tx creation.
     * @param recipientAddr Recipient ETH address of tx.
     * @param amount Value of ETH in WEI to be spent.
     * @param gas Max gas required.
     * @param gasPrice Price paid for 1 gas in WEI.
     * @param data Transaction call data.
     * @return Returns boolean operation status.
     * @throws WalletException Thrown in case of wallet exception.
     */
    public boolean constructTx(BigInteger nonce, String recipientAddr, BigInteger amount, BigInteger gas,
                               BigInteger gasPrice, String data) throws WalletException {

        // Numeric fields are loaded as bare lowercase hex without "0x". A gas price of 20000000000
        // becomes "4a817c800" and a nonce of 0 becomes "0". data must not be null, so pass an
        // empty string when there is no call data.
        JsonObject chainIdJson = EthService.getChainId();
        BigInteger chainID;

        // The chain ID is fetched on every call, before any field is loaded. A failed lookup does
        // not abort; the transaction uses chain 1.
        if (chainIdJson.get("status").getAsBoolean()){

            String chainId = chainIdJson.get("data").getAsJsonObject().get("chain_id").getAsString();
            // Parsing through BigDecimal accepts values like "1.0", and any fractional part is
            // dropped.
            chainID = new BigDecimal(chainId).toBigInteger();
        } else {
            // Fall back to mainnet
            chainID = new BigInteger("1",10);
        }

        // Set the nonce
        if (!wallet.loadTransaction(WalletConst.EthTxParam.NONCE.get(),
                nonce.toString(16))) {

            // Each failure returns false at once, and fields already loaded are not undone here.
            return false;
        }

        // Set the receiver
        if (!wallet.loadTransaction(WalletConst.EthTxParam.TO.get(),
                recipientAddr.replace("0x", ""))) {

            return false;
        }

        // Set the value to be spent in WEI
        if (!wallet.loadTransaction(WalletConst.EthTxParam.VALUE.get(),
                amount.toString(16))) {

            return false;
        }

        // Set the max gas amount
        if (!wallet.loadTransaction(WalletConst.EthTxParam.GAS.get(),
                gas.toString(16))) {

            return false;
        }

        // Set the price per gas
        if (!wallet.loadTransaction(WalletConst.EthTxParam.GAS_PRICE.get(),
                gasPrice.toString(16))) {

            return false;
        }

        // Set the data
        if (!wallet.loadTransaction(WalletConst.EthTxParam.DATA.get(),
                data.replace("0x", ""))) {

            return false;
        }

        // Set the chain V, R and S for the signature
        if (!wallet.loadTransaction(WalletConst.EthTxParam.V.get(),
                chainID.toString(16))) {

            return false;
        }
        // With V set to the chain ID and R and S set to zero, this is the unsigned EIP-155 form,
        // so the signature is tied to that chain.
        if (!wallet.loadTransaction(WalletConst.EthTxParam.R.get(), "0")) {

            return false;
        }
        if (!wallet.loadTransaction(WalletConst.EthTxParam.S.get(), "0")) {

            return false;
        }

        return true;
    }
}
