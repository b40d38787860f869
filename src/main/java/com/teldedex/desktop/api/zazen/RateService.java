/*
 * Fetches crypto and fiat exchange rates, and a three-month crypto rate series, from a remote rate
 * service. Each method sends one GET under the static base URL. setURL must supply that URL,
 * ending in a separator, before any call. Each method returns the reply, or after logging an
 * exception returns an ApiUtils.error object instead.
 */
package com.teldedex.desktop.api.zazen;

import com.google.gson.JsonObject;
import com.teldedex.desktop.api.ApiUtils;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RateService {

    private static final Logger logger = LogManager.getLogger(RateService.class);

    public static String ZAZEN_RATES_BASE_URL;
    public static void setURL(String url) {
        ZAZEN_RATES_BASE_URL = url;
    }

    /**
     * Get crypto market rates from Zazen Service
     * @return
     */
    public static JsonObject getCryptoRates() {

        JsonObject response;

        try {

            JsonObject requestObj = new JsonObject();
            response = ApiUtils.httpGet(ZAZEN_RATES_BASE_URL + "rate/crypto", requestObj);          

        } catch (Exception e) {

            String errorMessage = e.getMessage() + ": " + Arrays.toString(e.getStackTrace());
            logger.error(errorMessage);
            response = ApiUtils.error(e.getMessage());
        }

        return response;

    }

    /**
     * Get latest rate time series for last 3 months from Zazen Service
     * @param token
     * @return
     */
    public static JsonObject getRateTimeSeries(String token) {

        JsonObject response;

        try {

            JsonObject requestObj = new JsonObject( );

            // The start date is sent as a four-digit year, two-digit month and two-digit day
            // separated by slashes.
            DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy/MM/dd");
            // Today is taken in the system default time zone. minusMonths clamps to the last valid
            // day, so starting from a 31st can land on a 30th or on the end of February.
            LocalDate start = LocalDate.now().minusMonths(3);                

            // The token is upper-cased before sending. Because this happens inside the try, a null
            // token throws here and comes back as an error object.
            requestObj.addProperty("token", token.toUpperCase());
            requestObj.addProperty("start", dtf.format(start));

            response = ApiUtils.httpGet(ZAZEN_RATES_BASE_URL + "rate/crypto/series", requestObj );

        } catch (Exception e) {

            String errorMessage = e.getMessage() + ": " + Arrays.toString(e.getStackTrace());
            logger.error(errorMessage);
            response = ApiUtils.error(e.getMessage());

        }

        return response;

    }

    /**
     * Get fiat rates from Zazen Service
     * @return
     */
    public static JsonObject getFiatRates() {

        JsonObject response;

        try {

            JsonObject requestObj = new JsonObject();
            response = ApiUtils.httpGet(ZAZEN_RATES_BASE_URL + "rate/fiat", requestObj);          

        } catch (Exception e) {

            String errorMessage = e.getMessage() + ": " + Arrays.toString(e.getStackTrace());
            logger.error(errorMessage);
            response = ApiUtils.error(e.getMessage());
        }

        return response;

    }

    

}
