// Stand-in for the BlockCypher-style REST API that Zazen calls (BtcAPI, EthAPI): served by ChainServer from its Ledger.
package stubs.chain;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.time.Instant;
import java.util.List;

import org.web3j.utils.Numeric;
import spark.Service;

/**
 * Zazen's BlockCypher-style calls, under /v1/{coin}/{chain}/ (the .env key BCY_API_URL points at
 * /v1/): bcy/test and beth/test read the testnet ledger, btc/main and eth/main the mainnet one.
 * Replies are plain JSON objects as that API gives them, errors {"error": msg}; the token query is
 * not checked.
 */
final class BcyFace {

    /** One answer of a face; a Ledger.Refused becomes a 400 reply. */
    private interface Handler {
        JsonObject handle(spark.Request req, Ledger.Chain chain, boolean btc) throws Ledger.Refused;
    }

    private BcyFace() {
    }

    static void routes(Service http, Ledger ledger) {
        String base = "/v1/:coin/:chain/";
        http.get(base, face(ledger, (req, chain, btc) -> chainInfo(chain, btc)));
        http.get(base + "addrs/:address/full", face(ledger, (req, chain, btc) -> {
            requireCoin(btc, true);
            return btcAddress(chain, req.params(":address"));
        }));
        // BlockCypher also serves addrs/{address} on its bitcoin chains, while this stub refuses
        // it there with a 400 and serves it only for ETH.
        http.get(base + "addrs/:address", face(ledger, (req, chain, btc) -> {
            requireCoin(btc, false);
            return ethAddress(chain, req.params(":address"));
        }));
        http.get(base + "txs/:hash", face(ledger, (req, chain, btc) -> {
            JsonObject tx = btc ? chain.btcTx(req.params(":hash")) : ethTx(chain, req.params(":hash"));
            if (tx == null) {
                throw new Ledger.Refused("Transaction " + req.params(":hash") + " not found.");
            }
            return tx;
        }));
        http.post(base + "txs/push", face(ledger, (req, chain, btc) -> {
            String raw = field(req, "tx");
            JsonObject reply = new JsonObject();
            reply.add("tx", btc ? chain.btcTx(chain.sendBtc(raw)) : ethTx(chain, chain.sendEth(raw)));
            return reply;
        }));
        http.post(base + "faucet", face(ledger, (req, chain, btc) -> {
            if (!chain.name.equals("testnet")) {
                throw new Ledger.Refused("The faucet is only on the test chains.");
            }
            long amount;
            try {
                amount = Long.parseLong(field(req, "amount"));
            } catch (NumberFormatException e) {
                throw new Ledger.Refused("Invalid amount: " + field(req, "amount"));
            }
            if (amount <= 0) {
                throw new Ledger.Refused("Amount must be positive.");
            }
            String address = field(req, "address");
            String hash = btc ? chain.fundBtc(address, amount) : chain.fundEth(address, BigInteger.valueOf(amount));
            JsonObject reply = new JsonObject();
            reply.addProperty("tx_ref", Numeric.cleanHexPrefix(hash));
            return reply;
        }));
    }

    private static spark.Route face(Ledger ledger, Handler handler) {
        return (req, res) -> {
            res.type("application/json");
            String path = req.params(":coin") + "/" + req.params(":chain");
            boolean btc = path.equals("bcy/test") || path.equals("btc/main");
            boolean eth = path.equals("beth/test") || path.equals("eth/main");
            JsonObject reply;
            try {
                if (!btc && !eth) {
                    res.status(404);
                    return error("Unknown chain: " + path);
                }
                reply = handler.handle(req, ledger.chain(path.endsWith("test") ? "testnet" : "mainnet"), btc);
            } catch (Ledger.Refused e) {
                res.status(400);
                return error(e.getMessage());
            }
            return reply.toString();
        };
    }

    private static String error(String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("error", message);
        return reply.toString();
    }

    private static void requireCoin(boolean btc, boolean wanted) throws Ledger.Refused {
        if (btc != wanted) {
            throw new Ledger.Refused("This endpoint is not served on this chain.");
        }
    }

    private static String field(spark.Request req, String key) throws Ledger.Refused {
        try {
            JsonObject body = JsonParser.parseString(req.body()).getAsJsonObject();
            return body.get(key).getAsString();
        } catch (Exception e) {
            throw new Ledger.Refused("The body needs a JSON object with \"" + key + "\".");
        }
    }

