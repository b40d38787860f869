/*
 * Turns a raw Bitcoin send error into a two-element array holding a title and a detail for
 * display.
 */
package com.teldedex.desktop.error;

public class BtcTxnResult {
    public static String[] parseError(String errorResult) {
        String[] parsedTxnResult = new String[2];
        if (errorResult.contains("Limits reached")) {
            parsedTxnResult[0] = "Error: Network busy";
            parsedTxnResult[1] = "Try to send the transaction again in a couple of hours.";
        } else {
            parsedTxnResult[0] = "Error";
            parsedTxnResult[1] = errorResult;
        }
        return parsedTxnResult;
    }
}
