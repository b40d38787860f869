/*
 * Exercises the wallet-selection window through its controls. A class-wide temporary home holds
 * the wallet folders and the registry, startProgram runs TelrivelDesktop.start and returns the
 * window it opens, and the id helpers search that window's switcher pane. Creation and import
 * tests walk the licence, seed, password, name and network steps, then check the written .owf file
 * and WalletFileManager's registry. Login tests first register wallets with registered and then
 * log in from the list or by browsing. Other tests build LocalWalletLogin directly, or call its
 * setter by reflection where a file chooser would be needed. Every test shares the home, so each
 * uses its own wallet names.
 */
package com.teldedex.desktop.controller;

import static com.teldedex.desktop.controller.DesktopSession.await;
import static com.teldedex.desktop.controller.DesktopSession.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teldedex.desktop.app.TelrivelDesktop;
import com.teldedex.desktop.files.DirectoryIndex;
import com.teldedex.desktop.settings.Settings;
import com.teldedex.desktop.validations.WalletFileSecurity;

import java.io.File;
import java.lang.reflect.Method;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.Clipboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The wallet-selection window and its local-wallet jobs (J1-J5, J21): the program is started as
 * TelrivelDesktop starts it, and each view is driven through its controls (needs a display).
 */
class WalletSelectionTest {

    private static final String PW = "Secret#123";
    private static final String PHRASE = "legal winner thank year wave sausage worth useful legal winner thank yellow";

    /**
     * Static so one directory serves the whole class, and start can point user.home at it before
     * any program class loads.
     */
    @TempDir
    static Path home;

    @BeforeAll
    static void start() {
        // The wallet and registry folders are read from user.home when their classes load.
        System.setProperty("user.home", home.toString());
        Platform.startup(() -> { });
        // Keeps the FX runtime alive after a test closes every window, as registered does.
        Platform.setImplicitExit(false);
    }

    /**
     * Lets helpers pass actions that throw checked exceptions into fx, whose callable must return
     * a value.
     */
    private interface Step { void run() throws Exception; }

    private static void fxDo(Step step) throws Exception {
        fx(() -> { step.run(); return null; });
    }

    /** Runs TelrivelDesktop.start on a new stage and returns the window it leaves open. */
    private static Stage startProgram() throws Exception {
        // The stage passed to start is only a splash that start must hide; the window it opens is
        // the showing one missing from the list taken before.
        return fx(() -> {
            Stage splash = new Stage();
            List<Window> before = List.copyOf(Window.getWindows());
            new TelrivelDesktop().start(splash);
            assertFalse(splash.isShowing());
            return (Stage) newWindow(before);
        });
    }

    private static Window newWindow(List<Window> before) {
        // The first showing window absent from before, or null; browse and j21 poll this to see a
        // dialog open and close.
        return Window.getWindows().stream().filter(x -> x.isShowing() && !before.contains(x)).findFirst().orElse(null);
    }

    /** A node of the view that the window shows in its switcher pane. */
    @SuppressWarnings("unchecked")
    private static <T extends Node> T at(Stage w, String id) {
        // Searching under #pnlSwitcher keeps side-menu nodes out; lookup returns the first match
        // or null.
        return (T) w.getScene().getRoot().lookup("#pnlSwitcher").lookup(id);
    }

    private static void fire(Stage w, String id) {
        ((ButtonBase) at(w, id)).fire();
    }

    private static void type(Stage w, String id, String text) {
        ((TextInputControl) at(w, id)).setText(text);
    }

    private static String text(Stage w, String id) {
        // Reads a label's text or a text input's, since views show messages in either kind of
        // control.
        return at(w, id) instanceof Labeled l ? l.getText() : ((TextInputControl) at(w, id)).getText();
    }

    private static boolean shown(Node n) {
        // A node counts as shown only if it and every ancestor are visible; null is not shown.
        return n != null && n.isVisible() && (n.getParent() == null || shown(n.getParent()));
    }

    private static Button button(Stage w, String text) {
        // The first switcher button whose text matches exactly; orElseThrow fails the test if,
        // say, Accept is missing.
        return (Button) w.getScene().getRoot().lookup("#pnlSwitcher").lookupAll(".button").stream()
                .filter(n -> ((Button) n).getText().equals(text)).findFirst().orElseThrow();
    }

    private static ButtonBase menu(Stage w, String id) {
        return (ButtonBase) w.getScene().getRoot().lookup(id);
    }

