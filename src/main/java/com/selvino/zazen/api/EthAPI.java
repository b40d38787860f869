/*
 * Gives Ethereum access by two routes. REST calls are built on the static url field and return raw
 * HttpResponse objects; JSON-RPC calls go through web3j to Constants.ETH_RPC_URL, and their
 * results are reshaped into Gson JsonObject values. Most RPC helpers return an envelope with
 * status, data and error, so callers check status before reading data; estimateGasPrice chains two
 * such envelopes and returns the first failing one unchanged. getGasPriceBcy and getChainIdBcy
 * produce the same envelope from the REST side, so callers can switch sources without changing
 * their parsing. setApiEndpoint changes only the REST base URL; the RPC URL stays fixed.
 */
package com.selvino.zazen.api;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.selvino.zazen.utils.ApiUtils;
import com.selvino.zazen.utils.ApiValidation;
import com.selvino.zazen.utils.Constants;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.DefaultBlockParameter;
import org.web3j.protocol.core.DefaultBlockParameterName;
import org.web3j.protocol.core.methods.request.Transaction;
import org.web3j.protocol.core.methods.response.EthChainId;
import org.web3j.protocol.core.methods.response.EthEstimateGas;
import org.web3j.protocol.core.methods.response.EthGasPrice;
import org.web3j.protocol.core.methods.response.EthGetBalance;
import org.web3j.protocol.core.methods.response.EthGetTransactionCount;
import org.web3j.protocol.core.methods.response.EthGetTransactionReceipt;
import org.web3j.protocol.core.methods.response.EthMaxPriorityFeePerGas;
import org.web3j.protocol.core.methods.response.EthSendTransaction;
import org.web3j.protocol.core.methods.response.TransactionReceipt;
import org.web3j.protocol.http.HttpService;

@SuppressWarnings("ALL")
public final class EthAPI {
	private final static Logger logger = LogManager.getLogger(EthAPI.class);
	/**
	 * Shared by every REST method and rewritten by setApiEndpoint; the web3j methods never read
	 * it.
	 */
	private static String url = Constants.BCY_API_URL + "beth/test/";

	private EthAPI() {
	}

	public static HttpResponse getAddrBalance(String address) throws IOException {
		String endpoint = EthAPI.url + "addrs/" + address + "/balance?token=" + Constants.API_TOKEN;
		// Only the path is logged; the token query parameter is left out of the trace.
		logger.trace(new Timestamp(System.currentTimeMillis()) + ">" + EthAPI.url + "addrs/" + address + "/balance");
		HttpUriRequest request = new HttpGet(endpoint);

		return ApiUtils.execute(request);
	}

	public static HttpResponse getAddrTxns(String address) throws IOException {
		String endpoint = EthAPI.url + "addrs/" + address + "?token=" + Constants.API_TOKEN;
		logger.trace(new Timestamp(System.currentTimeMillis()) + ">" + EthAPI.url + "addrs/" + address);
		HttpUriRequest request = new HttpGet(endpoint);

		return ApiUtils.execute(request);
	}

	/**
	 * Builds a JsonObject shaped like the REST address response from two blocking RPC calls at the
	 * latest block. The transaction count fills final_n_tx, n_tx and nonce, the wei balance fills
	 * balance and final_balance, and the unconfirmed and total fields are fixed at "0". The RPC
	 * calls use ApiValidation.prefixGeth(addr), while the returned address field uses
	 * ApiValidation.prefixApi(addr).
	 */
	public static JsonObject getAddrTxnsGeth(String addr) throws IOException, ExecutionException, InterruptedException {
		String address = ApiValidation.prefixGeth(addr);
		Web3j web3 = Web3j.build(new HttpService(Constants.ETH_RPC_URL));
		// sendAsync().get() blocks until the node answers and wraps any failure in
		// ExecutionException.
		EthGetTransactionCount ethGetTransactionCount = web3.ethGetTransactionCount(address, DefaultBlockParameterName.LATEST).sendAsync().get();
		BigInteger nonce = ethGetTransactionCount.getTransactionCount();
		EthGetBalance ethGetBalance = web3.ethGetBalance(address, DefaultBlockParameterName.LATEST).sendAsync().get();
		BigInteger wei = ethGetBalance.getBalance();

		JsonObject addrTxns = new JsonObject();
		addrTxns.addProperty("final_balance", wei.toString(10));
		addrTxns.addProperty("unconfirmed_n_tx", "0");
		addrTxns.addProperty("address", ApiValidation.prefixApi(addr));
		addrTxns.addProperty("balance", wei.toString(10));
		addrTxns.addProperty("final_n_tx", nonce.toString(10));
		addrTxns.addProperty("n_tx", nonce.toString(10));
		addrTxns.addProperty("nonce", nonce.toString(10));
		addrTxns.addProperty("total_sent", "0");
		addrTxns.addProperty("unconfirmed_balance", "0");
		addrTxns.addProperty("total_received", "0");
		return addrTxns;
	}

