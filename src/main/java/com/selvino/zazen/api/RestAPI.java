/*
 * Runs a Spark HTTP service on its own thread that passes wallet requests to a shared SyncNode and
 * to the EthAPI and BtcAPI helpers. run calls startService, which sets the port and CORS handling
 * and then registers each route group. Every handler reads the query string or a JSON body parsed
 * with Gson, and returns a JsonObject or JSON text. The address, balance, transaction, fee and
 * rate routes read or change the SyncNode's state, while the chain-parameter and funding routes
 * call the chain helpers directly. stopService stops Spark and raises the flag that ends the run
 * loop.
 */
package com.selvino.zazen.api;

import static spark.Spark.get;
import static spark.Spark.halt;
import static spark.Spark.post;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.selvino.zazen.sync.SyncNode;
import com.selvino.zazen.utils.ApiUtils;
import com.selvino.zazen.utils.ApiValidation;
import com.selvino.zazen.utils.Constants;
import com.selvino.zazen.utils.Month;
import com.selvino.zazen.utils.TokenConst;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.LinkedHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import spark.Spark;

/**
 * Extends Thread so that start() does the setup inside run(); once the routes are registered,
 * Spark answers requests on its own server threads.
 */
public class RestAPI extends Thread {

  private static final Logger logger = LogManager.getLogger(RestAPI.class);
  /**
   * Shared Jackson mapper, used here only to turn the 1 and 0 result codes of the address routes
   * into JSON text.
   */
  private static ObjectMapper om = new ObjectMapper();
  /**
   * Backs the address, balance, transaction, fee and rate routes, and is reached from every
   * request-handling thread.
   */
  private final SyncNode syncNode;
  /**
   * Volatile because terminate can be called from a request thread, such as the /zazen/stop
   * handler, while run reads the flag on the service thread.
   */
  private volatile boolean isTerminated = false;
  /**
   * Read and written only by the run thread, so it needs no volatile; it keeps the routes from
   * being registered a second time.
   */
  private boolean isServiceStarted = false;
  /**
   * Volatile so that callers of isRunning on other threads see the latest value written by run or
   * stopService.
   */
  private volatile boolean isRunning = false;

  public RestAPI(SyncNode syncNode) {
    this.syncNode = syncNode;
  }

  /**
   * Only raises the flag; run sees it on its next pass, and Spark keeps serving until stopService
   * calls Spark.stop.
   */
  public void terminate() {
    this.isTerminated = true;
  }

  public boolean isRunning() {
    return this.isRunning;
  }

