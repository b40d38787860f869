// Stand-in for the chain behind the desktop's chain API (and Zazen's upstreams): one in-memory ledger per network.
package stubs.chain;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bitcoinj.core.Base58;
import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.TransactionInput;
import org.bitcoinj.core.TransactionOutput;
import org.bitcoinj.core.Utils;
import org.bitcoinj.crypto.TransactionSignature;
import org.bitcoinj.params.MainNetParams;
import org.bitcoinj.script.Script;
import org.bitcoinj.script.ScriptChunk;
import org.bitcoinj.script.ScriptPattern;
import org.web3j.crypto.Hash;
import org.web3j.crypto.RawTransaction;
import org.web3j.crypto.SignedRawTransaction;
import org.web3j.crypto.TransactionDecoder;
import org.web3j.utils.Numeric;

/**
 * The ledger of the chain API stand-in: for each network ("mainnet", "testnet") the ETH balances
 * and nonces, ERC20 token balances, BTC transactions with their outputs, and a block height that
 * a timer advances. Sent transactions are decoded and checked here; every answer of the server's
 * faces is read from this state. All methods of a {@link Chain} are synchronized on it.
 */
public class Ledger {

    /** Raised when a sent transaction or a request is refused; the message goes back to the caller. */
    public static class Refused extends Exception {
        public Refused(String message) {
            super(message);
        }
    }

    /** One ERC20 token of the token list (tokens.json). */
    public static class Token {
        public final String symbol;
        public final String contract;
        public final int decimals;

        Token(String symbol, String contract, int decimals) {
            this.symbol = symbol;
            this.contract = contract.toLowerCase();
            this.decimals = decimals;
        }
    }

    public static final BigInteger PLAIN_GAS = BigInteger.valueOf(21000);
    /** Gas a token transfer runs on top of the transaction's intrinsic gas. */
    public static final BigInteger TOKEN_TRANSFER_GAS = BigInteger.valueOf(30000);
    public static final String TRANSFER_SELECTOR = "a9059cbb";
    public static final String ZERO_ADDRESS = "0x0000000000000000000000000000000000000000";

