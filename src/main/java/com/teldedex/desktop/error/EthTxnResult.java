/*
 * Maps a raw Ethereum send error to a two-element array by substring matching, with the title at
 * index 0 and the user advice at index 1.
 */
package com.teldedex.desktop.error;

public class EthTxnResult {
    public static String[] parseError(String errorResult) {
        String[] parsedTxnResult = new String[2];
        // Checks run in order and the first match wins, so a message containing both "too cheap
        // with gas price" and "Limits reached" gets the fees advice.
        if (errorResult.contains("too cheap with gas price")) {
            parsedTxnResult[0] = "Error: Fees too low";
            parsedTxnResult[1] = "To send this transaction, consider the steps below:\n" +
                    "\n" +
                    "1. Press the back button to the fees page.\n" +
                    "2. Increase the fees in the transaction (hint: use the slider)\n" +
                    "3. Try to submit the transaction again";
        } else if (errorResult.contains("Limits reached")) {
            parsedTxnResult[0] = "Error: Network busy";
            parsedTxnResult[1] = "Try to send the transaction again in a couple of hours.";
        } else if (errorResult.contains("Transaction with hash") &&
                errorResult.contains("already exists")) {
            parsedTxnResult[0] = "Error: Duplicate transaction detected";
            parsedTxnResult[1] = "To send this transaction, consider the steps below:\n" +
                    "\n" +
                    "1. Press the back button to the fees page.\n" +
                    "2. Increase the fees to prioritize the new transaction\n" +
                    "3. Try to submit the transaction again";
        } else {
            // Unrecognised text is shown unchanged.
            parsedTxnResult[0] = "Error";
            parsedTxnResult[1] = errorResult;
        }
        return parsedTxnResult;
    }
}
