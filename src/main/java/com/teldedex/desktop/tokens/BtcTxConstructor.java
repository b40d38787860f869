package com.teldedex.desktop.tokens;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.selvino.wallet.Wallet;
import com.selvino.wallet.WalletConst;
import com.selvino.wallet.WalletException;
import com.selvino.zazen.utils.HexUtils;
import com.teldedex.desktop.utils.Constants;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.bitcoinj.core.Base58;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Selects unspent pay-to-pubkey-hash outputs of one address, works out the fee, and loads a
 * Bitcoin transaction into the wallet field by field. The lists from the last getSpendable call
 * are kept in fields, so calls sharing one instance overwrite each other's lists.
 */
public class BtcTxConstructor {

    private static final Logger logger = LogManager.getLogger(BtcTxConstructor.class);
    /**
     * Handle for generic wallet and wallet operations.
     */
    private final Wallet wallet;

    /**
     * List of available unspent outputs for an address.
     */
    private ArrayList<JsonObject> availableTxOuts;

    /**
     * Unspent outputs sorted by ascending order.
     */
    private ArrayList<JsonObject> sortedTxOuts;

    /**
     * List of required outputs to perform the spending.
     */
    private ArrayList<JsonObject> requiredTxOuts;

    /**
     * Base amount in bytes used for fees calculation.
     */
    BigInteger TXN_SIZE_BASE_BYTES = new BigInteger("78");

    /**
     * Amount per input in bytes used for fees calculation.
     */
    BigInteger TXN_SIZE_PER_INPUT_BYTES = new BigInteger("148");

    /**
     * Create a new BTC transaction builder.
     * @param wallet Handle for generic wallet and wallet operations.
     */
    public BtcTxConstructor(Wallet wallet) {

        this.wallet = wallet;
    }


    /**
     * Populate the sorted list of outputs to spend for given balance.
     * @param addrData Output data of transactions for current address.
     * @param addr Address that will be used to perform the spending.
     * @param amount Amount to be spent.
     * @return Returns the outputs required for spending.
     */
    public ArrayList<JsonObject> getSpendable(JsonObject addrData, String addr, long amount) {

        // This list stays empty if any step throws, for example when a transaction lacks
        // "confirmations" or an output lacks "value". An empty result can therefore mean an error
        // or insufficient funds.
        ArrayList<JsonObject> requiredTxOuts = new ArrayList<JsonObject>();

        try {

            availableTxOuts = findAvailable(addrData, addr);

            // sortTxOutByValue removes every element from its argument, so after this line
            // availableTxOuts is empty and only sortedTxOuts holds the outputs.
            sortedTxOuts = sortTxOutByValue(availableTxOuts);

            requiredTxOuts = getRequiredTxOuts(sortedTxOuts, amount);

        } catch (Exception e) {
            logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
        }

        return requiredTxOuts;
    }


    /**
     * Find all available and un-spent outputs for the address to spent.
     * @param addrData Output data of transactions for current address.
     * @param addr Address that will be used to perform the spending.
     * @return Returns the available outputs for spending.
     */
    private ArrayList<JsonObject> findAvailable(JsonObject addrData, String addr) {

        ArrayList<JsonObject> availableOutputs = new ArrayList<JsonObject>();

        for (String txnHash : addrData.keySet()) {

            JsonObject txn = addrData.get(txnHash).getAsJsonObject();

            // Only transactions with at least Constants.BTC_CONFIRMATIONS confirmations count.
            // Comparing as BigDecimal also accepts a fractional or string number in the JSON.
            if (txn.get("confirmations").getAsBigDecimal().compareTo(new BigDecimal(Constants.BTC_CONFIRMATIONS)) >= 0) {

                JsonArray outputs = txn.get("outputs").getAsJsonArray();

                for (int outputNum = 0; outputNum < outputs.size(); outputNum++) {

                    JsonObject output = outputs.get(outputNum).getAsJsonObject();

                    // An output that has "spent_by" is already consumed and is skipped.
                    if (!output.has("spent_by")) {

                        JsonArray addresses = output.get("addresses").getAsJsonArray();
                        boolean containsSendAddr = false;

                        for (int i = 0; i < addresses.size(); i++) {

                            String address = addresses.get(i).getAsString();
                            if (address.equals(addr)) {

                                containsSendAddr = true;
                                break;
                            }
                        }

                        // Only pay-to-pubkey-hash outputs paying addr are kept, because
                        // constructTx builds every input in that form.
                        if (output.get("script_type").getAsString().equals("pay-to-pubkey-hash") &&
                                containsSendAddr) {

                            // Gson returns the stored element, so these properties are written
                            // into the caller's addrData. constructTx later reads "tx_hash" and
                            // "index" from them.
                            output.addProperty("tx_hash", txn.get("hash").getAsString());
                            // The position in the outputs array is the index the input will
                            // reference. For example, the third output gets index 2.
                            output.addProperty("index", Integer.toUnsignedLong(outputNum));

                            availableOutputs.add(output);
                        }
                    }
                }
            }
        }

        return availableOutputs;
    }


