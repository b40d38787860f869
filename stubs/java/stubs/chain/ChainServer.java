// Stand-in for the desktop's chain API (https://chain-api.example/...): a Spark server over one Ledger.
package stubs.chain;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import org.web3j.utils.Numeric;
import spark.Request;
import spark.Response;
import spark.Route;
import spark.Service;

/**
 * Serves the paths the desktop's BtcService, EthService, ERC20Service and RateService call, for
 * the mainnet and testnet ledgers, plus a fund route (POST /{net}/fund) that credits an address.
 * Every reply is the envelope {"status":bool,"data":{...},"error":"..."}.
 * Settings: system property chain.port (or the first argument; default 18080) and
 * chain.blockSeconds (time between blocks, default 10).
 */
public class ChainServer {

    public static final String VERSION = "chain-stand-in 1.0";
    private static final DateTimeFormatter START_FORMAT = DateTimeFormatter.ofPattern("yyyy/MM/dd");

    private final Ledger ledger;
    private final Service http;

    /** A handler that may refuse with a message. */
    private interface Handler {
        JsonObject handle(Request request, Ledger.Chain chain) throws Exception;
    }

    public ChainServer(Ledger ledger, int port) {
        this.ledger = ledger;
        this.http = Service.ignite().port(port);
        routes();
        BcyFace.routes(http, ledger);
        RpcFace.routes(http, ledger);
        RatesFace.routes(http, ledger);
        http.awaitInitialization();
    }

    public Ledger ledger() {
        return ledger;
    }

    public int port() {
        return http.port();
    }

