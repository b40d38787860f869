/*
 * Hosts the program entry point and a set of static helpers that call the local REST API. An
 * instance builds one SyncNode from the wallet path and name and shares it with a RestAPI and a
 * SyncAgent. It then controls the agent's lifetime through start, exit and isRunning. Each static
 * method builds a request against Constants.API_URL and sends it through ApiUtils. It returns the
 * raw body text, the boolean from ApiUtils, or the body parsed by Gson, so none of them needs an
 * instance.
 */
package com.selvino.zazen.app;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.selvino.zazen.api.RestAPI;
import com.selvino.zazen.sync.SyncAgent;
import com.selvino.zazen.sync.SyncNode;
import com.selvino.zazen.utils.ApiUtils;
import com.selvino.zazen.utils.Config;
import com.selvino.zazen.utils.Constants;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("Duplicates")
public class Zazen {
    private static final Logger logger = LogManager.getLogger(Zazen.class);
    private final SyncNode node;
    private final SyncAgent agent;
    private final RestAPI restAPI;

    /**
     * Order matters: the node is built first because both RestAPI and SyncAgent take it, and the
     * agent also takes the RestAPI, so all three share one node.
     */
    public Zazen(String walletPath, String walletName) throws Exception {
        this.node = new SyncNode(walletPath, walletName);
        this.restAPI = new RestAPI(this.node);
        this.agent = new SyncAgent(this.node, this.restAPI);
    }

    public void start() {
        this.agent.start();
    }

    /**
     * Blocks the caller: asks the agent to terminate, then polls isRunning once per second until
     * it reports false; if the agent never stops, this loop never returns.
     */
    public void exit() throws InterruptedException {
        this.agent.terminate();
        while (this.isRunning()) {
            TimeUnit.SECONDS.sleep(1);
        }
    }

    public boolean isRunning() {
        return this.agent.isRunning();
    }

    /**
     * Sends a GET to the API base URL itself and returns the body text unparsed.
     */
    public static String getVersion() throws IOException {
        HttpGet versionGet = new HttpGet(Constants.API_URL + "");
        HttpResponse response = ApiUtils.execute(versionGet);
        return EntityUtils.toString(response.getEntity());
    }

    /**
     * Sends GET /stop; the response is neither read nor checked.
     */
    public static void stop() throws IOException {
        HttpGet apiStop = new HttpGet(Constants.API_URL + "/stop");
        ApiUtils.execute(apiStop);
    }

