/*
 * Builds and sends HTTP requests to a REST service for Bitcoin-style address lookups, fee data,
 * transaction broadcast and faucet funding, and returns the raw HttpResponse from ApiUtils.execute
 * for callers to parse. Every request URL starts from the shared static url field, so
 * setApiEndpoint switches all later calls between the main and test paths at once. isTestNetwork
 * reports which of the two is active. Each call appends Constants.API_TOKEN as a query parameter,
 * while its trace log line records the URL without it.
 */
package com.selvino.zazen.api;

import com.google.gson.JsonObject;
import com.selvino.zazen.utils.ApiUtils;
import com.selvino.zazen.utils.Constants;

import java.io.IOException;
import java.math.BigInteger;
import java.sql.Timestamp;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("ALL")
public final class BtcAPI {
	private final static Logger logger = LogManager.getLogger(BtcAPI.class);
	/**
	 * Starts on the test path and is changed only by setApiEndpoint. Every request method reads
	 * it, so it is shared by all callers.
	 */
	private static String url = Constants.BCY_API_URL + "bcy/test/";

	private BtcAPI() {
	}

	public static HttpResponse getAddrBalance(String address) throws IOException {
		String endpoint = BtcAPI.url + "addrs/" + address + "/balance?token=" + Constants.API_TOKEN;
		// The logged path stops before the query string, so the token is not written to the trace.
		logger.trace(new Timestamp(System.currentTimeMillis()) + ">" + BtcAPI.url + "addrs/" + address + "/balance");
		HttpUriRequest request = new HttpGet(endpoint);

		return ApiUtils.execute(request);
	}

	public static HttpResponse getAddrTxns(String address) throws IOException {
		String endpoint = BtcAPI.url + "addrs/" + address + "?token=" + Constants.API_TOKEN;
		logger.trace(new Timestamp(System.currentTimeMillis()) + ">" + BtcAPI.url + "addrs/" + address);
		HttpUriRequest request = new HttpGet(endpoint);
		return ApiUtils.execute(request);
	}

	public static HttpResponse getAddrData(String address) throws IOException {
		String endpoint = BtcAPI.url + "addrs/" + address + "/full?token=" + Constants.API_TOKEN;
		logger.trace(new Timestamp(System.currentTimeMillis()) + ">" + BtcAPI.url + "addrs/" + address + "/full");
		HttpUriRequest request = new HttpGet(endpoint);
		return ApiUtils.execute(request);
	}

	/**
	 * Only the exact strings "mainnet" and "testnet" change the base URL; any other value leaves
	 * the current one in place, and a null network throws NullPointerException.
	 */
	public static void setApiEndpoint(String network) {
		if (network.equals("mainnet")) {
			BtcAPI.url = Constants.BCY_API_URL + "btc/main/";
		} else if (network.equals("testnet")) {
			BtcAPI.url = Constants.BCY_API_URL + "bcy/test/";
		}
	}

	public static boolean isTestNetwork() {
		// Matches only the exact test base URL, ignoring case, so true means setApiEndpoint last
		// chose "testnet" or was never called.
		return BtcAPI.url.equalsIgnoreCase(Constants.BCY_API_URL + "bcy/test/");
	}

	/**
	 * The transaction string is sent wrapped as {"tx": txn} in the POST body.
	 */
	public static HttpResponse pushTx(String txn) throws IOException {
		JsonObject pushJsonBody = new JsonObject();
		pushJsonBody.addProperty("tx", txn);
		HttpPost pushPost = new HttpPost(BtcAPI.url + "txs/push?token=" + Constants.API_TOKEN);
		logger.trace(new Timestamp(System.currentTimeMillis()) + ">" + BtcAPI.url + "txs/push");
		pushPost.setEntity(new StringEntity(pushJsonBody.toString()));

		return ApiUtils.execute(pushPost);
	}

	public static HttpResponse getFees() throws IOException {
		// The fee request targets the bare base URL with only the token appended.
		HttpGet feesGet = new HttpGet(BtcAPI.url + "?token=" + Constants.API_TOKEN);
		logger.trace(new Timestamp(System.currentTimeMillis()) + ">" + BtcAPI.url);

		return ApiUtils.execute(feesGet);
	}

	public static HttpResponse fundAddr(String address, BigInteger sat) throws IOException {
		JsonObject fundJsonBody = new JsonObject();
		fundJsonBody.addProperty("address", address);
		// The faucet body carries the address and the satoshi amount as a JSON number taken from
		// sat.longValue().
		fundJsonBody.addProperty("amount", sat.longValue());
		HttpPost fundPost = new HttpPost(BtcAPI.url + "faucet?token=" + Constants.API_TOKEN);
		logger.trace(new Timestamp(System.currentTimeMillis()) + ">" + BtcAPI.url + "faucet");
		fundPost.setEntity(new StringEntity(fundJsonBody.toString()));

		return ApiUtils.execute(fundPost);
	}
}
