/*
 * Drives the send dialogs end to end against a ChainServer on a free local port. logIn gives the
 * whole class a temporary home directory, points the program's API URL property at that server,
 * starts the FX toolkit and leaves a logged-in main window on its Wallet page. Each test creates
 * two fresh accounts for one token, funds the first on the shared chain, opens Send for it and
 * steps through the dialog's views on the FX thread. It then checks the resulting balances or the
 * transaction the chain recorded. The static table and dialog fields carry state from
 * twoNewAccounts and openSend to the lookup helpers, so those two calls must come first.
 */
package com.teldedex.desktop.controller;

import static com.teldedex.desktop.controller.DesktopSession.await;
import static com.teldedex.desktop.controller.DesktopSession.find;
import static com.teldedex.desktop.controller.DesktopSession.fire;
import static com.teldedex.desktop.controller.DesktopSession.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.teldedex.desktop.cache.CacheToken;
import com.teldedex.desktop.gui.UserInterfaceUtils;
import com.teldedex.desktop.tables.BtcAccountsTableElement;
import com.teldedex.desktop.tables.EthAccountsTableElement;

import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Labeled;
import javafx.scene.control.Slider;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.chain.ChainServer;
import stubs.chain.Ledger;

/**
 * J11-J13: the send dialogs opened with Send on the Wallet page of the main window (a testnet wallet
 * imported and logged in through the wallet-selection window), against the chain API stand-in,
 * whose blocks the test mines.
 */
class SendTest {

    private static final String PASSWORD = "Send-test1";
    /**
     * Wei per ether, 10^18; the ETH tests fund and compare balances in wei.
     */
    private static final BigInteger ETH = BigInteger.TEN.pow(18);
    /**
     * Shared by every test; each test makes its own two accounts, so balances from earlier tests
     * are not compared.
     */
    private static Ledger ledger;
    private static Ledger.Chain chain;
    private static Scene scene;
    /**
     * Set by twoNewAccounts; openSend selects the funded row in it.
     */
    private static TableView<?> table;
    /**
     * Set by openSend; node, type, press and text look up ids only inside this pane.
     */
    private static DialogPane dialog;

    @BeforeAll
    static void logIn() throws Exception {
        // Sends everything the program writes under user.home, such as the wallet created at
        // login, to a fresh temporary directory.
        System.setProperty("user.home", Files.createTempDirectory("send-test").toString());
        int port;
        // Binding port 0 lets the system pick a free port; the socket closes at once so the
        // ChainServer can bind the same number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Set before login so the program's chain requests go to the local server on the chosen
        // port.
        System.setProperty("telrivel.api.url", "http://127.0.0.1:" + port + "/");
        // The server's own ledger is kept so the tests can fund addresses, mine blocks and read
        // balances and transactions on it.
        ledger = new ChainServer(new Ledger(0), port).ledger();
        chain = ledger.chain("testnet");
        // Starts the FX toolkit once for the class; calling startup again in the same JVM throws,
        // so it belongs in @BeforeAll.
        Platform.startup(() -> { });
        scene = DesktopSession.login("send", "legal winner thank year wave sausage worth useful legal winner thank yellow", PASSWORD).getScene();
        // Switches the main window to the Wallet page, where the account tables and Send are.
        fx(() -> { fire(scene, "#tbWallet"); return null; });
    }

