package com.teldedex.desktop.models;

import com.selvino.wallet.Wallet;
import com.selvino.wallet.WalletConst;
import com.selvino.wallet.WalletException;
import com.teldedex.desktop.files.walletfile.WalletFile;
import com.teldedex.desktop.models.rates.RateCrypto;
import com.teldedex.desktop.tokens.BtcUnitConverter;
import com.teldedex.desktop.utils.Constants;

import java.io.FileNotFoundException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

/**
 * <p>This class holds all the data and methods related to a BTC account.</p>
 * <p><b>Note:</b> All the balances are represented in Satoshi (smallest unit of BTC).
 */
public class BtcAccount {

    private final Wallet wallet;
    private final WalletFile walletFile;

    private final int id;
    private final String address;
    private final String token;

    private final Pedigree pedigree;

    private String name;
    private String balance; // balance in Satoshi i.e 10^(-8) BTC
    private String usdBalance;
    private String numTx;

    private final int accountIndex;
    private final WalletConst.AddrMeta addrPrefix;

    private final BtcTransactions btcTransactions;

    private String pubKey;

    /**
     * Generates a new account and initializes with all the associated data
     *
     * @param   wallet
     *          {@link com.selvino.wallet Wallet} class to be used
     * @param   walletFile
     *          {@link WalletFile} class to be used
     * @param   name
     *          Account name
     * @param   index
     *          Account index
     * @param   prefix
     *          Account prefix
     */
    public BtcAccount(Wallet wallet, WalletFile walletFile, String name, int index, WalletConst.AddrMeta prefix) throws WalletException {
        // The second constructor sets balance, USD balance and transaction count to "0", and they
        // stay that way until the setters run.
        this.wallet = wallet;
        this.walletFile = walletFile;
        this.name = name;
        this.token = "BTC";
        this.accountIndex = index;
        this.addrPrefix = prefix;

        // Constrain the generation to this account index, then release the constraints again
        this.wallet.removeConstraint(3);
        this.wallet.addConstraint(this.accountIndex, 3);
        this.wallet.addConstraint(0, 4);

        this.id = this.wallet.generateAccount(5, this.addrPrefix);
        this.address = this.wallet.getAccount(this.id);
        this.wallet.removeConstraint(3);
        this.wallet.removeConstraint(4);

        // The export of the new account is read back here, so Pedigree always matches what the
        // wallet holds for this id.
        this.pedigree = new Pedigree(this.wallet.exportAccount(this.id));
        this.btcTransactions = new BtcTransactions(this.address);

        this.balance = "0";
        this.usdBalance = "0";

        this.numTx = "0";
    }

    /**
     * Generates account from the importing data.
     *
     * @param   wallet
     *          {@link com.selvino.wallet Wallet} class to be used
     * @param   walletFile
     *          {@link WalletFile} class to be used
     * @param   name
     *          Account name
     * @param   index
     *          Account index
     * @param   prefix
     *          Account address prefix
     * @param   id
     *          Account ID determined from the {@link WalletFile} class
     * @param   exportData
     *          Exported account data to import
     * @throws WalletException
     */
    public BtcAccount(Wallet wallet, WalletFile walletFile, String name, int index, WalletConst.AddrMeta prefix, int id, String exportData) throws WalletException {
        this.wallet = wallet;
        this.walletFile = walletFile;
        this.name = name;

        this.token = "BTC";
        this.accountIndex = index;
        this.id = id;
        this.addrPrefix = prefix;

        // The account is imported into the wallet before anything else. The address is taken from
        // the wallet file entry for the same id, not from the wallet.
        this.wallet.importAccount(this.id, exportData, this.addrPrefix);
        this.address = this.walletFile.getAcctAddress(this.id);
        this.pedigree = new Pedigree(exportData);
        this.btcTransactions = new BtcTransactions(this.address);

        this.balance = "0";
        this.usdBalance = "0";
        this.numTx = "0";
    }

    public String getToken() {
        return this.token;
    }

    public String getBalance() {
        return this.balance;
    }
    public String getUsdBalance() {
        return this.usdBalance;
    }

    public String getAddress() {
        return this.address;
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public Pedigree getPedigree() {
        return this.pedigree;
    }

    public void setName(String name) throws FileNotFoundException {
        this.name = name;
    }

    /**
     * Stores the balance as a base-10 satoshi string. The USD balance is not updated here, so call
     * setUsdBalance afterwards.
     */
    public void setBalance(BigInteger amount) {
        this.balance = amount.toString(10);
    }

    public void setUsdBalance() {
        // Zero is found by exact string compare. This works because setBalance writes
        // BigInteger.toString, which gives exactly "0" for zero.
        if (this.balance.equals("0")) {
            this.usdBalance = "0";
        } else {
            String btcRate = RateCrypto.getBTC();
            if ( btcRate.equals(Constants.RATE_ERROR_VALUE) ) {
                this.usdBalance = "Syncing...";
            } else {
                // Example: a balance of "150000000" sat is 1.5 BTC. At a rate of "20000.333" that
                // is 30000.4995, which rounds HALF_UP to "30000.50". A rate that is not a number
                // throws NumberFormatException here.
                BigDecimal btc = BtcUnitConverter.convertUnit(this.balance, "sat", "btc");
                BigDecimal usd = btc.multiply(new BigDecimal(btcRate));
                this.usdBalance = usd.setScale(2, RoundingMode.HALF_UP).toPlainString();
            }
        }
    }
    /**
     * The given USD text is ignored while the satoshi balance is zero.
     */
    public void setUsdBalance(String usd) {
        if (this.balance.equals("0")) {
            this.usdBalance = "0";
        } else {
            this.usdBalance = usd;
        }

    }

    public String getNumTx() {
        return this.numTx;
    }

    public void setNumTx(String numTx) {
        this.numTx = numTx;
    }

    /**
     * Get the base64 encoded account data
     *
     * @return  String containing BASE64 encoded account data to be processed
     */
    public String export() throws WalletException {
        return wallet.exportAccount(this.id);
    }

    public BtcTransactions getBtcTransactions() {
        return this.btcTransactions;
    }

    public WalletConst.AddrMeta getAddrPrefix() { return this.addrPrefix; }

}
