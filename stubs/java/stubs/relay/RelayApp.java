// Stand-in for the app side of the Connect relay: attaches to the relay (Relay) under a link id, sends each typed request and prints every reply.
package stubs.relay;

import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Start: main with the link id as argument (relay at -Dtelrivel.relay.host/-Dtelrivel.relay.port,
 * default 127.0.0.1:18090). Each input line is one request, "ROUTE key=value ...", sent as
 * {"route":ROUTE,"key":"value",...}, e.g.
 * <pre>
 * eth_accts
 * get/network
 * send from=0x... to=0x... gas_price=20000000000 gas_limit=21000 data=0x
 * quit
 * </pre>
 */
public class RelayApp extends WebSocketClient {
    /** Every frame received, in order. */
    public final BlockingQueue<String> replies = new LinkedBlockingQueue<>();

    public RelayApp(String host, int port, String linkId) throws Exception {
        super(new URI("ws://" + host + ":" + port + "/app?link_id=" + linkId));
    }

    public static void main(String[] args) throws Exception {
        RelayApp app = new RelayApp(System.getProperty("telrivel.relay.host", "127.0.0.1"),
                Integer.parseInt(System.getProperty("telrivel.relay.port", "18090")), args[0]);
        if (!app.connectBlocking()) {
            System.out.println("relay not reachable at " + app.getURI());
            System.exit(1);
        }
        System.out.println("attached as app for link " + args[0]);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine()) {
            if (!line.isBlank() && app.isOpen()) {
                app.send(request(line).toString());
            }
        }
        app.closeBlocking();
        System.exit(0);
    }

    /** "send from=0xab to= data=0x" becomes {"route":"send","from":"0xab","to":"","data":"0x"}. */
    public static JsonObject request(String line) {
        String[] words = line.trim().split("\\s+");
        JsonObject request = new JsonObject();
        request.addProperty("route", words[0]);
        for (int i = 1; i < words.length; i++) {
            String[] pair = words[i].split("=", 2);
            request.addProperty(pair[0], pair.length > 1 ? pair[1] : "");
        }
        return request;
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
    }

    @Override
    public void onMessage(String message) {
        System.out.println("<- " + message);
        replies.add(message);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        System.out.println("closed: " + code + " " + reason);
    }

    @Override
    public void onError(Exception ex) {
        System.out.println("error: " + ex);
    }
}
