/*
 * Builds GET requests to the rates service at Constants.RATES_API_URL for BTC or ETH prices in
 * USD, adding API_KEY as a header and running them through ApiUtils.execute. Callers receive the
 * raw HttpResponse to parse; any other token yields null.
 */
package com.selvino.zazen.api;

import com.selvino.zazen.utils.ApiUtils;
import com.selvino.zazen.utils.Constants;
import com.selvino.zazen.utils.TokenConst.TokenID;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public final class UsdAPI {

  private static final String API_URL = Constants.RATES_API_URL;

  /**
   * Sent in the X-CoinAPI-Key header on every request built here.
   */
  private static final String API_KEY = "YOUR_COINAPI_KEY";

  private UsdAPI() {

  }

  public static HttpResponse getRateTimeSeriesUSD(TokenID token) throws IOException {
    HttpResponse response = null;
    DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    LocalDateTime now = LocalDateTime.now();
    // The window reaches 99 weeks, or 693 days, back from now in 7DAY periods; both ends are cut
    // to yyyy-MM-dd and sent with T00:00:00, so the current day's data lies past time_end.
    LocalDateTime timeStart = now.minusWeeks(99);
    String timeEndStr = dtf.format(now);
    String timeStartStr = dtf.format(timeStart);

    if (token == TokenID.BTC) {
      HttpUriRequest getUsdRequest =
              new HttpGet(API_URL + "BTC/USD/history?period_id=7DAY&time_start=" + timeStartStr + "T00:00:00&time_end=" + timeEndStr + "T00:00:00");
      getUsdRequest.addHeader("X-CoinAPI-Key", API_KEY);
      response = ApiUtils.execute(getUsdRequest);
    } else if (token == TokenID.ETH) {
      HttpUriRequest getUsdRequest =
              new HttpGet(API_URL + "ETH/USD/history?period_id=7DAY&time_start=" + timeStartStr + "T00:00:00&time_end=" + timeEndStr + "T00:00:00");
      getUsdRequest.addHeader("X-CoinAPI-Key", API_KEY);
      response = ApiUtils.execute(getUsdRequest);
    }
    // Stays null when the token is neither BTC nor ETH, for example ERC20.
    return response;
  }

  public static HttpResponse getRateUSD(TokenID token) throws IOException {
    HttpResponse response = null;

    if (token == TokenID.BTC) {
      // The current-rate path is just the currency pair with a trailing slash, with no time
      // parameters.
      HttpUriRequest getUsdRequest = new HttpGet(API_URL + "BTC/USD/");
      getUsdRequest.addHeader("X-CoinAPI-Key", API_KEY);
      response = ApiUtils.execute(getUsdRequest);
    } else if (token == TokenID.ETH) {
      HttpUriRequest getUsdRequest = new HttpGet(API_URL + "ETH/USD/");
      getUsdRequest.addHeader("X-CoinAPI-Key", API_KEY);
      response = ApiUtils.execute(getUsdRequest);
    }
    return response;
  }
}