    /**
     * BlockCypher's chain endpoint also returns the latest block hash, time, URLs and more,
     * whereas this stub gives only the name, height and the three fee or gas price levels.
     */
    private static JsonObject chainInfo(Ledger.Chain chain, boolean btc) {
        JsonObject info = new JsonObject();
        boolean test = chain.name.equals("testnet");
        info.addProperty("name", btc ? (test ? "BCY.test" : "BTC.main") : (test ? "BETH.test" : "ETH.main"));
        info.addProperty("height", chain.height());
        if (btc) {
            long[] fees = chain.btcFeesPerKb();
            info.addProperty("high_fee_per_kb", fees[2]);
            info.addProperty("medium_fee_per_kb", fees[1]);
            info.addProperty("low_fee_per_kb", fees[0]);
        } else {
            BigInteger[] prices = chain.gasPrices();
            info.addProperty("high_gas_price", prices[2]);
            info.addProperty("medium_gas_price", prices[1]);
            info.addProperty("low_gas_price", prices[0]);
        }
        return info;
    }

    /** The address with its totals (confirmed ones, then the unconfirmed change) and full transactions, newest first. */
    private static JsonObject btcAddress(Ledger.Chain chain, String address) throws Ledger.Refused {
        chain.btcHash160(address);
        long received = 0;
        long sent = 0;
        long unconfirmed = 0;
        int confirmedCount = 0;
        // BlockCypher pages the transactions of its full address endpoint with a limit and
        // hasMore, whereas this stub returns every transaction of the address in one reply.
        JsonArray txs = new JsonArray();
        for (String hash : chain.btcTxHashes(address)) {
            JsonObject tx = chain.btcTx(hash);
            long in = sum(tx.getAsJsonArray("outputs"), address, "value");
            long out = sum(tx.getAsJsonArray("inputs"), address, "output_value");
            if (tx.has("confirmed")) {
                received += in;
                sent += out;
                confirmedCount++;
            } else {
                unconfirmed += in - out;
            }
            txs.add(tx);
        }
        JsonObject record = totals(address, received, sent, unconfirmed, confirmedCount, txs.size());
        record.add("txs", txs);
        return record;
    }

    private static long sum(JsonArray entries, String address, String valueKey) {
        long total = 0;
        for (var element : entries) {
            JsonObject entry = element.getAsJsonObject();
            JsonArray addresses = entry.getAsJsonArray("addresses");
            if (addresses.size() > 0 && addresses.get(0).getAsString().equals(address)) {
                total += entry.get(valueKey).getAsLong();
            }
        }
        return total;
    }

    private static JsonObject totals(String address, Number received, Number sent, Number unconfirmed, int confirmedCount,
                                     int count) {
        BigInteger balance = new BigInteger(received.toString()).subtract(new BigInteger(sent.toString()));
        JsonObject record = new JsonObject();
        record.addProperty("address", address);
        record.addProperty("total_received", received);
        record.addProperty("total_sent", sent);
        record.addProperty("balance", balance);
        record.addProperty("unconfirmed_balance", unconfirmed);
        record.addProperty("final_balance", balance.add(new BigInteger(unconfirmed.toString())));
        record.addProperty("n_tx", confirmedCount);
        record.addProperty("unconfirmed_n_tx", count - confirmedCount);
        record.addProperty("final_n_tx", count);
        return record;
    }

