/*
 * Fills the static fields of Constants from configuration. setupServer reads them from a
 * JSON-backed .env file and points BtcAPI and EthAPI at the configured network, while setupClient
 * takes the URL and port as arguments. Both build Constants.API_URL the same way, so Constants
 * holds these values only after one of them has run.
 */
package com.selvino.zazen.utils;

import com.selvino.zazen.api.BtcAPI;
import com.selvino.zazen.api.EthAPI;
import com.selvino.zazen.storage.JSONFile;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Config {
    private static final Logger logger = LogManager.getLogger(Config.class);

    /**
     * API_PORT, API_TOKEN, NETWORK and API_URL are read without a has() check; ETH_RPC_URL is
     * optional and falls back to an empty string; BCY_API_URL and RATES_API_URL keep the public APIs
     * of Constants when absent.
     */
    public static void setupServer(String env_path) throws IOException {
        JSONFile jsonFile = new JSONFile();
        // All values below come from the object that setup loads for env_path and ".env".
        jsonFile.setup(env_path, ".env");
        Constants.PORT = jsonFile.getData().get("API_PORT").getAsString();
        Constants.API_TOKEN = jsonFile.getData().get("API_TOKEN").getAsString();
        Constants.NETWORK = jsonFile.getData().get("NETWORK").getAsString();
        if (jsonFile.getData().has("ETH_RPC_URL")) {
            Constants.ETH_RPC_URL = jsonFile.getData().get("ETH_RPC_URL").getAsString();
            logger.trace("ETH_RPC_URL: " + Constants.ETH_RPC_URL);
        } else {
            // The empty string replaces any earlier value, so a repeated setup without the key
            // leaves no older URL in place.
            Constants.ETH_RPC_URL = "";
        }
        if (jsonFile.getData().has("BCY_API_URL")) {
            Constants.BCY_API_URL = jsonFile.getData().get("BCY_API_URL").getAsString();
        }
        if (jsonFile.getData().has("RATES_API_URL")) {
            Constants.RATES_API_URL = jsonFile.getData().get("RATES_API_URL").getAsString();
        }
        // The endpoints are chosen from the NETWORK value, after any URL overrides above have been
        // written into Constants.
        BtcAPI.setApiEndpoint(Constants.NETWORK);
        EthAPI.setApiEndpoint(Constants.NETWORK);
        // An empty API_PORT omits the port: API_URL "host" with port "8080" gives
        // "host:8080/zazen", and with "" gives "host/zazen".
        if (!Constants.PORT.isEmpty()) {
            Constants.API_URL = jsonFile.getData().get("API_URL").getAsString() + ":" + Constants.PORT + "/zazen";
        } else {
            Constants.API_URL = jsonFile.getData().get("API_URL").getAsString() + "/zazen";
        }
    }

    /**
     * Sets only PORT and API_URL and leaves the server-side Constants untouched; a null port fails
     * on isEmpty.
     */
    public static void setupClient(String url, String port) throws IOException {
        Constants.PORT = port;
        if (!Constants.PORT.isEmpty()) {
            Constants.API_URL = url + ":" + Constants.PORT + "/zazen";
        } else {
            Constants.API_URL = url + "/zazen";
        }
    }
}