    /**
     * Sort the List of available outputs by ascending value order.
     * @param availableOutputs List of unspent outputs of address.
     * @return Returns the sorted list of unspent outputs.
     */
    private ArrayList<JsonObject> sortTxOutByValue(ArrayList<JsonObject> availableOutputs) {

        // Selection sort. Each pass removes the smallest remaining value from availableOutputs, so
        // the argument ends up empty. Strict < keeps equal values in their original order. An
        // empty list returns empty without reaching get(0).
        ArrayList<JsonObject> sortedOutputs = new ArrayList<JsonObject>();
        int availableOutputsSize = availableOutputs.size();

        for (int outputNum = 0; outputNum < availableOutputsSize; outputNum++) {

            JsonObject outputMinValue = availableOutputs.get(0);
            int outputMinValueId = 0;

            for (int i = 1; i < availableOutputs.size(); i++) {

                JsonObject output = availableOutputs.get(i);
                if (output.get("value").getAsLong() < outputMinValue.get("value").getAsLong()) {

                    outputMinValue = output;
                    outputMinValueId = i;
                }
            }

            sortedOutputs.add(availableOutputs.remove(outputMinValueId));
        }

        return sortedOutputs;
    }


    /**
     * Get the required outputs to perform the spending of required amount.
     * @param sortedTxOuts List of outputs sorted by value.
     * @param amount Amount required to be spent.
     * @return Returns the list of required outputs for performing spending.
     */
    private ArrayList<JsonObject> getRequiredTxOuts(ArrayList<JsonObject> sortedTxOuts, long amount) {

        // Greedy, smallest value first. The output that reaches the amount is still added, so an
        // amount of zero or less gives exactly one output when any exist. Example: values 100,
        // 300, 500 and amount 350 give 100 and 300. Fees are not included here.
        ArrayList<JsonObject> requiredTxOuts = new ArrayList<JsonObject>();
        long txOutValueTotal = 0;

        for (JsonObject txOut : sortedTxOuts) {

            txOutValueTotal += txOut.get("value").getAsLong();
            requiredTxOuts.add(txOut);

            if (txOutValueTotal >= amount) {
                break;
            }
        }

        // All or nothing: if every output together falls short, nothing is returned.
        if (txOutValueTotal < amount) {
            requiredTxOuts.clear();
        }

        return requiredTxOuts;
    }


