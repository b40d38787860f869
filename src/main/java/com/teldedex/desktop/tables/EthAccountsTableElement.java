/*
 * Holds one row of an accounts table. Each shown column (name, address, USD value, balance and
 * nonce) lives in its own JavaFX string property that cells can bind to, while the row and account
 * ids stay plain ints. Setters write through those properties and the get methods read them back,
 * so a value set after construction is what both the table and callers see.
 */
package com.teldedex.desktop.tables;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class EthAccountsTableElement {

    private int rowId;
    /**
     * The account id is fixed at construction; only the row id can be reassigned, through
     * setRowId.
     */
    private final int acctId;
    private StringProperty name;
    private StringProperty address;
    private StringProperty balance;
    private StringProperty nonce;
    private StringProperty usd;

    /**
     * The usd argument comes before balance, unlike the field order, so callers must pass the USD
     * figure fifth and the balance sixth.
     */
    public EthAccountsTableElement(int rowId, int acctId, String name, String address, String usd, String balance, String nonce) {
        this.rowId = rowId;
        this.acctId = acctId;
        this.name = new SimpleStringProperty(name);
        this.address = new SimpleStringProperty(address);
        this.usd = new SimpleStringProperty(usd);
        this.balance = new SimpleStringProperty(balance);
        this.nonce = new SimpleStringProperty(nonce);
    }

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    public void setName(String name) {
        this.name.set(name);
    }

    public void setAddress(String address) {
        this.address.set(address);
    }

    public void setBalance(String balance) {
        this.balance.set(balance);
    }

    public void setUSD(String usd) {
        this.usd.set(usd);
    }

    public void setNonce(String nonce) {
        this.nonce.set(nonce);
    }

    public StringProperty nameProperty() {
        return name;
    }

    public StringProperty addressProperty() {
        return address;
    }

    public StringProperty balanceProperty() {
        return balance;
    }

    public StringProperty nonceProperty() {
        return nonce;
    }

    public StringProperty usdProperty() {
        return usd;
    }

    public int getRowId() {
        return this.rowId;
    }

    public int getAcctId() {
        return this.acctId;
    }

    public String getName() {
        return this.name.get();
    }

    public String getAddress() {
        return this.address.get();
    }

    public String getBalance() {
        return this.balance.get();
    }

    public String getNonce() {
        return this.nonce.get();
    }

    public String getUsd() {
        return this.usd.get();
    }
}
