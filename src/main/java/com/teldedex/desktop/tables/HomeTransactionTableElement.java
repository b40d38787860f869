/*
 * Fixed row for the home transactions table. Date, address, token, amount and hash are each stored
 * as a plain string and as a JavaFX property that column cell factories read. The plain getters
 * always return the constructor values, since the strings are final and nothing in the class
 * writes to the properties. A property changed from outside updates the cell but not the getter.
 */
package com.teldedex.desktop.tables;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class HomeTransactionTableElement {

    private final String token;
    private final String date;
    private final String address;
    private final String amount;
    private final String hash;

    private final StringProperty tokenProperty;
    private final StringProperty dateProperty;
    private final StringProperty addressProperty;
    private final StringProperty amountProperty;
    private final StringProperty hashProperty;


    /**
     * Arguments come as date, address, token, amount, hash; in HomeTransactionTable the token is
     * "BTC" or "ETH" and the amount already carries its sign.
     */
    public HomeTransactionTableElement(String date, String address, String token, String amount, String hash) {
        this.date = date;
        this.dateProperty = new SimpleStringProperty(date);
        this.address = address;
        this.addressProperty = new SimpleStringProperty(address);
        this.token = token;
        this.tokenProperty = new SimpleStringProperty(token);
        this.amount = amount;
        this.amountProperty = new SimpleStringProperty(amount);
        this.hash = hash;
        this.hashProperty = new SimpleStringProperty(hash);
    }

    public String getToken() { return this.token; }
    public String getDate() {
        return this.date;
    }
    public String getAddress() {
        return this.address;
    }
    public String getAmount() {
        return this.amount;
    }
    public String getHash() { return this.hash; }

    public StringProperty getTokenProperty() {
        return tokenProperty;
    }
    public StringProperty getDateProperty() {
        return dateProperty;
    }
    public StringProperty getAddressProperty() {
        return addressProperty;
    }
    public StringProperty getAmountProperty() {
        return amountProperty;
    }
    public StringProperty getHashProperty() { return this.hashProperty; }

}