    /**
     * Perform BTC transaction construction.
     * @param txOuts Bitcoin outputs required to perform the spending.
     * @param recvAddrs Addresses to receive outputs to be spent.
     * @param amounts Amount to be spent on each receiving address.
     * @return Returns boolean operation status.
     * @throws WalletException Thrown in case of WalletException.
     */
    public boolean constructTx(ArrayList<JsonObject> txOuts, ArrayList<String> recvAddrs, ArrayList<Long> amounts)
            throws WalletException {

        // This check runs before any wallet call, so a size mismatch leaves the wallet untouched.
        // Each later failure returns false at once, and fields already loaded are not undone here.
        if (recvAddrs.size() != amounts.size())
            return false;

        // Set TX VERSION
        if (!wallet.loadTransaction(WalletConst.BtcTxParam.VERSION.get(), "01000000"))
            return false;

        // Set TX LOCK TIME
        if (!wallet.loadTransaction(WalletConst.BtcTxParam.LOCK_TIME.get(), "00000000"))
            return false;

        // Set TX INPUTS COUNT
        String numInputs = BigInteger.valueOf(txOuts.size()).toString(16); // Number of inputs
        // Counts are sent as at least two hex digits: 5 becomes "05" and 16 becomes "10".
        if (numInputs.length() == 1)
            numInputs = "0" + numInputs;
        if (!wallet.loadTransaction(WalletConst.BtcTxParam.IN_CNT.get(), numInputs))
            return false;

        // Set Inputs
        for (int txInNum = 0; txInNum < txOuts.size(); txInNum++) {

            JsonObject txOut = txOuts.get(txInNum);

            String index = BigInteger.valueOf(txOut.get("index").getAsLong()).toString(16);

            // The index is padded to 8 hex digits, which is 4 bytes. Index 1 becomes "00000001".
            while (index.length() < 8) {

                index = "0" + index;
            }

            String prevOutScriptHash = txOut.get("script").getAsString();

            // Remove the OPCODE parts of scripts and leave out only the scriptPubKey
            prevOutScriptHash = prevOutScriptHash.replaceFirst("^76a914", "");
            prevOutScriptHash = prevOutScriptHash.replaceFirst("88ac$", "");

            // Pad the value to 8 bytes and reverse its byte order
            String prevOutValue = BigInteger.valueOf(txOut.get("value").getAsLong()).toString(16);
            // Example: 1000 satoshis is "3e8". Padding gives "00000000000003e8", and reversing
            // gives "e803000000000000".
            while (prevOutValue.length() < 16) {

                prevOutValue = "0" + prevOutValue;
            }
            prevOutValue = HexUtils.reverseHex(prevOutValue);

            // Add input previous output value
            if (!wallet.loadTransaction(WalletConst.BtcTxParam.IN_PREV_OUT_VALUE.get(txInNum), prevOutValue))
                return false;
            // Add input previous output transaction hash
            if (!wallet.loadTransaction(WalletConst.BtcTxParam.IN_PREV_OUT_HASH.get(txInNum),
                    txOut.get("tx_hash").getAsString()))
                return false;
            // Add input previous output index
            if (!wallet.loadTransaction(WalletConst.BtcTxParam.IN_PREV_OUT_INDEX.get(txInNum), index))
                return false;
            // Add input previous output p2pkh type
            if (!wallet.loadTransaction(WalletConst.BtcTxParam.IN_SCRIPT_PUB_KEY_P2PKH_TYPE.get(txInNum), ""))
                return false;
            // Add input previous output script pub key hash
            if (!wallet.loadTransaction(WalletConst.BtcTxParam.IN_SCRIPT_PUB_KEY_HASH.get(txInNum),
                    prevOutScriptHash))
                return false;
            // Set input sequence
            if (!wallet.loadTransaction(WalletConst.BtcTxParam.IN_SEQUENCE.get(txInNum), "FFFFFFFF"))
                return false;
        }

        // Set TX OUTPUTS COUNT
        String numOutputs = BigInteger.valueOf(recvAddrs.size()).toString(16); // Number of outputs
        if (numOutputs.length() == 1)
            numOutputs = "0" + numOutputs;
        if (!wallet.loadTransaction(WalletConst.BtcTxParam.OUT_CNT.get(), numOutputs))
            return false;

        for (int txOutNum = 0; txOutNum < recvAddrs.size(); txOutNum++) {

            // Only bytes 1 to 20 of the decoded address are used. This leaves out the leading
            // version byte and the trailing 4-byte checksum of a Base58Check address.
            byte[] pubKeyHash = Base58.decode(recvAddrs.get(txOutNum));
            String pubKeyHashHex = "";

            for (int i = 1; i < 1 + 20; i++) {

                // Java bytes are signed, so without the mask 0xAB would print as "ffffffab". A
                // single-digit result gets a leading zero to keep two characters per byte.
                String hexByte = Integer.toHexString(0xFF & pubKeyHash[i]); // Avoid conversion problems by using bitmask
                if (hexByte.length() == 1) {

                    pubKeyHashHex = pubKeyHashHex.concat("0");
                }

                pubKeyHashHex = pubKeyHashHex.concat(hexByte);
            }

            pubKeyHashHex = pubKeyHashHex.toUpperCase();

            if (!wallet.loadTransaction(WalletConst.BtcTxParam.OUT_VALUE.get(txOutNum), BigInteger.valueOf
                    (amounts.get(txOutNum)).toString(16)))
                return false;
            if (!wallet.loadTransaction(WalletConst.BtcTxParam.OUT_SCRIPT_PUB_KEY_HASH.get(txOutNum), pubKeyHashHex))
                return false;
            if (!wallet.loadTransaction(WalletConst.BtcTxParam.OUT_SCRIPT_PUB_KEY_P2PKH_TYPE.get(txOutNum), ""))
                return false;
        }

        return true;
    }

