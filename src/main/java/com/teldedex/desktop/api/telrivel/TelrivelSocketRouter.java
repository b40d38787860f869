/*
 * Connects a wallet to a websocket server, runs a Diffie-Hellman key exchange with it, then
 * decrypts each incoming "MESSAGE" with the derived AES key and dispatches it on its "route"
 * field. connectionOpen must be called first, because it stores the account sets, the controller,
 * the wallet id and the socket in static fields that every other method reads. The exchange runs
 * in a fixed order: SERVER_PUBLIC_KEY stores the server's y, p and g and sends back a client key
 * built on that group, and KEY_EXCHANGE_COMPLETE turns both keys into secretKey. From then on,
 * replies go through sendMessage, which salts, encrypts and wraps them.
 */
package com.teldedex.desktop.api.telrivel;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.teldedex.desktop.api.zazen.EthService;
import com.teldedex.desktop.controller.WalletController;
import com.teldedex.desktop.models.BtcAccount;
import com.teldedex.desktop.models.BtcAccounts;
import com.teldedex.desktop.models.EthAccount;
import com.teldedex.desktop.models.EthAccounts;
import com.teldedex.desktop.utils.Constants;

import io.reactivex.Observable;
import io.reactivex.subjects.Subject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TelrivelSocketRouter {
    /**
     * Static state shared by every method and assigned only in connectionOpen, so that call has to
     * happen before any routing, send or getter method is used.
     */
    private static EthAccounts ethAccounts;
    private static BtcAccounts btcAccounts;
    private static WalletController walletController;
    private static TelrivelWebSocket telrivelSocket;
    private static final ObjectMapper objectMapper = new ObjectMapper();
    private static final String AES = "AES";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int MIN_DH_BITS = 2048;
    private static final int DH_PRIME_CERTAINTY = 64;
    /**
     * The server's public value and DH group, stored by SERVER_PUBLIC_KEY and read again by
     * KEY_EXCHANGE_COMPLETE to rebuild the server key, so the two messages must arrive in that
     * order.
     */
    private static BigInteger y;
    private static BigInteger p;
    private static BigInteger g;
    private static DHParameterSpec dhParameterSpec;
    /**
     * The AES key is set only when the key exchange completes; encrypt and decrypt both take it,
     * so no MESSAGE can be read or sent before then.
     */
    private static SecretKey secretKey;
    private static KeyPair clientKeyPair;
    /**
     * Starts empty and is replaced by connectionOpen; it goes into the socket URL and into the
     * link_id of the wallet/link reply to a ping.
     */
    private static String walletId = "";

    /**
     * The socket constructor blocks until the connection is up, and the listener is attached only
     * afterwards; the response stream does not replay earlier items, so the listener sees only
     * frames that arrive after it subscribes.
     */
    public static void connectionOpen(
            EthAccounts ethAccts,
            BtcAccounts btcAccts,
            WalletController wc,
            String wltId) throws Exception {
        ethAccounts = ethAccts;
        btcAccounts = btcAccts;
        walletController = wc;
        walletId = wltId;

        telrivelSocket = new TelrivelWebSocket(Constants.WEBSOCKET_IP, Constants.WEBSOCKET_PORT, walletId);
        setResponseObservableListener();
    }

    /**
     * Blocks until the socket has closed; the close event is then emitted on the close observable.
     */
    public static void connectionClose() throws InterruptedException {
        telrivelSocket.close();
    }

    /**
     * Dispatches each incoming frame on its "type". Any exception inside, including a refused
     * group or a missing field, is caught and printed, so the subscription stays alive for later
     * frames.
     */
    private static void setResponseObservableListener() {
        getResponseObservable().subscribe(incomingData -> {
            try {
            JsonObject incomingJson = new Gson().fromJson(incomingData, JsonObject.class);
            String type = incomingJson.get("type").getAsString();

            switch (type) {
                case "SERVER_PUBLIC_KEY": {
                    // All three values arrive as hex strings and are parsed in radix 16; for
                    // example, "ff" becomes 255.
                    y = new BigInteger(incomingJson.get("data").getAsString(), 16);
                    p = new BigInteger(incomingJson.get("p").getAsString(), 16);
                    g = new BigInteger(incomingJson.get("g").getAsString(), 16);
                    // The group comes unauthenticated, so a small or non-prime p, or a g outside
                    // 2..p-2, is refused.
                    if (p.bitLength() < MIN_DH_BITS || !p.isProbablePrime(DH_PRIME_CERTAINTY)
                            || g.compareTo(BigInteger.ONE) <= 0 || g.compareTo(p.subtract(BigInteger.ONE)) >= 0) {
                        throw new InvalidParameterException("Weak DH group parameters.");
                    }

                    // The client key pair is generated on the server's own p and g, so both sides
                    // compute in the same group.
                    DHParameterSpec dhParameterSpec = new DHParameterSpec(p, g);
                    KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance("DH");
                    keyPairGen.initialize(dhParameterSpec);
                    clientKeyPair = keyPairGen.generateKeyPair();

                    JsonObject clientPublicKey = new JsonObject();
                    // The client's public value and the group are echoed back hex-encoded,
                    // matching the server's format; the inner object travels as a JSON string
                    // under "data".
                    clientPublicKey.addProperty("y", ((DHPublicKey) clientKeyPair.getPublic()).getY().toString(16));
                    clientPublicKey.addProperty("p", dhParameterSpec.getP().toString(16));
                    clientPublicKey.addProperty("g", dhParameterSpec.getG().toString(16));

                    JsonObject response = new JsonObject();
                    response.addProperty("type", "CLIENT_PUBLIC_KEY");
                    response.addProperty("data", clientPublicKey.toString());
                    // Sent unencrypted, since no AES key exists yet at this step.
                    telrivelSocket.send(response.toString());
                    break;
                }

                // Rebuilds the server public key from the stored y, p and g, and combines it with
                // the private half of clientKeyPair; this needs SERVER_PUBLIC_KEY to have been
                // handled earlier.
                case "KEY_EXCHANGE_COMPLETE":
                    KeyFactory keyFactory = KeyFactory.getInstance("DH");
                    DHPublicKeySpec keySpec = new DHPublicKeySpec(y, p, g);
                    PublicKey serverPublicKey = keyFactory.generatePublic(keySpec);

                    KeyAgreement keyAgreement = KeyAgreement.getInstance("DH");
                    keyAgreement.init(clientKeyPair.getPrivate());
                    keyAgreement.doPhase(serverPublicKey, true);

                    byte[] sharedSecret = keyAgreement.generateSecret();
                    // Derive an AES key from the shared secret (Take the first 16 bytes for 128-bit AES key)
                    secretKey = new SecretKeySpec(sharedSecret, 0, 16, AES);
                    JsonObject jsonResponse = new JsonObject();
                    jsonResponse.addProperty("type", "KEY_EXCHANGE_COMPLETE");
                    jsonResponse.addProperty("data", "");
                    // The confirmation goes out unencrypted, and only then does acknowledge send
                    // the first encrypted message; secretKey must already be assigned, or that
                    // encryption cannot run.
                    telrivelSocket.send(jsonResponse.toString());
                    acknowledge();
                    break;

                // If decryption or parsing fails (bad base64, wrong key, bad padding), an
                // encrypted "Invalid key." reply is sent, and break leaves the switch without
                // processing the message.
                case "MESSAGE":
                    JsonObject request;
                    try {
                        String decryptedMessage = decrypt(incomingJson.get("data").getAsString(), secretKey);
                        request = new Gson().fromJson(decryptedMessage, JsonObject.class);
                    }catch (Exception e) {
                        JsonObject response = new JsonObject();
                        response.addProperty("data", "Invalid key.");
                        sendMessage(response);
                        break;
                    }
                    processMessage(request);
                    break;
                // Any other type gets an encrypted "Invalid message." reply.
                default: {
                    JsonObject response = new JsonObject();
                    response.addProperty("data", "Invalid message.");
                    sendMessage(response);
                    break;
                }
            }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Expects the decrypted object to hold data.route, and the route picks the reply. If data or
     * route is missing, an exception is thrown to the listener's catch; "version" and unknown
     * routes send nothing.
     */
    private static void processMessage(JsonObject incomingJson) throws Exception {
        JsonObject result = new JsonObject();
        String route = incomingJson.get("data").getAsJsonObject().get("route").getAsString();
        System.out.println(incomingJson);
        switch (route) {
            // A ping is answered with a wallet/link request that carries this wallet's id.
            case "ping": // Ping
                connectWallet(walletId);
                break;
            // The account list is embedded as a JSON string under eth_accounts, not as a nested
            // array, and is wrapped in the wallet/tx route.
            case "eth_accts": // Get Ethereum accounts
                JsonObject data = new JsonObject();
                data.addProperty("status", true);
                data.addProperty("eth_accounts", getEthAccounts());
                result.addProperty("route", "wallet/tx");
                result.add("data", data);
                sendMessage(result);
                break;
            case "get/network":
                JsonObject chainIdJson = EthService.getChainId();
                String chainID;

                // If the chain lookup fails, the error text is sent in the "chain" field, while
                // "status" stays true.
                if (chainIdJson.get("status").getAsBoolean()) {
                    chainID = chainIdJson.get("data").getAsJsonObject().get("chain_id").getAsString();
                } else{
                    chainID = "Error getting chain ID";
                }

                JsonObject networkData = new JsonObject();
                networkData.addProperty("status", true);
                networkData.addProperty("route", "get/network");
                networkData.addProperty("network", Constants.NETWORK);
                networkData.addProperty("chain", chainID);

                result.addProperty("route", "wallet/tx");
                result.add("data", networkData);
                sendMessage(result);

                break;
            case "send": // Send Ethereum
                // The send fields sit in the same data object as route; all five must be present,
                // or getAsString fails before any dialog opens.
                JsonObject jsonData = incomingJson.get("data").getAsJsonObject();
                openSendPane(
                        jsonData.get("from").getAsString(),
                        jsonData.get("to").getAsString(),
                        jsonData.get("gas_price").getAsString(),
                        jsonData.get("gas_limit").getAsString(),
                        jsonData.get("data").getAsString());

                break;
            // Both routes are passed on unchanged to the connected stream, for whoever subscribes
            // to it.
            case "wallet/link":
            case "app/status/disconnected":
                getConnectedResponseObservableSubject().onNext(incomingJson);
                break;
            case "version":
                break;
        }
    }

    /**
     * Builds an array of {acctId, addr} objects in list order and returns it as JSON text; an
     * empty list gives "[]".
     */
    public static String getEthAccounts() {
        JsonArray accountList = new JsonArray();
        ArrayList<EthAccount> accounts = ethAccounts.getAccounts();

        for (EthAccount account : accounts) {
            JsonObject acct = new JsonObject();
            acct.addProperty("acctId", account.getID());
            acct.addProperty("addr", account.getAddress());
            accountList.add(acct);
        }

        return accountList.toString();
    }

    /**
     * Same shape as the Ethereum list, but built from the map, so the order follows the HashMap's
     * key iteration.
     */
    public static String getBtcAccounts() {
        JsonArray accountList = new JsonArray();
        HashMap<Integer, BtcAccount> accounts = btcAccounts.getAccountsMapped();

        for (int acctId : accounts.keySet()) {
            JsonObject acct = new JsonObject();
            acct.addProperty("acctId", accounts.get(acctId).getId());
            acct.addProperty("addr", accounts.get(acctId).getAddress());
            accountList.add(acct);
        }
        return accountList.toString();
    }

    /**
     * Searches linearly for the first account whose address matches fromAddress ignoring case, so
     * "0xABC" matches a stored "0xabc". acctId stays -1 when nothing matches.
     */
    public static void openSendPane(String fromAddress, String toAddress, String gasPrice, String gasLimit, String data) throws Exception {
        HashMap<Integer, EthAccount> ethAccountsMap = ethAccounts.getAccountsMapped();
        int acctId = -1;

        for (int id : ethAccountsMap.keySet()) {
            if (ethAccounts.getAccount(id).getAddress().equalsIgnoreCase(fromAddress)) {
                acctId = id;
                break;
            }
        }

        // Any negative id counts as not found, and the client is then told to start again through
        // an encrypted error reply.
        if (acctId >= 0) {
            walletController.showSendDialogEnterprise(acctId, toAddress, gasPrice, gasLimit,data);
        } else {
            errorFromSendPane("Account not found. Please start again.");
        }
    }

    /**
     * Error reply shape: route wallet/tx with data {status:"error", send_error}.
     */
    public static void errorFromSendPane(String error) throws Exception {
        JsonObject result = new JsonObject();
        result.addProperty("status", "error");
        result.addProperty("send_error", error);

        JsonObject packet = new JsonObject();
        packet.addProperty("route", "wallet/tx");
        packet.add("data", result);
        sendMessage(packet);
    }

    /**
     * Success counterpart of errorFromSendPane, in the same wallet/tx envelope, carrying the
     * signed transaction.
     */
    public static void sendSignedTxn(String signedTx) throws Exception {
        JsonObject result = new JsonObject();
        result.addProperty("status", "success");
        result.addProperty("signed_txn", signedTx);

        JsonObject packet = new JsonObject();
        packet.addProperty("route", "wallet/tx");
        packet.add("data", result);
        sendMessage(packet);
    }

    /**
     * Sends route wallet/link with data.link_id set to the given id.
     */
    public static void connectWallet(String walletID) throws Exception {
        JsonObject request = new JsonObject();
        JsonObject data = new JsonObject();
        request.addProperty("route", "wallet/link");

        data.addProperty("link_id", walletID);
        request.add("data", data);
        sendMessage(request);
    }

    /**
     * A bare encrypted ping with no data, sent right after the key exchange completes.
     */
    public static void acknowledge() throws Exception {
        JsonObject request = new JsonObject();
        request.addProperty("route", "ping");
        sendMessage(request);
    }

    /**
     * Adds a salt to the caller's own object, which mutates it, then encrypts the whole JSON with
     * secretKey. The outer packet type is "Message", and its data is the base64 ciphertext.
     */
    public static void sendMessage(JsonObject response) throws Exception {
        response.addProperty("salt", saltGenerate());
        System.out.println(response);
        String encryptedResponse = encrypt(response.toString(), secretKey);
        System.out.println(encryptedResponse);
        JsonObject packet = new JsonObject();
        packet.addProperty("type", "Message");
        packet.addProperty("data", encryptedResponse);
        telrivelSocket.send(packet.toString());
    }

    /**
     * Output layout: base64 of the 16-byte IV followed by the CBC ciphertext. PKCS5 padding rounds
     * up to 16 bytes, so 20 bytes of UTF-8 become 32 bytes of ciphertext, 48 bytes combined, and
     * 64 base64 characters.
     */
    private static String encrypt(String strToEncrypt, SecretKey secretKey) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);

        // Generate a random IV (Initialization Vector)
        byte[] iv = new byte[16];
        // A fresh random IV on each call means the same plaintext encrypts differently every time.
        SecureRandom random = new SecureRandom();
        random.nextBytes(iv);

        // Create the IvParameterSpec object using the IV
        IvParameterSpec ivSpec = new IvParameterSpec(iv);

        // Initialize the cipher in encryption mode with the secret key and IV
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);

        // Encrypt the data
        byte[] encryptedBytes = cipher.doFinal(strToEncrypt.getBytes("UTF-8"));

        // Combine the IV and encrypted data for sending
        byte[] combined = new byte[iv.length + encryptedBytes.length];
        System.arraycopy(iv, 0, combined, 0, iv.length);
        System.arraycopy(encryptedBytes, 0, combined, iv.length, encryptedBytes.length);

        // Encode the combined data to a base64 string
        return Base64.getEncoder().encodeToString(combined);
    }

    /**
     * Reverses encrypt's layout: the first 16 decoded bytes are the IV and the rest is ciphertext.
     * Input shorter than 16 bytes gives a negative array size and throws, as does a wrong key that
     * breaks the padding; the MESSAGE handler turns both into "Invalid key.".
     */
    private static String decrypt(String strToDecrypt, SecretKey secretKey) throws Exception {
        // Decode the base64 string to get the combined IV and encrypted data
        byte[] combined = Base64.getDecoder().decode(strToDecrypt);

        // Extract the IV from the combined data
        byte[] iv = new byte[16];
        byte[] encryptedBytes = new byte[combined.length - iv.length];
        System.arraycopy(combined, 0, iv, 0, iv.length);
        System.arraycopy(combined, iv.length, encryptedBytes, 0, encryptedBytes.length);

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);

        // Create the IvParameterSpec object using the IV
        IvParameterSpec ivSpec = new IvParameterSpec(iv);

        // Initialize the cipher in decryption mode with the secret key and IV
        cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);

        // Decrypt the data
        byte[] decryptedBytes = cipher.doFinal(encryptedBytes);

        return new String(decryptedBytes, "UTF-8");
    }

    /**
     * Makes 16 random bytes into a string, so each outgoing message differs before encryption.
     */
    private static String saltGenerate() {
        SecureRandom secureRandom = new SecureRandom();
        byte[] randomBytes = new byte[16];
        secureRandom.nextBytes(randomBytes);
        return new String(randomBytes, StandardCharsets.UTF_8);
    }

    /**
     * These getters delegate to the current socket and only work after connectionOpen has created
     * it.
     */
    public static Observable<JsonObject> getResponseObservable() {
        return telrivelSocket.getResponseObservable();
    }

    public static Observable<JsonObject> getConnectedResponseObservable() {
        return telrivelSocket.getConnectedResponseObservable();
    }

    /**
     * Exposes the writable subject so that processMessage can push wallet/link and disconnect
     * messages onto the connected stream.
     */
    public static Subject<JsonObject> getConnectedResponseObservableSubject() {
        return telrivelSocket.getConnectedResponseObservableSubject();
    }

    public static Observable<JsonObject> getCloseObservable() {
        return telrivelSocket.getCloseObservable();
    }

    public static Observable<JsonObject> getErrorObservable() {
        return telrivelSocket.getErrorObservable();
    }
}