    /** The ETH address (hex without 0x) with its totals in wei, nonce and transaction references, newest first. */
    private static JsonObject ethAddress(Ledger.Chain chain, String address) throws Ledger.Refused {
        String addr = Ledger.ethAddress(address);
        BigInteger received = BigInteger.ZERO;
        BigInteger sent = BigInteger.ZERO;
        BigInteger unconfirmed = BigInteger.ZERO;
        int confirmedCount = 0;
        JsonArray txrefs = new JsonArray();
        List<String> hashes = chain.ethTxHashes(addr);
        for (int i = hashes.size() - 1; i >= 0; i--) {
            JsonObject tx = chain.ethTx(hashes.get(i));
            BigInteger value = tx.get("value").getAsBigInteger();
            boolean isTo = tx.get("to").getAsString().equals(addr);
            boolean isFrom = tx.get("from").getAsString().equals(addr);
            BigInteger in = isTo ? value : BigInteger.ZERO;
            BigInteger out = isFrom
                    ? value.add(tx.get("gas").getAsBigInteger().multiply(tx.get("gasPrice").getAsBigInteger())) : BigInteger.ZERO;
            long blockNumber = tx.get("blockNumber").getAsLong();
            boolean confirmed = blockNumber <= chain.height();
            if (confirmed) {
                received = received.add(in);
                sent = sent.add(out);
                confirmedCount++;
            } else {
                unconfirmed = unconfirmed.add(in).subtract(out);
            }
            JsonObject ref = new JsonObject();
            ref.addProperty("tx_hash", Numeric.cleanHexPrefix(tx.get("hash").getAsString()));
            ref.addProperty("block_height", confirmed ? blockNumber : -1);
            ref.addProperty("tx_input_n", isFrom ? 0 : -1);
            ref.addProperty("tx_output_n", isTo ? 0 : -1);
            ref.addProperty("value", value);
            ref.addProperty("confirmations", confirmed ? chain.height() - blockNumber + 1 : 0);
            if (confirmed) {
                ref.addProperty("confirmed", Instant.ofEpochSecond(tx.get("timeStamp").getAsLong()).toString());
            }
            // double_spend is fixed at false here and in ethTx, whereas BlockCypher sets it true
            // when it sees a conflicting spend.
            ref.addProperty("double_spend", false);
            txrefs.add(ref);
        }
        JsonObject record = totals(Numeric.cleanHexPrefix(addr), received, sent, unconfirmed, confirmedCount, txrefs.size());
        record.addProperty("nonce", chain.nonce(addr));
        record.add("txrefs", txrefs);
        return record;
    }

    /** An ETH transaction in that API's shape (hex without 0x), or null. */
    private static JsonObject ethTx(Ledger.Chain chain, String hash) {
        JsonObject tx = chain.ethTx(Numeric.prependHexPrefix(hash));
        if (tx == null) {
            return null;
        }
        long blockNumber = tx.get("blockNumber").getAsLong();
        boolean confirmed = blockNumber <= chain.height();
        String from = Numeric.cleanHexPrefix(tx.get("from").getAsString());
        String to = Numeric.cleanHexPrefix(tx.get("to").getAsString());
        String time = Instant.ofEpochSecond(tx.get("timeStamp").getAsLong()).toString();
        BigInteger gasUsed = tx.get("gas").getAsBigInteger();
        JsonObject out = new JsonObject();
        out.addProperty("block_height", confirmed ? blockNumber : -1);
        out.addProperty("hash", Numeric.cleanHexPrefix(tx.get("hash").getAsString()));
        JsonArray addresses = new JsonArray();
        addresses.add(from);
        if (!to.isEmpty() && !to.equals(from)) {
            addresses.add(to);
        }
        out.add("addresses", addresses);
        out.add("total", tx.get("value"));
        out.addProperty("fees", gasUsed.multiply(tx.get("gasPrice").getAsBigInteger()));
        out.add("gas_used", tx.get("gas"));
        out.add("gas_limit", tx.get("gasLimit"));
        out.add("gas_price", tx.get("gasPrice"));
        out.addProperty("received", time);
        if (confirmed) {
            out.addProperty("confirmed", time);
        }
        out.addProperty("confirmations", confirmed ? chain.height() - blockNumber + 1 : 0);
        out.addProperty("double_spend", false);
        JsonObject input = new JsonObject();
        input.add("sequence", tx.get("nonce"));
        input.add("addresses", single(from));
        JsonObject output = new JsonObject();
        output.add("value", tx.get("value"));
        output.addProperty("script", Numeric.cleanHexPrefix(tx.get("input").getAsString()));
        output.add("addresses", to.isEmpty() ? new JsonArray() : single(to));
        out.add("inputs", single(input));
        out.add("outputs", single(output));
        return out;
    }

    private static JsonArray single(Object value) {
        JsonArray array = new JsonArray();
        if (value instanceof JsonObject) {
            array.add((JsonObject) value);
        } else {
            array.add(value.toString());
        }
        return array;
    }
}