    public void stop() {
        http.stop();
        http.awaitStop();
        ledger.stop();
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("chain.port", "18080"));
        double blockSeconds = Double.parseDouble(System.getProperty("chain.blockSeconds", "10"));
        ChainServer server = new ChainServer(new Ledger((long) (blockSeconds * 1000)), port);
        System.out.println("Chain API stand-in on http://127.0.0.1:" + server.port() + "/ (a block every "
                + blockSeconds + " s)");
    }

    // ------------------------------------------------------------------ routes

    private void routes() {
        String eth = "/:net/eth/v2/eth/";
        String erc20 = "/:net/eth/v2/erc20/";
        String btc = "/:net/btc/v1/";
        String rates = "/rates/v1/";

        for (String base : new String[] {eth, erc20, btc}) {
            http.get(base + "version", route((req, chain) -> version(chain)));
            http.post(base + "address/sync", route((req, chain) -> {
                JsonObject data = new JsonObject();
                data.addProperty("address", body(req).has("address") ? body(req).get("address").getAsString() : "");
                return data;
            }));
        }

        // ETH
        http.get(eth + "address", route((req, chain) -> {
            JsonObject data = new JsonObject();
            data.addProperty("address", Ledger.ethAddress(req.queryParams("address")));
            data.addProperty("balance", chain.ethBalance(req.queryParams("address")).toString());
            data.addProperty("nonce", chain.nonce(req.queryParams("address")).toString());
            return data;
        }));
        http.get(eth + "address/nonce", route((req, chain) -> {
            JsonObject data = new JsonObject();
            data.addProperty("nonce", chain.nonce(req.queryParams("address")).toString());
            return data;
        }));
        http.get(eth + "txn/all", route((req, chain) -> {
            JsonObject data = new JsonObject();
            data.add("transactions", strings(chain.ethTxHashes(req.queryParams("address"))));
            return data;
        }));
        http.get(eth + "txn", route((req, chain) -> {
            JsonObject tx = chain.ethTx(req.queryParams("txn_hash"));
            if (tx == null) {
                throw new Ledger.Refused("Transaction not found: " + req.queryParams("txn_hash"));
            }
            JsonObject data = new JsonObject();
            data.add("transaction", tx);
            return data;
        }));
        http.post(eth + "fees", route((req, chain) -> {
            JsonObject body = body(req);
            JsonObject data = new JsonObject();
            data.addProperty("gas_limit", chain.estimateGas(string(body, "to"), string(body, "data")).toString());
            BigInteger[] prices = chain.gasPrices();
            data.addProperty("gas_price_low", prices[0].toString());
            data.addProperty("gas_price_average", prices[1].toString());
            data.addProperty("gas_price_high", prices[2].toString());
            return data;
        }));
        http.post(eth + "send", route((req, chain) -> {
            JsonObject data = new JsonObject();
            data.addProperty("tx_hash", chain.sendEth(string(body(req), "txn_raw")));
            return data;
        }));
        http.get(eth + "network", route((req, chain) -> {
            JsonObject data = new JsonObject();
            data.addProperty("network", chain.name);
            data.addProperty("chain_id", String.valueOf(chain.chainId));
            data.addProperty("block_number", chain.height());
            return data;
        }));

        // ERC20
        http.get(erc20 + "get/all", route((req, chain) -> {
            JsonObject tokens = new JsonObject();
            JsonObject decimals = new JsonObject();
            for (Ledger.Token token : ledger.tokens()) {
                tokens.addProperty(token.symbol, token.contract);
                decimals.addProperty(token.symbol, token.decimals);
            }
            JsonObject data = new JsonObject();
            data.add("tokens", tokens);
            data.add("decimals", decimals);
            return data;
        }));
        http.get(erc20 + "balance/all", route((req, chain) -> {
            JsonObject balances = new JsonObject();
            for (Ledger.Token token : ledger.tokens()) {
                balances.addProperty(token.symbol, inUnits(chain.tokenBalance(token, req.queryParams("address")), token.decimals));
            }
            JsonObject data = new JsonObject();
            data.add("balances", balances);
            return data;
        }));
        http.get(erc20 + "balance", route((req, chain) -> {
            Ledger.Token token = token(req.queryParams("token"));
            JsonObject data = new JsonObject();
            data.addProperty("token", token.symbol);
            data.addProperty("balance", inUnits(chain.tokenBalance(token, req.queryParams("address")), token.decimals));
            return data;
        }));
        http.get(erc20 + "transactions", route((req, chain) -> {
            JsonArray transactions = new JsonArray();
            chain.tokenTxs(token(req.queryParams("token")), req.queryParams("address")).forEach(transactions::add);
            JsonObject data = new JsonObject();
            data.add("transactions", transactions);
            return data;
        }));
        http.get(erc20 + "send", route((req, chain) -> {
            String to = Numeric.cleanHexPrefix(Ledger.ethAddress(req.queryParams("to")));
            BigInteger amount;
            try {
                amount = new BigInteger(req.queryParams("amount"));
            } catch (Exception e) {
                throw new Ledger.Refused("Invalid amount: " + req.queryParams("amount"));
            }
            if (amount.signum() < 0 || amount.bitLength() > 256) {
                throw new Ledger.Refused("Invalid amount: " + amount);
            }
            JsonObject data = new JsonObject();
            data.addProperty("bin", "0x" + Ledger.TRANSFER_SELECTOR + Numeric.toHexStringNoPrefixZeroPadded(new BigInteger(to, 16), 64)
                    + Numeric.toHexStringNoPrefixZeroPadded(amount, 64));
            return data;
        }));

        // BTC
        http.get(btc + "address/btc", route((req, chain) -> {
            String address = req.queryParams("address");
            chain.btcHash160(address);
            JsonObject data = new JsonObject();
            data.addProperty("address", address);
            data.addProperty("balance", chain.btcBalance(address, false));
            data.addProperty("confirmed_balance", chain.btcBalance(address, true));
            data.addProperty("nonce", chain.btcTxHashes(address).size());
            return data;
        }));
        http.get(btc + "txn/btc/all", route((req, chain) -> {
            JsonObject data = new JsonObject();
            data.add("transactions", strings(chain.btcTxHashes(req.queryParams("address"))));
            return data;
        }));
        http.get(btc + "txn/btc", route((req, chain) -> {
            JsonObject tx = chain.btcTx(req.queryParams("txn_hash"));
            if (tx == null) {
                throw new Ledger.Refused("Transaction not found: " + req.queryParams("txn_hash"));
            }
            JsonObject data = new JsonObject();
            data.add("transaction", tx);
            return data;
        }));
        http.post(btc + "fees/btc", route((req, chain) -> {
            long[] fees = chain.btcFeesPerKb();
            JsonObject data = new JsonObject();
            data.addProperty("low_fee_per_kb", fees[0]);
            data.addProperty("medium_fee_per_kb", fees[1]);
            data.addProperty("high_fee_per_kb", fees[2]);
            return data;
        }));
        http.post(btc + "send/btc", route((req, chain) -> {
            String hash = chain.sendBtc(string(body(req), "txn_raw"));
            JsonObject data = new JsonObject();
            data.add("tx", chain.btcTx(hash));
            return data;
        }));

        // Rates (no network)
        http.get(rates + "rate/crypto", route((req, chain) -> {
            JsonObject cryptoRates = new JsonObject();
            ledger.rates().latest().forEach((symbol, price) -> cryptoRates.addProperty(symbol, price));
            JsonObject data = new JsonObject();
            data.add("crypto_rates", cryptoRates);
            return data;
        }));
        http.get(rates + "rate/fiat", route((req, chain) -> {
            JsonObject fiatRates = new JsonObject();
            ledger.rates().fiat().forEach(fiatRates::addProperty);
            JsonObject data = new JsonObject();
            data.add("fiat_rates", fiatRates);
            return data;
        }));
        http.get(rates + "rate/crypto/series", route((req, chain) -> series(req)));

        // Out of band: credit an address so a new wallet can be tried
        http.post("/:net/fund", route((req, chain) -> fund(body(req), chain)));

        http.notFound((req, res) -> {
            res.type("application/json");
            return envelope(false, new JsonObject(), "No such path: " + req.requestMethod() + " " + req.pathInfo()).toString();
        });
    }

    private JsonObject version(Ledger.Chain chain) {
        JsonObject data = new JsonObject();
        data.addProperty("version", VERSION);
        data.addProperty("network", chain.name);
        data.addProperty("block_height", chain.height());
        return data;
    }

    private JsonObject series(Request req) throws Ledger.Refused {
        String symbol = req.queryParams("token") == null ? "" : req.queryParams("token").toUpperCase();
        LocalDate start;
        try {
            start = LocalDate.parse(req.queryParams("start"), START_FORMAT);
        } catch (Exception e) {
            throw new Ledger.Refused("Invalid start date, expected yyyy/MM/dd: " + req.queryParams("start"));
        }
        Map<LocalDate, BigDecimal> series = ledger.rates().series(symbol, start);
        if (series.isEmpty()) {
            throw new Ledger.Refused("No rates for " + symbol + " since " + start);
        }
        JsonObject rateSeries = new JsonObject();
        Map.Entry<LocalDate, BigDecimal> min = null;
        Map.Entry<LocalDate, BigDecimal> max = null;
        for (Map.Entry<LocalDate, BigDecimal> entry : series.entrySet()) {
            rateSeries.addProperty(entry.getKey().toString(), entry.getValue());
            if (min == null || entry.getValue().compareTo(min.getValue()) < 0) {
                min = entry;
            }
            if (max == null || entry.getValue().compareTo(max.getValue()) > 0) {
                max = entry;
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("token", symbol);
        data.add("rate_series", rateSeries);
        JsonObject minObject = new JsonObject();
        minObject.addProperty(min.getKey().toString(), min.getValue());
        JsonObject maxObject = new JsonObject();
        maxObject.addProperty(max.getKey().toString(), max.getValue());
        data.add("min", minObject);
        data.add("max", maxObject);
        return data;
    }

    /** {address, coin: "BTC" | "ETH" | token symbol, amount in whole coins or tokens} */
    private JsonObject fund(JsonObject body, Ledger.Chain chain) throws Ledger.Refused {
        String coin = string(body, "coin").toUpperCase();
        String address = string(body, "address");
        String amount = string(body, "amount");
        String hash;
        if (coin.equals("BTC")) {
            hash = chain.fundBtc(address, Ledger.toSmallestUnit(amount, 8).longValueExact());
        } else if (coin.equals("ETH")) {
            hash = chain.fundEth(address, Ledger.toSmallestUnit(amount, 18));
        } else {
            Ledger.Token token = token(coin);
            hash = chain.fundToken(token, address, Ledger.toSmallestUnit(amount, token.decimals));
        }
        JsonObject data = new JsonObject();
        data.addProperty("tx_hash", hash);
        return data;
    }

    // ------------------------------------------------------------------ helpers

    private Route route(Handler handler) {
        return (Request req, Response res) -> {
            res.type("application/json");
            Ledger.Chain chain = null;
            if (req.params(":net") != null) {
                chain = ledger.chain(req.params(":net"));
                if (chain == null) {
                    res.status(404);
                    return envelope(false, new JsonObject(), "Unknown network: " + req.params(":net")).toString();
                }
            }
            try {
                return envelope(true, handler.handle(req, chain), "").toString();
            } catch (Ledger.Refused e) {
                res.status(400);
                return envelope(false, new JsonObject(), e.getMessage()).toString();
            } catch (Exception e) {
                res.status(500);
                return envelope(false, new JsonObject(), String.valueOf(e)).toString();
            }
        };
    }

    static JsonObject envelope(boolean status, JsonObject data, String error) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        reply.add("data", data);
        reply.addProperty("error", error);
        return reply;
    }

    private Ledger.Token token(String symbol) throws Ledger.Refused {
        Ledger.Token token = ledger.token(symbol == null ? "" : symbol.toUpperCase());
        if (token == null) {
            throw new Ledger.Refused("Unknown token: " + symbol);
        }
        return token;
    }

    private static JsonObject body(Request req) throws Ledger.Refused {
        try {
            JsonElement body = JsonParser.parseString(req.body() == null || req.body().isBlank() ? "{}" : req.body());
            return body.getAsJsonObject();
        } catch (Exception e) {
            throw new Ledger.Refused("Body is not a JSON object");
        }
    }

    private static String string(JsonObject body, String key) {
        return body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsString() : "";
    }

    private static JsonArray strings(Iterable<String> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    private static String inUnits(BigInteger amount, int decimals) {
        return new BigDecimal(amount).movePointLeft(decimals).stripTrailingZeros().toPlainString();
    }
}