	public static HttpResponse getTxnData(String txnHash) throws IOException {
		String endpoint = EthAPI.url + "txs/" + txnHash + "?token=" + Constants.API_TOKEN;
		logger.trace(new Timestamp(System.currentTimeMillis()) + ">" + EthAPI.url + "txs/" + txnHash);
		HttpUriRequest request = new HttpGet(endpoint);

		return ApiUtils.execute(request);
	}

	public static JsonObject getTxnDataGeth(String hash) throws IOException {
		// Adds the "0x" prefix only when it is missing, so "abc" and "0xabc" query the same hash.
		String txnHash = hash.startsWith("0x") ? hash : "0x" + hash;
		Web3j web3 = Web3j.build(new HttpService(Constants.ETH_RPC_URL));
		// An empty Optional, as for a transaction with no receipt, makes each get call below throw
		// NoSuchElementException.
		Optional<TransactionReceipt> transactionReceipt = web3.ethGetTransactionReceipt(txnHash).send().getTransactionReceipt();

		JsonObject txn = new JsonObject();
		txn.addProperty("block_height", transactionReceipt.get().getBlockNumber().toString(10));
		txn.addProperty("block_hash", transactionReceipt.get().getBlockHash().toString());
		txn.addProperty("block_index", transactionReceipt.get().getTransactionIndex().toString(10));
		txn.addProperty("hash", txnHash);

		// The addresses array lists the sender first and the recipient second.
		ArrayList<String> addresses = new ArrayList<>();
		addresses.add(transactionReceipt.get().getFrom());
		addresses.add(transactionReceipt.get().getTo());

		txn.add("addresses", new JsonArray());
		for (String address : addresses) {
			txn.get("addresses").getAsJsonArray().add(address);
		}

		// fees holds the receipt's gas used in gas units, not a wei amount, since it is not
		// multiplied by any price.
		txn.addProperty("fees", transactionReceipt.get().getGasUsed().toString(10));

		return txn;
	}

	/**
	 * Follows the same rule as the REST base switch: only "mainnet" or "testnet" change url, and
	 * the RPC URL used by the Geth methods is unaffected.
	 */
	public static void setApiEndpoint(String network) {
		if (network.equals("mainnet")) {
			EthAPI.url = Constants.BCY_API_URL + "eth/main/";
		} else if (network.equals("testnet")) {
			EthAPI.url = Constants.BCY_API_URL + "beth/test/";
		}
	}

	public static boolean isTestNetwork() {
		return EthAPI.url.equalsIgnoreCase(Constants.BCY_API_URL + "beth/test/");
	}

	public static HttpResponse pushTx(String txn) throws IOException {
		JsonObject pushJsonBody = new JsonObject();
		pushJsonBody.addProperty("tx", txn);
		HttpPost pushPost = new HttpPost(EthAPI.url + "txs/push?token=" + Constants.API_TOKEN);
		logger.trace(new Timestamp(System.currentTimeMillis()) + ">" + EthAPI.url + "txs/push");
		pushPost.setEntity(new StringEntity(pushJsonBody.toString()));

		return ApiUtils.execute(pushPost);
	}

	/**
	 * Broadcasts a signed raw transaction over RPC. The result holds either an error message or
	 * the transaction hash under "tx", never both, and has no status field, unlike the envelope
	 * helpers.
	 */
	public static JsonObject pushTxGeth(String txn) throws IOException {
		Web3j web3 = Web3j.build( new HttpService(Constants.ETH_RPC_URL));
		EthSendTransaction ethSendTransaction = web3.ethSendRawTransaction(ApiValidation.prefixGeth(txn)).send();
		JsonObject obj = new JsonObject();
		if (ethSendTransaction.getError() != null){
			obj.addProperty("error", ethSendTransaction.getError().getMessage());
		} else {
			obj.addProperty("tx", ethSendTransaction.getTransactionHash());
		}
		return obj;
	}