    @Test
    void j11BtcSendBroadcastsAndABadAddressAndAnOverdraftAreRefused() throws Exception {
        // BTC balances here are in satoshi: 0.3 mBTC sent arrives below as 30,000.
        List<BtcAccountsTableElement> rows = twoNewAccounts("BTC", "#tableViewAccountsTableBtc");
        String from = rows.get(0).getAddress(), to = rows.get(1).getAddress();
        chain.fundBtc(from, 100_000);
        // Six blocks are mined before openSend waits for the funded balance to show.
        for (int i = 0; i < 6; i++) chain.mine();
        openSend(rows.get(0), BtcAccountsTableElement::getBalance);
        fx(() -> {
            // Dropping the first character leaves an invalid address, which must show the error
            // and keep Continue disabled.
            type("#textFieldReceivingAddress", to.substring(1));
            assertEquals("Invalid Address", text("#labelToError"));
            assertTrue(node("#btnBContinue").isDisabled());
            type("#textFieldReceivingAddress", to);
            press("#btnBContinue");
            ((ComboBox<String>) node("#comboBoxAmount")).setValue("mBTC");
            // With the unit switched to mBTC, 1.5 mBTC is 150,000 satoshi, more than the 100,000
            // funded, so the amount error shows; 0.3 mBTC is 30,000, the amount asserted at the
            // end.
            type("#tfAAmount", "1.5");
            assertEquals("Amount cannot exceed the account balance", text("#labelAmountError"));
            assertTrue(node("#btnBContinue").isDisabled());
            type("#tfAAmount", "0.3");
            press("#btnBContinue");
            return null;
        });
        // The fee step appears only after the estimate arrives, so the test polls for it instead
        // of asserting at once.
        await("fee estimate", () -> node("#vBoxFeesSlider").isVisible());
        long fee = fx(() -> {
            // the highest fee the slider offers, picked with the mouse
            Slider slider = node("#sliderFees");
            slider.fireEvent(new MouseEvent(MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, false, false, false, null));
            // The slider's maximum becomes the fee, returned as a long and subtracted from the
            // sender's balance below.
            slider.setValue(slider.getMax());
            return (long) slider.getValue();
        });
        submit("Sent successfully!");
        assertEquals(30_000, chain.btcBalance(to, false));
        // The sender keeps 100,000 - 30,000 = 70,000 less the fee picked on the slider.
        assertEquals(70_000 - fee, chain.btcBalance(from, false));
    }

    @Test
    void j12EthSendWithDataAtTheHighGasPriceReachesTheChainAndAnOverdraftIsRefused() throws Exception {
        List<EthAccountsTableElement> rows = twoNewAccounts("ETH", "#tableViewAccountsTableEth");
        String from = rows.get(0).getAddress(), to = rows.get(1).getAddress();
        chain.fundEth(from, ETH);
        openSend(rows.get(0), EthAccountsTableElement::getBalance);
        fx(() -> {
            type("#textFieldReceivingAddress", "0x" + to);
            press("#btnBContinue");
            // 1.5 ETH exceeds the 1 ETH funded; 0.25 replaces it before Continue.
            type("#tfAAmount", "1.5");
            assertEquals("Amount cannot exceed the account balance", text("#labelAmountError"));
            type("#tfAAmount", "0.25");
            // Ticking contract data adds a data step after the amount, which is why Continue is
            // pressed once more after the data is typed.
            press("#checkBoxContractData");
            press("#btnBContinue");
            type("#textAreaContractData", "c0ffee");
            press("#btnBContinue");
            return null;
        });
        JsonObject tx = sentEthTx("#radioButtonFeesHigh");
        // The high tier is the third gas price the chain offers. The gas limit is 21,000 plus 16
        // per non-zero data byte: c0ffee is three such bytes, so 21,000 + 48 = 21,048.
        BigInteger gasPrice = chain.gasPrices()[2], gasLimit = BigInteger.valueOf(21_000 + 3 * 16);
        assertEquals("0xc0ffee", tx.get("input").getAsString());
        assertEquals(gasLimit.toString(), tx.get("gasLimit").getAsString());
        assertEquals(gasPrice.toString(), tx.get("gasPrice").getAsString());
        assertEquals(ETH.divide(BigInteger.valueOf(4)), chain.ethBalance(to));
        // The sender keeps 1 - 0.25 = 0.75 ETH less gasLimit × gasPrice, so the full limit is
        // charged here.
        assertEquals(ETH.multiply(BigInteger.valueOf(3)).divide(BigInteger.valueOf(4)).subtract(gasLimit.multiply(gasPrice)), chain.ethBalance(from));
    }

