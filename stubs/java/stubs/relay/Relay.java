// Stand-in for the Connect relay: a websocket relay between the desktop wallet (/ws?wallet_id=ID) and an app side (/app?link_id=ID, see RelayApp), with the desktop's DH key exchange and AES-CBC messages.
package stubs.relay;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Start: main (port from -Dtelrivel.relay.port, default 18090). The desktop gets the relay's DH
 * public key, answers with its own, and from then on both sides send Base64(IV ‖ AES/CBC(JSON))
 * with the first 16 bytes of the DH secret as key. App requests ({"route":...,...}) go to the
 * wallet linked under the same link id as {"data":request}; the wallet's replies go back to the app
 * as plain JSON.
 */
public class Relay extends WebSocketServer {
    /** RFC 3526 2048-bit MODP group, generator 2. */
    private static final BigInteger P = new BigInteger(
            "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD"
            + "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
            + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F"
            + "83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B"
            + "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA0510"
            + "15728E5A8AACAA68FFFFFFFFFFFFFFFF", 16);
    private static final BigInteger G = BigInteger.TWO;
    public static final String NO_APP = "No app connected for this link ID.";

    /** One desktop connection: the link id it came with, the relay's DH key pair, the AES key. */
    private static class WalletSide {
        String linkId;
        KeyPair keyPair;
        SecretKey key;
        boolean linked;
    }

    /** The attached app side of each link id. */
    private final Map<String, WebSocket> apps = new ConcurrentHashMap<>();

