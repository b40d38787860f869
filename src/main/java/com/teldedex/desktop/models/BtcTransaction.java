/*
 * Turns one transaction JSON object into display values as seen from a single address. The
 * constructor and updateBtcTransaction both store the object and call parse. parse collects every
 * input and output address and sums the value tied to the watched address on each side. From those
 * sums and the transaction fees it derives a type and a net amount, and it also reads the date,
 * hash and block height. getInputs and getOutputs read straight from whichever JSON object was
 * stored last.
 */
package com.teldedex.desktop.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.util.ArrayList;

public class BtcTransaction {

    private final String address;
    private JsonObject transaction;
    private String hash;
    private String date;
    private String type;

    /**
     * Every branch of parse assigns this, so the zero start only shows before parsing.
     */
    private BigInteger amount = BigInteger.ZERO;
    private String blockHeight;
    private BigInteger fees;

    private ArrayList<String> inputAddressList;
    private ArrayList<String> outputAddressList;

    /**
     * Generates BTC transactions and initializes with all the associated data
     *
     * @param   address
     *          String with the address the transaction is viewed from
     * @param   transaction
     *          JsonObject of the BTC transaction data
     */
    public BtcTransaction(String address, JsonObject transaction) {
        this.address = address;
        this.transaction = transaction;
        this.inputAddressList = new ArrayList<>();
        this.outputAddressList = new ArrayList<>();
        parse();
    }

    public void updateBtcTransaction(JsonObject transaction) {
        this.transaction = transaction;
        // The lists are cleared because parse only appends to them, so re-parsing without clearing
        // would duplicate every address.
        this.inputAddressList.clear();
        this.outputAddressList.clear();
        parse();
    }

    private void parse() {

        boolean isInput = false;
        boolean isOutput = false;

        BigInteger inputAmount = BigInteger.ZERO;
        BigInteger outputAmount = BigInteger.ZERO;

        // Both "outputs" and "inputs" must exist. Gson returns null for a missing key, so the
        // chained call would throw NullPointerException.
        JsonArray outputs = this.transaction.get("outputs").getAsJsonArray();
        JsonArray inputs = this.transaction.get("inputs").getAsJsonArray();

        for (int i = 0; i < inputs.size(); i++) {
            JsonObject input = inputs.get(i).getAsJsonObject();
            JsonArray inputAddrs = input.get("addresses").getAsJsonArray();

            for (int j = 0; j < inputAddrs.size(); j++) {
                // Every input address is listed, whether or not it matches the watched address.
                inputAddressList.add(inputAddrs.get(j).getAsString());
                if (this.address.equals(inputAddrs.get(j).getAsString())) {
                    // The input's whole "output_value" is added for each matching address entry.
                    // The decimal is truncated toward zero by toBigInteger.
                    inputAmount = inputAmount.add(input.get("output_value").getAsBigDecimal().toBigInteger());
                    isInput = true;
                }
            }

        }

        for (int i = 0; i < outputs.size(); i++) {
            JsonObject output = outputs.get(i).getAsJsonObject();
            JsonArray outputAddrs = output.get("addresses").getAsJsonArray();

            for (int j = 0; j < outputAddrs.size(); j++) {
                outputAddressList.add(outputAddrs.get(j).getAsString());
                if (this.address.equals(outputAddrs.get(j).getAsString())) {
                    // The output's "value" is added for each matching address entry, with the same
                    // truncation as for inputs.
                    outputAmount = outputAmount.add(output.get("value").getAsBigDecimal().toBigInteger());
                    isOutput = true;
                }
            }
        }

        if (!this.transaction.has("confirmed")) {
            this.date = "Unconfirmed";
        } else {
            // Turns an ISO-style timestamp into "date time" form by replacing the T separator with
            // a space and dropping the trailing Z.
            this.date = this.transaction.get("confirmed").getAsString().replace("T", " ").replace("Z", "");
        }
        this.hash = this.transaction.get("hash").getAsString();
        // "block_height", "hash" and "fees" are required keys. Any of them missing makes these
        // reads throw.
        this.blockHeight = Long.toString(this.transaction.get("block_height").getAsLong());
        this.fees = this.transaction.get("fees").getAsBigDecimal().toBigInteger();

        // In this case the address both spent and got change back. For example, inputs of 100000
        // and change of 30000 with fees of 1000 give an amount of 100000 - 31000 = 69000 sent.
        if (isInput && isOutput) {
            this.type = "Sent";
            this.amount = inputAmount.subtract(outputAmount.add(this.fees));
        } else if (isInput) {
            this.type = "Sent";
            // The whole transaction fee is deducted here. For example, 50000 in with 1000 fees
            // gives an amount of 49000.
            this.amount = inputAmount.subtract(this.fees);
        } else if (isOutput) {
            this.type = "Received";
            // The received amount is the sum of the outputs paying the address; fees are not
            // involved.
            this.amount = outputAmount;
        } else if (!isInput && !isOutput) {
            // Address found in neither inputs nor outputs; shown as received
            this.type = "Received";
            // outputAmount is still zero on this path, so the amount is zero.
            this.amount = outputAmount;
        }
    }

    public String getAddress() {
        return this.address;
    }

    public String getHash() {
        return this.hash;
    }

    public String getDate() {
        return this.date;
    }

    public String getType() {
        return this.type;
    }

    public BigInteger getAmount() {
        return this.amount;
    }

    public String getBlockHeight() {
        return this.blockHeight;
    }

    public BigInteger getFees() {
        return this.fees;
    }

    /**
     * This returns the live list, which updateBtcTransaction clears and refills.
     */
    public ArrayList<String> getInputAddressList() {
        return this.inputAddressList;
    }

    public ArrayList<String> getOutputAddressList() {
        return this.outputAddressList;
    }

    /**
     * This reads the currently stored JSON, so it reflects the latest update.
     */
    public JsonArray getInputs() {
        JsonArray inputs = this.transaction.get("inputs").getAsJsonArray();

        return inputs;

    }

    public JsonArray getOutputs() {
        JsonArray outputs = this.transaction.get("outputs").getAsJsonArray();

        return outputs;

    }

}
