package com.teldedex.desktop.models;

import com.selvino.wallet.Wallet;
import com.selvino.wallet.WalletConst;
import com.selvino.wallet.WalletException;
import com.teldedex.desktop.api.zazen.BtcService;
import com.teldedex.desktop.files.walletfile.WalletFile;
import com.teldedex.desktop.models.rates.RateCrypto;
import com.teldedex.desktop.tokens.BtcUnitConverter;
import com.teldedex.desktop.utils.Constants;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>This class holds all the data and methods related to BTC accounts.</p>
 * <p><b>Note:</b> All the balances are represented in Satoshi (smallest unit of BTC). 
 */
public class BtcAccounts {
    private static final Logger logger = LogManager.getLogger(BtcAccounts.class);

    private final Wallet wallet;
    private final WalletFile walletFile;

    private final HashMap<Integer, BtcAccount> accounts;
    private final WalletConst.AddrMeta addrPrefix;

    /**
     * Initialize account map
     *
     * @param   wallet
     *          {@link com.selvino.wallet Wallet} class to be used
     * @param   walletFile
     *          {@link WalletFile} class to be used
     * @param   network
     *          Network name; "testnet" selects the test network prefix
     */
    public BtcAccounts(Wallet wallet, WalletFile walletFile, String network) throws WalletException {
        logger.trace("Initializing BTC accounts...");

        this.accounts = new HashMap<>();
        this.wallet = wallet;
        this.walletFile = walletFile;

        // Any network name other than "testnet" (case ignored) uses the mainnet prefix.
        if (network.equalsIgnoreCase("testnet")) {
            addrPrefix = WalletConst.AddrMeta.BTC_BCY_TESTNET;
        } else {
            addrPrefix = WalletConst.AddrMeta.BTC_MAINNET;
        }
        logger.trace("Done initializing BTC accounts.");
    }

    /**
     * Recreates the account from the base64 encoded account data found in {@link WalletFile}
     *
     * @param   id
     *          Account ID which is used for importing
     *
     * @return  Address of the loaded account
     */
    public String loadAccount(int id) throws WalletException {
        logger.trace("Loading account " + id + "...");

        // The pedigree is read from the wallet file twice: once to build Pedigree and once as the
        // export data passed to the importing constructor.
        Pedigree pedigree = new Pedigree(this.walletFile.getAcctPedigree(id));
        BtcAccount acct = new BtcAccount(wallet, this.walletFile, this.walletFile.getAcctName(id), pedigree.getX(3),
                addrPrefix, id, this.walletFile.getAcctPedigree(id));
        this.accounts.put(id, acct);

        logger.trace("Done loading account " + id + ".");
        return acct.getAddress();
    }

    /**
     * Generate a new account and add the created account to {@code wallet}
     *
     * @param   name
     *          Desired name of the account
     *
     * @return  {@code BtcAccount} instance containing the account data
     *
     * @exception WalletException
     */
    public BtcAccount generateAccount(String name) throws IOException, WalletException {
        logger.trace("Generating account " + name + "...");

        // The index depends on how many accounts are in the map. Existing accounts must be loaded
        // first, or the new index repeats one already used. Example: with 2 accounts loaded, index
        // = -2147483648 + 2 = -2147483646.
        int index = Integer.MIN_VALUE + getNumAccts();  // Sets the starting index to Integer.MIN_VALUE
        BtcAccount account = new BtcAccount(this.wallet, this.walletFile, name, index, addrPrefix);

        int id = account.getId();
        // The account is in the map before the wallet file is written. If addBtcAcct throws
        // IOException, the map still holds it.
        this.accounts.put(id, account);

        // Updates the Wallet file with the newly created account
        walletFile.addBtcAcct(account.getId(), name, name, account.export(), account.getAddress());

        // Runs only after the wallet file holds the new account.
        BtcService.syncAddress(account.getAddress());

        logger.trace("Done generating account " + name + ".");
        return account;
    }

    public void setName(int id, String name) throws FileNotFoundException {
        // An unknown id gives null from the map, so this throws NullPointerException. The same
        // holds for getName and getBalance(int).
        this.accounts.get(id).setName(name);
        this.walletFile.changeBtcAcctName(id, name, true);
    }

    public int getNumAccts() {
        return this.accounts.size();
    }

    public String getName(int id) {
        return this.accounts.get(id).getName();
    }

    public String getToken(int id) {
        return "BTC";
    }

    public String getBalance(int id) throws IOException {
        return this.accounts.get(id).getBalance();
    }

    /**
     * Loops through all the accounts to get the total BTC balance
     * @return total BTC balance
     */
    public String getBalance() {
        // Each account balance must be a base-10 integer string, or new BigInteger throws.
        // Example: "150000000" + "50000000" = "200000000" sat.
        BigInteger totalBalance = BigInteger.ZERO;
        for (BtcAccount btcAccount : accounts.values()) {
            totalBalance = totalBalance.add(new BigInteger(btcAccount.getBalance()));
        }
        return totalBalance.toString();
    }


    /**
     * Loops through all the accounts to get the USD balance
     * @return USD BTC balance
     */
    public String getUSDBalance() {

        String totalBalance = getBalance();
        // Stays "Syncing..." when the rate equals Constants.RATE_ERROR_VALUE. A zero total returns
        // "0" without reading the rate.
        String totalUSDBalance = "Syncing...";
        if (totalBalance.equals("0")) {
            totalUSDBalance = "0";
        } else {
            String btcRate = RateCrypto.getBTC();
            if ( !btcRate.equals(Constants.RATE_ERROR_VALUE) ) {
                BigDecimal btc = BtcUnitConverter.convertUnit(totalBalance, "sat", "btc");
                BigDecimal usd = btc.multiply(new BigDecimal(btcRate));
                totalUSDBalance = usd.setScale(2, RoundingMode.HALF_UP).toPlainString();
            }
        }
        return totalUSDBalance;
    }

    public BtcAccount getAccount(int id) {
        return this.accounts.get(id);
    }

    public ArrayList<BtcAccount> getAccounts() {
        // Returns a copy, in HashMap order. getAccountsMapped returns the live map instead.
        return new ArrayList<>(this.accounts.values());
    }

    public HashMap<Integer, BtcAccount> getAccountsMapped() {
        return this.accounts;
    }

}
