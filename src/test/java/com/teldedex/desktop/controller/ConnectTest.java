/*
 * Drives the main window's Connect page end to end against a local relay and a local chain server.
 * The shared @BeforeAll points user.home and the relay and chain API system properties at a temp
 * directory and free local ports. It then logs in through DesktopSession and creates and funds one
 * ETH account. The ordered tests attach a RelayApp under a link ID, link the wallet from the page,
 * and check what the app side receives. Every UI read and click goes through fx or await so it
 * runs on the FX thread. The static fields are set once in setup and shared by the tests and
 * helpers.
 */
package com.teldedex.desktop.controller;

import static com.teldedex.desktop.controller.DesktopSession.await;
import static com.teldedex.desktop.controller.DesktopSession.find;
import static com.teldedex.desktop.controller.DesktopSession.fire;
import static com.teldedex.desktop.controller.DesktopSession.fx;
import static com.teldedex.desktop.controller.DesktopSession.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.java_websocket.WebSocket;
import org.web3j.crypto.SignedRawTransaction;
import org.web3j.crypto.TransactionDecoder;

import stubs.chain.ChainServer;
import stubs.chain.Ledger;
import stubs.relay.Relay;
import stubs.relay.RelayApp;

/**
 * J16: the Connect page of the main window, reached by logging in through the wallet-selection
 * window, against the relay stand-in with its app side attached or not, and the chain API stand-in.
 * Needs the JavaFX toolkit (xvfb-run).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConnectTest {
    /**
     * The decoded transaction's recipient must equal this exact string.
     */
    private static final String TO = "0x00000000000000000000000000000000000000aa";
    /**
     * Read both by the wallet, through the relay properties, and by each RelayApp the tests open.
     */
    private static int port;
    /**
     * Address as the ETH accounts table shows it, without a 0x prefix, since the signed
     * transaction's sender is compared against "0x" plus this value.
     */
    private static String address;
    private static Scene scene;
    /**
     * Kept so the drop test can close the wallet's relay connections from the server side.
     */
    private static Relay relay;

    @BeforeAll
    static void loginAndStartRelay() throws Exception {
        // A fresh temp home, so the wallet files made by this run live only there.
        System.setProperty("user.home", Files.createTempDirectory("connect-test").toString());
        port = freePort();
        // Set before the toolkit starts and login runs, so they are in place before any program
        // code that reads them is reached.
        System.setProperty("telrivel.relay.scheme", "ws");
        System.setProperty("telrivel.relay.host", "127.0.0.1");
        System.setProperty("telrivel.relay.port", Integer.toString(port));
        relay = new Relay(port);
        relay.start();
        int chainPort = freePort();
        System.setProperty("telrivel.api.url", "http://127.0.0.1:" + chainPort + "/");
        // The server itself is not kept; funding later goes through the ledger it was built on.
        ChainServer chain = new ChainServer(new Ledger(0), chainPort);
        // The toolkit must be running before login, which builds its stage through fx.
        Platform.startup(() -> { });
        // Login imports the phrase as a wallet and returns the stage that now holds the main
        // window; only its scene is kept.
        scene = DesktopSession.login("relay", "legal winner thank year wave sausage worth useful legal winner thank yellow",
                "Relay-test1").getScene();

        // an ETH account made on the Wallet page and funded
        fx(() -> { fire(scene, "#tbToken"); fire(scene, "#tbEtherium"); return null; });
        // Waits until the ETH table is shown and Ethereum is the selected token, so the account
        // created next lands in the table that accounts() reads.
        await("ETH accounts", () -> find(scene, "#tableViewAccountsTableEth").isVisible()
                && "Ethereum".equals(((Labeled) find(scene, "#lblSelectedToken")).getText()));
        fx(() -> { fire(scene, "#buttonCreateAccount"); return null; });
        // Waits on the row count, because the table fills in after the button's handler returns.
        await("account", () -> accounts().getItems().size() == 1);
        // Column 1 of the first row holds the address; cell must run on the FX thread, hence fx.
        address = fx(() -> cell(1));
        // Funds 1 ETH (10^18 wei), so the first test's balance wait sees a value other than "0"
        // once the wallet has synced.
        chain.ledger().chain("testnet").fundEth(address, new BigInteger("1000000000000000000"));
    }

    /**
     * Runs first: the app asks for accounts, then requests a send; the signing dialog is clicked
     * through, and the raw transaction in the reply is decoded and checked.
     */
    @Test
    @Order(1)
    void linkedAppListsAccountsAndGetsTheSignedTransaction() throws Exception {
        // The wallet signs only with the ETH token selected and the account's funds synced.
        await("balance", () -> !cell(3).equals("0"));
        // connect returns only once the page shows DISCONNECT and the success text.
        RelayApp app = connect("LINK-SEND");
        // The request route is eth_accts, while the reply's member is eth_accounts; that member's
        // value is itself a JSON string holding an array, hence the second parse.
        app.send("{\"route\":\"eth_accts\"}");
        JsonArray accounts = JsonParser.parseString(reply(app, "eth_accounts").get("eth_accounts").getAsString()).getAsJsonArray();
        assertEquals(1, accounts.size());
        assertEquals(address, accounts.get(0).getAsJsonObject().get("addr").getAsString());

        // RelayApp.request builds the message from a command line with gas price 20000000000,
        // limit 21000 and empty data; the sender is added afterwards.
        JsonObject send = RelayApp.request("send to=" + TO + " gas_price=20000000000 gas_limit=21000 data=");
        send.addProperty("from", address);
        app.send(send.toString());

        // The signing dialog is its own window, so dialogNode searches every window but the main
        // one.
        await("signing dialog", () -> dialogNode("#btnBContinue") != null);
        // Continue, the confirm checkbox, then submit, each fired in its own FX task so the dialog
        // can update between them.
        for (String id : new String[] {"#btnBContinue", "#checkBoxConfirmTxn", "#btnBSubmit"}) {
            fx(() -> { ((ButtonBase) dialogNode(id)).fire(); return null; });
        }
        // Decoding recovers the sender from the signature, so the from check shows the account's
        // own key signed it.
        SignedRawTransaction tx = (SignedRawTransaction) TransactionDecoder.decode(reply(app, "signed_txn").get("signed_txn").getAsString());
        assertEquals("0x" + address, tx.getFrom());
        assertEquals(TO, tx.getTo());
        // The decoder returns the chain ID as a Long, so it is compared with a boxed value.
        assertEquals(Long.valueOf(11155111), tx.getChainId());
        // Closing the app side must bring the page back to CONNECT, which also leaves it ready for
        // the next test's link.
        app.closeBlocking();
        await("app left", () -> text("#buttonConnect").equals("CONNECT"));
    }

    @Test
    @Order(2)
    void linkWithoutAnAppAttachedIsRefused() throws Exception {
        // No RelayApp is attached under this ID, so the link has nothing to pair with.
        link("LINK-NONE");
        // Only the end of the text area is checked, since earlier text stays above the refusal.
        await("refusal", () -> text("#textAreaConnect").endsWith("No App connected for this link ID. "
                + "Ensure that the app is connected for this link ID before connecting the wallet."));
        assertEquals("CONNECT", fx(() -> text("#buttonConnect")));
    }

    @Test
    @Order(3)
    void droppedSocketIsReopenedEachTimeWhileTheWindowStaysResponsive() throws Exception {
        // Two drops, to check that the socket is reopened after each one, not just the first.
        RelayApp app = connect("LINK-DROP");
        for (int drop = 1; drop <= 2; drop++) {
            for (WebSocket conn : relay.getConnections()) {
                // Only the wallet's connections, those whose path starts with /ws, are closed with
                // code 1001; the app's connection must stay open because it is sent through
                // afterwards.
                if (conn.getResourceDescriptor().startsWith("/ws")) {
                    conn.close(1001, "dropped");
                }
            }
            // Gives the wallet time to see the close before the responsiveness check.
            Thread.sleep(300);
            // An empty FX task measures how long the FX thread takes to reach it; a second or more
            // means reconnecting is blocking the window.
            long start = System.nanoTime();
            fx(() -> null);
            assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(1), "window frozen after drop " + drop);
            // Linked again: the app's request reaches the wallet and is answered.
            app.replies.clear();
            long end = System.currentTimeMillis() + 60_000;
            // Resends the accounts request each second until a frame with eth_accounts arrives or
            // 60 seconds pass; a timed-out poll yields "null" through String.valueOf, so the loop
            // goes on.
            for (String frame = ""; !frame.contains("eth_accounts"); ) {
                assertTrue(System.currentTimeMillis() < end, "not linked again after drop " + drop);
                app.send("{\"route\":\"eth_accts\"}");
                frame = String.valueOf(app.replies.poll(1, TimeUnit.SECONDS));
            }
        }
        app.closeBlocking();
        await("app left", () -> text("#buttonConnect").equals("CONNECT"));
    }

    /** Attaches the relay's app side under linkId, then links the wallet from the Connect page. */
    private static RelayApp connect(String linkId) throws Exception {
        // connectBlocking returns false when the WebSocket handshake does not complete.
        RelayApp app = new RelayApp("127.0.0.1", port, linkId);
        if (!app.connectBlocking()) {
            fail("relay not reachable");
        }
        link(linkId);
        // After DISCONNECT shows, the whole text area must equal the intro line plus the success
        // line, so any extra error text fails the test.
        await("link " + linkId, () -> text("#buttonConnect").equals("DISCONNECT"));
        assertEquals("This page is to connect this wallet to the Telrivel Enterprise.\nWallet connected successfully.",
                fx(() -> text("#textAreaConnect")));
        return app;
    }

    /**
     * Opens the Connect page, types the ID and presses the button in one FX task; it does not wait
     * for the outcome, so callers await it themselves.
     */
    private static void link(String linkId) throws Exception {
        fx(() -> {
            fire(scene, "#tbConnect");
            type(scene, "#textFieldID", linkId);
            fire(scene, "#buttonConnect");
            return null;
        });
    }

    /** The data of the first wallet/tx reply at the app side that has the given member. */
    private static JsonObject reply(RelayApp app, String member) throws Exception {
        // Each poll waits up to 20 seconds; frames that are not wallet/tx replies, or lack the
        // member, are skipped, and a timed-out poll's null ends the loop.
        for (String frame = app.replies.poll(20, TimeUnit.SECONDS); frame != null; frame = app.replies.poll(20, TimeUnit.SECONDS)) {
            JsonObject json = JsonParser.parseString(frame).getAsJsonObject();
            if (json.has("route") && json.get("route").getAsString().equals("wallet/tx") && json.getAsJsonObject("data").has(member)) {
                return json.getAsJsonObject("data");
            }
        }
        // fail always throws; returning it only lets the method end without another return.
        return fail("no reply with " + member);
    }

    private static Node dialogNode(String id) {
        for (Window window : Window.getWindows()) {
            // Skips the main window and any window without a scene; find applies CSS first, so
            // nodes created by skins are found too.
            Node node = window == scene.getWindow() || window.getScene() == null ? null : find(window.getScene(), id);
            if (node != null) {
                return node;
            }
        }
        return null;
    }

    private static TableView<?> accounts() {
        return find(scene, "#tableViewAccountsTableEth");
    }

    /** A cell of the first row of the ETH accounts table; call on the FX thread. */
    private static String cell(int column) {
        // getCellData(0) reads the first row through the column's value factory; String.valueOf
        // turns a missing value into "null".
        return String.valueOf(accounts().getColumns().get(column).getCellData(0));
    }

    /** Text of a Connect page control; call on the FX thread. */
    private static String text(String id) {
        Node node = find(scene, id);
        // TextArea is checked first because it is not Labeled; every other id is cast to Labeled.
        return node instanceof TextArea area ? area.getText() : ((Labeled) node).getText();
    }

    /**
     * Binding port 0 lets the system pick a free port; the socket is closed before the number is
     * returned.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