    private final Map<String, Chain> chains = new LinkedHashMap<>();
    private final List<Token> tokens;
    private final Rates rates;
    private final ScheduledExecutorService miner = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "chain-stand-in-miner");
        t.setDaemon(true);
        return t;
    });

    /**
     * @param blockMillis time between blocks; each block confirms every waiting transaction
     *                    (0: blocks only through {@link Chain#mine()})
     */
    public Ledger(long blockMillis) throws IOException {
        this.tokens = readTokens();
        this.rates = new Rates();
        chains.put("mainnet", new Chain("mainnet", 1, 0x00, new BigInteger("2000000000"), 20000));
        chains.put("testnet", new Chain("testnet", 11155111, 0x1B, new BigInteger("1000000000"), 10000));
        if (blockMillis > 0) {
            miner.scheduleAtFixedRate(this::mineAll, blockMillis, blockMillis, TimeUnit.MILLISECONDS);
        }
    }

    /** @return the ledger of "mainnet" or "testnet" (any case), or null for any other name */
    public Chain chain(String network) {
        return network == null ? null : chains.get(network.toLowerCase());
    }

    public Rates rates() {
        return rates;
    }

    public List<Token> tokens() {
        return tokens;
    }

    public Token token(String symbol) {
        for (Token token : tokens) {
            if (token.symbol.equals(symbol)) {
                return token;
            }
        }
        return null;
    }

    public void stop() {
        miner.shutdownNow();
    }

    private void mineAll() {
        for (Chain chain : chains.values()) {
            chain.mine();
        }
    }

    private static List<Token> readTokens() throws IOException {
        List<Token> list = new ArrayList<>();
        try (InputStream in = Ledger.class.getResourceAsStream("/chain/tokens.json")) {
            if (in == null) {
                throw new IOException("chain/tokens.json is not on the classpath");
            }
            JsonObject file = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (var element : file.getAsJsonArray("tokens")) {
                JsonObject t = element.getAsJsonObject();
                list.add(new Token(t.get("symbol").getAsString(), t.get("contract").getAsString(), t.get("decimals").getAsInt()));
            }
        }
        return list;
    }

    /** "0x" + lower-case hex of an ETH address given with or without "0x", in any case. */
    public static String ethAddress(String address) throws Refused {
        String hex = Numeric.cleanHexPrefix(address == null ? "" : address.trim()).toLowerCase();
        if (!hex.matches("[0-9a-f]{40}")) {
            throw new Refused("Invalid address: " + address);
        }
        return "0x" + hex;
    }

    /** The ledger of one network. */
    public class Chain {
        public final String name;
        public final long chainId;
        /** Version byte of this network's P2PKH addresses (0x00 mainnet, 0x1B the BlockCypher test chain). */
        public final int btcVersion;
        public final BigInteger baseGasPrice;
        public final long baseFeePerKb;

        private long height = 1;
        private final SecureRandom random = new SecureRandom();

        // ETH and tokens
        private final Map<String, BigInteger> ethBalances = new HashMap<>();
        private final Map<String, BigInteger> nonces = new HashMap<>();
        private final Map<String, JsonObject> ethTxs = new LinkedHashMap<>();
        private final Map<String, List<String>> ethTxsByAddress = new HashMap<>();
        private final Map<String, Map<String, BigInteger>> tokenBalances = new HashMap<>();
        private final Map<String, List<JsonObject>> tokenTxs = new HashMap<>();

        // BTC: transactions in BlockCypher's shape (confirmations added when read)
        private final Map<String, JsonObject> btcTxs = new LinkedHashMap<>();
        private final Map<String, List<String>> btcTxsByAddress = new HashMap<>();
        private final List<JsonObject> mempool = new ArrayList<>();

        Chain(String name, long chainId, int btcVersion, BigInteger baseGasPrice, long baseFeePerKb) {
            this.name = name;
            this.chainId = chainId;
            this.btcVersion = btcVersion;
            this.baseGasPrice = baseGasPrice;
            this.baseFeePerKb = baseFeePerKb;
        }

        public synchronized long height() {
            return height;
        }

        /** Adds a block holding every transaction that waits for one. */
        public synchronized void mine() {
            height++;
            String now = Instant.now().toString();
            for (JsonObject tx : mempool) {
                tx.addProperty("block_height", height);
                tx.addProperty("confirmed", now);
            }
            mempool.clear();
        }

        // ---------------------------------------------------------------- ETH

        public synchronized BigInteger ethBalance(String address) throws Refused {
            return ethBalances.getOrDefault(ethAddress(address), BigInteger.ZERO);
        }

        public synchronized BigInteger nonce(String address) throws Refused {
            return nonces.getOrDefault(ethAddress(address), BigInteger.ZERO);
        }

        /** Hashes of the ETH transactions from or to the address, oldest first. */
        public synchronized List<String> ethTxHashes(String address) throws Refused {
            return new ArrayList<>(ethTxsByAddress.getOrDefault(ethAddress(address), List.of()));
        }

        /** The transaction {from, to, timeStamp, hash, blockNumber, value, gas (used), gasPrice, nonce, input}, or null. */
        public synchronized JsonObject ethTx(String hash) {
            JsonObject tx = hash == null ? null : ethTxs.get(hash.toLowerCase());
            return tx == null ? null : tx.deepCopy();
        }

        /** The three gas price tiers in wei: low, average, high. */
        public BigInteger[] gasPrices() {
            // These tiers are fixed multiples of the base price (1, 1.5 and 2 times), unlike a
            // live network, where they follow demand. On mainnet they are always 2000000000,
            // 3000000000 and 4000000000 wei.
            return new BigInteger[] {baseGasPrice, baseGasPrice.multiply(BigInteger.valueOf(3)).shiftRight(1),
                    baseGasPrice.shiftLeft(1)};
        }

        /**
         * Gas a transaction uses: 21000 plus 4 per zero and 16 per other data byte, plus 32000 for a
         * contract creation and 30000 for a transfer call to a listed token.
         */
        public BigInteger estimateGas(String to, String dataHex) {
            byte[] data = Numeric.hexStringToByteArray(dataHex == null ? "" : dataHex);
            BigInteger gas = PLAIN_GAS;
            for (byte b : data) {
                gas = gas.add(BigInteger.valueOf(b == 0 ? 4 : 16));
            }
            String cleanTo = to == null ? "" : Numeric.cleanHexPrefix(to).toLowerCase();
            if (cleanTo.isEmpty()) {
                gas = gas.add(BigInteger.valueOf(32000));
            } else if (tokenByContract("0x" + cleanTo) != null && Numeric.toHexStringNoPrefix(data).startsWith(TRANSFER_SELECTOR)) {
                gas = gas.add(TOKEN_TRANSFER_GAS);
            }
            return gas;
        }

        /**
         * Decodes a signed raw transaction, recovers its sender, checks chain id, nonce, gas and
         * balance, applies it (and a token transfer in its data) and records it.
         *
         * @return the transaction hash "0x…"
         */
        public synchronized String sendEth(String rawHex) throws Refused {
            RawTransaction raw;
            String from;
            try {
                raw = TransactionDecoder.decode(Numeric.prependHexPrefix(rawHex.trim()));
                if (!(raw instanceof SignedRawTransaction)) {
                    throw new Refused("Transaction is not signed");
                }
                from = ethAddress(((SignedRawTransaction) raw).getFrom());
            } catch (Refused e) {
                throw e;
            } catch (Exception e) {
                throw new Refused("Invalid transaction: " + e.getMessage());
            }
            Long txChainId = ((SignedRawTransaction) raw).getChainId();
            if (txChainId == null || txChainId != chainId) {
                throw new Refused("Invalid chain id " + txChainId + ", expected " + chainId);
            }
            String hash = Hash.sha3(Numeric.prependHexPrefix(rawHex.trim())).toLowerCase();
            if (ethTxs.containsKey(hash)) {
                throw new Refused("Transaction with hash " + hash + " already exists");
            }
            BigInteger nonce = nonces.getOrDefault(from, BigInteger.ZERO);
            if (!raw.getNonce().equals(nonce)) {
                throw new Refused("Invalid nonce " + raw.getNonce() + ", expected " + nonce);
            }
            String to = raw.getTo() == null || Numeric.cleanHexPrefix(raw.getTo()).isEmpty() ? "" : ethAddress(raw.getTo());
            String data = Numeric.cleanHexPrefix(raw.getData() == null ? "" : raw.getData()).toLowerCase();
            BigInteger gasUsed = estimateGas(to, data);
            if (raw.getGasLimit().compareTo(gasUsed) < 0) {
                throw new Refused("Gas limit " + raw.getGasLimit() + " below the " + gasUsed + " this transaction needs");
            }
            if (raw.getGasPrice().compareTo(gasPrices()[0]) < 0) {
                throw new Refused("Transaction too cheap with gas price " + raw.getGasPrice() + ", minimum " + gasPrices()[0]);
            }
            BigInteger cost = raw.getValue().add(raw.getGasLimit().multiply(raw.getGasPrice()));
            BigInteger balance = ethBalances.getOrDefault(from, BigInteger.ZERO);
            if (balance.compareTo(cost) < 0) {
                throw new Refused("Insufficient funds: balance " + balance + " wei, needed " + cost + " wei");
            }
            Token token = to.isEmpty() ? null : tokenByContract(to);
            String tokenTo = null;
            BigInteger tokenAmount = null;
            if (token != null && data.startsWith(TRANSFER_SELECTOR)) {
                if (data.length() != 8 + 128) {
                    throw new Refused("Invalid transfer(address,uint256) call data");
                }
                tokenTo = "0x" + data.substring(8 + 24, 8 + 64);
                tokenAmount = new BigInteger(data.substring(8 + 64), 16);
                BigInteger tokenBalance = tokenBalance(token, from);
                // A token shortfall refuses the whole transaction here, so no fee is taken and no
                // nonce is used. On Ethereum a transfer that reverts is still mined, and the
                // sender still pays for its gas and its nonce.
                if (tokenBalance.compareTo(tokenAmount) < 0) {
                    throw new Refused("Insufficient " + token.symbol + " balance: " + tokenBalance + ", needed " + tokenAmount);
                }
            }

            BigInteger fee = gasUsed.multiply(raw.getGasPrice());
            // Balances and the nonce change at send time here, not when a block is mined. The next
            // send from the same address already sees them. On Ethereum, state changes only once
            // the transaction is included in a block.
            ethBalances.put(from, balance.subtract(raw.getValue()).subtract(fee));
            // When to is empty (a contract creation), no contract is deployed. The value leaves
            // the sender and is credited to no address. On Ethereum it would land on the new
            // contract's address.
            if (!to.isEmpty()) {
                ethBalances.merge(to, raw.getValue(), BigInteger::add);
            }
            nonces.put(from, nonce.add(BigInteger.ONE));
            long timeStamp = Instant.now().getEpochSecond();
            JsonObject tx = new JsonObject();
            tx.addProperty("hash", hash);
            tx.addProperty("from", from);
            tx.addProperty("to", to);
            tx.addProperty("value", raw.getValue().toString());
            tx.addProperty("gas", gasUsed.toString());
            tx.addProperty("gasLimit", raw.getGasLimit().toString());
            tx.addProperty("gasPrice", raw.getGasPrice().toString());
            tx.addProperty("nonce", raw.getNonce().toString());
            tx.addProperty("input", "0x" + data);
            tx.addProperty("timeStamp", timeStamp);
            // The block number is set to the next height at send time, and mine() never revisits
            // ETH or token records. These transactions therefore never move to a later block and
            // never wait in a pool, as a real one could.
            tx.addProperty("blockNumber", height + 1);
            recordEth(tx, from, to);
            if (tokenTo != null) {
                moveToken(token, from, tokenTo, tokenAmount, hash, raw.getGasPrice(), gasUsed, timeStamp);
            }
            return hash;
        }

        private void recordEth(JsonObject tx, String from, String to) {
            String hash = tx.get("hash").getAsString();
            ethTxs.put(hash, tx);
            ethTxsByAddress.computeIfAbsent(from, k -> new ArrayList<>()).add(hash);
            if (!to.isEmpty() && !to.equals(from)) {
                ethTxsByAddress.computeIfAbsent(to, k -> new ArrayList<>()).add(hash);
            }
        }

        /** Credits an address with wei through a transaction from the zero address; @return its hash */
        public synchronized String fundEth(String address, BigInteger wei) throws Refused {
            String to = ethAddress(address);
            ethBalances.merge(to, wei, BigInteger::add);
            JsonObject tx = new JsonObject();
            String hash = randomHash();
            tx.addProperty("hash", hash);
            tx.addProperty("from", ZERO_ADDRESS);
            tx.addProperty("to", to);
            tx.addProperty("value", wei.toString());
            tx.addProperty("gas", "0");
            tx.addProperty("gasLimit", "0");
            tx.addProperty("gasPrice", "0");
            tx.addProperty("nonce", "0");
            tx.addProperty("input", "0x");
            tx.addProperty("timeStamp", Instant.now().getEpochSecond());
            tx.addProperty("blockNumber", height + 1);
            recordEth(tx, ZERO_ADDRESS, to);
            return hash;
        }

        // ---------------------------------------------------------------- ERC20

        public Token tokenByContract(String contract) {
            for (Token token : tokens) {
                if (token.contract.equalsIgnoreCase(contract)) {
                    return token;
                }
            }
            return null;
        }

        /** Balance in the token's smallest unit. */
        public synchronized BigInteger tokenBalance(Token token, String address) throws Refused {
            return tokenBalances.getOrDefault(token.symbol, Map.of()).getOrDefault(ethAddress(address), BigInteger.ZERO);
        }

        /** Transfers of the token from or to the address, oldest first, in the desktop's token-transaction shape. */
        public synchronized List<JsonObject> tokenTxs(Token token, String address) throws Refused {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject tx : tokenTxs.getOrDefault(token.symbol + ":" + ethAddress(address), List.of())) {
                list.add(tx.deepCopy());
            }
            return list;
        }

        /** Credits an address with a token amount (smallest unit) through a transfer from the zero address. */
        public synchronized String fundToken(Token token, String address, BigInteger amount) throws Refused {
            String hash = randomHash();
            tokenBalances.computeIfAbsent(token.symbol, k -> new HashMap<>()).merge(ZERO_ADDRESS, amount, BigInteger::add);
            moveToken(token, ZERO_ADDRESS, ethAddress(address), amount, hash, BigInteger.ZERO, BigInteger.ZERO,
                    Instant.now().getEpochSecond());
            return hash;
        }

        private void moveToken(Token token, String from, String to, BigInteger amount, String hash, BigInteger gasPrice,
                               BigInteger gas, long timeStamp) {
            Map<String, BigInteger> balances = tokenBalances.computeIfAbsent(token.symbol, k -> new HashMap<>());
            balances.merge(from, amount.negate(), BigInteger::add);
            balances.merge(to, amount, BigInteger::add);
            JsonObject tx = new JsonObject();
            tx.addProperty("hash", hash);
            tx.addProperty("from", from);
            tx.addProperty("to", to);
            tx.addProperty("value", amount.toString());
            tx.addProperty("tokenSymbol", token.symbol);
            tx.addProperty("tokenDecimal", token.decimals);
            tx.addProperty("contractAddress", token.contract);
            tx.addProperty("gas", gas.toString());
            tx.addProperty("gasPrice", gasPrice.toString());
            tx.addProperty("timeStamp", timeStamp);
            tx.addProperty("blockNumber", height + 1);
            tokenTxs.computeIfAbsent(token.symbol + ":" + from, k -> new ArrayList<>()).add(tx);
            if (!to.equals(from)) {
                tokenTxs.computeIfAbsent(token.symbol + ":" + to, k -> new ArrayList<>()).add(tx);
            }
        }

        // ---------------------------------------------------------------- BTC

        /** The address of a P2PKH hash160 on this network. */
        public String btcAddress(byte[] hash160) {
            return Base58.encodeChecked(btcVersion, hash160);
        }

        /** The hash160 of a P2PKH address of this network. */
        public byte[] btcHash160(String address) throws Refused {
            try {
                byte[] decoded = Base58.decodeChecked(address);
                if (decoded.length != 21 || (decoded[0] & 0xFF) != btcVersion) {
                    throw new Refused("Invalid " + name + " address: " + address);
                }
                return java.util.Arrays.copyOfRange(decoded, 1, 21);
            } catch (Refused e) {
                throw e;
            } catch (Exception e) {
                throw new Refused("Invalid address: " + address);
            }
        }

        /** Sum of the unspent outputs paying the address, unconfirmed ones included (when confirmedOnly is false). */
        public synchronized long btcBalance(String address, boolean confirmedOnly) {
            long balance = 0;
            for (String hash : btcTxsByAddress.getOrDefault(address, List.of())) {
                JsonObject tx = btcTxs.get(hash);
                if (confirmedOnly && !tx.has("confirmed")) {
                    continue;
                }
                for (var element : tx.getAsJsonArray("outputs")) {
                    JsonObject output = element.getAsJsonObject();
                    if (!output.has("spent_by") && output.getAsJsonArray("addresses").get(0).getAsString().equals(address)) {
                        balance += output.get("value").getAsLong();
                    }
                }
            }
            return balance;
        }

        /** Hashes of the BTC transactions that spend from or pay the address, newest first. */
        public synchronized List<String> btcTxHashes(String address) {
            List<String> hashes = new ArrayList<>(btcTxsByAddress.getOrDefault(address, List.of()));
            java.util.Collections.reverse(hashes);
            return hashes;
        }

        /** The transaction in BlockCypher's shape with its current confirmations, or null. */
        public synchronized JsonObject btcTx(String hash) {
            JsonObject stored = hash == null ? null : btcTxs.get(hash.toLowerCase());
            if (stored == null) {
                return null;
            }
            JsonObject tx = stored.deepCopy();
            long blockHeight = tx.get("block_height").getAsLong();
            tx.addProperty("confirmations", blockHeight < 0 ? 0 : height - blockHeight + 1);
            return tx;
        }

        /** Fee rates in satoshi per kB: low, medium, high. */
        public long[] btcFeesPerKb() {
            return new long[] {baseFeePerKb, baseFeePerKb * 3 / 2, baseFeePerKb * 2};
        }

        /**
         * Parses a raw legacy transaction, checks that every input spends an unspent P2PKH output
         * whose key signed the input (signature checked over its sighash), that every output is
         * P2PKH and that the outputs do not exceed the inputs; then marks the inputs spent and
         * records the transaction, unconfirmed until the next block.
         *
         * @return the transaction id (display order)
         */
        public synchronized String sendBtc(String rawHex) throws Refused {
            Transaction tx;
            try {
                tx = new Transaction(MainNetParams.get(), Utils.HEX.decode(rawHex.trim().toLowerCase()));
            } catch (Exception e) {
                throw new Refused("Invalid transaction: " + e.getMessage());
            }
            String txid = tx.getTxId().toString();
            if (btcTxs.containsKey(txid)) {
                throw new Refused("Transaction with hash " + txid + " already exists");
            }
            if (tx.getInputs().isEmpty() || tx.getOutputs().isEmpty()) {
                throw new Refused("Transaction needs inputs and outputs");
            }
            JsonArray inputs = new JsonArray();
            List<JsonObject> spentOutputs = new ArrayList<>();
            long totalIn = 0;
            for (int i = 0; i < tx.getInputs().size(); i++) {
                TransactionInput input = tx.getInput(i);
                String prevHash = input.getOutpoint().getHash().toString();
                long index = input.getOutpoint().getIndex();
                JsonObject prevTx = btcTxs.get(prevHash);
                JsonArray prevOutputs = prevTx == null ? null : prevTx.getAsJsonArray("outputs");
                if (prevOutputs == null || index >= prevOutputs.size()) {
                    throw new Refused("Input " + i + " spends an unknown output " + prevHash + ":" + index);
                }
                JsonObject prevOutput = prevOutputs.get((int) index).getAsJsonObject();
                if (prevOutput.has("spent_by") || spentOutputs.contains(prevOutput)) {
                    throw new Refused("Input " + i + " spends an output already spent: " + prevHash + ":" + index);
                }
                byte[] prevScript = Utils.HEX.decode(prevOutput.get("script").getAsString());
                checkSignature(tx, i, prevScript);
                spentOutputs.add(prevOutput);
                long value = prevOutput.get("value").getAsLong();
                totalIn += value;
                JsonObject in = new JsonObject();
                in.addProperty("prev_hash", prevHash);
                in.addProperty("output_index", index);
                in.addProperty("output_value", value);
                in.addProperty("script", Utils.HEX.encode(input.getScriptBytes()));
                in.addProperty("script_type", "pay-to-pubkey-hash");
                in.addProperty("sequence", input.getSequenceNumber());
                in.add("addresses", prevOutput.getAsJsonArray("addresses").deepCopy());
                inputs.add(in);
            }
            JsonArray outputs = new JsonArray();
            long totalOut = 0;
            for (TransactionOutput output : tx.getOutputs()) {
                Script script = output.getScriptPubKey();
                // Only pay-to-pubkey-hash outputs pass. Bitcoin itself also accepts other script
                // types, such as pay-to-script-hash, segwit outputs and data-carrier outputs.
                if (!ScriptPattern.isP2PKH(script)) {
                    throw new Refused("Only pay-to-pubkey-hash outputs are accepted");
                }
                long value = output.getValue().value;
                if (value <= 0) {
                    throw new Refused("Output value must be positive");
                }
                totalOut += value;
                outputs.add(p2pkhOutput(ScriptPattern.extractHashFromP2PKH(script), value));
            }
            if (totalOut > totalIn) {
                throw new Refused("Insufficient funds: outputs " + totalOut + " exceed inputs " + totalIn);
            }
            for (JsonObject spent : spentOutputs) {
                spent.addProperty("spent_by", txid);
            }
            // The lock time and input sequence numbers are only recorded, never enforced. Bitcoin
            // refuses a non-final transaction whose lock time is still ahead.
            JsonObject record = btcRecord(txid, inputs, outputs, totalIn - totalOut, tx.getVersion(), tx.getLockTime());
            record.addProperty("size", tx.getMessageSize());
            return txid;
        }

        private void checkSignature(Transaction tx, int index, byte[] prevScript) throws Refused {
            try {
                List<ScriptChunk> chunks = tx.getInput(index).getScriptSig().getChunks();
                // A spend must carry exactly a signature and a public key in its scriptSig. Segwit
                // inputs, whose scriptSig is empty and whose signature sits in the witness, are
                // refused, unlike Bitcoin, which accepts them.
                if (chunks.size() != 2 || chunks.get(0).data == null || chunks.get(1).data == null) {
                    throw new Refused("Input " + index + " is not a pay-to-pubkey-hash spend");
                }
                byte[] pubKey = chunks.get(1).data;
                Script prev = new Script(prevScript);
                if (!java.util.Arrays.equals(Utils.sha256hash160(pubKey), ScriptPattern.extractHashFromP2PKH(prev))) {
                    throw new Refused("Input " + index + " is signed by a key that does not own the output");
                }
                TransactionSignature signature = TransactionSignature.decodeFromBitcoin(chunks.get(0).data, false, false);
                Sha256Hash sighash = tx.hashForSignature(index, prevScript, signature.sigHashMode(), signature.anyoneCanPay());
                if (!ECKey.fromPublicOnly(pubKey).verify(sighash, signature)) {
                    throw new Refused("Input " + index + " has an invalid signature");
                }
            } catch (Refused e) {
                throw e;
            } catch (Exception e) {
                throw new Refused("Input " + index + " has an invalid signature: " + e.getMessage());
            }
        }

        private JsonObject p2pkhOutput(byte[] hash160, long value) {
            JsonObject out = new JsonObject();
            out.addProperty("value", value);
            out.addProperty("script", "76a914" + Utils.HEX.encode(hash160) + "88ac");
            out.addProperty("script_type", "pay-to-pubkey-hash");
            JsonArray addresses = new JsonArray();
            addresses.add(btcAddress(hash160));
            out.add("addresses", addresses);
            return out;
        }

        private JsonObject btcRecord(String txid, JsonArray inputs, JsonArray outputs, long fees, long version, long lockTime) {
            JsonObject record = new JsonObject();
            record.addProperty("hash", txid);
            record.addProperty("block_height", -1);
            record.addProperty("fees", fees);
            record.addProperty("received", Instant.now().toString());
            record.addProperty("ver", version);
            record.addProperty("lock_time", lockTime);
            record.addProperty("double_spend", false);
            record.addProperty("vin_sz", inputs.size());
            record.addProperty("vout_sz", outputs.size());
            record.add("inputs", inputs);
            record.add("outputs", outputs);
            JsonArray addresses = new JsonArray();
            for (JsonArray list : List.of(inputs, outputs)) {
                for (var element : list) {
                    for (var address : element.getAsJsonObject().getAsJsonArray("addresses")) {
                        if (!addresses.contains(address)) {
                            addresses.add(address);
                            btcTxsByAddress.computeIfAbsent(address.getAsString(), k -> new ArrayList<>()).add(txid);
                        }
                    }
                }
            }
            record.add("addresses", addresses);
            btcTxs.put(txid, record);
            mempool.add(record);
            return record;
        }

        /** Credits an address with satoshi through a coin-base-like transaction (no inputs); @return its hash */
        public synchronized String fundBtc(String address, long sat) throws Refused {
            byte[] hash160 = btcHash160(address);
            JsonArray outputs = new JsonArray();
            outputs.add(p2pkhOutput(hash160, sat));
            // These funding outputs can be spent right away, even before the next block, since the
            // balance counts unconfirmed outputs. Bitcoin coinbase outputs cannot be spent until
            // they have 100 confirmations.
            return btcRecord(randomHash().substring(2), new JsonArray(), outputs, 0, 1, 0).get("hash").getAsString();
        }

        private String randomHash() {
            byte[] bytes = new byte[32];
            random.nextBytes(bytes);
            return Numeric.toHexString(bytes);
        }
    }

    /** Parses an amount in whole coins/tokens ("1.5") into the smallest unit with the given decimals. */
    public static BigInteger toSmallestUnit(String amount, int decimals) throws Refused {
        try {
            return new BigDecimal(amount).movePointRight(decimals).toBigIntegerExact();
        } catch (Exception e) {
            throw new Refused("Invalid amount: " + amount);
        }
    }
}
