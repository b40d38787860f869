/*
 * Caches the latest crypto prices and the ETH, BTC and per-token price series in static
 * JsonObjects that every caller shares. The setters fill these objects and the getters read them.
 * The three series setters push an incoming series through onNext on the matching RateUpdate
 * observable only when nothing was stored before, so listeners hear about the first load while
 * later refreshes are stored without notice. Readers get Constants.RATE_ERROR_VALUE for an absent
 * rate and an empty JsonObject for an absent token series, and "WETH" is answered from the ETH
 * data.
 */
package com.teldedex.desktop.models.rates;

import com.google.gson.JsonObject;
import com.teldedex.desktop.cache.CacheToken;
import com.teldedex.desktop.gui.RateUpdate;
import com.teldedex.desktop.utils.Constants;

public class RateCrypto {

  private static JsonObject cryptoRates = new JsonObject();
  private static JsonObject cryptoSeriesEth = new JsonObject();

  private static JsonObject cryptoSeriesBtc = new JsonObject();
  private static final JsonObject cryptoSeriesErc20 = new JsonObject();

  public static void setCryptoRates(JsonObject rates) {
    cryptoRates = rates;
  }

  public static void setCryptoSeriesEth(JsonObject series) {
    // The old series is checked before it is replaced; if an empty series was ever stored, the
    // next call emits again.
    if (cryptoSeriesEth.size() == 0) {
      RateUpdate.getEthRateSeriesObservable().onNext(series);
    }
    cryptoSeriesEth = series;
  }

  public static void setCryptoSeriesBtc(JsonObject series) {
    if (cryptoSeriesBtc.size() == 0) {
      RateUpdate.getBtcRateSeriesObservable().onNext(series);
    }
    cryptoSeriesBtc = series;
  }

  public static void setCryptoSeriesErc20(String token, JsonObject series) {
    // Emits only when this exact key is stored for the first time and matches
    // CacheToken.CURRENT_TOKEN ignoring case. has() is case sensitive, so "abc" and "ABC" are
    // separate keys.
    if (!cryptoSeriesErc20.has(token)) {
      if (CacheToken.CURRENT_TOKEN.equalsIgnoreCase(token)) {
        RateUpdate.getErc20RateSeriesObservable().onNext(series);
      }
    }
    // add replaces any earlier series stored under the same key.
    cryptoSeriesErc20.add(token, series);
  }

  public static JsonObject getCryptoSeriesEth() {
    return cryptoSeriesEth;
  }

  public static JsonObject getCryptoSeriesBtc() {
    return cryptoSeriesBtc;
  }

  public static JsonObject getCryptoSeriesErc20(String token) {
    // WETH, in any letter case, shares the ETH series rather than having an entry in the token
    // map.
    if (token.equalsIgnoreCase("WETH")) {
      return getCryptoSeriesEth();
    } else {
      if (cryptoSeriesErc20.has(token)) {
        return cryptoSeriesErc20.get(token).getAsJsonObject();
      } else {
        return new JsonObject();
      }
    }
  }

  public static String getETH() {
    if (cryptoRates.get("ETH") != null) {
      return cryptoRates.get("ETH").getAsString();
    } else {
      return Constants.RATE_ERROR_VALUE;
    }
  }

  public static String getBTC() {
    if (cryptoRates.get("BTC") != null) {
      return cryptoRates.get("BTC").getAsString();
    } else {
      return Constants.RATE_ERROR_VALUE;
    }
  }

  /**
   * Any key present in cryptoRates, including ETH and BTC, is looked up directly; WETH in any case
   * is redirected to getETH.
   */
  public static String getToken(String token) {
    if (token.equalsIgnoreCase("WETH")) {
      return RateCrypto.getETH();
    } else if (cryptoRates.get(token) != null) {
      return cryptoRates.get(token).getAsString();
    } else {
      return Constants.RATE_ERROR_VALUE;
    }
  }
}
