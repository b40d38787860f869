/*
 * Keeps the Ethereum accounts of one wallet in a map keyed by wallet account id, and writes each
 * generate, import and rename through to the WalletFile. The constructor switches both the wallet
 * and CacheToken.CURRENT_TOKEN to ETH. Accounts enter through loadAccount (from the saved file) or
 * through generateAccount and importAccount, which also save the account and register its address
 * with EthService. The aggregate getters sum per-account values: ETH in wei as BigInteger and
 * ERC20 amounts as BigDecimal. Totals are converted to USD with RateCrypto rates. setErc20Balances
 * must run before the total ERC20 maps are read.
 */
package com.teldedex.desktop.models;

import com.selvino.wallet.Wallet;
import com.selvino.wallet.WalletConst;
import com.selvino.wallet.WalletException;
import com.teldedex.desktop.api.zazen.ERC20Service;
import com.teldedex.desktop.api.zazen.EthService;
import com.teldedex.desktop.cache.CacheToken;
import com.teldedex.desktop.files.walletfile.WalletFile;
import com.teldedex.desktop.models.rates.RateCrypto;
import com.teldedex.desktop.tokens.EthUnitConverter;
import com.teldedex.desktop.utils.Constants;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;

public class EthAccounts {

    private final WalletFile walletFile;
    private final Wallet wallet;

    /**
     * Counted separately from the map size: every successful load, generate or import adds one,
     * even when the new id replaced an existing map entry.
     */
    private int numAccts = 0;
    private final HashMap<Integer, EthAccount> ethAccounts = new HashMap<>();

    /**
     * Totals keyed by token symbol; they hold nothing until setErc20Balances fills them.
     */
    HashMap<String, BigDecimal> totalBalanceErc20 = new HashMap<>();
    HashMap<String, BigDecimal> totalBalanceUsdErc20 = new HashMap<>();

    public EthAccounts(Wallet w, WalletFile f) throws InterruptedException, IOException, WalletException {
        this.wallet = w;
        this.wallet.setToken(WalletConst.Token.ETH);
        CacheToken.CURRENT_TOKEN = "ETH";
        this.walletFile = f;
    }


    /**
     * Rebuilds an account from the name, address and export saved in the file. Nothing is written
     * back and no sync is requested.
     */
    public String loadAccount(int acctId) throws WalletException {
        this.numAccts++;
        EthAccount ethAccount = new EthAccount(wallet, acctId, this.walletFile.getAcctName(acctId), this.walletFile.getAcctAddress(acctId), this.walletFile.getAcctPedigree(acctId));
        this.ethAccounts.put(ethAccount.getID(), ethAccount);
        return ethAccount.getAddress();
    }

    /**
     * Order matters: the account is put in the map, saved with its padded export, then registered
     * for syncing. If addAcct throws, the account is already in the map but has not been synced or
     * counted.
     */
    public EthAccount generateAccount(String name) throws IOException, WalletException {
        int tokenId = this.wallet.getToken();
        EthAccount ethAccount = new EthAccount(this.wallet, name, tokenId);
        this.ethAccounts.put(ethAccount.getID(), ethAccount);
        this.walletFile.addAcct(ethAccount.getID(), name, ethAccount.export(), ethAccount.getAddress());
        EthService.syncAddress(ethAccount.getAddress());
        this.numAccts++;
        return ethAccount;
    }

    /**
     * The wallet's account count (ETH and BTC) is used as the new id, so ids must run from 0
     * without gaps. An existing account with the same id would be replaced in the map.
     */
    public EthAccount importAccount(String name, String exported) throws IOException, InterruptedException, WalletException {
        EthAccount ethAccount = new EthAccount(this.wallet, this.wallet.getNumAccounts(), name, exported);
        this.ethAccounts.put(ethAccount.getID(), ethAccount);
        this.walletFile.addAcct(ethAccount.getID(), name, ethAccount.export(), ethAccount.getAddress());
        EthService.syncAddress(ethAccount.getAddress());
        this.numAccts++;
        return ethAccount;
    }


    /**
     * An unknown id makes get return null, so this method and the single-account getters below
     * throw NullPointerException.
     */
    public void setName(int id, String name) throws FileNotFoundException {
        this.ethAccounts.get(id).setName(name);
        this.walletFile.changeAcctName(this.ethAccounts.get(id).getID(), name);

    }

    public int getNumAccts() {
        return this.numAccts;
    }

    public int getId(int id) {
        return this.ethAccounts.get(id).getID();
    }

    public String getName(int id) {
        return this.ethAccounts.get(id).getName();
    }

    public String getToken(int id) {
        return this.ethAccounts.get(id).getToken();
    }

    public String getAddress(int id) {
        return this.ethAccounts.get(id).getAddress();
    }