	/**
	 * Reads the node's current gas price in wei and returns it as a decimal string under
	 * data.gas_price.
	 */
	public static JsonObject getGasPriceGeth() throws IOException {
		Web3j web3 = Web3j.build( new HttpService(Constants.ETH_RPC_URL));
		EthGasPrice ethGasPrice = web3.ethGasPrice().send();
		JsonObject obj = new JsonObject();
		if (ethGasPrice.hasError()){
			obj.addProperty("status", false);
			obj.add("data", new JsonObject());
			obj.addProperty("error", ethGasPrice.getError().getMessage());
		} else {
			JsonObject data = new JsonObject();
			data.addProperty("gas_price", ethGasPrice.getGasPrice().toString(10));
			obj.addProperty("status", true);
			obj.add("data", data);
			obj.addProperty("error", "");
		}
		return obj;
	}

	/**
	 * Derives three fee tiers from the node's gas price and priority fee; the low tier is the gas
	 * price exactly as reported.
	 */
	public static JsonObject estimateGasPrice() throws IOException {
		JsonObject gasPriceJson = EthAPI.getGasPriceGeth();
		if (!gasPriceJson.get("status").getAsBoolean())
			return gasPriceJson;

		JsonObject maxPriorityGasJson = getMaxPriorityFeePerGas();
		if (!maxPriorityGasJson.get("status").getAsBoolean())
			return maxPriorityGasJson;

		// Both envelopes passed their status checks above, so their data fields are present here.
		BigInteger gasPrice = gasPriceJson.get("data").getAsJsonObject().get("gas_price").getAsBigInteger();
		BigInteger maxPriorityGas = maxPriorityGasJson.get("data").getAsJsonObject().get("max_priority_fee").getAsBigInteger();
		BigInteger gasPriceLow = gasPrice;
		// Average and high tiers add one or two 25% base-fee increments on top of the current base fee
		BigInteger baseFees = gasPrice.subtract(maxPriorityGas);
		// Example: gasPrice 32 and maxPriorityGas 2 give baseFees 30 and an increment of 7 (7.5
		// with the fraction dropped by toBigInteger). Average is then 30 + 7 + 2 = 39, and high is
		// 30 + 14 + 4 = 48, because high also doubles the priority fee.
		BigInteger maxFeeIncreasePerBlock = new BigDecimal(baseFees).multiply(new BigDecimal("0.25")).toBigInteger();
		BigInteger gasPriceAverage = baseFees.add(maxFeeIncreasePerBlock).add(maxPriorityGas);
		BigInteger gasPriceHigh = baseFees.add(maxFeeIncreasePerBlock.multiply(new BigInteger("2"))).add(maxPriorityGas.multiply(new BigInteger("2")));

		JsonObject data = new JsonObject();
		data.addProperty("gas_price_low", gasPriceLow.toString(10));
		data.addProperty("gas_price_average", gasPriceAverage.toString(10));
		data.addProperty("gas_price_high", gasPriceHigh.toString(10));

		return ApiUtils.success(data);
	}

	/**
	 * Uses the REST fee endpoint's medium_gas_price as the single gas price and wraps it in the
	 * same envelope as getGasPriceGeth, so callers can use either source.
	 */
	public static JsonObject getGasPriceBcy() throws IOException {
		HttpResponse response = EthAPI.getFees();
		String jsonString = EntityUtils.toString(response.getEntity());
		// Gson returns null for an empty body, which takes the failure branch below.
		JsonObject ethFeesData = new Gson().fromJson(jsonString, JsonObject.class);

		JsonObject obj = new JsonObject();
		if (ethFeesData != null) {
			JsonObject data = new JsonObject();
			data.addProperty("gas_price", ethFeesData.get("medium_gas_price").getAsString());
			obj.addProperty("status", true);
			obj.add("data", data);
			obj.addProperty("error", "");
		} else {
			obj.addProperty("status", false);
			obj.add("data", new JsonObject());
			obj.addProperty("error", "Unable to fetch rate data");
		}

		return obj;
	}

	/**
	 * On success, chain_id is added as a number taken from the node's response.
	 */
	public static JsonObject getChainIdGeth() throws IOException {
		Web3j web3 = Web3j.build( new HttpService(Constants.ETH_RPC_URL));
		EthChainId ethChainId = web3.ethChainId().send();
		JsonObject obj = new JsonObject();
		if (ethChainId.hasError()){
			obj.addProperty("status", false);
			obj.add("data", new JsonObject());
			obj.addProperty("error", ethChainId.getError().getMessage());
		} else {
			JsonObject data = new JsonObject();
			data.addProperty("chain_id", ethChainId.getChainId());
			obj.addProperty("status", true);
			obj.add("data", data);
			obj.addProperty("error", "");
		}
		return obj;
	}