    /** The rows of the login view's wallet list: the name label of each. */
    private static List<Label> rows(Stage w) {
        ListView<HBox> list = at(w, "#walletListView");
        // Each row is an HBox whose second child is a VBox with the name label first; a change to
        // the row layout breaks these casts.
        return list.getItems().stream().map(h -> (Label) ((VBox) h.getChildren().get(1)).getChildren().get(0)).toList();
    }

    private static void pick(Stage w, String name) {
        Label label = rows(w).stream().filter(l -> l.getText().equals(name)).findFirst().orElseThrow();
        // A single primary click fired at the row HBox, the label's parent's parent.
        Event.fireEvent(label.getParent().getParent(), new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0,
                MouseButton.PRIMARY, 1, false, false, false, false, false, false, false, false, false, false, null));
    }

    /** Browse wallets, then the file in the wallet-file dialog and Finish. */
    @SuppressWarnings("unchecked")
    private static void browse(Stage w, String file) throws Exception {
        List<Window> before = fx(() -> List.copyOf(Window.getWindows()));
        Platform.runLater(() -> fire(w, "#buttonBrowse")); // the wallet-file dialog waits for Finish
        // After the dialog appears, the file is chosen in its combo box and its pane's Finish
        // button is fired in one FX action.
        await("the view", () -> newWindow(before) != null);
        fxDo(() -> {
            DialogPane pane = (DialogPane) newWindow(before).getScene().getRoot().lookup(".dialog-pane");
            ((ComboBox<String>) pane.lookup("#cbWallets")).setValue(file);
            ((Button) pane.lookupButton(ButtonType.FINISH)).fire();
        });
        // Waits for the dialog to close so the next steps see the view it leaves.
        await("the view", () -> newWindow(before) == null);
    }

    private static void typeWords(Stage w, String phrase) {
        String[] words = phrase.split(" ");
        // Fills all 25 word fields, clearing those past the phrase: a 12-word phrase leaves 13
        // empty.
        for (int i = 0; i < 25; i++) type(w, "#tf" + (i + 1), i < words.length ? words[i] : "");
    }

    /** The password, name and network steps that creation and import share; returns the status shown. */
    @SuppressWarnings("unchecked")
    private static String passwordNameNetwork(Stage w, String name) {
        // "short" is five characters, under the length rule, so the error shows and the re-enter
        // field stays disabled.
        type(w, "#textfieldWalletPassword", "short");
        assertEquals("Password length should be greater than 8", text(w, "#labelErrorCreatePassword"));
        assertTrue(at(w, "#textfieldWalletPasswordReEnter").isDisabled());
        type(w, "#textfieldWalletPassword", PW);
        // A re-entry with an extra 4 fails the match and keeps Confirm disabled.
        type(w, "#textfieldWalletPasswordReEnter", PW + "4");
        assertEquals("Both passwords must match", text(w, "#labelErrorCreatePassword"));
        assertTrue(at(w, "#buttonConfirmCreatePassword").isDisabled());
        type(w, "#textfieldWalletPasswordReEnter", PW);
        fire(w, "#buttonConfirmCreatePassword");
        type(w, "#textfieldWalletName", name);
        fire(w, "#buttonConfirmNameWallet");
        ((ComboBox<String>) at(w, "#comboBoxNetwork")).setValue("Testnet");
        // The status is read after the network is confirmed; callers compare it with the creation
        // or import success text.
        fire(w, "#buttonConfirmSelectNetwork");
        return text(w, "#labelStatusMessage");
    }

    /** The import view's steps after its licence: the phrase as pasted, its words again, password, name, network. */
    private static String importPhrase(Stage w, String pasted, String name) {
        // The pasted text is set as given, so j3 can check that a leading line break is accepted.
        type(w, "#textAreaSeedDisplay", pasted);
        fire(w, "#buttonConfirmSeedConfirm");
        typeWords(w, PHRASE);
        fire(w, "#buttonConfirmSeedVerify");
        // The verify view must be hidden once the words match, before the password step.
        assertFalse(shown(at(w, "#vboxLocalWalletSeedVerify")));
        return passwordNameNetwork(w, name);
    }

    /** A wallet imported and registered through the import view; its folder. */
    private static Path registered(String name) throws Exception {
        Stage w = startProgram();
        fxDo(() -> {
            menu(w, "#tbImport").fire();
            button(w, "Accept").fire();
            importPhrase(w, PHRASE, name);
            // The window closes in the same FX action; the returned folder under home/.wallets
            // already holds name.owf, which later tests read and copy.
            w.close();
        });
        return home.resolve(".wallets").resolve(name);
    }

    private static void logIn(Stage w, String pw) throws Exception {
        fxDo(() -> {
            type(w, "#passwordField", pw);
            fire(w, "#buttonLogin");
        });
    }

    private static boolean mainWindow(Stage w) {
        // The main window is told apart by its navigator pane.
        return w.getScene().getRoot().lookup("#borderPaneNavigator") != null;
    }

    @Test
    void j1StartShowsWalletSelectionWithSideMenuAndLoginView() throws Exception {
        Stage w = startProgram();
        fxDo(() -> {
            Node side = w.getScene().getRoot().lookup("#vBoxToggleButtons");
            List<Node> stack = side.getParent().getChildrenUnmodifiable();
            // The side menu must be the last child of its parent, which JavaFX draws above its
            // siblings.
            assertSame(side, stack.get(stack.size() - 1));
            assertEquals(List.of("Login", "Create", "Import", "Hardware"), side.lookupAll(".toggle-button").stream()
                    .filter(WalletSelectionTest::shown).map(n -> ((ToggleButton) n).getText()).toList());
            assertTrue(((ToggleButton) menu(w, "#tbLogin")).isSelected());
            assertTrue(shown(at(w, "#walletListView")) && shown(at(w, "#buttonBrowse")));
        });
    }

    @Test
    void j2CreateWalletFromLicenceToLoginView() throws Exception {
        Stage w = startProgram();
        fxDo(() -> {
            menu(w, "#tbCreate").fire();
            button(w, "Accept").fire();
            Canvas canvas = at(w, "#canvasEntropy");
            // Move 750 is checked before it is fired, so Continue stays disabled after 750 moves;
            // the fire on it below takes effect only once the ten further moves have enabled it.
            for (int i = 0; i < 760; i++) {
                if (i == 750) assertTrue(at(w, "#buttonContinueSeedGeneration").isDisabled());
                // x cycles 0 to 499 and y rises every third move, so the points keep changing.
                canvas.fireEvent(new MouseEvent(MouseEvent.MOUSE_MOVED, i % 500, i / 3, 0, 0, MouseButton.NONE, 0,
                        false, false, false, false, false, false, false, false, false, false, null));
            }
            fire(w, "#buttonContinueSeedGeneration");
            String first = text(w, "#textAreaSeedDisplay");
            // Regenerating must give a new 12-word phrase.
            fire(w, "#buttonGenerateSeed");
            String seed = text(w, "#textAreaSeedDisplay");
            assertEquals(12, seed.split(" ").length);
            assertNotEquals(first, seed);
            fire(w, "#buttonCopySeed");
            assertEquals(seed, Clipboard.getSystemClipboard().getString());
            fire(w, "#buttonConfirmSeedConfirm");
            // The x prefix spoils the first word, so verification fails with the mismatch message
            // and the verify view stays shown.
            typeWords(w, "x" + seed);
            fire(w, "#buttonConfirmSeedVerify");
            assertEquals("Seed phrase does not match. Enter again.", text(w, "#labelSeedVerifyMessage"));
            assertTrue(shown(at(w, "#vboxLocalWalletSeedVerify")));
            typeWords(w, seed);
            fire(w, "#buttonConfirmSeedVerify");
            assertEquals("Wallet creation successful\nClick continue to login", passwordNameNetwork(w, "made"));
            fire(w, "#buttonContinueWalletStatus");
            assertEquals("made", text(w, "#textFieldWalletName"));
            assertTrue(shown(at(w, "#passwordField")));
            assertTrue(rows(w).stream().anyMatch(l -> l.getText().equals("made")));
        });
        Path file = home.resolve(".wallets/made/made.owf");
        // The file records the chosen network, and the registry resolves the file name to its
        // folder.
        assertTrue(Files.readString(file).contains("Testnet"));
        assertEquals(file.getParent().toString(), new WalletFileManager().getWalletPath("made.owf"));
    }

    @Test
    void j3BadPhraseIsRefusedAndGoodOneImports() throws Exception {
        Stage w = startProgram();
        fxDo(() -> {
            menu(w, "#tbImport").fire();
            button(w, "Accept").fire();
            TextArea phrase = at(w, "#textAreaSeedDisplay");
            // Twelve "abandon" words are refused: the text is cleared, the prompt shows the error
            // and the verify step stays hidden.
            phrase.setText("abandon ".repeat(11) + "abandon");
            fire(w, "#buttonConfirmSeedConfirm");
            assertEquals("", phrase.getText());
            assertEquals("Invalid seed phrase. Enter again.", phrase.getPromptText());
            assertTrue(shown(phrase));
            assertFalse(shown(at(w, "#vboxLocalWalletSeedVerify")));
            assertEquals("Wallet import successful\nClick continue to login", importPhrase(w, "\n" + PHRASE, "imported"));
        });
        assertTrue(Files.exists(home.resolve(".wallets/imported/imported.owf")));
        assertTrue(new WalletFileManager().getWallets().contains("imported.owf"));
    }

    @Test
    void j4LoginFromTheListAndByBrowsingThroughTheLicence() throws Exception {
        registered("pick");
        Path far = Files.createDirectories(home.resolve("elsewhere"));
        // Moved and renamed, the file keeps its keys but loses its licence acceptance, which names the file.
        Files.move(registered("orig").resolve("orig.owf"), far.resolve("far.owf"));
        // Kept so the content after adding the file can be compared as a whole string.
        String written = Files.readString(far.resolve("far.owf"));
        // What the dialog's file chooser leads to for a chosen file (the chooser can't be driven);
        // a file of the current version is added as it is written, not rewritten as an older one.
        new WalletFileManager().addExistingWalletFile("far.owf", far.toString());
        assertEquals(written, Files.readString(far.resolve("far.owf")));

        Stage w = startProgram();
        // A wrong password is reported through the password field's prompt text, which is polled.
        fxDo(() -> pick(w, "pick"));
        logIn(w, "Wrong#123");
        await("the view", () -> "Invalid password".equals(((TextInputControl) at(w, "#passwordField")).getPromptText()));
        // Back hides the login controls and shows the list; a browsed wallet brings the controls back.
        fxDo(() -> fire(w, "#buttonBack"));
        browse(w, "pick.owf");
        fxDo(() -> assertTrue(shown(at(w, "#vboxLoginControls")) && shown(at(w, "#passwordField"))));
        logIn(w, PW);
        await("the view", () -> mainWindow(w));

        // A second program window for the moved file: its licence must be accepted again before
        // login, and the name shown comes from the file name far.
        Stage b = startProgram();
        browse(b, "far.owf");
        fxDo(() -> {
            assertTrue(shown(at(b, "#textAreaEula")));
            button(b, "Accept").fire();
            assertTrue(shown(at(b, "#vboxLoginControls")) && shown(at(b, "#passwordField")));
            assertEquals("far", text(b, "#textFieldWalletName"));
        });
        logIn(b, PW);
        await("the view", () -> mainWindow(b));
    }

    /** The login view as WalletSelection loads it, for the given preset wallet or none. */
    private static LocalWalletLogin loginView(Path dir, String file, String name) throws Exception {
        // A fresh stage gets the controller with a preset folder, file and name, or nulls for
        // none; the loader uses this instance as its controller, so the view's fields and handlers
        // are bound to it.
        Stage stage = new Stage();
        LocalWalletLogin login = new LocalWalletLogin(stage, dir == null ? null : dir.toString(), file, name,
                new Settings(DirectoryIndex.getAppDir(), "colorSetting.json"), new WalletFileManager(), null, true);
        FXMLLoader loader = new FXMLLoader(LocalWalletLogin.class.getResource("/fxml/LocalWalletLogin.fxml"));
        loader.setController(login);
        stage.setScene(new Scene(loader.load()));
        return login;
    }

    @Test
    void j4WalletDataThatDoesNotDecryptOrAPresetFileThatIsNoWalletIsShownAsAnError() throws Exception {
        Path spoilt = registered("spoilt").resolve("spoilt.owf");
        JsonObject json = JsonParser.parseString(Files.readString(spoilt)).getAsJsonObject();
        // The wallet data is swapped for a fixed hex value with its own checksum appended, so the
        // file gets as far as decryption, where it fails with the asserted message.
        String data = "00".repeat(32);
        json.addProperty("wallet_data", data + WalletFileSecurity.getChecksum(data));
        Files.writeString(spoilt, json.toString());
        Stage w = startProgram();
        fxDo(() -> pick(w, "spoilt"));
        logIn(w, PW);
        await("the view", () -> shown(at(w, "#textAreaLoginStatus")));
        assertEquals("Wallet file cannot be decrypted. Import the seed and create wallet again.", fx(() -> text(w, "#textAreaLoginStatus")));

        // A file holding only an empty JSON object is no wallet; presetting it makes the status
        // begin with the error line and the wallet name.
        Path none = Files.writeString(Files.createDirectories(home.resolve("none")).resolve("none.owf"), "{}");
        fxDo(() -> {
            Node view = loginView(none.getParent(), "none.owf", "none").getPasswordField().getScene().getRoot();
            assertTrue(((TextArea) view.lookup("#textAreaLoginStatus")).getText().startsWith("Error reading wallet - none\n"));
        });
    }

    @Test
    void j4AddingAWalletFileListsEachWalletOnce() throws Exception {
        Path added = Files.createDirectories(home.resolve("added"));
        // A copy of a registered wallet under a new folder and name; adding it must grow the list
        // by exactly one.
        Files.copy(registered("listed").resolve("listed.owf"), added.resolve("added.owf"));
        fxDo(() -> {
            LocalWalletLogin login = loginView(null, null, null);
            ListView<?> list = (ListView<?>) login.getPasswordField().getScene().lookup("#walletListView");
            int listed = list.getItems().size();
            // What the file chooser of "Add wallet" hands on (the chooser can't be driven).
            Method chosen = LocalWalletLogin.class.getDeclaredMethod("setManuallySelectedFile", File.class);
            chosen.setAccessible(true);
            chosen.invoke(login, added.resolve("added.owf").toFile());
            assertEquals(listed + 1, list.getItems().size());
        });
    }

    @Test
    void j5DeletingAWalletFromTheLoginViewKeepsTheOther() throws Exception {
        // gone and kept hold the same wallet in two registered files, so deleting one must leave
        // the other listed.
        Path gone = registered("gone");
        Path kept = Files.createDirectories(home.resolve("kept"));
        Files.copy(gone.resolve("gone.owf"), kept.resolve("kept.owf"));
        new WalletFileManager().addWallet("kept.owf", kept.toString());

        Stage w = startProgram();
        fxDo(() -> {
            pick(w, "gone");
            fire(w, "#hyperlinkWalletFileDeletion");
            // The confirmation text names the wallet on a line of its own.
            assertTrue(text(w, "#textAreaWalletFileDeletion").contains("\ngone\n"));
            fire(w, "#buttonDelete");
            assertTrue(text(w, "#textAreaWalletFileDeletion").startsWith("Wallet file deletion is SUCCESSFUL."));
        });
        // The view returns to login after a three-second pause, having updated the registry.
        await("the view", () -> at(w, "#walletListView") != null);
        // Only these two names are compared, since earlier tests leave other wallets in the shared
        // home.
        assertEquals(List.of("kept"), fx(() -> rows(w).stream().map(Label::getText)
                .filter(n -> n.equals("gone") || n.equals("kept")).toList()));
        assertFalse(Files.exists(gone.resolve("gone.owf")));
        // Deleting leaves exactly one file in the wallet folder's .backup directory.
        assertEquals(1, Files.list(gone.resolve(".backup")).count());
        List<String> wallets = new WalletFileManager().getWallets();
        assertTrue(wallets.contains("kept.owf") && !wallets.contains("gone.owf"));
    }

    @Test
    void j21ErrorDialogShowsTheFailure() throws Exception {
        registered("oops");
        Stage w = startProgram();
        fxDo(() -> pick(w, "oops"));
        logIn(w, PW);
        await("the view", () -> mainWindow(w));
        fxDo(() -> menu(w, "#tbWallet").fire());
        List<Window> before = fx(() -> List.copyOf(Window.getWindows()));
        // Exporting the QR code with no account selected fails; the dialog waits for Okay.
        Platform.runLater(() -> {
            w.getScene().getRoot().applyCss();
            menu(w, "#buttonExport").fire();
        });
        await("the view", () -> newWindow(before) != null);
        fxDo(() -> {
            Parent dialog = newWindow(before).getScene().getRoot();
            assertEquals("Exception Occurred", ((Label) dialog.lookup("#labelErrorDialog")).getText());
            assertEquals("No account selected", ((TextArea) dialog.lookup("#textAreaErrorMsg")).getText());
            // The error dialog offers only Okay; its Cancel button is hidden.
            assertFalse(dialog.lookup("#buttonCancel").isVisible());
            ((Button) dialog.lookup("#buttonOkay")).fire();
        });
        await("the view", () -> newWindow(before) == null);
    }
}
