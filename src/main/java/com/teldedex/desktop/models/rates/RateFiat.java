/*
 * Holds the latest fiat exchange rates in one static JsonObject and hands them out as strings.
 * setFiatRates replaces the map. When the stored map was empty, it first pushes the new map
 * through the RateUpdate fiat observable, so listeners see the initial load. getRate picks a
 * per-currency getter from a case-insensitive code. Each getter returns the JSON value for its
 * key, or Constants.RATE_ERROR_VALUE when that key is absent.
 */
package com.teldedex.desktop.models.rates;

import com.google.gson.JsonObject;
import com.teldedex.desktop.gui.RateUpdate;
import com.teldedex.desktop.utils.Constants;

public class RateFiat {

  private static JsonObject fiatRates = new JsonObject();

  public static void setFiatRates(JsonObject rates) {
    // Checked before the assignment, so the first non-empty load emits; if an empty map is ever
    // stored, the next call emits again.
    if (fiatRates.size() == 0) {
      RateUpdate.getFiatRatesObservable().onNext(rates);
    }
    fiatRates = rates;
  }

  public static String getRate(String fiat) {
    // "1" is returned both before any rates are loaded and for codes the switch does not list. For
    // example, getRate("usd") gives "1", while getRate("eur") with loaded rates lacking "EUR"
    // gives the error value.
    String rate = "1";
    if (fiatRates.size() != 0) {
      // toUpperCase makes the match case-insensitive; a null code throws here, but only once rates
      // are loaded.
      switch (fiat.toUpperCase()) {
        case "JPY" -> rate = getJPY();
        case "WON" -> rate = getWON();
        case "EUR" -> rate = getEUR();
        case "CNY" -> rate = getCNY();
        case "INR" -> rate = getINR();
        case "AED" -> rate = getAED();
        case "VND" -> rate = getVND();
        case "SGD" -> rate = getSGD();
        case "CAD" -> rate = getCAD();
        default -> rate = "1";
      }
    }
    return rate;
  }

  public static String getINR() {
    if (fiatRates.get("INR") != null) {
      return fiatRates.get("INR").getAsString();
    } else {
      return Constants.RATE_ERROR_VALUE;
    }
  }

  public static String getJPY() {
    if (fiatRates.get("JPY") != null) {
      return fiatRates.get("JPY").getAsString();
    } else {
      return Constants.RATE_ERROR_VALUE;
    }
  }

  /**
   * The WON getter, and the "WON" case in getRate that uses it, read the "KRW" key.
   */
  public static String getWON() {
    if (fiatRates.get("KRW") != null) {
      return fiatRates.get("KRW").getAsString();
    } else {
      return Constants.RATE_ERROR_VALUE;
    }
  }

  public static String getEUR() {
    if (fiatRates.get("EUR") != null) {
      return fiatRates.get("EUR").getAsString();
    } else {
      return Constants.RATE_ERROR_VALUE;
    }
  }

  public static String getCNY() {
    if (fiatRates.get("CNY") != null) {
      return fiatRates.get("CNY").getAsString();
    } else {
      return Constants.RATE_ERROR_VALUE;
    }
  }

  public static String getAED() {
    if (fiatRates.get("AED") != null) {
      return fiatRates.get("AED").getAsString();
    } else {
      return Constants.RATE_ERROR_VALUE;
    }
  }

  public static String getVND() {
    if (fiatRates.get("VND") != null) {
      return fiatRates.get("VND").getAsString();
    } else {
      return Constants.RATE_ERROR_VALUE;
    }
  }

  public static String getSGD() {
    if (fiatRates.get("SGD") != null) {
      return fiatRates.get("SGD").getAsString();
    } else {
      return Constants.RATE_ERROR_VALUE;
    }
  }

  public static String getCAD() {
    if (fiatRates.get("CAD") != null) {
      return fiatRates.get("CAD").getAsString();
    } else {
      return Constants.RATE_ERROR_VALUE;
    }
  }
}
