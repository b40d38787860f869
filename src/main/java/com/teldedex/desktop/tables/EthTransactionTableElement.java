/*
 * Fixed row for the Ethereum transactions table. Each of hash, date, type and value is kept twice:
 * once as a plain string and once as a JavaFX property that the column cell factories read.
 */
package com.teldedex.desktop.tables;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class EthTransactionTableElement {
    private final String hash;
    private final String date;
    private final String type;
    private final String value;

    /**
     * The properties start as copies of the strings; setting a property later changes what the
     * cell shows but not what the plain getters return.
     */
    private final StringProperty hashProperty;
    private final StringProperty dateProperty;
    private final StringProperty typeProperty;
    private final StringProperty valueProperty;


    /**
     * Arguments come as date, type, hash, value.
     */
    public EthTransactionTableElement(String date, String type, String hash, String value) {
        this.hash = hash;
        this.hashProperty = new SimpleStringProperty(hash);
        this.date = date;
        this.dateProperty = new SimpleStringProperty(date);
        this.type = type;
        this.typeProperty = new SimpleStringProperty(type);
        this.value = value;
        this.valueProperty = new SimpleStringProperty(value);
    }

    public String getHash() { return this.hash; }
    public String getDate() {
        return this.date;
    }
    public String getType() {
        return this.type;
    }
    public String getValue() {
        return this.value;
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
    public StringProperty getValueProperty() {
        return valueProperty;
    }
}