    /**
     * Calculate the fees required for the transfer of amount from addresses to address.
     * @param sortedTxOuts Sorted available outputs by ascending order.
     * @param requiredTxOuts Required outputs to perform the transfer.
     * @param feesRate Fees rate used for fees calculation.
     * @param amount Amount to be transferred.
     * @return Returns the list of final required outputs and the fee calculated.
     */
    public HashMap<BigDecimal, ArrayList<JsonObject>> calculateFees(ArrayList<JsonObject> sortedTxOuts,
                                                                    ArrayList<JsonObject> requiredTxOuts,
                                                                    BigInteger feesRate, BigInteger amount) {

        boolean sufficientFunds = false;
        BigDecimal fees = BigDecimal.ZERO;
        ArrayList<JsonObject> finalRequiredTxOuts = new ArrayList<JsonObject>();

        // Prefixes of sortedTxOuts are tried from the shortest up, starting at the size
        // getRequiredTxOuts picked. The first prefix whose value covers amount plus its own fee
        // wins. requiredTxOuts is only used for its size, as a prefix length.
        int minInputCount = requiredTxOuts.size();
        int maxInputCount = sortedTxOuts.size();

        for (int inputSize=minInputCount; inputSize<=maxInputCount; inputSize++) {

            // Fee = (78 + 148 × inputs) × feesRate / 1024, rounded half-up to 2 decimals. Example:
            // 2 inputs at rate 10 give 374 × 10 = 3740, and 3740 / 1024 = 3.65.
            BigInteger fees_bytes = TXN_SIZE_BASE_BYTES.add
                    (BigInteger.valueOf(inputSize).multiply(TXN_SIZE_PER_INPUT_BYTES)).multiply(feesRate);
            fees = new BigDecimal(fees_bytes).divide(new BigDecimal("1024"), 2, RoundingMode.HALF_UP);

            BigInteger balanceInputs = getBalance(new ArrayList<JsonObject>(sortedTxOuts.subList(0,inputSize)));

            if (new BigDecimal(balanceInputs).compareTo(new BigDecimal(amount).add(fees)) >= 0) {

                sufficientFunds = true;
                finalRequiredTxOuts = new ArrayList<JsonObject>(sortedTxOuts.subList(0, inputSize));
                break;
            }
        }

        // When no prefix is enough, all outputs and the fee for all of them are still returned.
        // The caller must compare getBalance against amount plus fee to detect the shortfall.
        if (!sufficientFunds) {

            BigInteger fees_bytes = TXN_SIZE_BASE_BYTES.add
                    (BigInteger.valueOf(maxInputCount).multiply(TXN_SIZE_PER_INPUT_BYTES)).multiply(feesRate);
            fees = new BigDecimal(fees_bytes).divide(new BigDecimal("1024"), 2, RoundingMode.HALF_UP);
            finalRequiredTxOuts = sortedTxOuts;
        }

        // The map always holds exactly one entry, keyed by the fee.
        HashMap<BigDecimal, ArrayList<JsonObject>> output = new HashMap<BigDecimal, ArrayList<JsonObject>>();
        output.put(fees, finalRequiredTxOuts);

        return output;
    }


    /**
     * Get the balance of the provided list of outputs.
     * @param txOuts List of outputs to give the balance.
     * @return Returns the balance of provided list of outputs.
     */
    public BigInteger getBalance(ArrayList<JsonObject> txOuts) {

        BigInteger balance = BigInteger.ZERO;
        JsonObject output = null;

        for (int i=0; i<txOuts.size(); i++) {
            output = txOuts.get(i);
            // Values are summed as BigInteger, so the total cannot overflow. An empty list gives
            // zero.
            balance = balance.add(new BigInteger(output.get("value").getAsString()));
        }

        return balance;
    }
}