    /**
     * addAddress and loadAddress send the same address-and-token JSON body and differ only in the
     * endpoint; the boolean is whatever ApiUtils.post reports.
     */
    public static boolean addAddress(String address, String token) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("address", address);
        body.addProperty("token", token);
        return ApiUtils.post(Constants.API_URL + "/address/add", body);
    }

    public static boolean loadAddress(String address, String token) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("address", address);
        body.addProperty("token", token);
        return ApiUtils.post(Constants.API_URL + "/address/load", body);
    }

    /**
     * Sends only the address; no token is part of this body.
     */
    public static boolean syncAddress(String address) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("address", address);
        return ApiUtils.post(Constants.API_URL + "/address/sync", body);
    }

    /**
     * Parses the body as a JSON array, unlike the other GET helpers here, which parse a JSON
     * object.
     */
    public static JsonArray getAddrList() throws IOException {
        HttpGet addrListGet = new HttpGet(Constants.API_URL + "/addresses");
        HttpResponse response = ApiUtils.execute(addrListGet);
        String addrListJsonStr = EntityUtils.toString(response.getEntity());
        return new Gson().fromJson(addrListJsonStr, JsonArray.class);
    }

    /**
     * The address is handed to sendAPIGetRequest as a JSON object, which is why this method,
     * getTxn and getNonce can also throw URISyntaxException.
     */
    public static JsonObject getBalance(String address) throws IOException, URISyntaxException {
        JsonObject body = new JsonObject();
        body.addProperty("address", address);
        return ApiUtils.sendAPIGetRequest(Constants.API_URL + "/balance/addr", body);
    }

    public static JsonObject getTxn(String address) throws IOException, URISyntaxException {
        JsonObject body = new JsonObject();
        body.addProperty("address", address);
        return ApiUtils.sendAPIGetRequest(Constants.API_URL + "/txn/addr", body);
    }

    /**
     * Uses postJson rather than post, so the caller receives the parsed response object instead of
     * a boolean.
     */
    public static JsonObject pushTx(String address, String txn) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("address", address);
        body.addProperty("txn", txn);
        return ApiUtils.postJson(Constants.API_URL + "/txn/push", body);
    }

    public static JsonObject getFees() throws IOException {
        HttpGet feesGet = new HttpGet(Constants.API_URL + "/fees");
        HttpResponse response = ApiUtils.execute(feesGet);
        String feesJsonStr = EntityUtils.toString(response.getEntity());
        return new Gson().fromJson(feesJsonStr, JsonObject.class);
    }

    public static JsonObject getGasPrice() throws IOException {
        HttpGet gasPriceGet = new HttpGet(Constants.API_URL + "/gas_price");
        HttpResponse response = ApiUtils.execute(gasPriceGet);
        String responseJsonStr = EntityUtils.toString(response.getEntity());
        return new Gson().fromJson(responseJsonStr, JsonObject.class);
    }

    /**
     * All four values are sent as JSON strings, so callers pass amounts and data already formatted
     * as text.
     */
    public static JsonObject getGasLimit(String from, String to, String value, String data) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("from", from);
        body.addProperty("to", to);
        body.addProperty("value", value);
        body.addProperty("data", data);
        return ApiUtils.postJson(Constants.API_URL + "/gas_limit", body);
    }

    public static JsonObject getChainId() throws IOException {
        HttpGet chainIdGet = new HttpGet(Constants.API_URL + "/chain_id");
        HttpResponse response = ApiUtils.execute(chainIdGet);
        String responseJsonStr = EntityUtils.toString(response.getEntity());
        return new Gson().fromJson(responseJsonStr, JsonObject.class);
    }

    public static JsonObject getNonce(String address) throws IOException, URISyntaxException {
        JsonObject body = new JsonObject();
        body.addProperty("address", address);
        return ApiUtils.sendAPIGetRequest(Constants.API_URL + "/nonce", body);
    }

    public static JsonObject getRates() throws IOException {
        HttpGet ratesGet = new HttpGet(Constants.API_URL + "/rates");
        HttpResponse response = ApiUtils.execute(ratesGet);
        String responseJsonStr = EntityUtils.toString(response.getEntity());
        return new Gson().fromJson(responseJsonStr, JsonObject.class);
    }

    public static JsonObject getRatesTimeSeries() throws IOException {
        HttpGet ratesTimeSeriesGet = new HttpGet(Constants.API_URL + "/ratesTimeSeries");
        HttpResponse response = ApiUtils.execute(ratesTimeSeriesGet);
        String responseJsonStr = EntityUtils.toString(response.getEntity());
        return new Gson().fromJson(responseJsonStr, JsonObject.class);
    }

    public static JsonObject getRatesTimeSeriesMonthEth() throws IOException {
        HttpGet ratesTimeSeriesMonthEthGet = new HttpGet(Constants.API_URL + "/ratesTimeSeries/month/eth");
        HttpResponse response = ApiUtils.execute(ratesTimeSeriesMonthEthGet);
        String rateTimeMonthEthStr = EntityUtils.toString(response.getEntity());
        return new Gson().fromJson(rateTimeMonthEthStr, JsonObject.class);
    }

    /**
     * Unlike the other POST helpers, the address, amount and token go as a form-encoded body built
     * from name-value pairs, not as JSON; the response is still parsed as a JSON object.
     */
    public static JsonObject fundAddress(String address, String amount, String token) throws IOException {
        List<NameValuePair> fundAddrJsonBody = new ArrayList<>();
        fundAddrJsonBody.add(new BasicNameValuePair("address", address));
        fundAddrJsonBody.add(new BasicNameValuePair("amount", amount));
        fundAddrJsonBody.add(new BasicNameValuePair("token", token));
        HttpPost fundPost = new HttpPost(Constants.API_URL + "/fund");
        fundPost.setEntity(new UrlEncodedFormEntity(fundAddrJsonBody));
        HttpResponse response = ApiUtils.execute(fundPost);
        String fundJsonStr = EntityUtils.toString(response.getEntity());
        return new Gson().fromJson(fundJsonStr, JsonObject.class);
    }

    /**
     * Config.setupServer runs with the path before the constants are logged and before the node is
     * built; the token is logged only as a mask. start is the last step, so main returns once the
     * agent has been started.
     */
    public static void main(String[] args) throws Exception {
        String path = "/.zazen/";
        String name = "okane-zazen";
        Config.setupServer(path);
        logger.trace("API_URL: " + Constants.API_URL);
        logger.trace("API_TOKEN: ********");
        logger.trace("API_PORT: " + Constants.PORT);
        logger.trace("NETWORK: " + Constants.NETWORK);
        Zazen zazen = new Zazen(path, name);
        zazen.start();
    }
}
