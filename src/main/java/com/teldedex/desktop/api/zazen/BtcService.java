/*
 * Wraps a remote BTC HTTP service. Each static method builds a Gson parameter object and sends it
 * through ApiUtils.httpGet or httpPost to a path appended to the shared base URL, then returns the
 * JSON reply. Any exception is caught, logged with its stack trace, and replaced by an
 * ApiUtils.error object, so callers get a JsonObject rather than an exception. syncAddress is the
 * one method that returns nothing. setURL must run before any request, and
 * getTransactionDetailList chains getTransactions and getTransactionDetails into one combined
 * result.
 */
package com.teldedex.desktop.api.zazen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.teldedex.desktop.api.ApiUtils;

import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BtcService {

    private static final Logger logger = LogManager.getLogger(BtcService.class);

    /**
     * Shared by every request method and read at call time. Paths such as "version" are
     * concatenated with no separator, so the value must end with one. If it is left unset, Java
     * concatenation turns the null into the text null at the front of the URL.
     */
    public static String ZAZEN_BTC_BASE_URL;
    public static void setURL(String url) {
        ZAZEN_BTC_BASE_URL = url;
    }

    /**
     * Sends an empty parameter object and hands back the reply exactly as ApiUtils returns it.
     */
    public static JsonObject getVersion() {

        JsonObject response;
        JsonObject requestObj = new JsonObject();

        try {

            response = ApiUtils.httpGet(ZAZEN_BTC_BASE_URL + "version", requestObj);          

        } catch (Exception e) {

            // The log gets the message and the full stack trace, while the caller's error object
            // carries only the exception message.
            String errorMessage = e.getMessage() + ": " + Arrays.toString(e.getStackTrace());
            logger.error(errorMessage);
            response = ApiUtils.error(e.getMessage());
        }

        return response;
    
    }

    public static JsonObject getAccount(String address) {

        JsonObject response;

        JsonObject requestObj = new JsonObject();
        requestObj.addProperty("address", address);

        try {

            response = ApiUtils.httpGet(ZAZEN_BTC_BASE_URL + "address/btc", requestObj);          

        } catch (Exception e) {

            String errorMessage = e.getMessage() + ": " + Arrays.toString(e.getStackTrace());
            logger.error(errorMessage);
            response = ApiUtils.error(e.getMessage());
        }

        return response;
    
    }

    /**
     * Get account nonce
     * @param address
     * @return
     */
    public static JsonObject getNonce(String address) {

        JsonObject response;

        JsonObject requestObj = new JsonObject();
        requestObj.addProperty("address", address);

        try {

            response = ApiUtils.httpGet(ZAZEN_BTC_BASE_URL + "address/nonce/btc", requestObj);          

        } catch (Exception e) {

            String errorMessage = e.getMessage() + ": " + Arrays.toString(e.getStackTrace());
            logger.error(errorMessage);
            response = ApiUtils.error(e.getMessage());
        }

        return response;

    }

    /**
     * Fire-and-forget: the POST reply is discarded and failures only reach the log, so a caller
     * cannot tell whether the sync took place.
     */
    public static void syncAddress(String address) {

        try {

            JsonObject requestObj = new JsonObject();
            requestObj.addProperty("address", address);

            ApiUtils.httpPost(ZAZEN_BTC_BASE_URL + "address/sync", requestObj);          

        } catch (Exception e) {

            String errorMessage = e.getMessage() + ": " + Arrays.toString(e.getStackTrace());
            logger.error(errorMessage);

        }
    
    }

    /**
     * Get account balance
     * @param requestObj
     * @return
     */
    public static JsonObject getBalance(JsonObject requestObj){

        // The caller builds the whole parameter object, so its keys pass through unchanged, unlike
        // the lookups that build their own from an address.
        JsonObject response;

        try {

            response = ApiUtils.httpGet(ZAZEN_BTC_BASE_URL + "address/balance/btc", requestObj);

            
        } catch (Exception e) {

            // If catch block is executed then error message is returned
            String errorMessage = e.getMessage() + ": " + Arrays.toString(e.getStackTrace());                        
            logger.error(errorMessage);
            // Here the error payload is the stack trace text, not the exception message used by
            // the version, account and nonce lookups; both transaction lookups below do the same.
            response = ApiUtils.error(Arrays.toString(e.getStackTrace()));
        }

        logger.trace(response);

        return response;

    }

    /**
     * Get list of transactions (txn hashes) for an address
     * @param address
     * @return
     */
    public static JsonObject getTransactions(String address) {

        JsonObject response;

        JsonObject requestObj = new JsonObject();
        requestObj.addProperty("address", address);

        try {

            response = ApiUtils.httpGet(ZAZEN_BTC_BASE_URL + "txn/btc/all", requestObj);      

        } catch (Exception e) {

            String errorMessage = e.getMessage() + ": " + Arrays.toString(e.getStackTrace());
            logger.error(errorMessage);
            response = ApiUtils.error(Arrays.toString(e.getStackTrace()));
        }

        logger.trace(response);

        return response;

    }

    /**
     * Get details of given transaction hash
     * @param txnHash
     * @return
     */
    public static JsonObject getTransactionDetails(String txnHash) {

        JsonObject response;

        JsonObject requestObj = new JsonObject();
        requestObj.addProperty("txn_hash", txnHash);

        try {

            response = ApiUtils.httpGet(ZAZEN_BTC_BASE_URL + "txn/btc", requestObj);          

        } catch (Exception e) {

            String errorMessage = e.getMessage() + ": " + Arrays.toString(e.getStackTrace());
            logger.error(errorMessage);
            response = ApiUtils.error(Arrays.toString(e.getStackTrace()));
        }
        
        logger.trace(response);

        return response;

    }

    /**
     * Get details of list of transactions (txn hashes) for a btc address
     * @param address
     * @return
     */
    public static JsonObject getTransactionDetailList(String address) {

        // Issues one request for the hash list and then one per hash, in order, so n hashes cost n
        // plus one sequential calls.
        JsonObject txnResult = getTransactions(address);
        // If there is an error, simply return response
        if (!txnResult.get("status").getAsBoolean()) {

            // A false status means the list call failed, and that reply is returned unchanged.
            return txnResult;
        }

        JsonObject txnDetails = new JsonObject();

        // Expects data.transactions to be an array of hash strings. This parsing sits outside any
        // try, so a successful reply of another shape throws to the caller.
        JsonArray txns = txnResult.get("data").getAsJsonObject().get("transactions").getAsJsonArray();
        for (JsonElement txnHashElement: txns) {

            String txnHash = txnHashElement.getAsString();
            JsonObject txnDetailsAddr = getTransactionDetails(txnHash);

            // Failed detail lookups are skipped silently: with three hashes and a failed second
            // lookup, the result holds two entries keyed by their hashes.
            if (txnDetailsAddr.get("status").getAsBoolean()) {

                txnDetails.add(
                    txnHash, 
                    txnDetailsAddr.get("data").getAsJsonObject().get("transaction").getAsJsonObject()
                );

            }

        }

        // Reported as success whenever the list call succeeded, even if every detail lookup failed
        // and the object is empty.
        return ApiUtils.success(txnDetails);

    }

    /**
     * Request for fees to send BTC
     * @return
     */
    public static JsonObject getBtcFees() {

        JsonObject response;

        try {

            JsonObject requestObj = new JsonObject();
            response = ApiUtils.httpPost(ZAZEN_BTC_BASE_URL + "fees/btc", requestObj);          

        } catch (Exception e) {

            String errorMessage = e.getMessage() + ": " + Arrays.toString(e.getStackTrace());
            logger.error(errorMessage);
            response = ApiUtils.error(e.getMessage());
        }

        return response;

    }

    /**
     * Process and send a given transaction
     * @param txn
     * @return
     */
    public static JsonObject sendTransaction(String txn) {

        JsonObject response;
        
        try {

            JsonObject requestObj = new JsonObject();
            // The raw transaction string is forwarded as txn_raw exactly as given.
            requestObj.addProperty("txn_raw", txn);

            response = ApiUtils.httpPost(ZAZEN_BTC_BASE_URL + "send/btc", requestObj);          

        } catch (Exception e) {

            String errorMessage = e.getMessage() + ": " + Arrays.toString(e.getStackTrace());
            logger.error(errorMessage);
            response = ApiUtils.error(e.getMessage());
        }

        return response;

    }


}
