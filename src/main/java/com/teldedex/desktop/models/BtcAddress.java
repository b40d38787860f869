package com.teldedex.desktop.models;

import com.selvino.wallet.Wallet;
import com.selvino.wallet.WalletConst;
import com.selvino.wallet.WalletException;
import com.teldedex.desktop.files.walletfile.WalletFile;
import com.teldedex.desktop.models.rates.RateCrypto;
import com.teldedex.desktop.tokens.BtcUnitConverter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

/**
 * <p>This class holds all the data and methods related to BTC addresses.</p>
 * <p><b>Note:</b> All the balances are represented in Satoshi (smallest unit of BTC).
 */
public class BtcAddress {

    private final Wallet wallet;
    private final WalletFile walletFile;

    private final int id;
    private final String address;
    private final String token;
    private final int tokenId;
    private final String pubKey;

    private String name;
    private String balance;
    private String usdBalance;
    private String numTx;

    private String txList;

    private final WalletConst.AddrMeta addrPrefix;

    /**
     * Initializes the address of an existing account with all the associated data
     *
     * @param   wallet
     *          {@link com.selvino.wallet Wallet} class to be used
     * @param   walletFile
     *          {@link WalletFile} class to be used
     * @param   acctId
     *          Parent account ID determined from the {@link WalletFile} class
     * @param   addrName
     *          User defined name for {@code address}
     * @param   prefix
     *          Address prefix
     * @exception WalletException
     */
    public BtcAddress(Wallet wallet, WalletFile walletFile, int acctId, String addrName, WalletConst.AddrMeta prefix) throws WalletException {
        this.wallet = wallet;
        this.walletFile = walletFile;

        this.id = acctId;
        this.name = addrName;
        this.addrPrefix = prefix;

        this.token = "BTC";
        // The first constructor expects acctId to already be present in the wallet. Nothing is
        // imported here.
        this.tokenId = wallet.getAccountToken(this.id);
        this.address = wallet.getAccount(this.id);
        this.pubKey = wallet.getPubKey(this.id);

        this.balance = "0";
        this.usdBalance = "0";

        this.numTx = "0";
    }

    public BtcAddress(Wallet wallet, WalletFile walletFile, int acctId, String acctName, String acctPedigree, WalletConst.AddrMeta prefix) throws WalletException {
        this.wallet = wallet;
        this.walletFile = walletFile;

        this.id = acctId;
        this.name = acctName;
        this.token = "BTC";
        this.addrPrefix = prefix;

        // The import must come before the token, address and public key are read, because those
        // reads look up this id in the wallet.
        this.wallet.importAccount(this.id, acctPedigree, this.addrPrefix);
        this.tokenId = wallet.getAccountToken(this.id);
        this.address = wallet.getAccount(this.id);
        this.pubKey = wallet.getPubKey(this.id);

        this.balance = "0";
        this.usdBalance = "0";

        this.numTx = "0";
    }

    /**
     *
     * @return ID (Integer) of the address
     */
    public int getID() {
        return this.id;
    }

    /**
     *
     * @return Token ID (Integer) of the account
     */
    public int getTokenId() {
        return this.tokenId;
    }

    /**
     *
     * @return Token code (String) of the address. i.e BTC
     */
    public String getToken() {
        return this.token;
    }

    /**
     *
     * @return Address (String)
     */
    public String getAddress() {
        return this.address;
    }

    /**
     *
     * @return Current balance
     */
    public String getBalance() {
        return this.balance;
    }

    /**
     *
     * @return Current USD balance
     */
    public String getUsdBalance() {
        return this.usdBalance;
    }

    /**
     *
     * @return Number of transactions that include the address
     */
    public String getNumTx() {
        return this.numTx;
    }

    /**
     *
     * @return User defined address name
     */
    public String getName() {
        return this.name;
    }

    /**
     *
     * @return Public key
     */
    public String getPubKey() {
        return this.pubKey;
    }

    public void setName(String name, boolean isAcctNameChanged) throws FileNotFoundException {
        this.name = name;
        // The new name is written to the wallet file at once, so this throws FileNotFoundException
        // when the file cannot be opened.
        walletFile.changeBtcAcctName(this.getID(), name, isAcctNameChanged);
    }

    /**
     * Sets the balance for the address
     *
     * @param   balance
     *          Balance as a string
     */
    public void setBalance(String balance) throws IOException {
        // Unlike BtcAccount, setting the balance here also recomputes the USD balance right away.
        this.balance = balance;
        setUsdBalance();
    }

    public void setUsdBalance() throws IOException {
        // This parse is outside the try, so a balance that is not an integer string throws
        // NumberFormatException to the caller. It does not fall back to "Syncing...".
        if ( new BigInteger(balance).equals(BigInteger.ZERO) ) {
            usdBalance = "0";
        } else {
            try {
                String btcRate = RateCrypto.getBTC();
                BigDecimal btc = BtcUnitConverter.convertUnit(String.valueOf(balance), "sat", "btc");
                BigDecimal usd = btc.multiply(new BigDecimal(btcRate));
                this.usdBalance = usd.setScale(2, RoundingMode.HALF_UP).toPlainString();
            } catch (Exception e) {
                usdBalance = "Syncing...";
            }
        }
    }

    /**
     * Set the total number of transactions that include the address
     * @param numTx
     * Number of transactions
     */
    public void setNumTx(String numTx) {
        this.numTx = numTx;
    }

    /**
     * Null until setTxList is called.
     */
    public String getTxList() { return this.txList; }

    public void setTxList(String txnList) { this.txList = txnList; }

    /**
     * Get the base64 encoded account data
     *
     * @return  String containing BASE64 encoded account data to be processed
     */
    public String export() throws WalletException {
        return wallet.exportAccount(this.id);
    }
}
