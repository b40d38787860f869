// Stand-in for the Ethereum JSON-RPC node at Zazen's ETH_RPC_URL (EthAPI): served by ChainServer from its Ledger.
package stubs.chain;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.math.BigInteger;

import org.web3j.crypto.Hash;
import org.web3j.utils.Numeric;
import spark.Service;

/**
 * The eight JSON-RPC methods Zazen calls, at POST /rpc/{mainnet|testnet}. Quantities are 0x hex;
 * a refused call answers {"error": {"code": -32000, "message": ...}}. eth_gasPrice suggests the
 * ledger's average price, of which eth_maxPriorityFeePerGas is the part above its lowest accepted
 * price. A block's hash is the keccak of "{network}/{number}" (the ledger keeps no block hashes).
 */
final class RpcFace {

    private RpcFace() {
    }

    static void routes(Service http, Ledger ledger) {
        http.post("/rpc/:net", (req, res) -> {
            res.type("application/json");
            JsonObject reply = new JsonObject();
            reply.addProperty("jsonrpc", "2.0");
            try {
                JsonObject call = JsonParser.parseString(req.body()).getAsJsonObject();
                reply.add("id", call.get("id"));
                Ledger.Chain chain = ledger.chain(req.params(":net"));
                if (chain == null) {
                    throw new Ledger.Refused("Unknown network: " + req.params(":net"));
                }
                JsonArray params = call.has("params") ? call.getAsJsonArray("params") : new JsonArray();
                reply.add("result", answer(chain, call.get("method").getAsString(), params));
            } catch (Ledger.Refused e) {
                reply.add("error", error(-32000, e.getMessage()));
            } catch (Exception e) {
                reply.add("error", error(-32602, "Invalid request: " + e.getMessage()));
            }
            return reply.toString();
        });
    }

    private static JsonElement answer(Ledger.Chain chain, String method, JsonArray params) throws Ledger.Refused {
        BigInteger[] prices = chain.gasPrices();
        switch (method) {
            case "eth_chainId":
                return hex(BigInteger.valueOf(chain.chainId));
            case "eth_gasPrice":
                return hex(prices[1]);
            case "eth_maxPriorityFeePerGas":
                return hex(prices[1].subtract(prices[0]));
            case "eth_getBalance":
                return hex(chain.ethBalance(params.get(0).getAsString()));
            case "eth_getTransactionCount":
                return hex(chain.nonce(params.get(0).getAsString()));
            case "eth_sendRawTransaction":
                return new JsonPrimitive(chain.sendEth(params.get(0).getAsString()));
            case "eth_estimateGas":
                return estimateGas(chain, params.get(0).getAsJsonObject());
            case "eth_getTransactionReceipt":
                return receipt(chain, params.get(0).getAsString());
            default:
                // Answered with code -32000 here, where a JSON-RPC 2.0 server answers an unknown
                // method with -32601.
                throw new Ledger.Refused("the method " + method + " does not exist/is not available");
        }
    }

    /** Gas the call would use; refused when the sender cannot pay the value. */
    private static JsonElement estimateGas(Ledger.Chain chain, JsonObject tx) throws Ledger.Refused {
        BigInteger value = tx.has("value") ? Numeric.decodeQuantity(tx.get("value").getAsString()) : BigInteger.ZERO;
        if (tx.has("from") && chain.ethBalance(tx.get("from").getAsString()).compareTo(value) < 0) {
            throw new Ledger.Refused("insufficient funds for transfer");
        }
        String to = tx.has("to") && !tx.get("to").isJsonNull() ? tx.get("to").getAsString() : null;
        String data = tx.has("data") ? tx.get("data").getAsString() : tx.has("input") ? tx.get("input").getAsString() : "";
        return hex(chain.estimateGas(to, data));
    }

    /** The receipt of a transaction in a mined block, or null while it waits or is unknown. */
    private static JsonElement receipt(Ledger.Chain chain, String hash) {
        JsonObject tx = chain.ethTx(hash);
        if (tx == null || tx.get("blockNumber").getAsLong() > chain.height()) {
            return JsonNull.INSTANCE;
        }
        BigInteger blockNumber = tx.get("blockNumber").getAsBigInteger();
        String to = tx.get("to").getAsString();
        BigInteger gasUsed = tx.get("gas").getAsBigInteger();
        JsonObject receipt = new JsonObject();
        receipt.add("transactionHash", tx.get("hash"));
        // Always 0 here, and cumulativeGasUsed below equals gasUsed, unlike an Ethereum node,
        // which reports the transaction's position in its block and the block's running gas total.
        receipt.add("transactionIndex", hex(BigInteger.ZERO));
        // Derived from the network name and block number with Keccak-256, not the hash of a real
        // block header as an Ethereum node returns.
        receipt.addProperty("blockHash", Hash.sha3String(chain.name + "/" + blockNumber));
        receipt.add("blockNumber", hex(blockNumber));
        receipt.add("from", tx.get("from"));
        receipt.addProperty("to", to.isEmpty() ? null : to);
        receipt.add("cumulativeGasUsed", hex(gasUsed));
        receipt.add("gasUsed", hex(gasUsed));
        receipt.add("effectiveGasPrice", hex(tx.get("gasPrice").getAsBigInteger()));
        receipt.add("contractAddress", JsonNull.INSTANCE);
        receipt.add("logs", new JsonArray());
        receipt.addProperty("logsBloom", "0x" + "0".repeat(512));
        // Always success with no logs and an all-zero bloom in this stub, whereas a node reports
        // the transaction's real status and logs.
        receipt.add("status", hex(BigInteger.ONE));
        receipt.add("type", hex(BigInteger.ZERO));
        return receipt;
    }

    private static JsonElement hex(BigInteger value) {
        return new JsonPrimitive(Numeric.encodeQuantity(value));
    }

    private static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        return error;
    }
}
