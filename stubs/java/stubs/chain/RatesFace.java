// Stand-in for the CoinAPI-style rates API that Zazen calls (UsdAPI): served by ChainServer from the Ledger's Rates.
package stubs.chain;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import spark.Request;
import spark.Response;
import spark.Service;

/**
 * Zazen's rate calls, under /v1/exchangerate/ (the .env key RATES_API_URL): the current USD rate
 * of a coin and its weekly history (period_id=7DAY), both from the daily closes of Rates. Errors
 * answer {"error": msg}; the X-CoinAPI-Key header is not checked.
 */
final class RatesFace {

    private static final String TIME = ".0000000Z";

    private RatesFace() {
    }

    static void routes(Service http, Ledger ledger) {
        http.before("/v1/exchangerate/*", (req, res) -> res.type("application/json"));
        http.get("/v1/exchangerate/:base/:quote/", (req, res) -> {
            String base = base(req, ledger);
            if (base == null) {
                return refuse(res, 550, "No rate for " + req.params(":base") + "/" + req.params(":quote") + ".");
            }
            JsonObject rate = new JsonObject();
            rate.addProperty("time", LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME).substring(0, 19) + TIME);
            rate.addProperty("asset_id_base", base);
            rate.addProperty("asset_id_quote", "USD");
            rate.addProperty("rate", ledger.rates().price(base, LocalDate.now()));
            return rate.toString();
        });
        http.get("/v1/exchangerate/:base/:quote/history", (req, res) -> {
            String base = base(req, ledger);
            if (base == null) {
                return refuse(res, 550, "No rate for " + req.params(":base") + "/" + req.params(":quote") + ".");
            }
            if (!"7DAY".equals(req.queryParams("period_id"))) {
                return refuse(res, 400, "Only period_id=7DAY is served.");
            }
            LocalDate start;
            LocalDate end;
            try {
                start = LocalDateTime.parse(req.queryParams("time_start")).toLocalDate();
                end = LocalDateTime.parse(req.queryParams("time_end")).toLocalDate();
            } catch (Exception e) {
                return refuse(res, 400, "time_start and time_end must be yyyy-MM-ddTHH:mm:ss.");
            }
            JsonArray periods = new JsonArray();
            for (LocalDate day = start; day.isBefore(end); day = day.plusDays(7)) {
                periods.add(period(ledger.rates(), base, day, day.plusDays(7).isBefore(end) ? day.plusDays(7) : end));
            }
            return periods.toString();
        });
    }

    /** One period from its first day up to (not including) its end: open, high, low and close of the daily closes. */
    private static JsonObject period(Rates rates, String base, LocalDate first, LocalDate end) {
        BigDecimal open = rates.price(base, first);
        BigDecimal high = open;
        BigDecimal low = open;
        BigDecimal close = open;
        LocalDate last = first;
        for (LocalDate day = first; day.isBefore(end); day = day.plusDays(1)) {
            close = rates.price(base, day);
            high = high.max(close);
            low = low.min(close);
            last = day;
        }
        JsonObject period = new JsonObject();
        period.addProperty("time_period_start", first + "T00:00:00" + TIME);
        period.addProperty("time_period_end", first.plusDays(7) + "T00:00:00" + TIME);
        period.addProperty("time_open", first + "T00:00:00" + TIME);
        period.addProperty("time_close", last + "T23:59:59" + TIME);
        period.addProperty("rate_open", open);
        period.addProperty("rate_high", high);
        period.addProperty("rate_low", low);
        period.addProperty("rate_close", close);
        return period;
    }

    /** The base asset (upper case) when Rates has its USD price, else null. */
    private static String base(Request req, Ledger ledger) {
        String base = req.params(":base").toUpperCase();
        boolean known = req.params(":quote").equalsIgnoreCase("USD") && ledger.rates().price(base, LocalDate.now()) != null;
        return known ? base : null;
    }

    private static String refuse(Response res, int status, String message) {
        res.status(status);
        JsonObject reply = new JsonObject();
        reply.addProperty("error", message);
        return reply.toString();
    }
}
