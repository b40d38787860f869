/*
 * Holds the token balances of one address, fetched once from ERC20Service during construction,
 * together with USD values. balances keeps the service's "data" object, whose "balances" member
 * maps tokens to amounts. load then adds a "usd" member built from RateCrypto rates. tokens is the
 * key list of "balances" captured at load time. The single-token getters return "0" when a token
 * or member is absent.
 */
package com.teldedex.desktop.models;

import com.google.gson.JsonObject;
import com.teldedex.desktop.api.zazen.ERC20Service;
import com.teldedex.desktop.models.rates.RateCrypto;
import com.teldedex.desktop.utils.Constants;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * <p>This class holds all the data and methods related to ERC20 accounts.</p>
 */
public class Erc20Account {

    private final String address;
    private JsonObject balances;
    private ArrayList<String> tokens;

    private final Erc20Transactions erc20Transactions;

    /**
     * Generates a new account and initializes with all the associated data
     *
     * @param   address
     *          Address of the erc20 account
     */
    public Erc20Account(String address) {
        this.address = address;
        this.erc20Transactions = new Erc20Transactions(this.address);
        load();
    }

    private void load() {
        JsonObject response = ERC20Service.getAllBalances(this.address);
        // The response must carry a boolean "status". When it is false, balances stays empty, but
        // setUsdBalance still adds an empty "usd" member afterwards.
        if (response.get("status").getAsBoolean()) {
            this.balances = response.get("data").getAsJsonObject();
            // The token list is fixed at this point; setBalance with a new token does not extend
            // it.
            this.tokens = new ArrayList<>(response.get("data").getAsJsonObject()
                                                  .get("balances").getAsJsonObject().keySet());

        } else {
            this.balances = new JsonObject();
            this.tokens = new ArrayList<>();
        }
        // This must run after balances and tokens are set, because it reads both.
        setUsdBalance();
    }

    private void setUsdBalance() {
        JsonObject usdBalances = new JsonObject();

        JsonObject allBalances = getAllBalance();
        for (String token : this.tokens) {
            String rate = RateCrypto.getToken(token);

            if ( !rate.equals(Constants.RATE_ERROR_VALUE) ) {
                // The amount is used exactly as stored, with no unit conversion or rounding. For
                // example, 2.5 at a rate of 1.20 gives "3.000".
                BigDecimal value = allBalances.get(token).getAsBigDecimal();
                BigDecimal usdValue = value.multiply(new BigDecimal(rate));

                usdBalances.addProperty(token, usdValue.toPlainString());
            } else {
                // "NA" marks a token whose rate could not be fetched. getBalanceUsdMap later maps
                // it to zero.
                usdBalances.addProperty(token, "NA");
            }
        }
        // JsonObject.add replaces any earlier "usd" member.
        this.balances.add("usd", usdBalances);
    }

    /**
     * Get the  converted balance value as a {@code String}
     *
     * @return  String containing converted balance value
     */
    public String getBalance(String token) {
        // The token must exist under "balances"; otherwise "0" is returned.
        if (this.balances.has("balances") && this.balances.get("balances").getAsJsonObject().has(token)) {
            return this.balances.get("balances").getAsJsonObject().get(token).getAsString();
        }
        return "0";
    }

    public String getUsdBalance(String token) {
        if (this.balances.has("usd") && this.balances.get("usd").getAsJsonObject().has(token)) {
            return this.balances.get("usd").getAsJsonObject().get(token).getAsString();
        }
        return "0";
    }

    public JsonObject getAllBalance() {
        // An empty object is returned when the fetch failed, so the callers' loops simply do
        // nothing.
        if (!this.balances.has("balances")) {
            return new JsonObject();
        }

        return this.balances.get("balances").getAsJsonObject();
    }

    public JsonObject getAllUsdBalance() {
        // This relies on load having added "usd", which setUsdBalance always does.
        return this.balances.get("usd").getAsJsonObject();
    }

    public void setBalance(String token, String balance) {
        this.balances.get("balances").getAsJsonObject().addProperty(token, balance);
    }

    public void setUsdBalance(String token, String balance) {
        this.balances.get("usd").getAsJsonObject().addProperty(token, balance);
    }

    public Erc20Transactions getErc20Transactions() {
        return this.erc20Transactions;
    }

    public HashMap<String, BigDecimal> getBalanceMap() {
        HashMap<String, BigDecimal> result = new HashMap<>();
        JsonObject allBalance = getAllBalance();
        for (String token: allBalance.keySet()) {
            if (allBalance.has(token)) {
                // Each value is parsed as BigDecimal, so a non-numeric balance string throws here.
                result.put(token, allBalance.get(token).getAsBigDecimal());
            } else {
                result.put(token, BigDecimal.ZERO);
            }
        }
        return result;
    }

    public HashMap<String, BigDecimal> getBalanceUsdMap() {

        HashMap<String, BigDecimal> result = new HashMap<>();
        JsonObject usdBalances = getAllUsdBalance();
        for (String token: usdBalances.keySet()) {
            // "NA" entries become zero, so callers can add the values without checking.
            if ( !usdBalances.get(token).getAsString().equals("NA") ) {
                result.put(token, usdBalances.get(token).getAsBigDecimal());
            } else {
                result.put(token, BigDecimal.ZERO);
            }
        }
        return result;
    }
}
