/*
 * Client for a remote ERC20 token service that also keeps a process-wide token catalogue.
 * loadTokens fetches the catalogue and fills two static maps, holding contract addresses and
 * decimals keyed by token name. getTokenContract, getTokenDecimal and getTokenList read those
 * maps, and until a load succeeds they see empty maps. Every other method sends one HTTP request
 * under the base URL and, like loadTokens, turns any exception into a logged ApiUtils.error
 * object. syncAccount and getBalanceByAddress take the token from CacheToken.CURRENT_TOKEN, while
 * getTransactions takes it as an argument.
 */
package com.teldedex.desktop.api.zazen;

import com.google.gson.JsonObject;
import com.teldedex.desktop.api.ApiUtils;
import com.teldedex.desktop.cache.CacheToken;
import com.teldedex.desktop.utils.Constants;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ERC20Service {

    private static final Logger logger  = LogManager.getLogger(ERC20Service.class);

    /**
     * Paths are appended with no separator, so the value must end with one and must be set before
     * the first request.
     */
    public static String ERC20_BASE_URL;
    public static void setURL(String url) {
        ERC20_BASE_URL = url;
    }

    /**
     * Both maps are public, static and shared by all callers. loadTokens replaces them wholesale
     * rather than merging new entries.
     */
    public static JsonObject tokenContractList = new JsonObject();
    public static JsonObject tokenDecimalList = new JsonObject();

    
    public static JsonObject loadTokens() {

        JsonObject response;

        try {

            JsonObject requestObj = new JsonObject();
            JsonObject tokenListResult = ApiUtils.httpGet(ERC20_BASE_URL + "get/all", requestObj);

            // The contract map is assigned before the decimals are parsed. A reply lacking
            // data.decimals therefore leaves the new contract map next to the previous decimal
            // map, and the exception is caught below.
            tokenContractList = tokenListResult.get("data")
                .getAsJsonObject()
                .get("tokens")
                .getAsJsonObject();

            tokenDecimalList = tokenListResult.get("data")
                .getAsJsonObject()
                .get("decimals")
                .getAsJsonObject();

            // On success the full service reply is returned, not just the two extracted maps.
            response = tokenListResult;

        } catch (Exception e) {

            String errorMessage = e.getMessage() + ": " + Arrays.toString(e.getStackTrace());
            logger.error(errorMessage);
            response = ApiUtils.error(e.getMessage());
        }

        return response;

    }

    /**
     * An unknown token yields Constants.DATA_NOT_FOUND instead of null, so callers must compare
     * against that constant.
     */
    public static String getTokenContract(String token) {
        if (tokenContractList.has(token)) {
            return tokenContractList.get(token).getAsString();
        }
        return Constants.DATA_NOT_FOUND;
    }

    /**
     * A token with no recorded decimals falls back to Constants.MAX_DECIMAL.
     */
    public static String getTokenDecimal(String token) {
        if (tokenDecimalList.has(token)) {         
            return tokenDecimalList.get(token).getAsString();
        }
        return Constants.MAX_DECIMAL;
    }
    
    /**
     * Token names come only from the contract map and are copied into a new list, so changing the
     * list leaves the catalogue untouched.
     */
    public static ArrayList<String> getTokenList() {
        return new ArrayList<String>(tokenContractList.keySet());
    }

    public static JsonObject syncAccount(String address) {

        JsonObject response;

        try {

            JsonObject requestObj = new JsonObject();
            // The token comes from the shared current selection rather than a parameter, so that
            // selection must be set before calling.
            requestObj.addProperty("token", CacheToken.CURRENT_TOKEN);
            requestObj.addProperty("address", address);

            response = ApiUtils.httpPost(ERC20_BASE_URL + "address/sync", requestObj);          

        } catch (Exception e) {

            String errorMessage = e.getMessage() + ": " + Arrays.toString(e.getStackTrace());
            logger.error(errorMessage);
            response = ApiUtils.error(e.getMessage());
        }

        return response;

    }
    
    /**
     * Get all balances of an account
     * @param address
     * @return
     */
    public static JsonObject getAllBalances(String address) {

        JsonObject response;

        try {

            JsonObject requestObj = new JsonObject();
            requestObj.addProperty("address", address);

            response = ApiUtils.httpGet(ERC20_BASE_URL + "balance/all", requestObj);          

        } catch (Exception e) {

            String errorMessage = e.getMessage() + ": " + Arrays.toString(e.getStackTrace());
            logger.error(errorMessage);
            response = ApiUtils.error(e.getMessage());
        }

        return response;

    }

    /**
     * Get account balance of the currently selected token
     * @param address
     * @return
     */
    public static JsonObject getBalanceByAddress(String address) {

        JsonObject response;

        try {

            JsonObject requestObj = new JsonObject();
            requestObj.addProperty("token", CacheToken.CURRENT_TOKEN);
            requestObj.addProperty("address", address);

            response = ApiUtils.httpGet(ERC20_BASE_URL + "balance", requestObj);          

        } catch (Exception e) {

            String errorMessage = e.getMessage() + ": " + Arrays.toString(e.getStackTrace());
            logger.error(errorMessage);
            response = ApiUtils.error(e.getMessage());
        }

        return response;

    }

    /**
     * Get Erc20 account transactions for given address and token
     * @param address
     * @param token
     * @return
     */
    public static JsonObject getTransactions(String address, String token) {

        JsonObject response;

        try {

            JsonObject requestObj = new JsonObject();

            requestObj.addProperty("token", token);
            requestObj.addProperty("address", address);

            response = ApiUtils.httpGet(ERC20_BASE_URL + "transactions", requestObj);          

        } catch (Exception e) {

            String errorMessage = e.getMessage() + ": " + Arrays.toString(e.getStackTrace());
            logger.error(errorMessage);
            response = ApiUtils.error(e.getMessage());
        }

        return response;

    }

    /**
     * Get binary data for transfer function
     * @param to
     * @param amount
     * @return
     */
    public static JsonObject getTransferBinary(String to, String amount) {

        JsonObject response;

        try {

            JsonObject requestObj = new JsonObject();

            requestObj.addProperty("to", to);
            requestObj.addProperty("amount", amount);

            // Only the recipient and amount are sent, as a GET to send, and the reply is returned
            // as received.
            response = ApiUtils.httpGet(ERC20_BASE_URL + "send", requestObj);          

        } catch (Exception e) {

            String errorMessage = e.getMessage() + ": " + Arrays.toString(e.getStackTrace());
            logger.error(errorMessage);
            response = ApiUtils.error(e.getMessage());
        }

        return response;

    }

}
