/*
 * Client for a remote ETH HTTP service covering version, account, nonce, sync, balance,
 * transaction lookups, fee estimation, sending and chain id. Every method reads the static base
 * URL set by setURL, builds a Gson parameter object and sends it through ApiUtils.httpGet or
 * httpPost. Exceptions are logged with their stack traces and returned as ApiUtils.error objects;
 * syncAddress only logs. getTransactionDetailList chains getTransactions and
 * getTransactionDetails, issuing one request per transaction hash.
 */
package com.teldedex.desktop.api.zazen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.teldedex.desktop.api.ApiUtils;

import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EthService {

    private static final Logger logger  = LogManager.getLogger(EthService.class);

    /**
     * Paths are appended directly, so the value needs a trailing separator. It must be set before
     * the first request, because every method reads it at call time.
     */
    public static String ZAZEN_ETH_BASE_URL;
    public static void setURL(String url) {
        ZAZEN_ETH_BASE_URL = url;
    }

    public static JsonObject getVersion() {

        JsonObject response;
        JsonObject requestObj = new JsonObject();

        try {

            response = ApiUtils.httpGet(ZAZEN_ETH_BASE_URL + "version", requestObj);          

        } catch (Exception e) {

            String errorMessage = e.getMessage() + ": " + Arrays.toString(e.getStackTrace());
            logger.error(errorMessage);
            // Only the exception message reaches the caller; the stack trace goes to the log
            // alone.
            response = ApiUtils.error(e.getMessage());
        }

        return response;
    
    }

    public static JsonObject getAccount(String address) {

        JsonObject response;

        JsonObject requestObj = new JsonObject();
        requestObj.addProperty("address", address);

        try {

            response = ApiUtils.httpGet(ZAZEN_ETH_BASE_URL + "address", requestObj);          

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

            response = ApiUtils.httpGet(ZAZEN_ETH_BASE_URL + "address/nonce", requestObj);          

        } catch (Exception e) {

            String errorMessage = e.getMessage() + ": " + Arrays.toString(e.getStackTrace());
            logger.error(errorMessage);
            response = ApiUtils.error(e.getMessage());
        }

        return response;

    }

    /**
     * The reply is thrown away and errors only reach the log, so a failed sync is invisible to the
     * caller.
     */
    public static void syncAddress(String address) {

        try {

            JsonObject requestObj = new JsonObject();
            requestObj.addProperty("address", address);
            
            ApiUtils.httpPost(ZAZEN_ETH_BASE_URL + "address/sync", requestObj);          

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
        
        // The caller supplies the complete parameter object, which is sent unchanged to
        // address/balance/eth.
        JsonObject response;

        try {

            response = ApiUtils.httpGet(ZAZEN_ETH_BASE_URL + "address/balance/eth", requestObj);

            
        } catch (Exception e) {

            // If catch block is executed then error message is returned
            String errorMessage = e.getMessage() + ": " + Arrays.toString(e.getStackTrace());                        
            logger.error(errorMessage);
            // This error object carries the stack trace text, whereas most methods here pass the
            // exception message; the two transaction lookups below do the same.
            response = ApiUtils.error(Arrays.toString(e.getStackTrace()));
        }

        // Runs after either branch, so the trace log records error objects as well as successful
        // replies.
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

            response = ApiUtils.httpGet(ZAZEN_ETH_BASE_URL + "txn/all", requestObj);      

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
        // The hash travels under the key txn_hash, not address.
        requestObj.addProperty("txn_hash", txnHash);

        try {

            response = ApiUtils.httpGet(ZAZEN_ETH_BASE_URL + "txn", requestObj);          

        } catch (Exception e) {

            String errorMessage = e.getMessage() + ": " + Arrays.toString(e.getStackTrace());
            logger.error(errorMessage);
            response = ApiUtils.error(Arrays.toString(e.getStackTrace()));
        }
        
        logger.trace(response);

        return response;

    }

    /**
     * Get details of list of transactions (txn hashes) for an address
     * @param address
     * @return
     */
    public static JsonObject getTransactionDetailList(String address) {

        // One call fetches the hash list, then each hash is fetched in turn, so n hashes mean n
        // plus one sequential requests.
        JsonObject txnResult = getTransactions(address);
        // If there is an error, simply return response
        if (!txnResult.get("status").getAsBoolean()) {

            // A false status means the list call failed, and that reply is passed back as it came.
            return txnResult;
        }

        JsonObject txnDetails = new JsonObject();

        // Parsing of data.transactions sits outside any try block. A successful reply of another
        // shape therefore throws to the caller instead of becoming an error object.
        JsonArray txns = txnResult.get("data").getAsJsonObject().get("transactions").getAsJsonArray();
        for (JsonElement txnHashElement: txns) {

            String txnHash = txnHashElement.getAsString();
            JsonObject txnDetailsAddr = getTransactionDetails(txnHash);

            // Only successful detail lookups are kept. Of four hashes where one lookup fails,
            // three entries remain, each keyed by its hash.
            if (txnDetailsAddr.get("status").getAsBoolean()) {

                txnDetails.add(
                    txnHash, 
                    txnDetailsAddr.get("data").getAsJsonObject().get("transaction").getAsJsonObject()
                );

            }

        }

        // Reported as success once the list call succeeded, even when the detail object ends up
        // empty.
        return ApiUtils.success(txnDetails);

    }

    /**
     * Request for fees to send ETH or token
     * @param from
     * @param to
     * @param value
     * @param data
     * @return
     */
    public static JsonObject getEthFees(String from, String to, String value, String data) {

        JsonObject response;

        try {

            // All four values are posted as the strings given, with no conversion or checking
            // here, so their units and encoding are the caller's responsibility.
            JsonObject requestObj = new JsonObject();
            requestObj.addProperty("from", from);
            requestObj.addProperty("to", to);
            requestObj.addProperty("value", value);
            requestObj.addProperty("data", data);

            response = ApiUtils.httpPost(ZAZEN_ETH_BASE_URL + "fees", requestObj);          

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
            // The raw transaction text is posted as txn_raw exactly as given; nothing is built or
            // signed here.
            requestObj.addProperty("txn_raw", txn);

            response = ApiUtils.httpPost(ZAZEN_ETH_BASE_URL + "send", requestObj);          

        } catch (Exception e) {

            String errorMessage = e.getMessage() + ": " + Arrays.toString(e.getStackTrace());
            logger.error(errorMessage);
            response = ApiUtils.error(e.getMessage());
        }

        return response;

    }


    /**
     * Get chain id
     * @return
     */
    public static JsonObject getChainId() {

        JsonObject response;

        try {

            JsonObject requestObj = new JsonObject();
            // The chain id comes from the network path via a GET with no parameters.
            response = ApiUtils.httpGet(ZAZEN_ETH_BASE_URL + "network", requestObj);          

        } catch (Exception e) {

            String errorMessage = e.getMessage() + ": " + Arrays.toString(e.getStackTrace());
            logger.error(errorMessage);
            response = ApiUtils.error(e.getMessage());
        }

        return response;

    }


}
