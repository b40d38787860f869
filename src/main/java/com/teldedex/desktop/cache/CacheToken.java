/*
 * App-wide static state: the current token string and the selected fiat currency, which defaults
 * to USD.
 */
package com.teldedex.desktop.cache;

import javafx.beans.property.SimpleStringProperty;

public class CacheToken {

    public static String CURRENT_TOKEN = "";

    public static SimpleStringProperty selectedFiat = new SimpleStringProperty("USD");

}