    public String getBalance(int id) {
        return this.ethAccounts.get(id).getBalance();
    }

    /**
     * Sums the wei strings exactly, for example "1000" + "2500" gives "3500". With no accounts the
     * result is "0". A non-integer balance string throws NumberFormatException.
     */
    public String getBalance() {
        BigInteger totalBalance = BigInteger.ZERO;
        for (EthAccount ethAccount : this.ethAccounts.values()) {
            totalBalance = totalBalance.add(new BigInteger(ethAccount.getBalance()));
        }
        return totalBalance.toString();
    }

    /**
     * Resets every token in ERC20Service.getTokenList to zero, then adds each account's values.
     * merge inserts any token that is not in that list using the account's value.
     */
    public void setErc20Balances() {
        // Initialize balances
        for (String token : ERC20Service.getTokenList()) {
            this.totalBalanceErc20.put(token, BigDecimal.ZERO);
            this.totalBalanceUsdErc20.put(token, BigDecimal.ZERO);
        }

        // Add balances for each ERC20 token
        for (EthAccount ethAccount : this.ethAccounts.values()) {
            ethAccount.erc20.getBalanceMap().forEach((k, v) -> {
                BigDecimal decimal = this.totalBalanceErc20.merge(k, v, BigDecimal::add);
            });

            ethAccount.erc20.getBalanceUsdMap().forEach((k, v) -> {
                BigDecimal decimal = this.totalBalanceUsdErc20.merge(k, v, BigDecimal::add);
            });
        }
    }

    public HashMap<String, BigDecimal> getTotalBalanceErc20() {
        return this.totalBalanceErc20;
    }
    public HashMap<String, BigDecimal> getUSDBalanceErc20() {
        return this.totalBalanceUsdErc20;
    }

    /**
     * "Syncing..." stays as the result when the ETH rate lookup fails. Rounding matches
     * EthAccount.setUsdBalance, for example 2.5 ETH at a rate of "1800.333" gives "4500.83".
     */
    public String getUSDBalance(){
        String totalBalance = this.getBalance();
        String totalUSDBalance = "Syncing...";
        if(totalBalance.equals("0")) {
            totalUSDBalance = "0";
        } else {
            String ethRate = RateCrypto.getETH();
            if(!ethRate.equals(Constants.RATE_ERROR_VALUE)) {
                // Calculate USD Balance
                BigDecimal eth = EthUnitConverter.convertUnit(totalBalance, "wei", "eth");
                BigDecimal usd = eth.multiply(new BigDecimal(ethRate));
                totalUSDBalance = usd.setScale(2, RoundingMode.HALF_UP).toPlainString();
            }
        }

        return totalUSDBalance;
    }


    /**
     * Only asks ERC20Service to sync each address; the balances held here change only when the
     * per-account maps are updated.
     */
    public void syncErc20Accounts() {
        for (EthAccount ethAccount : this.ethAccounts.values()) {
            ERC20Service.syncAccount(ethAccount.getAddress());
        }
    }

    /**
     * Each account's token balance must parse as a BigDecimal. With no accounts the result is "0".
     */
    public String getErc20Balance(String token) {
        BigDecimal totalBalance = BigDecimal.ZERO;


        for (EthAccount ethAccount : this.ethAccounts.values()) {
            totalBalance = totalBalance.add(new BigDecimal(ethAccount.erc20.getBalance(token)));
        }
        return totalBalance.toPlainString();
    }


    /**
     * The rate is looked up by CacheToken.CURRENT_TOKEN. Unlike the ETH total, the product is not
     * rounded. A failed lookup gives "Not Available".
     */
    public String getErc20UsdBalance(String token) {
        String totalBalance = this.getErc20Balance(token);
        String totalUSDBalance;
        if(totalBalance.equals("0")) {
            totalUSDBalance = "0";
        } else {
            String rate = RateCrypto.getToken(CacheToken.CURRENT_TOKEN);
            if(!rate.equals(Constants.RATE_ERROR_VALUE)) {
                // Calculate USD Balance
                totalUSDBalance = new BigDecimal(totalBalance).multiply(new BigDecimal(rate)).toPlainString();
            } else {
                totalUSDBalance = "Not Available";
            }
        }
        return totalUSDBalance;
    }

    public String getNonce(int id) {
        return this.ethAccounts.get(id).getNumTx();
    }

    public EthAccount getAccount(int id) {
        return this.ethAccounts.get(id);
    }

    /**
     * Returns a new list, so reordering it does not touch the map.
     */
    public ArrayList<EthAccount> getAccounts(){
        return new ArrayList<>(this.ethAccounts.values());
    }

    /**
     * Returns the live internal map; changes made through it change this collection.
     */
    public HashMap<Integer, EthAccount> getAccountsMapped() {
        return this.ethAccounts;
    }


}
