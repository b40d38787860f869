/*
 * One row of the transaction table. It holds the date, type, hash and amount as plain strings,
 * each paired with a JavaFX StringProperty that the table columns bind to. Only the amount can
 * change after construction, and setAmount keeps the plain field and its property equal.
 */
package com.teldedex.desktop.tables;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class TransactionTableElement {

    private final String hash;
    private final String date;
    private final String type;
    /**
     * The only mutable value. It is kept equal to amountProperty's value by setAmount.
     */
    private String amount;

    private final StringProperty hashProperty;
    private final StringProperty dateProperty;
    private final StringProperty typeProperty;
    private StringProperty amountProperty;

    public TransactionTableElement(
            String date,
            String type,
            String hash,
            String amount) {

        this.date = date;
        this.dateProperty = new SimpleStringProperty(date);

        this.type = type;
        this.typeProperty = new SimpleStringProperty(type);

        this.hash = hash;
        this.hashProperty = new SimpleStringProperty(hash);

        this.amount = amount;
        this.amountProperty = new SimpleStringProperty(amount);

    }

    public String getHash() {
        return hash;
    }

    public String getDate() {
        return date;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns the plain field, which matches the property as long as all changes go through
     * setAmount.
     */
    public String getAmount() {
        return amount;
    }

    /**
     * This sets the value of the existing property object. Cells that already fetched
     * the property show the new amount.
     */
    public void setAmount(String amount) {
        this.amount = amount;
        this.amountProperty.set(amount);
    }

    public StringProperty getHashProperty() {
        return hashProperty;
    }

    public StringProperty getDateProperty() {
        return dateProperty;
    }

    public StringProperty getTypeProperty() {
        return typeProperty;
    }

    /**
     * Returns the same instance on every call, so a cell bound to it sees each later setAmount.
     */
    public StringProperty getAmountProperty() {
        return amountProperty;
    }

}