    @Test
    void j12DataUntickedBeforeSendingIsLeftOutAndANewContractIsCreated() throws Exception {
        List<EthAccountsTableElement> rows = twoNewAccounts("ETH", "#tableViewAccountsTableEth");
        String from = rows.get(0).getAddress(), to = rows.get(1).getAddress();
        chain.fundEth(from, ETH);
        openSend(rows.get(0), EthAccountsTableElement::getBalance);
        fx(() -> {
            type("#textFieldReceivingAddress", "0x" + to);
            press("#btnBContinue");
            type("#tfAAmount", "0.25");
            press("#checkBoxContractData");
            press("#btnBContinue");
            type("#textAreaContractData", "c0ffee");
            // Going back from the data step and unticking the box must drop the typed c0ffee, so
            // the recorded input is the empty 0x.
            press("#btnBBack");
            press("#checkBoxContractData");
            press("#btnBContinue");
            return null;
        });
        assertEquals("0x", sentEthTx("#radioButtonFeesAverage").get("input").getAsString());

        // A second send from the same account; its balance is still non-zero, so openSend goes on
        // without waiting.
        openSend(rows.get(0), EthAccountsTableElement::getBalance);
        fx(() -> {
            // Contract creation: no receiving address is typed, the chain records an empty to, and
            // the data 6000 becomes the input.
            press("#checkBoxContract");
            press("#btnBContinue");
            type("#tfAAmount", "0.01");
            press("#btnBContinue");
            type("#textAreaContractData", "6000");
            press("#btnBContinue");
            return null;
        });
        JsonObject created = sentEthTx("#radioButtonFeesAverage");
        assertEquals("", created.get("to").getAsString());
        assertEquals("0x6000", created.get("input").getAsString());
    }

    @Test
    void j13TokenSendMovesTheTokenAndAnOverdraftIsRefused() throws Exception {
        List<EthAccountsTableElement> rows = twoNewAccounts("USDX", "#tableViewAccountsTableErc20");
        String from = rows.get(0).getAddress(), to = rows.get(1).getAddress();
        // Token amounts are in the token's smallest unit: typing 1.25 moves 1,250,000, a factor of
        // 10^6, so the funded 5,000,000 is 5 tokens.
        Ledger.Token usdx = ledger.token("USDX");
        // 0.1 ETH for the fees, which the ETH table must show before the dialog opens.
        chain.fundEth(from, ETH.divide(BigInteger.TEN));
        chain.fundToken(usdx, from, BigInteger.valueOf(5_000_000));
        // the dialog reads the account's ETH for the fees too
        TableView<EthAccountsTableElement> eth = fx(() -> find(scene, "#tableViewAccountsTableEth"));
        await("ETH for fees", () -> eth.getItems().stream().anyMatch(r -> r.getAddress().equals(from) && !r.getBalance().equals("0")));
        openSend(rows.get(0), EthAccountsTableElement::getBalance);
        fx(() -> {
            type("#textFieldReceivingAddress", "0x" + to);
            press("#btnBContinue");
            type("#tfAAmount", "6");
            // 6 exceeds the 5 tokens held, and the token dialog words the error as the available
            // balance.
            assertEquals("Amount cannot exceed the available balance", text("#labelAmountError"));
            type("#tfAAmount", "1.25");
            press("#btnBContinue");
            return null;
        });
        // The returned transaction is not needed; the transfer is checked through token balances
        // instead: 5,000,000 - 1,250,000 = 3,750,000.
        sentEthTx("#radioButtonFeesAverage");
        assertEquals(BigInteger.valueOf(1_250_000), chain.tokenBalance(usdx, to));
        assertEquals(BigInteger.valueOf(3_750_000), chain.tokenBalance(usdx, from));
    }

    // ------------------------------------------------------------------ the user's steps