  @Override
  public void run() {
    // After the first successful start, each later pass only sets isRunning again until the
    // termination flag is seen.
    while (!this.isTerminated) {
      try {
        if (!isServiceStarted) {
          // If startService throws, isServiceStarted stays false and the next pass runs the whole
          // setup again.
          startService();
          isServiceStarted = true;
        }
      } catch (Exception e) {
        // The error is logged and swallowed so the loop continues rather than ending the thread.
        logger.error("Rest API Error: " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
      }
      isRunning = true;
    }
    isRunning = false;
  }

  public void startService() {
    // The port is parsed from the text in Constants.PORT; a non-numeric value throws
    // NumberFormatException, which run logs before trying again.
    Spark.port(Integer.parseInt(Constants.PORT));

    // Registers an OPTIONS handler and a before-filter that cover every path, using wildcards for
    // origin, methods and headers.
    enableCORS("*", "*", "*");

    get("/zazen", (request, response) -> "Okane Zazen v2023.04.01");
    get("/zazen/stop", (request, response) -> {
      // Only a caller on this machine may stop the service.
      if (!InetAddress.getByName(request.ip()).isLoopbackAddress()) {
        halt(403, "Forbidden");
      }
      // Called on the request thread: it stops the server and flags the run loop, which then
      // clears isRunning on its way out.
      stopService();
      return "Stopped Zazen service.";
    });

    processAddr();

    processBalance();

    processChainParameters();

    processTransaction();

    processFees();

    processRates();

    fundAddress();
    // Set only after every route group is registered; run also sets it on each pass.
    isRunning = true;
    logger.trace("Rest service started.");
  }

  public void stopService() {
    // Stops the embedded server first and then raises the termination flag; isRunning is cleared
    // here and again when run exits.
    Spark.stop();
    terminate();
    isRunning = false;
    logger.trace("Rest service stopped.");
  }

  /**
   * Preflight OPTIONS requests get back the headers and the method the browser asked for, and
   * every request gets the three given values as response headers plus a JSON content type.
   */
  private static void enableCORS(final String origin, final String methods, final String headers) {

    Spark.options("/*", (request, response) -> {

      String accessControlRequestHeaders = request.headers("Access-Control-Request-Headers");
      // Headers missing from the preflight are simply not echoed back.
      if (accessControlRequestHeaders != null) {
        response.header("Access-Control-Allow-Headers", accessControlRequestHeaders);
      }

      String accessControlRequestMethod = request.headers("Access-Control-Request-Method");
      if (accessControlRequestMethod != null) {
        response.header("Access-Control-Allow-Methods", accessControlRequestMethod);
      }

      return "OK";
    });

    // Runs before every route, so a handler that sets no type of its own answers as
    // application/json.
    Spark.before((request, response) -> {
      response.header("Access-Control-Allow-Origin", origin);
      response.header("Access-Control-Request-Method", methods);
      response.header("Access-Control-Allow-Headers", headers);
      response.type("application/json");
    });
  }

  /**
   * Registers the address routes: add and load map a token name to its TokenConst id and differ
   * only in the boolean passed to addAddr, sync registers a receiving address, and addresses and
   * nonce read data back.
   */
  public final void processAddr() {
    post("/zazen/address/add", (request, response) -> {
      logger.trace(request.url());
      logger.trace(request.body());
      logger.trace(request.queryParams());
      // Parsing happens outside the try below, so an exception here, from an empty body or a
      // missing field, goes to Spark instead of producing the 0 reply.
      JsonObject requestJson = new Gson().fromJson(request.body(), JsonObject.class);
      String address = ApiValidation.prefixApi(requestJson.get("address").getAsString());
      String token = requestJson.get("token").getAsString();
      try {
        long tokenID;
        // Matching uses case-sensitive equals against the ETH, BTC and ERC20 names, so a name that
        // differs only in case falls through to the Invalid token branch.
        if (token.equals(TokenConst.TokenID.ETH.getName())) {
          tokenID = TokenConst.TokenID.ETH.getId();
        } else if (token.equals(TokenConst.TokenID.BTC.getName())) {
          tokenID = TokenConst.TokenID.BTC.getId();
        } else if (token.equals(TokenConst.TokenID.ERC20.getName())) {
          tokenID = TokenConst.TokenID.ERC20.getId();
        } else {
          throw new Exception("Invalid token");
        }
        // The true here, against false in /zazen/address/load, is the only behavioural difference
        // between the two routes.
        syncNode.addAddr(address, tokenID, true);

        // Success answers 201 with body 1; a failure keeps the default status and answers 0 after
        // logging the stack trace.
        response.status(201);
        logger.trace(om.writeValueAsString(1));
        return om.writeValueAsString(1);
      } catch (Exception e) {
        logger.error("Rest API Error: " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
        logger.trace(om.writeValueAsString(0));
        return om.writeValueAsString(0);
      }
    });

    post("/zazen/address/load", (request, response) -> {
      logger.trace(request.url());
      logger.trace(request.body());
      logger.trace(request.queryParams());
      JsonObject requestJson = new Gson().fromJson(request.body(), JsonObject.class);
      String address = ApiValidation.prefixApi(requestJson.get("address").getAsString());

      String token = requestJson.get("token").getAsString();
      try {
        long tokenID;
        if (token.equals(TokenConst.TokenID.ETH.getName())) {
          tokenID = TokenConst.TokenID.ETH.getId();
        } else if (token.equals(TokenConst.TokenID.BTC.getName())) {
          tokenID = TokenConst.TokenID.BTC.getId();
        } else if (token.equals(TokenConst.TokenID.ERC20.getName())) {
          tokenID = TokenConst.TokenID.ERC20.getId();
        } else {
          throw new Exception("Invalid token");
        }
        syncNode.addAddr(address, tokenID, false);

        response.status(201);
        logger.trace(om.writeValueAsString(1));
        return om.writeValueAsString(1);
      } catch (Exception e) {
        logger.error("Rest API Error: " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
        logger.trace(om.writeValueAsString(0));
        return om.writeValueAsString(0);
      }
    });

    post("/zazen/address/sync", (request, response) -> {
      logger.trace(request.url());
      logger.trace(request.body());
      logger.trace(request.queryParams());
      JsonObject requestJson = new Gson().fromJson(request.body(), JsonObject.class);
      String address = ApiValidation.prefixApi(requestJson.get("address").getAsString());

      try {
        // Unlike add and load, this takes no token and never reaches the token lookup.
        syncNode.addRecvAddr(address);

        response.status(201);
        logger.trace(om.writeValueAsString(1));
        return om.writeValueAsString(1);
      } catch (Exception e) {
        String errorMessage = e.getMessage() + ": " + Arrays.toString(e.getStackTrace());
        logger.error(errorMessage);
        logger.trace(om.writeValueAsString(0));
        return om.writeValueAsString(0);
      }
    });

    get("/zazen/addresses", (request, response) -> new Gson().toJson(syncNode.getAddrs()));

    get("/zazen/nonce", (request, response) -> {
      logger.trace(request.url());
      logger.trace(request.body());
      logger.trace(request.queryParams());
      String address = ApiValidation.prefixApi(request.queryParams("address"));
      // contains looks anywhere in the string, not only at its start; an address without 0x, such
      // as ab12, becomes 0xab12.
      if (!address.contains("0x")) {
        address = "0x" + address;
      }
      // The nonce is read through EthAPI rather than SyncNode.
      JsonObject nonce = EthAPI.getNonce(address);
      logger.trace(nonce);
      return nonce;
    });
  }

  public final void processBalance() {
    get("/zazen/balance/addr", (request, response) -> {
      logger.trace(request.url());
      logger.trace(request.body());
      logger.trace(request.queryParams());
      String address = ApiValidation.prefixApi(request.queryParams("address"));
      // The balance comes from SyncNode's data for the address normalised by prefixApi.
      JsonObject balance = syncNode.getBalance(address);
      logger.trace(balance);
      return balance;
    });
  }

  public final void processChainParameters() {
    get("/zazen/gas_price", (request, response) -> {
      logger.trace(request.url());
      logger.trace(request.body());
      logger.trace(request.queryParams());
      // Uses the node RPC estimate when Constants.ETH_RPC_URL is set and EthAPI.getGasPriceBcy
      // otherwise; each branch calls its helper twice, once to log and once to reply.
      if (!Constants.ETH_RPC_URL.isEmpty()) {
        logger.trace(EthAPI.estimateGasPrice());
        return EthAPI.estimateGasPrice();
      } else {
        logger.trace(EthAPI.getGasPriceBcy());
        return EthAPI.getGasPriceBcy();
      }

    });

    post("/zazen/gas_limit", (request, response) -> {
      logger.trace(request.url());
      logger.trace(request.body());
      logger.trace(request.queryParams());
      JsonObject result;
      try {
        // Any exception, including a malformed body or a non-string field, becomes the generic
        // Error estimating gas reply.
        JsonObject requestJson = new Gson().fromJson(request.body(), JsonObject.class);
        if (requestJson == null) {
          result = ApiUtils.error("Invalid parameters.");
        } else if (!requestJson.has("from") || !requestJson.has("data")) {
          result = ApiUtils.error("Invalid parameters");
        } else {
          String from = requestJson.get("from").getAsString();
          String to;
          String value = requestJson.get("value").getAsString();
          String data = requestJson.get("data").getAsString();
          // A to field that is absent or JSON null is passed to EthAPI.estimateGas as null.
          if (requestJson.has("to") && !requestJson.get("to").isJsonNull()) {
            to = requestJson.get("to").getAsString();
          } else {
            to = null;
          }
          result = EthAPI.estimateGas(from, to, value, data);
        }
      } catch (Exception e) {
        result = ApiUtils.error("Error estimating gas");
      }
      logger.trace(result);
      return result;
    });

    get("/zazen/chain_id", (request, response) -> {
      logger.trace(request.url());
      logger.trace(request.body());
      logger.trace(request.queryParams());
      // With an RPC URL the node is queried; otherwise the fixed Constants.CHAIN_ID_BCY is wrapped
      // in the same status, data and error shape.
      if (!Constants.ETH_RPC_URL.isEmpty()) {
        logger.trace(EthAPI.getChainIdGeth());
        return EthAPI.getChainIdGeth();
      } else {
        JsonObject obj = new JsonObject();
        JsonObject data = new JsonObject();
        data.addProperty("chain_id", Constants.CHAIN_ID_BCY);
        obj.addProperty("status", true);
        obj.add("data", data);
        obj.addProperty("error", "");
        logger.trace(obj);
        return obj;
      }
    });
  }

  public final void processTransaction() {
    get("/zazen/txn/addr", (request, response) -> {
      String address = ApiValidation.prefixApi(request.queryParams("address"));
      return syncNode.getTxns(address);
    });

    post("/zazen/txn/push", (request, response) -> {
      logger.trace(request.url());
      logger.trace(request.body());
      logger.trace(request.queryParams());
      JsonObject requestJson = new Gson().fromJson(request.body(), JsonObject.class);
      // The raw txn string goes to syncNode.pushTx with the normalised address, and its return
      // value is sent back unchanged.
      String address = ApiValidation.prefixApi(requestJson.get("address").getAsString());
      String txn = requestJson.get("txn").getAsString();
      return syncNode.pushTx(address, txn);
    });
  }

  public final void processFees() {
    get("/zazen/fees", (request, response) -> {
      logger.trace(request.url());
      logger.trace(request.body());
      logger.trace(request.queryParams());
      logger.trace(syncNode.getFees());
      // getFees is called twice, once for the log and once for the reply.
      return syncNode.getFees();
    });
  }

  public final void processRates() {
    get("/zazen/rates", (request, response) -> {
      logger.trace(request.url());
      logger.trace(request.body());
      logger.trace(request.queryParams());
      JsonObject rates = syncNode.getRates();
      logger.trace(rates);
      return rates;
    });

    get("/zazen/ratesTimeSeries", (request, response) -> {
      logger.trace(request.url());
      logger.trace(request.body());
      logger.trace(request.queryParams());
      // rates is fetched only for the trace log; the reply is the full series from
      // getRateTimeSeries.
      JsonObject rates = syncNode.getRates();
      logger.trace(rates);
      return syncNode.getRateTimeSeries();
    });

    get("/zazen/ratesTimeSeries/month/eth", (request, response) -> {
      logger.trace(request.url());
      logger.trace(request.body());
      logger.trace(request.queryParams());
      // Reduces the ETH close rates in the series to one value per month plus the overall min and
      // max.
      JsonObject rateTimeSeries = syncNode.getRateTimeSeries();
      JsonArray ethRateTimeSeries = rateTimeSeries.get("eth_rate_time_series").getAsJsonArray();
      BigDecimal amount;
      BigDecimal minEthAmount = BigDecimal.ZERO;
      BigDecimal maxEthAmount = BigDecimal.ZERO;

      JsonObject rateData = new JsonObject();
      LinkedHashMap<String, Month> rateDataMap = new LinkedHashMap<>();

      for (int i = 0; i < ethRateTimeSeries.size(); i++) {
        JsonObject ethRate = ethRateTimeSeries.get(i).getAsJsonObject();
        // Keeps the first ten characters of time_close, the yyyy-MM-dd date part of the timestamp.
        String timestamp = ethRate.get("time_close").getAsString().substring(0, 10);
        double rate = ethRate.get("rate_close").getAsDouble();
        // Multiplying by ONE leaves the exact binary value of the double, and setScale then rounds
        // half up to two places, e.g. 1834.4449 becomes 1834.44 and 1834.456 becomes 1834.46.
        amount = BigDecimal.ONE.multiply(new BigDecimal(rate)).setScale(2, RoundingMode.HALF_UP);
        // The first entry sets both bounds; after that an amount can move at most one bound
        // because of the else-if. For rates 10, 8, 12: min=max=10, then min=8, then max=12. An
        // empty series leaves both at zero, and non-positive amounts still count toward min.
        if (i == 0) {
          minEthAmount = amount;
          maxEthAmount = amount;
        } else if (maxEthAmount.compareTo(amount) < 0) {
          maxEthAmount = amount;
        } else if (minEthAmount.compareTo(amount) > 0) {
          minEthAmount = amount;
        }

        // Group positive rates by month
        if (amount.compareTo(BigDecimal.ZERO) > 0) {
          // The LinkedHashMap keeps months in the order they first appear, so the series keys
          // follow the input order.
          String key = Month.getMonthKey(timestamp);
          if (rateDataMap.containsKey(key)) {
            Month month = rateDataMap.get(key);
            month.addData(amount.toPlainString());
          } else {
            Month month = new Month(timestamp);
            month.addData(amount.toPlainString());
            rateDataMap.put(key, month);
          }
        }
      }

      // Each month contributes only the value returned by its Month's getFirstValue, even though
      // every positive amount was added to it.
      for (String key : rateDataMap.keySet()) {
        rateData.addProperty(key, rateDataMap.get(key).getFirstValue());
      }

      JsonObject result = new JsonObject();
      result.addProperty("status", "success");
      result.addProperty("error", "");
      JsonObject data = new JsonObject();
      // The BigDecimal bounds are written as JSON numbers, keeping their two decimal places.
      data.addProperty("min", minEthAmount);
      data.addProperty("max", maxEthAmount);
      data.add("series", rateData);
      result.add("data", data);
      logger.trace(result);
      return result;
    });

    get("/zazen/ratesTimeSeries/btc", (request, response) -> {
      logger.trace(request.url());
      logger.trace(request.body());
      logger.trace(request.queryParams());
      JsonObject rateTimeSeries = syncNode.getRateTimeSeries();
      // Uses the same rounding and bounds logic as the monthly ETH route, but every positive close
      // becomes its own entry keyed by date, and a repeated date overwrites the earlier value.
      JsonArray btcRateTimeSeries = rateTimeSeries.get("btc_rate_time_series").getAsJsonArray();
      BigDecimal amount;
      BigDecimal minBtcAmount = BigDecimal.ZERO;
      BigDecimal maxBtcAmount = BigDecimal.ZERO;

      JsonObject rateData = new JsonObject();

      for (int i = 0; i < btcRateTimeSeries.size(); i++) {
        JsonObject btcRate = btcRateTimeSeries.get(i).getAsJsonObject();
        String timestamp = btcRate.get("time_close").getAsString().substring(0, 10);
        Double rate = btcRate.get("rate_close").getAsDouble();
        amount = BigDecimal.ONE.multiply(new BigDecimal(rate)).setScale(2, RoundingMode.HALF_UP);
        if (i == 0) {
          minBtcAmount = amount;
          maxBtcAmount = amount;
        } else if (maxBtcAmount.compareTo(amount) < 0) {
          maxBtcAmount = amount;
        } else if (minBtcAmount.compareTo(amount) > 0) {
          minBtcAmount = amount;
        }

        if (amount.compareTo(BigDecimal.ZERO) > 0) {
          rateData.addProperty(timestamp, amount);
        }
      }

      JsonObject result = new JsonObject();
      result.addProperty("status", "success");
      result.addProperty("error", "");
      JsonObject data = new JsonObject();
      data.addProperty("min", minBtcAmount);
      data.addProperty("max", maxBtcAmount);
      data.add("series", rateData);
      result.add("data", data);
      logger.trace(result);
      return result;
    });
  }

  /**
   * Faucet funding, allowed only on test networks: the address, amount and token query parameters
   * pick BtcAPI or EthAPI, and token matching ignores case.
   */
  public final void fundAddress() {
    post("/zazen/fund", (request, response) -> {
      logger.trace(request.url());
      logger.trace(request.queryParams());
      logger.trace(request.body());
      String address = request.queryParams("address");
      String amount = request.queryParams("amount");
      String token = request.queryParams("token");

      if (token.equalsIgnoreCase("BTC")) {
        if (BtcAPI.isTestNetwork()) {
          // amount must be a base-10 integer string; for example 100000 is accepted while 0.5
          // makes new BigInteger throw NumberFormatException.
          HttpResponse faucetResponse = BtcAPI.fundAddr(address, new BigInteger(amount, 10));
          String fundResponseString = EntityUtils.toString(faucetResponse.getEntity());
          // A body containing tx_ref is treated as success and returned as raw text; any other
          // body is wrapped under error with the default status.
          if (fundResponseString.contains("tx_ref")) {
            logger.trace(fundResponseString);
            return fundResponseString;
          } else {
            JsonObject fundResponseJson = new JsonObject();
            fundResponseJson.addProperty("error", fundResponseString);
            logger.trace(fundResponseString);
            return fundResponseJson;
          }
        } else {
          // Non-test networks are refused with 400 before any faucet call is made.
          response.status(400);
          JsonObject fundResponseJson = new JsonObject();
          fundResponseJson.addProperty("error", "Mainnet address cannot be funded");
          logger.trace(fundResponseJson);
          return fundResponseJson;
        }
      } else if (token.equalsIgnoreCase("ETH")) {
        if (EthAPI.isTestNetwork()) {
          HttpResponse faucetResponse = EthAPI.fundAddr(address, new BigInteger(amount, 10));
          String fundResponseString = EntityUtils.toString(faucetResponse.getEntity());
          if (fundResponseString.contains("tx_ref")) {
            logger.trace(fundResponseString);
            return fundResponseString;
          } else {
            JsonObject fundResponseJson = new JsonObject();
            fundResponseJson.addProperty("error", fundResponseString);
            logger.trace(fundResponseJson);
            return fundResponseJson;
          }
        } else {
          response.status(400);
          JsonObject fundResponseJson = new JsonObject();
          fundResponseJson.addProperty("error", "Mainnet address cannot be funded");
          logger.trace(fundResponseJson);
          return fundResponseJson;
        }
      } else {
        // Any other token, ERC20 included, gets 400 with Invalid Token.
        response.status(400);
        JsonObject fundResponseJson = new JsonObject();
        fundResponseJson.addProperty("error", "Invalid Token");
        logger.trace(fundResponseJson);
        return fundResponseJson;
      }
    });
  }

}