    public Relay(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(System.getProperty("telrivel.relay.port", "18090"));
        new Relay(port).start();
        System.out.println("Relay on ws://127.0.0.1:" + port + " (desktop: /ws?wallet_id=ID, app side: /app?link_id=ID)");
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        URI uri = URI.create(handshake.getResourceDescriptor());
        String query = uri.getQuery() == null ? "" : uri.getQuery();
        if (uri.getPath().equals("/app") && query.startsWith("link_id=")) {
            String linkId = query.substring("link_id=".length());
            if (apps.putIfAbsent(linkId, conn) != null) {
                conn.close(1008, "An app is already attached for this link ID.");
                return;
            }
            conn.setAttachment(linkId);
            System.out.println("app attached for link " + linkId);
        } else if (uri.getPath().equals("/ws") && query.startsWith("wallet_id=")) {
            try {
                WalletSide wallet = new WalletSide();
                wallet.linkId = query.substring("wallet_id=".length());
                KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
                generator.initialize(new DHParameterSpec(P, G));
                wallet.keyPair = generator.generateKeyPair();
                conn.setAttachment(wallet);
                JsonObject serverKey = new JsonObject();
                serverKey.addProperty("type", "SERVER_PUBLIC_KEY");
                serverKey.addProperty("data", ((DHPublicKey) wallet.keyPair.getPublic()).getY().toString(16));
                serverKey.addProperty("p", P.toString(16));
                serverKey.addProperty("g", G.toString(16));
                // The desktop subscribes to incoming frames only once its blocking connect has
                // returned, so the key is sent a moment after the socket opens.
                CompletableFuture.delayedExecutor(300, TimeUnit.MILLISECONDS)
                        .execute(() -> conn.send(serverKey.toString()));
                System.out.println("wallet connected for link " + wallet.linkId);
            } catch (Exception e) {
                conn.close(1011, e.getMessage());
            }
        } else {
            conn.close(1008, "Use /ws?wallet_id=ID (desktop) or /app?link_id=ID (app side).");
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        try {
            JsonObject json = JsonParser.parseString(message).getAsJsonObject();
            if (conn.getAttachment() instanceof WalletSide wallet) {
                fromWallet(conn, wallet, json);
            } else if (conn.getAttachment() instanceof String linkId) {
                fromApp(conn, linkId, json);
            }
        } catch (Exception e) {
            System.out.println("dropped frame (" + e + "): " + message);
        }
    }

    private void fromWallet(WebSocket conn, WalletSide wallet, JsonObject frame) throws Exception {
        switch (frame.get("type").getAsString()) {
            case "CLIENT_PUBLIC_KEY" -> {
                JsonObject clientKey = JsonParser.parseString(frame.get("data").getAsString()).getAsJsonObject();
                BigInteger y = new BigInteger(clientKey.get("y").getAsString(), 16);
                KeyAgreement agreement = KeyAgreement.getInstance("DH");
                agreement.init(wallet.keyPair.getPrivate());
                agreement.doPhase(KeyFactory.getInstance("DH").generatePublic(new DHPublicKeySpec(y, P, G)), true);
                wallet.key = new SecretKeySpec(agreement.generateSecret(), 0, 16, "AES");
                JsonObject complete = new JsonObject();
                complete.addProperty("type", "KEY_EXCHANGE_COMPLETE");
                conn.send(complete.toString());
            }
            case "KEY_EXCHANGE_COMPLETE" -> System.out.println("key exchange complete for link " + wallet.linkId);
            case "Message" -> {
                JsonObject payload = JsonParser.parseString(decrypt(wallet.key, frame.get("data").getAsString()))
                        .getAsJsonObject();
                payload.remove("salt");
                String route = payload.has("route") ? payload.get("route").getAsString() : "";
                System.out.println("wallet " + wallet.linkId + " -> " + payload);
                switch (route) {
                    case "ping" -> sendToWallet(conn, wallet, route("ping"));
                    case "wallet/link" -> {
                        String linkId = payload.getAsJsonObject("data").get("link_id").getAsString();
                        wallet.linked = linkId.equals(wallet.linkId) && apps.containsKey(linkId);
                        JsonObject reply = route("wallet/link");
                        reply.addProperty("status", wallet.linked);
                        reply.addProperty("error", wallet.linked ? "" : NO_APP);
                        sendToWallet(conn, wallet, reply);
                        if (wallet.linked) {
                            toApp(wallet, route("wallet/linked"));
                        }
                    }
                    // wallet/tx replies and the desktop's own error notes go to the app
                    default -> toApp(wallet, payload);
                }
            }
            default -> System.out.println("unknown frame from wallet " + wallet.linkId + ": " + frame);
        }
    }

    private void fromApp(WebSocket conn, String linkId, JsonObject request) throws Exception {
        System.out.println("app " + linkId + " -> " + request);
        JsonObject packet = new JsonObject();
        packet.add("data", request);
        boolean sent = false;
        for (WebSocket other : getConnections()) {
            if (other.getAttachment() instanceof WalletSide wallet && wallet.linked && wallet.linkId.equals(linkId)) {
                sendToWallet(other, wallet, packet);
                sent = true;
            }
        }
        if (!sent) {
            JsonObject error = new JsonObject();
            error.addProperty("route", "relay/error");
            error.addProperty("error", "No wallet linked for this link ID.");
            conn.send(error.toString());
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        if (conn.getAttachment() instanceof String linkId && apps.remove(linkId, conn)) {
            System.out.println("app left link " + linkId);
            for (WebSocket other : getConnections()) {
                if (other.getAttachment() instanceof WalletSide wallet && wallet.linked && wallet.linkId.equals(linkId)) {
                    wallet.linked = false;
                    sendToWallet(other, wallet, route("app/status/disconnected"));
                }
            }
        } else if (conn.getAttachment() instanceof WalletSide wallet) {
            System.out.println("wallet left link " + wallet.linkId);
            if (wallet.linked) {
                toApp(wallet, route("wallet/status/disconnected"));
            }
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("relay error: " + ex);
    }

    @Override
    public void onStart() {
    }

    /** {"data":{"route":route}}: the shape the desktop reads its route from. */
    private static JsonObject route(String route) {
        JsonObject data = new JsonObject();
        data.addProperty("route", route);
        JsonObject packet = new JsonObject();
        packet.add("data", data);
        return packet;
    }

    private void toApp(WalletSide wallet, JsonObject payload) {
        WebSocket app = apps.get(wallet.linkId);
        if (app != null && app.isOpen()) {
            app.send(payload.toString());
        }
    }

    private static void sendToWallet(WebSocket conn, WalletSide wallet, JsonObject payload) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            cipher.init(Cipher.ENCRYPT_MODE, wallet.key, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(payload.toString().getBytes(StandardCharsets.UTF_8));
            byte[] combined = Arrays.copyOf(iv, iv.length + encrypted.length);
            System.arraycopy(encrypted, 0, combined, iv.length, encrypted.length);
            JsonObject frame = new JsonObject();
            frame.addProperty("type", "MESSAGE");
            frame.addProperty("data", Base64.getEncoder().encodeToString(combined));
            System.out.println("wallet " + wallet.linkId + " <- " + payload);
            conn.send(frame.toString());
        } catch (Exception e) {
            System.out.println("cannot send to wallet " + wallet.linkId + ": " + e);
        }
    }

    private static String decrypt(SecretKey key, String base64) throws Exception {
        byte[] combined = Base64.getDecoder().decode(base64);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(combined, 0, 16));
        return new String(cipher.doFinal(combined, 16, combined.length - 16), StandardCharsets.UTF_8);
    }
}