	/**
	 * The count of transactions sent from the address at the latest block is returned as
	 * data.nonce, which is the nonce for that address's next transaction.
	 */
	public static JsonObject getNonce(String address) throws IOException {
		Web3j web3 = Web3j.build( new HttpService(Constants.ETH_RPC_URL));
		EthGetTransactionCount ethNonce = web3.ethGetTransactionCount(ApiValidation.prefixGeth(address), DefaultBlockParameter.valueOf("latest")).send();
		JsonObject obj = new JsonObject();
		if (ethNonce.hasError()){
			obj.addProperty("status", false);
			obj.add("data", new JsonObject());
			obj.addProperty("error", ethNonce.getError().getMessage());
		} else {
			JsonObject data = new JsonObject();
			data.addProperty("nonce", ethNonce.getTransactionCount());
			obj.addProperty("status", true);
			obj.add("data", data);
			obj.addProperty("error", "");
		}
		return obj;
	}

	/**
	 * Answers from Constants.CHAIN_ID_BCY without any network call, so it always reports status
	 * true.
	 */
	public static JsonObject getChainIdBcy() throws IOException {
		JsonObject obj = new JsonObject();
		JsonObject data = new JsonObject();
		data.addProperty("chain_id", Constants.CHAIN_ID_BCY);
		obj.addProperty("status", true);
		obj.add("data", data);
		obj.addProperty("error", "");
		return obj;
	}

	/**
	 * value must be a base-10 integer string; anything else throws NumberFormatException before
	 * the node is contacted.
	 */
	public static JsonObject estimateGas(String from,String to, String value, String data) throws IOException {
		Web3j web3 = Web3j.build( new HttpService(Constants.ETH_RPC_URL));
		// Nonce, gas price and gas limit are passed as null, so only from, to, value and data
		// describe the call being estimated.
		Transaction transaction = new Transaction(from, null, null, null,to, new BigInteger(value, 10) , data);
		EthEstimateGas ethEstimateGas = web3.ethEstimateGas(transaction).send();
		JsonObject obj = new JsonObject();
		if (ethEstimateGas.hasError()){
			obj.addProperty("status", false);
			obj.add("data", new JsonObject());
			obj.addProperty("error", ethEstimateGas.getError().getMessage());
		} else {
			obj.add("data", new JsonObject());
			// The estimate is returned as a decimal string under data.gas_limit.
			obj.getAsJsonObject("data").addProperty("gas_limit", ethEstimateGas.getAmountUsed().toString(10));
			obj.addProperty("status", true);
			obj.addProperty("error", "");
		}
		return obj;
	}

	/**
	 * Used by estimateGasPrice, which reads status and data.max_priority_fee from the envelope
	 * built here through ApiUtils.success or ApiUtils.error.
	 */
	private static JsonObject getMaxPriorityFeePerGas() throws IOException {
		Web3j web3 = Web3j.build( new HttpService(Constants.ETH_RPC_URL));
		EthMaxPriorityFeePerGas ethMaxPriorityFeePerGas = web3.ethMaxPriorityFeePerGas().send();
		if (ethMaxPriorityFeePerGas.hasError()){
			return ApiUtils.error(ethMaxPriorityFeePerGas.getError().getMessage());
		} else {
			JsonObject data = new JsonObject();
			data.addProperty("max_priority_fee", ethMaxPriorityFeePerGas.getMaxPriorityFeePerGas());
			return ApiUtils.success(data);
		}
	}

	/**
	 * Fetches the base URL itself; getGasPriceBcy reads medium_gas_price from the JSON it returns.
	 */
	public static HttpResponse getFees() throws IOException {
		HttpGet feesGet = new HttpGet(EthAPI.url + "?token=" + Constants.API_TOKEN);
		logger.trace(new Timestamp(System.currentTimeMillis()) + ">" + EthAPI.url);

		return ApiUtils.execute(feesGet);
	}

	public static HttpResponse fundAddr(String address, BigInteger wei) throws IOException {
		JsonObject fundJsonBody = new JsonObject();
		fundJsonBody.addProperty("address", address);
		// The faucet amount is sent as a JSON number taken from wei.longValue().
		fundJsonBody.addProperty("amount", wei.longValue());
		HttpPost fundPost = new HttpPost(EthAPI.url + "faucet?token=" + Constants.API_TOKEN);
		logger.trace(new Timestamp(System.currentTimeMillis()) + ">" + EthAPI.url + "faucet");
		fundPost.setEntity(new StringEntity(fundJsonBody.toString()));

		return ApiUtils.execute(fundPost);
	}
}
