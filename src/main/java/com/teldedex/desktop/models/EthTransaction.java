/*
 * Turns one transaction record, given as a Gson JsonObject, into display values once, at
 * construction. The record must have from, to, timeStamp, hash, blockNumber, value, gas and
 * gasPrice, and may have tokenDecimal. Direction is judged against the owner address. The getters
 * only return the parsed fields; EthTransactions creates one instance per transaction hash.
 */
package com.teldedex.desktop.models;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.time.Instant;

public class EthTransaction {

    // Owner address
    private final String  address;

    // JsonObject containing transaction data
    private final JsonObject  transaction;

    // transaction hash
    private String  hash;

    // date
    private String  date;

    // Sent or Received TX
    private String  type;

    // Amount
    private BigInteger amount = BigInteger.ZERO;
    /**
     * Set only when tokenDecimal is present; otherwise it stays null.
     */
    private BigDecimal tokenValueConverted;

    // Block Height
    private String  blockHeight;

    // Transaction Fees
    private BigInteger fees;

    // Transaction Gas
    private BigInteger gas;

    // Transaction Gas Price
    private BigInteger gasPrice;

    // From Address
    private String from;

    // To Address
    private String to;

    // Erc20 Token decimal
    private int tokenDecimal;

    /**
     * tokenDecimal is reset to 0 before parse because parse only overwrites it when the field
     * exists. A missing required field makes JsonObject.get return null, which throws
     * NullPointerException.
     */
    public EthTransaction(String ownerAddress, JsonObject transactionJson){
        this.address = ownerAddress;
        this.transaction = transactionJson;
        this.tokenDecimal = 0;
        this.parse();
    }

    private void parse(){
        // replace strips every "0x" in the string, not only a prefix.
        this.from = this.transaction.get("from").getAsString().replace("0x", "");
        this.to = this.transaction.get("to").getAsString().replace("0x", "");

        // The comparison ignores case, so mixed-case addresses still match. A transfer to oneself
        // is labelled "Sent".
        if (this.address.replace("0x", "").equalsIgnoreCase(this.from)){
            this.type = "Sent";
        } else {
            this.type = "Received";
        }

        // Gives the UTC time with the 'T' turned into a space and the 'Z' dropped; an epoch-second
        // input never carries a fraction.
        this.date = Instant.ofEpochSecond(this.transaction.get("timeStamp").getAsLong()).toString().replace("T", " ").replace("Z", "");
        this.hash = this.transaction.get("hash").getAsString();
        this.blockHeight = this.transaction.get("blockNumber").getAsString();

        // Amount values
        this.amount = this.transaction.get("value").getAsBigInteger();
        if (this.transaction.has("tokenDecimal")) {
            this.tokenDecimal = this.transaction.get("tokenDecimal").getAsInt();
            // Divides with scale equal to tokenDecimal, rounds down, then strips trailing zeros.
            // Example: value 1234500 with tokenDecimal 6 gives 1.2345.
            this.tokenValueConverted = new BigDecimal(this.amount).divide(new BigDecimal("10").pow(this.tokenDecimal), this.tokenDecimal, RoundingMode.DOWN).stripTrailingZeros();
        }

        // Transaction Fees
        this.gas = this.transaction.get("gas").getAsBigInteger();
        this.gasPrice = this.transaction.get("gasPrice").getAsBigInteger();
        // Example: gas 21000 times gasPrice 20000000000 gives a fee of 420000000000000.
        this.fees = gas.multiply(gasPrice);

    }

    public String getAddress(){
        return this.address;
    }

    public String getHash(){
        return this.hash;
    }

    public String getDate(){
        return this.date;
    }

    public String getType(){
        return this.type;
    }

    /**
     * Token transfers with at least one decimal return the scaled amount; all others return the
     * raw integer value.
     */
    public String getAmount(){
        if (this.tokenDecimal > 0){
            return this.tokenValueConverted.toPlainString();
        }
        return this.amount.toString();
    }

    public String getBlockHeight(){
        return this.blockHeight;
    }

    public String getFrom(){
        return this.from;
    }

    public String getTo(){
        return this.to;
    }

    public BigInteger getFees(){
        return this.fees;
    }

    public BigInteger getGas(){
        return this.gas;
    }

    public BigInteger getGasPrice(){
        return this.gasPrice;
    }


}
