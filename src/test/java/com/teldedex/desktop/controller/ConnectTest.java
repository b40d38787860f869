package com.teldedex.desktop.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selvino.wallet.OkaneWallet;
import com.selvino.wallet.TestWallets;
import com.selvino.wallet.WalletConst;
import com.teldedex.desktop.files.walletfile.WalletFile_v20220801;
import com.teldedex.desktop.models.EthAccounts;
import com.teldedex.desktop.settings.Settings;
import com.teldedex.desktop.tables.EthAccountsTableElement;

import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.MenuBar;
import javafx.scene.control.TextArea;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.web3j.crypto.SignedRawTransaction;
import org.web3j.crypto.TransactionDecoder;

import stubs.chain.ChainServer;
import stubs.chain.Ledger;
import stubs.relay.Relay;
import stubs.relay.RelayApp;

/**
 * J16: the logged-in main window's Connect page and TelrivelSocketRouter against the relay
 * stand-in, with the relay's app side attached or not. Needs the JavaFX toolkit (xvfb-run).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConnectTest {
    private static final String SEED = "legal winner thank year wave sausage worth useful legal winner thank yellow";
    private static final String PASSWORD = "Relay-test1";
    private static final String TO = "0x00000000000000000000000000000000000000aa";
    private static int port;
    private static OkaneWallet wallet;
    private static ChainServer chain;
    private static String address;
    private static Scene scene;

    @BeforeAll
    static void loginAndStartRelay() throws Exception {
        Path home = Files.createTempDirectory("connect-test");
        System.setProperty("user.home", home.toString());
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("telrivel.relay.scheme", "ws");
        System.setProperty("telrivel.relay.host", "127.0.0.1");
        System.setProperty("telrivel.relay.port", Integer.toString(port));
        new Relay(port).start();
        int chainPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            chainPort = socket.getLocalPort();
        }
        System.setProperty("telrivel.api.url", "http://127.0.0.1:" + chainPort + "/");
        chain = new ChainServer(new Ledger(0), chainPort);

        // A wallet file with one ETH account, as creation and the first login leave it.
        TestWallets.Session session = TestWallets.login(TestWallets.create(home, "relay", SEED, PASSWORD), PASSWORD);
        wallet = session.wallet();
        WalletFile_v20220801 file = session.file();
        address = new EthAccounts(wallet, file).generateAccount("Main").getAddress();
        chain.ledger().chain("testnet").fundEth(address, new BigInteger("1000000000000000000"));

        // The main window as LocalWalletLogin.openNavigator opens it.
        Platform.startup(() -> { });
        scene = fx(() -> {
            Stage stage = new Stage();
            FXMLLoader loader = new FXMLLoader(ConnectTest.class.getResource("/fxml/Navigator.fxml"));
            Navigator navigator = new Navigator(stage, wallet, file, new Settings(home.toString(), "colorSetting.json"), new MenuBar());
            loader.setController(navigator);
            stage.setScene(new Scene(loader.load()));
            stage.show();
            navigator.setProgressManager();
            return stage.getScene();
        });
    }

    @Test
    @Order(1)
    void linkedAppListsAccountsAndGetsTheSignedTransaction() throws Exception {
        // The wallet signs only with the ETH token selected and the account's funds synced.
        fx(() -> { ((ButtonBase) scene.lookup("#tbEtherium")).fire(); return null; });
        await("ETH token", () -> wallet.getToken() == WalletConst.Token.ETH.getId());
        await("balance", () -> !((EthAccountsTableElement) ((TableView<?>) scene.lookup("#tableViewAccountsTableEth"))
                .getItems().get(0)).getBalance().equals("0"));
        RelayApp app = connect("LINK-SEND");
        app.send("{\"route\":\"eth_accts\"}");
        JsonArray accounts = JsonParser.parseString(reply(app, "eth_accounts").get("eth_accounts").getAsString()).getAsJsonArray();
        assertEquals(1, accounts.size());
        assertEquals(address, accounts.get(0).getAsJsonObject().get("addr").getAsString());

        JsonObject send = RelayApp.request("send to=" + TO + " gas_price=20000000000 gas_limit=21000 data=");
        send.addProperty("from", address);
        app.send(send.toString());

        await("signing dialog", () -> dialogNode("#btnBContinue") != null);
        fx(() -> { ((ButtonBase) dialogNode("#btnBContinue")).fire(); return null; });
        fx(() -> { ((ButtonBase) dialogNode("#checkBoxConfirmTxn")).fire(); return null; });
        fx(() -> { ((ButtonBase) dialogNode("#btnBSubmit")).fire(); return null; });
        SignedRawTransaction tx = (SignedRawTransaction) TransactionDecoder.decode(reply(app, "signed_txn").get("signed_txn").getAsString());
        assertEquals("0x" + address, tx.getFrom());
        assertEquals(TO, tx.getTo());
        assertEquals(Long.valueOf(11155111), tx.getChainId());
        app.closeBlocking();
        await("app left", () -> text("#buttonConnect").equals("CONNECT"));
    }

    @Test
    @Order(2)
    void linkWithoutAnAppAttachedIsRefused() throws Exception {
        fx(() -> { ((ButtonBase) scene.lookup("#tbConnect")).fire(); return null; });
        fx(() -> { ((TextField) scene.lookup("#textFieldID")).setText("LINK-NONE"); return null; });
        fx(() -> { ((Button) scene.lookup("#buttonConnect")).fire(); return null; });
        await("refusal", () -> text("#textAreaConnect").endsWith("No App connected for this link ID. "
                + "Ensure that the app is connected for this link ID before connecting the wallet."));
        assertEquals("CONNECT", fx(() -> text("#buttonConnect")));
    }

    /** Attaches the relay's app side under linkId, then links the wallet from the Connect page. */
    private static RelayApp connect(String linkId) throws Exception {
        RelayApp app = new RelayApp("127.0.0.1", port, linkId);
        if (!app.connectBlocking()) {
            fail("relay not reachable");
        }
        fx(() -> { ((ButtonBase) scene.lookup("#tbConnect")).fire(); return null; });
        fx(() -> { ((TextField) scene.lookup("#textFieldID")).setText(linkId); return null; });
        fx(() -> { ((Button) scene.lookup("#buttonConnect")).fire(); return null; });
        await("link " + linkId, () -> text("#buttonConnect").equals("DISCONNECT"));
        assertEquals("This page is to connect this wallet to the Telrivel Enterprise.\nWallet connected successfully.",
                fx(() -> text("#textAreaConnect")));
        return app;
    }

    /** The data of the first wallet/tx reply at the app side that has the given member. */
    private static JsonObject reply(RelayApp app, String member) throws Exception {
        for (String frame = app.replies.poll(20, TimeUnit.SECONDS); frame != null; frame = app.replies.poll(20, TimeUnit.SECONDS)) {
            JsonObject json = JsonParser.parseString(frame).getAsJsonObject();
            if (json.has("route") && json.get("route").getAsString().equals("wallet/tx") && json.getAsJsonObject("data").has(member)) {
                return json.getAsJsonObject("data");
            }
        }
        return fail("no reply with " + member);
    }

    private static Node dialogNode(String id) {
        for (Window window : Window.getWindows()) {
            Node node = window == scene.getWindow() || window.getScene() == null ? null : window.getScene().lookup(id);
            if (node != null) {
                return node;
            }
        }
        return null;
    }

    /** Text of a Connect page control; call on the FX thread. */
    private static String text(String id) {
        Node node = scene.lookup(id);
        return node instanceof TextArea area ? area.getText() : ((Button) node).getText();
    }

    private static void await(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (fx(condition)) {
                return;
            }
            Thread.sleep(100);
        }
        fail("timed out waiting for " + what);
    }

    private static <T> T fx(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(30, TimeUnit.SECONDS);
    }
}
