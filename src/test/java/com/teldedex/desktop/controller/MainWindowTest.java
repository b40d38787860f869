/*
 * Drives the main window of an imported Testnet wallet through its own controls, against a local
 * chain server whose blocks the test mines. @BeforeAll points user.home at a temp directory and
 * starts the chain server on a free port named in the chain API property. It then starts the
 * toolkit and logs in, keeping the main scene in a static field. The tests run by @Order, which
 * differs from their order in the source, and they share state: the idle warning is answered
 * first, and the accounts that j8 creates and funds are the ones j9, j14, j7 and j10 read. Helpers
 * find nodes in the main scene or in any open window.
 */
package com.teldedex.desktop.controller;

import static com.teldedex.desktop.controller.DesktopSession.await;
import static com.teldedex.desktop.controller.DesktopSession.find;
import static com.teldedex.desktop.controller.DesktopSession.fx;
import static org.junit.jupiter.api.Assertions.*;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.selvino.wallet.OkaneWallet;

import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.PieChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.web3j.crypto.Credentials;

import stubs.chain.ChainServer;
import stubs.chain.Ledger;

/**
 * The main window of a local Testnet wallet (J6-J10, J14, J15, J17), reached by importing and logging
 * in through the wallet-selection window and driven through its controls, against the chain API
 * stand-in (blocks mined by the test). The tests run in order on one session. Needs a display.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainWindowTest {
    /**
     * Hex private key without a prefix; j14 imports it with "0x" and expects the new row to show
     * web3j's address for it.
     */
    private static final String KEY = "4c0883a69102937d6231471b5dbb6204fe5129617082792ae468d01a3f362318";
    private static final String BTC = "#tableViewAccountsTableBtc", ETH = "#tableViewAccountsTableEth";
    private static Path home;
    private static ChainServer server;
    /**
     * The testnet chain of the server's ledger; tests fund accounts on it and mine blocks with it.
     */
    private static Ledger.Chain chain;
    private static Scene scene;

    @BeforeAll
    static void login() throws Exception {
        home = Files.createTempDirectory("main-window");
        // j15 later reads the colour setting file from under this home.
        System.setProperty("user.home", home.toString());
        // longer than login takes up to TupManager.setup, which subscribes after the wallet's first
        // check; the warning is answered first (J17), so that it does not come up during the other jobs
        System.setProperty("stubs.wallet.idleSeconds", "12");
        // Binding port 0 gives a free port, which is closed and then handed to the chain server.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("telrivel.api.url", "http://127.0.0.1:" + port + "/");
        server = new ChainServer(new Ledger(0), port);
        chain = server.ledger().chain("testnet");
        Platform.startup(() -> { });
        // Keeps the toolkit running when the last window closes.
        Platform.setImplicitExit(false);
        scene = DesktopSession.login("main", "legal winner thank year wave sausage worth useful legal winner thank yellow",
                "Passw0rd~1").getScene();
    }

    /**
     * Runs second, after the idle warning has been answered.
     */
    @Test
    @Order(2)
    void j6PagesTokensNavbarAndLogoutConfirmation() throws Exception {
        // Each pair is a navigation button and the id that must end up as the navigator's centre.
        for (String[] page : new String[][] {{"#tbWallet", "paneWallet"}, {"#tbSettings", "anchorPaneSettings"},
                {"#tbConnect", "anchorPaneConnect"}, {"#tbHome", "anchorPaneHome"}}) {
            press(page[0]);
            assertEquals(page[1], fx(MainWindowTest::page));
        }
        openToken("#tbEtherium", "Ethereum");
        assertTrue(fx(() -> node(ETH).isVisible() && !node(BTC).isVisible()));
        // TLC has no button id here, so openToken finds its button by its text.
        openToken("TLC", "TLC");
        assertTrue(fx(() -> node("#tableViewAccountsTableErc20").isVisible() && node("#labelERC20").isVisible()));
        openToken("#tbBitcoin", "Bitcoin");
        assertTrue(fx(() -> node(BTC).isVisible() && !node("#tableViewAccountsTableErc20").isVisible()));

        // The first click must collapse the bar to width 33 and hide the home label; the second
        // must expand it to 290 and show the label.
        for (double width : new double[] {33, 290}) {
            fx(() -> {
                // A synthetic single primary click fired at the toggle box, so it reaches the
                // box's mouse handlers as a real click would.
                node("#hboxNavBarToggle").fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY,
                        1, false, false, false, false, true, false, false, true, false, true, null));
                return null;
            });
            assertEquals(width, fx(() -> ((Region) node("#navigationBar")).getPrefWidth()));
            assertEquals(width > 33, fx(() -> node("#labelHome").isVisible()));
        }

        press("#buttonNavBarLogout");
        // The question is found by scanning every window for a Labeled with exactly this text.
        await("exit confirmation", () -> labeled("Are you sure you want to exit?") != null);
        // its buttons take their look from the style classes the code gives them: light text on the black dialog
        assertEquals(Color.WHITE, fx(() -> labeled("Cancel").getTextFill()));
        assertEquals(Color.WHITE, fx(() -> labeled("Ok").getTextFill()));
        // Cancel must close the confirmation and leave the Wallet page showing.
        fx(() -> { ((ButtonBase) labeled("Cancel")).fire(); return null; });
        await("confirmation closed", () -> labeled("Are you sure you want to exit?") == null);
        assertEquals("paneWallet", fx(MainWindowTest::page));
    }

    @Test
    @Order(3)
    void j8CreatedAccountsShowTheirFundedBalances() throws Exception {
        openToken("#tbBitcoin", "Bitcoin");
        press("#buttonCreateAccount");
        // The progress message and the row count must both hold in the same poll.
        await("BTC account", () -> "Account created.".equals(status()) && rows(BTC) == 1);
        // Funding 1,000,000 base units shows as 0.01000000, so the column shows the funding
        // divided by 10^8 with eight decimals.
        chain.fundBtc(fx(() -> cell(BTC, 1, 0)), 1_000_000);
        await("BTC balance", () -> cell(BTC, 3, 0).equals("0.01000000"));
        assertEquals("334.50", fx(() -> cell(BTC, 4, 0)));
        // help shown and hidden again leaves nothing laid over the table
        int layers = fx(() -> ((Pane) node("#spTableLeft")).getChildren().size());
        press("#tbLeftHelp", "#tbLeftHelp");
        assertEquals(layers, fx(() -> ((Pane) node("#spTableLeft")).getChildren().size()));

        openToken("#tbEtherium", "Ethereum");
        press("#buttonCreateAccount");
        await("ETH account", () -> "Account created.".equals(status()) && rows(ETH) == 1);
        String address = fx(() -> cell(ETH, 1, 0));
        // 1.5 ETH in wei, shown below with eighteen decimals; the TLC funding that follows is what
        // j7's pie later reads.
        chain.fundEth(address, new BigInteger("1500000000000000000"));
        chain.fundToken(server.ledger().token("TLC"), address, new BigInteger("100000000000000000000"));
        await("ETH balance", () -> cell(ETH, 3, 0).equals("1.500000000000000000"));
        assertEquals("5487.20", fx(() -> cell(ETH, 4, 0)));

        // Selects the first row before copying, so the clipboard check has a selected account to
        // compare.
        fx(() -> { ((TableView<?>) node(ETH)).getSelectionModel().select(0); return null; });
        press("#buttonCopyAddress");
        assertEquals(address, fx(() -> Clipboard.getSystemClipboard().getString()));
    }

    /**
     * Runs first: with the idle time set to 12 seconds in setup, the warning comes up soon after
     * login, and answering it here keeps it out of the later tests.
     */
    @Test
    @Order(1)
    void j17IdleWarningExtendedByFiveMinutesKeepsTheSession() throws Exception {
        await("idle warning", () -> window("Idle timeout warning") != null);
        press("#buttonFiveMin");
        await("warning closed", () -> window("Idle timeout warning") == null && scene.getRoot().getEffect() == null);
        // Among the live threads, the first that is an OkaneWallet is the wallet under test.
        OkaneWallet wallet = (OkaneWallet) Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof OkaneWallet).findFirst().orElseThrow();
        assertTrue(wallet.isAuthenticated());
        assertFalse(wallet.isTupRequired());
    }

    @Test
    @Order(4)
    void j9ReceiveShowsTheSelectedAccountsAddressAndQrCode() throws Exception {
        press("#btnReceive");
        String address = fx(() -> text("#labelAccountAddr"));
        assertEquals(fx(() -> cell(ETH, 1, 0)), address);
        ImageView qr = fx(() -> (ImageView) node("#qrCodeImageView"));
        assertTrue(qr.isVisible());
        // The QR image is turned into a BufferedImage and decoded with ZXing; its text must equal
        // the shown address.
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                new BufferedImageLuminanceSource(SwingFXUtils.fromFXImage(qr.getImage(), null))));
        assertEquals(address, new QRCodeReader().decode(bitmap).getText());

        // With Bitcoin selected, the address label is empty and the select-account label shows.
        openToken("#tbBitcoin", "Bitcoin");
        assertEquals("", fx(() -> text("#labelAccountAddr")));
        assertTrue(fx(() -> node("#labelSelectAccount").isVisible()));
    }

    @Test
    @Order(5)
    void j14PrivateKeyImportsAnEthAccountAndABadKeyIsRefused() throws Exception {
        openToken("#tbEtherium", "Ethereum");
        // Fired with runLater rather than fx, because the import dialog holds its handler while
        // open, so fx would wait until it timed out.
        Platform.runLater(() -> ((ButtonBase) node("#buttonImportAccount")).fire()); // its dialog waits
        await("import dialog", () -> node("#textFieldPrivateKey") != null);
        TextField key = fx(() -> (TextField) node("#textFieldPrivateKey"));
        // "0x1234" is refused: the field is cleared, its prompt becomes "Invalid key", and the
        // table keeps its one row.
        fx(() -> { key.setText("0x1234"); return null; });
        press("#buttonConfirm");
        assertEquals("", key.getText());
        assertEquals("Invalid key", key.getPromptText());
        assertEquals(1, fx(() -> rows(ETH)));

        fx(() -> { key.setText("0x" + KEY); return null; });
        press("#buttonConfirm");
        await("dialog closed", () -> node("#textFieldPrivateKey") == null);
        assertEquals(2, fx(() -> rows(ETH)));
        // Column 1 of the second row; "0x" is added because the table shows addresses without it,
        // unlike web3j.
        assertEquals(Credentials.create(KEY).getAddress(), "0x" + fx(() -> cell(ETH, 1, 1)));
    }

    @Test
    @Order(6)
    @SuppressWarnings("unchecked")
    void j7PortfolioPieKeepsTheTokenValueAcrossFiatChangesAndRateChartHasItsMax() throws Exception {
        // TLC is selected first so that Home's rate chart shows TLC against USD.
        openToken("TLC", "TLC");
        press("#tbHome");
        assertEquals("Token Price (TLC / USD)", fx(() -> text("#areaLabel")));
        List<XYChart.Data<String, Number>> points = fx(() -> ((XYChart<String, Number>) node("#areaChart")).getData().get(0).getData());
        assertTrue(points.size() > 30);
        double max = points.stream().mapToDouble(d -> d.getYValue().doubleValue()).max().orElseThrow();
        // The y-axis upper bound must be the highest point plus 5%, within 0.011.
        assertEquals(max * 1.05, fx(() -> ((NumberAxis) node("#nYAxis")).getUpperBound()), 0.011);

        // the token's balance is synced while it is selected; Home draws it when it opens
        await("pie slices", () -> {
            ((ButtonBase) node("#tbHome")).fire();
            // Home is fired again on each poll so the pie is redrawn as balances arrive; all three
            // slices must be present.
            return slice("TLC") != null && slice("Bitcoin") != null && slice("Ethereum") != null;
        });
        // Each slice's value equals the fiat value of that token's holdings, matching the table
        // values checked in j8.
        assertEquals(247.21, fx(() -> slice("TLC")), 1e-9);
        assertEquals(334.50, fx(() -> slice("Bitcoin")), 1e-9);
        assertEquals(5487.20, fx(() -> slice("Ethereum")), 1e-9);
        ComboBox<String> fiat = fx(() -> (ComboBox<String>) node("#cbWalletsUSD"));
        // Once EUR is listed, choosing it must scale the TLC slice by 0.921, and going back to USD
        // must restore exactly 247.21.
        await("fiat list", () -> fiat.getItems().contains("EUR"));
        fx(() -> { fiat.setValue("EUR"); return null; });
        assertEquals(247.21 * 0.921, fx(() -> slice("TLC")), 1e-9);
        fx(() -> { fiat.setValue("USD"); return null; });
        assertEquals(247.21, fx(() -> slice("TLC")), 1e-9);
    }

    @Test
    @Order(7)
    void j10IncomingBtcShowsUnconfirmedThenConfirmed() throws Exception {
        openToken("#tbBitcoin", "Bitcoin");
        press("#btnTransactions");
        // history reselects the BTC account on each poll; the funding from j8 first shows as
        // Unconfirmed.
        await("unconfirmed", () -> "Unconfirmed".equals(history()));
        // After a block is mined, the first column must show a yyyy-MM-dd HH:mm:ss timestamp
        // instead.
        chain.mine();
        await("confirmed", () -> String.valueOf(history()).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d.*"));
    }

    @Test
    @Order(8)
    @SuppressWarnings("unchecked")
    void j15ThemeColourSchemeAboutAndFeedback() throws Exception {
        // Opens Settings and picks Dark in a single FX task.
        press("#tbSettings", "#rbDark");
        // The scene must hold only the chosen theme's stylesheet, so each switch replaces the
        // sheet rather than adding one.
        assertEquals(List.of("theming/css/dark-theme.css"), fx(scene::getStylesheets));
        press("#rbLight");
        assertEquals(List.of("theming/css/light-theme.css"), fx(scene::getStylesheets));
        // Choosing Calm must write icon_color blue-white to the colour setting file and change the
        // settings pane's background from #333 to #f2f2f2.
        assertEquals("-fx-background-color: #333;", fx(() -> node("#anchorPaneSettings").getStyle()));
        fx(() -> { DesktopSession.fireText(scene, "Calm"); return null; });
        assertTrue(Files.readString(home.resolve("Library/Application Support/TelrivelWallet/colorSetting.json"))
                .contains("\"icon_color\":\"blue-white\""));
        assertEquals("-fx-background-color: #f2f2f2;", fx(() -> node("#anchorPaneSettings").getStyle()));

        // Selecting each tree item by its text must make its pane visible.
        for (String[] item : new String[][] {{"About", "#paneAbout"}, {"Feedback", "#paneContact"}}) {
            assertTrue(fx(() -> {
                TreeView<String> tree = (TreeView<String>) node("#treeViewSettings");
                tree.getSelectionModel().select(tree.getRoot().getChildren().stream()
                        .filter(i -> i.getValue().equals(item[0])).findFirst().orElseThrow());
                return node(item[1]).isVisible();
            }));
        }
        assertEquals("Version: v2025.02.01", fx(() -> text("#labelVersion")));
    }

    // The helpers below run on the FX thread, except press and openToken.

    /** The node with the id in the main window, else in any other window (dialogs). */
    private static Node node(String id) {
        // The main scene comes first; the loop then takes the first other window with a scene that
        // has the id, and keeps any earlier find.
        Node found = find(scene, id);
        for (Window window : Window.getWindows()) {
            found = found != null || window.getScene() == null ? found : find(window.getScene(), id);
        }
        return found;
    }

    private static String text(String id) {
        return ((Labeled) node(id)).getText();
    }

    /** A labelled control with the text, in any window. */
    private static Labeled labeled(String text) {
        for (Window window : Window.getWindows()) {
            // Windows without a scene are skipped; lookupAll("*") visits every node of each scene.
            for (Node n : window.getScene() == null ? List.<Node>of() : window.getScene().getRoot().lookupAll("*")) {
                if (n instanceof Labeled l && text.equals(l.getText())) {
                    return l;
                }
            }
        }
        return null;
    }

    private static Window window(String title) {
        return Window.getWindows().stream().filter(w -> w instanceof Stage s && title.equals(s.getTitle())).findFirst().orElse(null);
    }

    /**
     * All ids are fired in one FX task, in the given order, with no waiting between them.
     */
    private static void press(String... ids) throws Exception {
        fx(() -> {
            for (String id : ids) {
                ((ButtonBase) node(id)).fire();
            }
            return null;
        });
    }

    private static String page() {
        return ((BorderPane) node("#borderPaneNavigator")).getCenter().getId();
    }

    /** The token's Wallet page: picked from the Token menu, or opened straight when it is selected already. */
    private static void openToken(String button, String label) throws Exception {
        // When the token is already selected, the Wallet button opens its page; otherwise the
        // Token menu is opened, and the token button is fired inside the wait below.
        boolean selected = fx(() -> label.equals(text("#lblSelectedToken")));
        fx(() -> { ((ButtonBase) node(selected ? "#tbWallet" : "#tbToken")).fire(); return null; });
        await(label, () -> {
            if (!label.equals(text("#lblSelectedToken"))) {
                // as a user clicks again: a click is dropped while another task holds the progress lock
                ((ButtonBase) (button.startsWith("#") ? node(button) : labeled(button))).fire();
                return false;
            }
            // Done only when the token is selected and the Wallet page is the navigator's centre.
            return "paneWallet".equals(page());
        });
    }

    /** The progress dialog's message, "" once it has closed. */
    private static String status() {
        // Gives an empty string when no status area is found.
        Node area = node("#textAreaStatusMessage");
        return area == null ? "" : ((TextInputControl) area).getText();
    }

    private static int rows(String table) {
        return ((TableView<?>) node(table)).getItems().size();
    }

    private static String cell(String table, int column, int row) {
        return String.valueOf(((TableView<?>) node(table)).getColumns().get(column).getCellData(row));
    }

    private static Double slice(String name) {
        // Returns null when no slice name starts with the token name followed by a colon.
        return ((PieChart) node("#pieChart")).getData().stream().filter(d -> d.getName().startsWith(name + ":"))
                .map(PieChart.Data::getPieValue).findFirst().orElse(null);
    }

    /** The date of the first transaction the history shows when the BTC account is selected anew. */
    private static String history() {
        TableView<?> accounts = (TableView<?>) node(BTC);
        // Clearing first makes selecting row 0 a real change even when that row was already
        // selected, so the account counts as selected anew.
        accounts.getSelectionModel().clearSelection();
        accounts.getSelectionModel().select(0);
        TableView<?> txs = (TableView<?>) node("#tableViewTransactions");
        // null while the history is empty, which matches neither Unconfirmed nor the date pattern.
        return txs.getItems().isEmpty() ? null : String.valueOf(txs.getColumns().get(0).getCellData(0));
    }
}
