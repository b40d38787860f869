/*
 * Models one Ethereum account kept in a Wallet. Each constructor either generates a new account or
 * imports an exported string. It then takes the address, parses a Pedigree from the export, and
 * creates an empty EthTransactions store and an Erc20Account for that address. Balance, USD
 * balance and transaction count start as "0" and are filled in later through the setters.
 * setUsdBalance converts the wei balance to ETH and multiplies it by the RateCrypto ETH rate, and
 * export reads the account back from the wallet so it can be saved.
 */
package com.teldedex.desktop.models;

import com.selvino.wallet.Wallet;
import com.selvino.wallet.WalletConst;
import com.selvino.wallet.WalletException;
import com.teldedex.desktop.models.rates.RateCrypto;
import com.teldedex.desktop.tokens.EthUnitConverter;
import com.teldedex.desktop.tokens.Tokens;
import com.teldedex.desktop.utils.Constants;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;

public class EthAccount {
    private final int id;
    private final int tokenId;
    private final String token;
    private String name;
    private final String address;

    /**
     * Holds whatever string setNumTx last supplied; EthAccounts.getNonce returns it as the account
     * nonce.
     */
    private String numTx;

    // Balance in wei
    private String balance;
    // USD Balance in Dollars
    private String usdBalance;

    private final Wallet wallet;

    private final Pedigree pedigree;

    private final EthTransactions ethTransactions;

    /**
     * Public so EthAccounts can read the per-token balance maps directly; it is bound to the same
     * address as this account.
     */
    public final Erc20Account erc20;

    /**
     * Creates a brand-new account. The id from generateAccount must exist before getAccount and
     * exportAccount can use it, so the order of these steps matters. tokenId is whatever the
     * caller passes; EthAccounts passes wallet.getToken().
     */
    public EthAccount(Wallet acctWallet, String acctName, int acctTokenId) throws WalletException {
        this.wallet = acctWallet;
        this.name = acctName;
        this.tokenId = acctTokenId;
        this.token = "ETH";
        this.id = wallet.generateAccount(Tokens.ETH_ACC_ADDR_LEVEL, WalletConst.AddrMeta.ETH_DEFAULT);
        this.address = wallet.getAccount(this.id);
        this.balance = "0";
        this.usdBalance ="0";
        this.numTx = "0";
        this.pedigree = new Pedigree(wallet.exportAccount(this.id));
        this.ethTransactions = new EthTransactions(this.address);
        this.erc20 = new Erc20Account(this.address);
    }

    /**
     * Restores a saved account. The address is taken as stored rather than read back from the
     * wallet, and the Pedigree parses the exported string exactly as given.
     */
    public EthAccount(Wallet acctWallet, int acctId, String acctName, String acctAddress, String exported) throws WalletException {
        this.wallet = acctWallet;
        this.id = acctId;
        this.name = acctName;
        this.token = "ETH";
        this.wallet.importAccount(this.id, exported, WalletConst.AddrMeta.ETH_DEFAULT);
        this.tokenId = WalletConst.Token.ETH.getId();
        this.address = acctAddress;
        this.balance = "0";
        this.usdBalance ="0";
        this.numTx = "0";
        this.pedigree = new Pedigree(exported);
        this.ethTransactions = new EthTransactions(this.address);
        this.erc20 = new Erc20Account(this.address);
    }

    /**
     * Imports an account and then reads both its address and a fresh export back from the wallet,
     * so the Pedigree is built from the wallet's export rather than from the input string.
     */
    public EthAccount(Wallet acctWallet, int acctId, String acctName, String exported) throws WalletException {
        this.wallet = acctWallet;
        this.id = acctId;
        this.name = acctName;
        this.token = "ETH";
        this.wallet.importAccount(this.id, exported, WalletConst.AddrMeta.ETH_DEFAULT);
        this.tokenId = WalletConst.Token.ETH.getId();
        this.address = this.wallet.getAccount(this.id);
        this.balance = "0";
        this.usdBalance ="0";
        this.numTx = "0";
        this.pedigree = new Pedigree(this.wallet.exportAccount(this.id));
        this.ethTransactions = new EthTransactions(this.address);
        this.erc20 = new Erc20Account(this.address);
    }

    public int getID() {
        return this.id;
    }

    public int getTokenId() {
        return this.tokenId;
    }

    public String getToken() {
        return this.token;
    }

    public String getAddress() {
        return this.address;
    }

    public String getBalance(){
        return this.balance;
    }

    public String getUsdBalance(){
        return this.usdBalance;
    }

    public String getNumTx(){
        return this.numTx;
    }

    public String getName()  {
        return this.name;
    }

    public Pedigree getPedigree() {
        return this.pedigree;
    }

    public void setName(String newName) {
        this.name = newName;
    }

    /**
     * Only stores the value, although it declares IOException. The value must be a base-10 integer
     * in wei, because EthAccounts.getBalance parses it with BigInteger.
     */
    public void setBalance(String newBalance) throws IOException {
        this.balance = newBalance;
    }

    /**
     * The zero test is a plain string comparison, so only exactly "0" skips the rate lookup.
     * Example: balance "1500000000000000000" wei is 1.5 ETH; with rate "2000" the result is
     * "3000.00". If the rate lookup reports an error, the result is "Syncing...".
     */
    public void setUsdBalance() {
        if (this.balance.equals("0")) {
            this.usdBalance = "0";
        } else {
            String ethRate = RateCrypto.getETH();
            if (ethRate.equals(Constants.RATE_ERROR_VALUE)) {
                this.usdBalance = "Syncing...";
            } else {
                // Calculate USD Balance
                BigDecimal eth = EthUnitConverter.convertUnit(this.balance, "wei", "eth");
                BigDecimal usd = eth.multiply(new BigDecimal(ethRate));
                // Rounds half up to cents; toPlainString keeps large or small values out of
                // exponent notation.
                this.usdBalance = usd.setScale(2, RoundingMode.HALF_UP).toPlainString();
            }
        }
    }

    /**
     * Takes a USD value computed elsewhere, but a balance of "0" still forces "0", so setBalance
     * should run first.
     */
    public void setUsdBalance(String usd) {
        if (this.balance.equals("0")) {
            this.usdBalance = "0";
        } else {
            this.usdBalance = usd;
        }
    }

    public void setNumTx(String newNumTx) {
        this.numTx = newNumTx;
    }

    /**
     * The result is what WalletFile.addAcct stores and what the import constructors accept.
     * Pedigree.getBytes needs an even-length string, which the padding below supplies for the
     * 87-character case.
     */
    public String export() throws WalletException {
        String exported = this.wallet.exportAccount(this.id);
        // Restore the leading zero dropped from an odd-length export
        if (exported.length() == 87) {
            exported = "0".concat(exported);
        }
        return exported;
    }

    public EthTransactions getEthTransactions(){
        return this.ethTransactions;
    }

}