    /** Selects the token with its toggle and creates two accounts with the page's control. */
    private static <T> List<T> twoNewAccounts(String token, String tableId) throws Exception {
        // Looked up on the FX thread and kept in the static table for openSend.
        TableView<T> view = fx(() -> find(scene, tableId));
        table = view;
        await(token + " accounts", () -> {
            // Fires the matching toggle on each poll until CacheToken.CURRENT_TOKEN equals the
            // requested token and the table is visible.
            if (!token.equals(CacheToken.CURRENT_TOKEN)) {
                scene.getRoot().lookupAll(".toggle-button").stream()
                        .filter(n -> token.equals(((ToggleButton) n).getText())).findFirst().map(ToggleButton.class::cast).orElseThrow().fire();
            }
            return token.equals(CacheToken.CURRENT_TOKEN) && view.isVisible();
        });
        // The target count: the rows present now plus the two to create.
        int size = fx(() -> view.getItems().size()) + 2;
        // a click while the progress dialog still runs is dropped, so click until both exist
        await("new accounts", () -> {
            if (view.getItems().size() < size) fire(scene, "#buttonCreateAccount");
            return view.getItems().size() >= size;
        });
        // The last two rows are the new accounts; List.copyOf detaches them from the live item
        // list.
        return fx(() -> List.copyOf(view.getItems().subList(size - 2, size)));
    }

    /** Once the balance has synced, selects the account's row and opens the send dialog with Send. */
    @SuppressWarnings("unchecked")
    private static <T> void openSend(T row, Function<T, String> balance) throws Exception {
        // Polls the row's balance text through the given getter until it is anything but exactly
        // "0".
        await("funds", () -> !balance.apply(row).equals("0"));
        fx(() -> { ((TableView<T>) table).getSelectionModel().select(row); return null; });
        // Send shows the dialog with showAndWait, which returns only when it closes
        Platform.runLater(() -> fire(scene, "#btnSend"));
        // Once showing, the dialog's pane is stored for the node helpers.
        await("send dialog", () -> UserInterfaceUtils.getDialog().isShowing());
        dialog = fx(() -> UserInterfaceUtils.getDialog().getDialogPane());
    }

    /** Checks the fee, continues, confirms, submits and waits for the status; then Done. */
    private static void submit(String status) throws Exception {
        fx(() -> {
            press("#buttonCheckFees");
            press("#btnBContinue");
            press("#checkBoxConfirmTxn");
            press("#btnBSubmit");
            return null;
        });
        // Polls because the result arrives after the Submit press; an empty message means none
        // yet.
        await("status", () -> !text("#lblCEMessage").isEmpty());
        // The third argument is the failure message: the dialog's status error text, so a failed
        // send shows why.
        assertEquals(status, fx(() -> text("#lblCEMessage")), fx(() -> ((TextInputControl) node("#textAreaStatusError")).getText()));
        fx(() -> { press("#btnBDone"); return null; });
    }

    /** Picks the gas price tier, then submits as above; the transaction as the chain recorded it. */
    private static JsonObject sentEthTx(String tier) throws Exception {
        await("gas price tiers", () -> node("#hBoxFeesRadioButtons").isVisible());
        fx(() -> { press(tier); return null; });
        // The ETH dialogs' message has no trailing '!', unlike the BTC one's, and assertEquals
        // compares exactly.
        submit("Sent successfully");
        // The hash shown in the dialog's hyperlink is the key of the chain's transaction record.
        return chain.ethTx(fx(() -> ((Hyperlink) node("#trxHash")).getText()));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Node> T node(String id) {
        // Searches only the stored dialog pane; an absent id gives null, on which type, press and
        // text throw a NullPointerException.
        return (T) dialog.lookup(id);
    }

    private static void type(String id, String text) {
        ((TextInputControl) node(id)).setText(text);
    }

    /**
     * fire runs the control's action as a click would, with no mouse event; check boxes and radio
     * buttons change their selection too.
     */
    private static void press(String id) {
        ((ButtonBase) node(id)).fire();
    }

    private static String text(String id) {
        return ((Labeled) node(id)).getText();
    }
}
