/*
 * JavaFX controller for a Solidity editor screen. Source files open as tabs spread over a
 * two-by-two grid of tab panes. A file explorer tree has checkboxes that choose the files to
 * compile or to turn into ABIs, and a console shows the solc output. A deploy combo box compiles
 * one file and then switches the navigator to the wallet pane. Four path lists, each kept in the
 * same order as the tabs of its pane, together with tabFileMap (path to pane), solidityFileCache
 * (persisted paths and pane ids) and comboBoxFileList, form the shared state that every open,
 * move, close and compile step reads or updates. initialize binds the layout, wires the buttons
 * and reopens cached tabs; setMenuBar separately adds the File, Edit, Build, Run and Window menus,
 * and closeEmptyTabPane removes or restores split-pane items whenever a pane runs out of tabs.
 */
package com.teldedex.desktop.controller;

import com.teldedex.desktop.artifacts.SolidityCommand;
import com.teldedex.desktop.files.DirectoryIndex;
import com.teldedex.desktop.files.SOLCFile;
import com.teldedex.desktop.files.SolidityFileCache;
import com.teldedex.desktop.gui.UserInterfaceUtils;
import com.teldedex.desktop.settings.Settings;
import com.teldedex.desktop.settings.ThemeSettings;
import com.teldedex.desktop.tables.FileExplorerIDETable;

import java.awt.AWTException;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Pair;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.fxmisc.flowless.VirtualizedScrollPane;
import org.fxmisc.richtext.CodeArea;

/**
 * IDE controller
 *
 * Provides button to open different contracts.
 *
 * Provides solidity compiler and deployment.
 */
public class IDE {

    private static final Logger logger = LogManager.getLogger(IDE.class);

    @FXML
    private Pane paneIDE;
    @FXML
    private SplitPane splitPaneIDE;
    @FXML
    private SplitPane splitPaneEditor;
    @FXML
    private SplitPane splitPaneHorizontal;
    @FXML
    private SplitPane splitPaneVerticalLeft;
    @FXML
    private SplitPane splitPaneVerticalRight;
    @FXML
    private AnchorPane anchorPaneCodeArea;
    @FXML
    private AnchorPane anchorPaneFileExplorer;
    @FXML
    private AnchorPane anchorPaneConsole;
    @FXML
    private AnchorPane anchorPaneEditor;

    @FXML
    private AnchorPane anchorPaneLeft;

    @FXML
    private AnchorPane anchorPaneRight;

    @FXML
    private AnchorPane anchorPaneTopLeft;

    @FXML
    private AnchorPane anchorPaneBottomLeft;

    @FXML
    private AnchorPane anchorPaneTopRight;

    @FXML
    private AnchorPane anchorPaneBottomRight;

    /**
     * The four tab panes form a 2x2 grid; the top-left pane's split item is never removed, so it
     * is the target for new files and for tabs gathered when other panes close.
     */
    @FXML
    private TabPane tabPaneTopLeft;

    @FXML
    private TabPane tabPaneBottomLeft;

    @FXML
    private TabPane tabPaneTopRight;

    @FXML
    private TabPane tabPaneBottomRight;

    @FXML
    private Button btnCompile;

    @FXML
    private Button btnOpen;

    @FXML
    private Button btnSave;

    @FXML
    private Button btnNew;

    @FXML
    private Button btnABI;

    @FXML
    HBox hboxButtonControl;

    @FXML
    private Button btnDeploy;

    @FXML
    private Button btnHideShowFileExplorer;

    @FXML
    private Button btnHideShowConsole;

    @FXML
    private TextFlow textFlowSolidityConsole;

    @FXML
    private VBox vboxEditor;

    /**
     * Raw-typed; its items are the shared comboBoxFileList and its selected value is read as a
     * file path by deployContract.
     */
    @FXML
    ComboBox comboBoxDeploy;

    @FXML
    private TreeTableView treeTableViewFileExplorer;

    @FXML
    TreeTableColumn treeTableColumnFiles;
    @FXML
    TreeTableColumn treeTableColumnCompileChkbox;

    @FXML
    ImageView imageViewNew;

    @FXML
    ImageView imageViewOpen;

    @FXML
    ImageView imageViewSave;

    @FXML
    ImageView imageViewCompile;

    @FXML
    ImageView imageViewABI;

    @FXML
    ImageView imageViewDeploy;

    @FXML
    ImageView imageViewFileExplorer;

    @FXML
    ImageView imageViewConsole;

    /**
     * Its width is subtracted from the stage width to size paneIDE in layoutManager.
     */
    VBox navigationBar;

    Stage primaryStage;

    Scene scene;

    // Multi-use for Undo, Copy, Cut and Paste
    int undoRecursionCount = 0;
    /**
     * Each counter is 0 while idle; a handler sets it to 1 before sending a synthetic shortcut
     * keystroke, so a second pass of the same accelerator, seen with the count at 1, is consumed
     * and reset to 0 instead of sending another keystroke.
     */
    int cutRecursionCount = 0;
    int copyRecursionCount = 0;
    int pasteRecursionCount = 0;
    /**
     * Lower-cased OS name, tested with contains("mac") and contains("win") to pick the Robot
     * modifier key and the way the menus are attached.
     */
    private final String os = System.getProperty("os.name").toLowerCase();

    private static final String SOL_FILE_EXTENSION = ".sol";

    /*
    Key: File path
    Value: TabPane
     */
    HashMap<String, TabPane> tabFileMap = new HashMap<>();
    /*
    File paths of the open tabs, in tab order, per tab pane
     */
    ArrayList<String> openTabFileListTopLeft = new ArrayList<>();
    /**
     * Index i of each list is the path of tab i in the matching pane, and tabFileMap holds the
     * pane of every open path; loadCodeArea, moveCodeArea and the close handler update tab, list
     * and map together, and saving, compiling and selection find tabs by that shared index.
     */
    ArrayList<String> openTabFileListTopRight = new ArrayList<>();
    ArrayList<String> openTabFileListBottomLeft = new ArrayList<>();
    ArrayList<String> openTabFileListBottomRight = new ArrayList<>();

    /**
     * Created in initialize; loadCodeArea calls its openFile, so it must exist before
     * loadPreviousTabs runs.
     */
    SolidityFileExplorer solidityFileExplorer;
    SolidityCommand solidityCommand = new SolidityCommand();
    SolidityConsole solidityConsole;
    /**
     * Replaced with a fresh instance on every loadCodeArea and moveCodeArea call, so it refers
     * only to the most recently created one.
     */
    SolidityCodeArea solidityCodeArea;
    SolidityFileCache solidityFileCache;
    /**
     * Backed by solc.json in the app directory; initialize reads its solc_installed and solc_path
     * entries.
     */
    SOLCFile solcFile = new SOLCFile();

    MenuBar menuBar;

    /**
     * Gates the Compile and ABI toolbar buttons: while false, they open the solc installer dialog
     * instead of running solc.
     */
    boolean isSolidityInstalled = false;
    boolean isConsoleVisible = true;
    boolean isFileExplorerVisible = true;
    /**
     * Each flag mirrors whether the matching split-pane item is currently in its SplitPane, so a
     * node is removed or re-added only once; closeEmptyTabPane and the move actions keep the flags
     * in step.
     */
    boolean isBottomRightPaneVisible = true;
    boolean isRightPaneVisible = true;
    boolean isBottomLeftPaneVisible = true;
    /**
     * Entries are removed by the file's solidityFileCache index when a tab closes, so this list's
     * order has to match the cache's file order.
     */
    ObservableList<String> comboBoxFileList = FXCollections.observableArrayList();

    /**
     * Captured in initialize from the FXML split panes so the hide/show and pane-closing code can
     * remove these exact nodes and later re-insert them at the same positions.
     */
    Node consoleComponentsPane;
    Node fileExplorerComponentsPane;
    Node topLeftComponentsPane;
    Node topRightComponentsPane;
    Node bottomLeftComponentsPane;
    Node bottomRightComponentsPane;
    Node rightComponentPane;
    WalletController walletController;

    BorderPane borderPaneNavigator;

    Pane paneWallet;

    Settings settings;

    public IDE(Stage primaryStage, VBox navigationBar, MenuBar menuBar, WalletController walletController, BorderPane borderPaneNavigator, Pane paneWallet, Settings settings) {
        this.primaryStage = primaryStage;
        this.navigationBar = navigationBar;
        this.menuBar = menuBar;
        this.walletController = walletController;
        this.borderPaneNavigator = borderPaneNavigator;
        this.paneWallet = paneWallet;
        this.settings = settings;
    }

    /**
     * Bind menu bar to stage and setup ide menu.
     */
    public void setMenuBar() {

        /*
        File Menu
         */
        Menu file = new Menu("File");

        // Open, New File and Save All reuse the toolbar actions; SHORTCUT_DOWN means Command on
        // macOS and Control elsewhere.
        MenuItem open = new MenuItem("Open");
        MenuItem newFile = new MenuItem("New File");
        MenuItem saveAll = new MenuItem("Save All");

        open.setAccelerator(new KeyCodeCombination(KeyCode.O, KeyCombination.SHORTCUT_DOWN));
        open.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent t) {
                openBtnAction();
            }
        });

        newFile.setAccelerator(new KeyCodeCombination(KeyCode.N, KeyCombination.SHORTCUT_DOWN));
        newFile.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent t) {
                newBtnAction(false);
            }
        });

        // Save All writes the text of every tab in all four panes, the same as saveBtnAction.
        saveAll.setAccelerator(new KeyCodeCombination(KeyCode.S, KeyCombination.SHORTCUT_DOWN));
        saveAll.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent t) {
                saveAllTabs(tabPaneTopLeft, openTabFileListTopLeft);
                saveAllTabs(tabPaneTopRight, openTabFileListTopRight);
                saveAllTabs(tabPaneBottomLeft, openTabFileListBottomLeft);
                saveAllTabs(tabPaneBottomRight, openTabFileListBottomRight);
            }
        });

        /*
        Edit Menu
         */

        Menu edit = new Menu("Edit");

        MenuItem undo = new MenuItem("Undo");
        MenuItem cut = new MenuItem("Cut");
        MenuItem copy = new MenuItem("Copy");
        MenuItem paste = new MenuItem("Paste");

        edit.getItems().addAll(undo, cut, copy, paste);

        /*
        Leverage Key Event for inner component based actions (when main menubar fires event)
         */
        int keyEventShortcut;
        // The modifier pressed by Robot has to match what SHORTCUT_DOWN means on this platform;
        // otherwise the relayed keystroke would not be the platform's undo, cut, copy or paste
        // shortcut.
        if (os.contains("mac")) {
            keyEventShortcut = KeyEvent.VK_META;
        } else {
            keyEventShortcut = KeyEvent.VK_CONTROL;
        }

        /*
        Relays undo event to source menubar document
         */
        KeyCodeCombination undoPress = new KeyCodeCombination(KeyCode.Z, KeyCombination.SHORTCUT_DOWN);
        undo.setAccelerator(undoPress);
        // The handler does no undo itself; it replays Ctrl/Cmd+Z through java.awt.Robot so that
        // the component holding keyboard focus handles it.
        undo.addEventHandler(ActionEvent.ACTION, event -> {
            MenuItem src = (MenuItem) event.getSource();
            // First pass: the item is enabled and no relay is pending, so the count goes to 1 and
            // the keystroke is sent; if Robot throws AWTException, only the error is logged.
            if (!(src.isDisable()) && undoRecursionCount == 0) {
                undoRecursionCount++;
                try {
                    Robot robot = new Robot();
                    robot.keyPress(keyEventShortcut);
                    robot.keyPress(KeyEvent.VK_Z);
                    robot.keyRelease(KeyEvent.VK_Z);
                    robot.keyRelease(keyEventShortcut);
                } catch (AWTException e) {
                    logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
                }
            } else {
                // Second pass (the replayed keystroke reaching this accelerator again) or a
                // disabled item: the count drops back and is clamped at 0, and consume stops the
                // event going further.
                undoRecursionCount--;
                if (undoRecursionCount < 0) {
                    undoRecursionCount = 0;
                }
                event.consume();
            }
        });

        /*
        Relays cut event to source menubar document
         */
        cut.setAccelerator(new KeyCodeCombination(KeyCode.X, KeyCombination.SHORTCUT_DOWN));
        // Cut, copy and paste use the same two-pass relay as undo, each with its own counter, so a
        // pending relay of one does not block another.
        cut.addEventHandler(ActionEvent.ACTION, event -> {
            MenuItem src = (MenuItem) event.getSource();
            if (!(src.isDisable()) && cutRecursionCount == 0) {
                cutRecursionCount++;
                try {
                    Robot robot = new Robot();
                    robot.keyPress(keyEventShortcut);
                    robot.keyPress(KeyEvent.VK_X);
                    robot.keyRelease(KeyEvent.VK_X);
                    robot.keyRelease(keyEventShortcut);
                } catch (AWTException e) {
                    logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
                }
            } else {
                cutRecursionCount--;
                if (cutRecursionCount < 0) {
                    cutRecursionCount = 0;
                }
                event.consume();
            }
        });

        /*
        Relays copy event to source menubar document
         */
        copy.setAccelerator(new KeyCodeCombination(KeyCode.C, KeyCombination.SHORTCUT_DOWN));
        // Same relay for Ctrl/Cmd+C, using copyRecursionCount.
        copy.addEventHandler(ActionEvent.ACTION, event -> {
            MenuItem src = (MenuItem) event.getSource();
            if (!(src.isDisable()) && copyRecursionCount == 0) {
                copyRecursionCount++;
                try {
                    Robot robot = new Robot();
                    robot.keyPress(keyEventShortcut);
                    robot.keyPress(KeyEvent.VK_C);
                    robot.keyRelease(KeyEvent.VK_C);
                    robot.keyRelease(keyEventShortcut);
                } catch (AWTException e) {
                    logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
                }
            } else {
                copyRecursionCount--;
                if (copyRecursionCount < 0) {
                    copyRecursionCount = 0;
                }
                event.consume();
            }
        });

        /*
        Relays paste event to source menubar document
         */
        paste.setAccelerator(new KeyCodeCombination(KeyCode.V, KeyCombination.SHORTCUT_DOWN));
        // Same relay for Ctrl/Cmd+V, using pasteRecursionCount.
        paste.addEventHandler(ActionEvent.ACTION, event -> {
            MenuItem src = (MenuItem) event.getSource();
            if (!(src.isDisable()) && pasteRecursionCount == 0) {
                pasteRecursionCount++;
                try {
                    Robot robot = new Robot();
                    robot.keyPress(keyEventShortcut);
                    robot.keyPress(KeyEvent.VK_V);
                    robot.keyRelease(KeyEvent.VK_V);
                    robot.keyRelease(keyEventShortcut);
                } catch (AWTException e) {
                    logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
                }
            } else {
                pasteRecursionCount--;
                if (pasteRecursionCount < 0) {
                    pasteRecursionCount = 0;
                }
                event.consume();
            }
        });


        /*
        Build Menu
         */
        Menu build = new Menu("Build");
        MenuItem compile = new MenuItem("Compile");
        MenuItem compileAll = new MenuItem("Compile All");
        MenuItem genAbi = new MenuItem("Generate ABI");
        MenuItem genAbiAll = new MenuItem("Generate all ABI");

        // Compile and Generate ABI act on the files currently checked in the explorer; the All
        // variants call setAllCheckedItems first.
        build.getItems().addAll(compile, compileAll, genAbi, genAbiAll);

        compile.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent t) {
                compileBtnAction();
            }
        });

        compileAll.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent t) {
                solidityFileExplorer.setAllCheckedItems();
                compileBtnAction();
            }
        });

        genAbi.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent t) {
                abiBtnAction();
            }
        });

        genAbiAll.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent t) {
                solidityFileExplorer.setAllCheckedItems();
                abiBtnAction();
            }
        });

        /*
        Run Menu
         */
        Menu run = new Menu("Run");
        MenuItem deploy = new MenuItem("Deploy");

        run.getItems().addAll(deploy);

        deploy.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent t) {
                deployContract();
            }
        });

        /*
        Window Menu (show/hide section)
         */
        Menu window = new Menu("Window");
        MenuItem hideFileExp = new MenuItem("Hide/Show File Explorer");
        MenuItem hideConsole = new MenuItem("Hide/Show Console");

        window.getItems().addAll(hideFileExp, hideConsole);

        hideFileExp.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent t) {
                hideShowFileExplorer();
            }
        });

        hideConsole.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent t) {
                hideShowConsole();
            }
        });

        // On Windows the first menu already in the given bar is reused: New File, Open and Save
        // All go in at positions 1 to 3, and the other menus follow at 1 to 4, so the bar must
        // already hold a menu with at least one item; on any other OS except macOS neither branch
        // runs and these menus are not added.
        if (os.contains("win")) {
            file = menuBar.getMenus().get(0);
            file.getItems().add(1, newFile);
            file.getItems().add(2, open);
            file.getItems().add(3, saveAll);

            menuBar.getMenus().add(1, edit);
            menuBar.getMenus().add(2, build);
            menuBar.getMenus().add(3, run);
            menuBar.getMenus().add(4, window);
        } else if (os.contains("mac")) {
            // On macOS the bar is cleared and rebuilt from the menus created here, with File
            // first.
            file.getItems().addAll(newFile, open, saveAll);
            menuBar.getMenus().clear();
            menuBar.getMenus().add(0, file);
            menuBar.getMenus().add(1, edit);
            menuBar.getMenus().add(2, build);
            menuBar.getMenus().add(3, run);
            menuBar.getMenus().add(4, window);
        }

    }

    /**
     * Initialize ide component.
     */
    @FXML
    private void initialize() {

        // Only the light theme swaps icons here; otherwise the images stay as loaded.
        if (ThemeSettings.isLightTheme()) {
            initThemeLight();
        }

        scene = paneIDE.getScene();

        // Component nodes
        consoleComponentsPane = splitPaneIDE.getItems().get(1);
        // Each pane is taken by its index in the split panes before anything is hidden: console at
        // 1 of the outer split, file explorer at 0 of the editor split, top and bottom at 0 and 1
        // of each column, and the right column at 1 of the horizontal split.
        fileExplorerComponentsPane = splitPaneEditor.getItems().get(0);
        topLeftComponentsPane = splitPaneVerticalLeft.getItems().get(0);
        bottomLeftComponentsPane = splitPaneVerticalLeft.getItems().get(1);
        topRightComponentsPane = splitPaneVerticalRight.getItems().get(0);
        bottomRightComponentsPane = splitPaneVerticalRight.getItems().get(1);
        rightComponentPane = splitPaneHorizontal.getItems().get(1);

        layoutManager();

        // Register button action handlers
        loadActionListeners();

        // The explorer, console and cache must exist before loadPreviousTabs, because loadCodeArea
        // opens each file in the explorer and reads its pane id from the cache.
        solidityFileExplorer = new SolidityFileExplorer(treeTableViewFileExplorer, treeTableColumnFiles, treeTableColumnCompileChkbox);
        solidityConsole = new SolidityConsole(textFlowSolidityConsole);
        solidityFileCache = new SolidityFileCache();
        try {
            // Both stores live in the app directory; if either setup throws IOException, it is
            // logged and loadPreviousTabs is skipped, so no tabs are reopened.
            solidityFileCache.setup(DirectoryIndex.getAppDir(), "openContractsIDE.json");
            solcFile.setup(DirectoryIndex.getAppDir(), "solc.json");
            /*
            Load open files from open file cache
             */
            loadPreviousTabs();
        } catch (IOException e) {
            logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
        }

        // Set solidity invoke command if stored on windows path
        String solidityInstalled = solcFile.getData("solc_installed");
        // A stored solc path is applied only on Windows and only when the stored flag text
        // contains "true"; the flag is then parsed on every platform, so "true" in any letter case
        // enables compiling and any other value disables it.
        if (os.contains("win") && solidityInstalled.contains("true")) {
            String solidityPath = solcFile.getData("solc_path");
            solidityCommand.setSolcInvokeCommand(solidityPath);
        }
        isSolidityInstalled = Boolean.parseBoolean(solidityInstalled);

        // Set open contracts list for deployment
        for (String path : solidityFileCache.getFilePathList()) {
            // The combo list is filled from the cache paths without duplicates, and the first
            // entry is preselected for Deploy; with an empty list nothing is selected and getValue
            // later returns null.
            if (!comboBoxFileList.contains(path)) {
                comboBoxFileList.add(path);
            }
        }
        comboBoxDeploy.setItems(comboBoxFileList);
        comboBoxDeploy.getSelectionModel().selectFirst();

        // Tooltips
        Tooltip tooltipNew = new Tooltip("Create New Contract");
        btnNew.setTooltip(tooltipNew);

        Tooltip tooltipOpen = new Tooltip("Open Contract");
        btnOpen.setTooltip(tooltipOpen);

        Tooltip tooltipSave = new Tooltip("Save All");
        btnSave.setTooltip(tooltipSave);

        Tooltip tooltipCompile = new Tooltip("Compile Contract(s)");
        btnCompile.setTooltip(tooltipCompile);

        Tooltip tooltipABI = new Tooltip("Generate ABI(s)");
        btnABI.setTooltip(tooltipABI);

        Tooltip tooltipDeploy = new Tooltip("Deploy Contract");
        btnDeploy.setTooltip(tooltipDeploy);

        Tooltip tooltipFileExp = new Tooltip("Show/Hide File Explorer");
        btnHideShowFileExplorer.setTooltip(tooltipFileExp);

        Tooltip tooltipConsole = new Tooltip("Show/Hide Console");
        btnHideShowConsole.setTooltip(tooltipConsole);

    }

    /**
     * Replaces the eight toolbar icons with light-theme images; initialize calls it only when
     * ThemeSettings reports the light theme.
     */
    public void initThemeLight() {

        imageViewABI.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/light/ide/ic_view.png"));
        imageViewCompile.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/light/ide/ic_compile.png"));
        imageViewConsole.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/light/ide/ic_terminal.png"));
        imageViewDeploy.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/light/ide/ic_deploy.png"));
        imageViewNew.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/light/ide/ic_new.png"));
        imageViewFileExplorer.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/light/ide/ic_search_folder.png"));
        imageViewOpen.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/light/ide/ic_open.png"));
        imageViewSave.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/light/ide/ic_save.png"));

    }

    public void initThemeDark() {

        imageViewABI.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/light/ide/ic_view.png"));
        imageViewCompile.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/light/ide/ic_compile.png"));
        imageViewConsole.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/light/ide/ic_terminal.png"));
        imageViewDeploy.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/light/ide/ic_deploy.png"));
        imageViewNew.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/light/ide/ic_new.png"));
        imageViewFileExplorer.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/light/ide/ic_logout.png"));
        imageViewOpen.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/light/ide/ic_open.png"));
        imageViewSave.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/light/ide/ic_save.png"));

    }

    /**
     * Setup tab context menu and listeners.
     *
     * @param tab
     */
    public void setContextMenu(Tab tab) {
        // Each tab gets its own menu whose handlers capture this tab; moveCodeArea builds a new
        // Tab and calls this method again so that a moved tab keeps working menus.
        ContextMenu contextMenu = new ContextMenu();
        MenuItem closeOthers = new MenuItem("Close Others");
        MenuItem moveLeft = new MenuItem("Move Left");
        MenuItem moveRight = new MenuItem("Move Right");
        MenuItem moveUp = new MenuItem("Move Up");
        MenuItem moveDown = new MenuItem("Move Down");
        MenuItem moveDiagonal = new MenuItem("Move Diagonal");

        contextMenu.getItems().addAll(closeOthers, moveLeft, moveRight, moveUp, moveDown, moveDiagonal);
        tab.setContextMenu(contextMenu);

        // Close Others loops over a copy of the tab list, because removing tabs from the live list
        // while iterating it would break the loop.
        closeOthers.setOnAction(event -> {
            TabPane tabPane = tab.getTabPane();
            List<Tab> tabList = new ArrayList<>(tabPane.getTabs());

            for (Tab currentTab : tabList) {
                if (currentTab != tab) {
                    // Firing the close request first runs the handler from setTabCloseEvent, which
                    // clears the file from the path list, map, cache, explorer and combo box;
                    // firing the event does not remove the tab itself, so the next line removes
                    // it.
                    Event.fireEvent(currentTab, new Event(Tab.TAB_CLOSE_REQUEST_EVENT));
                    tabPane.getTabs().remove(currentTab);
                }
            }
        });

        // Move Down sends a top tab to the bottom pane of the same column; the tab's index in its
        // pane is also its index in the matching path list, which is how filePath is found.
        moveDown.setOnAction(event -> {
            if (tab.getTabPane().equals(tabPaneTopLeft)) {
                int index = tabPaneTopLeft.getTabs().indexOf(tab);
                String filePath = openTabFileListTopLeft.get(index);

                moveCodeArea(tab, filePath, tabPaneBottomLeft, openTabFileListBottomLeft);

                // A hidden bottom-left pane is put back under the top-left one, and the top-left
                // height is rebound to half the column, undoing what closeEmptyTabPane set.
                if (!isBottomLeftPaneVisible) {
                    splitPaneVerticalLeft.getItems().add(1, bottomLeftComponentsPane);
                    anchorPaneTopLeft.prefHeightProperty().bind(anchorPaneLeft.heightProperty().multiply(0.5));
                    isBottomLeftPaneVisible = true;
                }

                // If the moved tab was the last one, closeEmptyTabPane rearranges the panes; for
                // example, moving the only top-left tab down pulls it straight back up into the
                // top-left pane and hides the bottom-left pane again.
                if (openTabFileListTopLeft.isEmpty()) {
                    closeEmptyTabPane(tabPaneTopLeft);
                }
            } else if (tab.getTabPane().equals(tabPaneTopRight)) {
                int index = tabPaneTopRight.getTabs().indexOf(tab);
                String filePath = openTabFileListTopRight.get(index);

                moveCodeArea(tab, filePath, tabPaneBottomRight, openTabFileListBottomRight);

                if (!isBottomRightPaneVisible) {
                                     splitPaneVerticalRight.getItems().add(1, bottomRightComponentsPane);
                    anchorPaneTopRight.prefHeightProperty().bind(anchorPaneRight.heightProperty().multiply(0.5));

                    isBottomRightPaneVisible = true;
                }

                if (openTabFileListTopRight.isEmpty()) {
                    closeEmptyTabPane(tabPaneTopRight);
                }
            }
        });

        // Move Up sends a bottom tab to the top pane of the same column and, when the bottom pane
        // is left empty, hides it.
        moveUp.setOnAction(event -> {

            if (tab.getTabPane().equals(tabPaneBottomLeft)) {
                int index = tabPaneBottomLeft.getTabs().indexOf(tab);
                String filePath = openTabFileListBottomLeft.get(index);

                moveCodeArea(tab, filePath, tabPaneTopLeft, openTabFileListTopLeft);

                if (openTabFileListBottomLeft.isEmpty()) {
                    closeEmptyTabPane(tabPaneBottomLeft);
                }
            } else if (tab.getTabPane().equals(tabPaneBottomRight)) {
                int index = tabPaneBottomRight.getTabs().indexOf(tab);
                String filePath = openTabFileListBottomRight.get(index);

                moveCodeArea(tab, filePath, tabPaneTopRight, openTabFileListTopRight);

                if (openTabFileListBottomRight.isEmpty()) {
                    closeEmptyTabPane(tabPaneBottomRight);
                }
            }
        });

        // Move Left sends a right-column tab to the same row of the left column; the top-left pane
        // is always shown, so only a bottom-left target needs re-showing.
        moveLeft.setOnAction(event -> {

            if (tab.getTabPane().equals(tabPaneTopRight)) {
                int index = tabPaneTopRight.getTabs().indexOf(tab);
                String filePath = openTabFileListTopRight.get(index);

                moveCodeArea(tab, filePath, tabPaneTopLeft, openTabFileListTopLeft);

                if (openTabFileListTopRight.isEmpty()) {
                    closeEmptyTabPane(tabPaneTopRight);
                }
            } else if (tab.getTabPane().equals(tabPaneBottomRight)) {
                int index = tabPaneBottomRight.getTabs().indexOf(tab);
                String filePath = openTabFileListBottomRight.get(index);

                moveCodeArea(tab, filePath, tabPaneBottomLeft, openTabFileListBottomLeft);

                if (!isBottomLeftPaneVisible) {
                    splitPaneVerticalLeft.getItems().add(1, bottomLeftComponentsPane);
                    anchorPaneTopLeft.prefHeightProperty().bind(anchorPaneLeft.heightProperty().multiply(0.5));
                    isBottomLeftPaneVisible = true;
                }

                if (openTabFileListBottomRight.isEmpty()) {
                    closeEmptyTabPane(tabPaneBottomRight);
                }
            }
        });

        // Move Right sends a left-column tab into the right column, restoring the right side when
        // it is hidden.
        moveRight.setOnAction(event -> {

            if (tab.getTabPane().equals(tabPaneTopLeft)) {
                int index = tabPaneTopLeft.getTabs().indexOf(tab);
                String filePath = openTabFileListTopLeft.get(index);

                moveCodeArea(tab, filePath, tabPaneTopRight, openTabFileListTopRight);

                // With the right column back, the left column is bound to 0.5 of the code area and
                // the top-right pane to the full right height, since the bottom-right pane is not
                // re-shown here.
                if (!isRightPaneVisible) {
                    splitPaneHorizontal.getItems().add(1, rightComponentPane);
                    splitPaneVerticalRight.getItems().add(0, topRightComponentsPane);
                    anchorPaneLeft.prefWidthProperty().bind(anchorPaneCodeArea.widthProperty().multiply(0.5));
                    anchorPaneTopRight.prefHeightProperty().bind(anchorPaneRight.heightProperty());

                    isRightPaneVisible = true;
                }

                if (openTabFileListTopLeft.isEmpty()) {
                    closeEmptyTabPane(tabPaneTopLeft);
                }
            } else if (tab.getTabPane().equals(tabPaneBottomLeft)) {
                int index = tabPaneBottomLeft.getTabs().indexOf(tab);
                String filePath = openTabFileListBottomLeft.get(index);

                // A bottom-left tab goes to top-right when the whole right side is hidden, or to
                // bottom-right when only that pane is hidden; each branch shows the pane it fills.
                if (!isRightPaneVisible) {
                    moveCodeArea(tab, filePath, tabPaneTopRight, openTabFileListTopRight);

                    splitPaneHorizontal.getItems().add(1, rightComponentPane);
                    splitPaneVerticalRight.getItems().add(0, topRightComponentsPane);
                    anchorPaneLeft.prefWidthProperty().bind(anchorPaneCodeArea.widthProperty().multiply(0.5));
                    anchorPaneTopRight.prefHeightProperty().bind(anchorPaneRight.heightProperty());

                    isRightPaneVisible = true;
                } else if (!isBottomRightPaneVisible) {

                    moveCodeArea(tab, filePath, tabPaneBottomRight, openTabFileListBottomRight);

                    splitPaneVerticalRight.getItems().add(1, bottomRightComponentsPane);
                    anchorPaneTopRight.prefHeightProperty().bind(anchorPaneRight.heightProperty().multiply(0.5));

                    isBottomRightPaneVisible = true;
                }

                if (openTabFileListBottomLeft.isEmpty()) {
                    closeEmptyTabPane(tabPaneBottomLeft);
                }
            }
        });

        // Move Diagonal sends a tab to the opposite corner (top-right to bottom-left, bottom-right
        // to top-left, top-left to bottom-right, bottom-left to top-right), re-showing the target
        // pane where needed.
        moveDiagonal.setOnAction(event -> {

            if (tab.getTabPane().equals(tabPaneTopRight)) {
                int index = tabPaneTopRight.getTabs().indexOf(tab);
                String filePath = openTabFileListTopRight.get(index);

                moveCodeArea(tab, filePath, tabPaneBottomLeft, openTabFileListBottomLeft);

                if (!isBottomLeftPaneVisible) {
                    splitPaneVerticalLeft.getItems().add(1, bottomLeftComponentsPane);
                    anchorPaneTopLeft.prefHeightProperty().bind(anchorPaneLeft.heightProperty().multiply(0.5));
                    isBottomLeftPaneVisible = true;
                }

                if (openTabFileListTopRight.isEmpty()) {
                    closeEmptyTabPane(tabPaneTopRight);
                }
            } else if (tab.getTabPane().equals(tabPaneBottomRight)) {
                int index = tabPaneBottomRight.getTabs().indexOf(tab);
                String filePath = openTabFileListBottomRight.get(index);

                moveCodeArea(tab, filePath, tabPaneTopLeft, openTabFileListTopLeft);

                if (openTabFileListBottomRight.isEmpty()) {
                    closeEmptyTabPane(tabPaneBottomRight);
                }
            } else if (tab.getTabPane().equals(tabPaneTopLeft)) {
                int index = tabPaneTopLeft.getTabs().indexOf(tab);
                String filePath = openTabFileListTopLeft.get(index);
                // A top-left tab is moved diagonally only while the right column is shown;
                // otherwise it stays where it is.
                if (isRightPaneVisible) {
                    moveCodeArea(tab, filePath, tabPaneBottomRight, openTabFileListBottomRight);

                    if (!isBottomRightPaneVisible) {
                        splitPaneVerticalRight.getItems().add(1, bottomRightComponentsPane);
                        anchorPaneTopRight.prefHeightProperty().bind(anchorPaneRight.heightProperty().multiply(0.5));
                        isBottomRightPaneVisible = true;
                    }
                }

                if (openTabFileListTopLeft.isEmpty()) {
                    closeEmptyTabPane(tabPaneTopLeft);
                }

            } else if (tab.getTabPane().equals(tabPaneBottomLeft)) {
                int index = tabPaneBottomLeft.getTabs().indexOf(tab);
                String filePath = openTabFileListBottomLeft.get(index);

                // Moving to top-right brings back a hidden right column with the same bindings as
                // Move Right.
                moveCodeArea(tab, filePath, tabPaneTopRight, openTabFileListTopRight);

                if (!isRightPaneVisible) {
                    splitPaneHorizontal.getItems().add(1, rightComponentPane);
                    splitPaneVerticalRight.getItems().add(0, topRightComponentsPane);
                    anchorPaneLeft.prefWidthProperty().bind(anchorPaneCodeArea.widthProperty().multiply(0.5));
                    anchorPaneTopRight.prefHeightProperty().bind(anchorPaneRight.heightProperty());

                    isRightPaneVisible = true;
                }

                if (openTabFileListBottomLeft.isEmpty()) {
                    closeEmptyTabPane(tabPaneBottomLeft);
                }
            }
        });
    }

    /**
     * Loads previously opened files.
     */
    private void loadPreviousTabs() {

        // Reopens each cached path in the pane id stored for it; an empty, non-null list is
        // treated as a first run, and the sample file is created and opened instead.
        ArrayList<String> filePathList = solidityFileCache.getFilePathList();
        if ((filePathList != null) && filePathList.size() > 0) {
            for (String filePath : filePathList) {
                File file = new File(filePath);
                loadCodeArea(file, false);
            }
        } else if ((filePathList != null)) {
            // Paste sample.sol if previous tabs not found, first time.
            newBtnAction(true);
            // Writes out the text of every open tab, including the sample that was just opened.
            saveBtnAction();
        }

        // Empty panes are closed bottom ones first: with only top-left tabs, bottom-right and
        // bottom-left are hidden, then the empty top-right finds no bottom-right files and removes
        // the whole right column, leaving top-left at full width.
        if (openTabFileListBottomRight.isEmpty()) {
            closeEmptyTabPane(tabPaneBottomRight);
        }

        if (openTabFileListBottomLeft.isEmpty()) {
            closeEmptyTabPane(tabPaneBottomLeft);
        }

        if (openTabFileListTopRight.isEmpty()) {
            closeEmptyTabPane(tabPaneTopRight);
        }
    }

    /**
     * Load onAction listeners to menu bar.
     * @param open
     * @param newFile
     * @param saveAll
     * @param sol_settings
     * @param geth
     */
    private void addMenuItemActionListener(MenuItem open, MenuItem newFile, MenuItem saveAll, MenuItem sol_settings, MenuItem geth) {

        // Wires New, Open and Save All to the same actions used by setMenuBar and the toolbar; the
        // solc settings item opens the installer dialog, and IOExceptions from loading a dialog
        // are logged rather than thrown.
        open.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent t) {
                openBtnAction();
            }
        });

        newFile.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent t) {
                newBtnAction(false);
            }
        });

        saveAll.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent t) {
                saveAllTabs(tabPaneTopLeft, openTabFileListTopLeft);
                saveAllTabs(tabPaneTopRight, openTabFileListTopRight);
                saveAllTabs(tabPaneBottomLeft, openTabFileListBottomLeft);
                saveAllTabs(tabPaneBottomRight, openTabFileListBottomRight);
            }
        });

        sol_settings.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent t) {
                try {
                    openMacSolcInstaller();
                } catch (IOException e) {
                    logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
                }
            }
        });

        geth.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent t) {
                try {
                    openGETHDialog();
                } catch (IOException e) {
                    logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
                }
            }
        });
    }

    /**
     * Bind top menu items to onclick event listeners.
     */
    private void loadActionListeners() {

        // Compile button action listener
        btnCompile.setOnAction((event) -> {
            // Without a flagged solc installation, Compile opens the installer dialog instead of
            // compiling; the ABI button below does the same.
            if (isSolidityInstalled) {
                compileBtnAction();
            } else {
                try {
                    openMacSolcInstaller();
                } catch (IOException e) {
                    logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
                }
            }
        });

        // Open button action listener
        btnOpen.setOnAction((event) -> {
            openBtnAction();
        });

        // Save button action listener
        btnSave.setOnAction((event) -> {
            saveBtnAction();
        });

        // New button action listener
        btnNew.setOnAction((event) -> {
            newBtnAction(false);
        });

        // ABI button action listener
        btnABI.setOnAction((event) -> {
            if (isSolidityInstalled) {
                abiBtnAction();
            } else {
                try {
                    openMacSolcInstaller();
                } catch (IOException e) {
                    logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
                }
            }
        });

        // Selecting a file in the explorer brings its tab to the front: the pane comes from
        // tabFileMap and the tab index from that pane's path list.
        treeTableViewFileExplorer.getSelectionModel().selectedItemProperty()
                .addListener(new ChangeListener<TreeItem<FileExplorerIDETable>>() {
                    @Override
                    public void changed(ObservableValue<? extends TreeItem<FileExplorerIDETable>> observable, TreeItem<FileExplorerIDETable> old_val, TreeItem<FileExplorerIDETable> new_val) {
                        TreeItem<FileExplorerIDETable> selectedItem = new_val;
                        // Only the root item has no parent, so only rows under the root switch
                        // tabs.
                        if (selectedItem != null && selectedItem.getParent() != null) {
                            TabPane tabPane = tabFileMap.get(selectedItem.getValue().getFilePath());
                            int index = 0;
                            ArrayList<String> tabFileList = getTabFileList(tabPane);
                            index = tabFileList.indexOf(selectedItem.getValue().getFilePath());
                            tabPane.getSelectionModel().select(index);
                        }
                    }
                });

    }

    /**
     * Setup handlers for closing tabs and contract state cleanup.
     *
     * @param tab
     */
    private void setTabCloseEvent(Tab tab) {
        // Runs on a close request, before the tab leaves its pane, so the tab's index still
        // matches its position in the path list.
        tab.setOnCloseRequest(new EventHandler<Event>() {
            @Override
            public void handle(Event t) {
                TabPane tabPane = tab.getTabPane();
                int tabIndex = tabPane.getTabs().indexOf(tab);
                ArrayList<String> tabFileList = getTabFileList(tabPane);
                // The cache index is read before anything is removed; the same index is then used
                // for the cache, the explorer node and the combo box, which relies on all three
                // holding the files in the same order.
                int fileIndex = solidityFileCache.getIndex(tabFileList.get(tabIndex));
                /*
                1)
                - Remove file path key from tabFileMap
                */
                tabFileMap.remove(tabFileList.get(tabIndex));
                /*
                2)
                - Remove file path from tabFileList
                - Remove file path from solidityFileCache
                 */
                tabFileList.remove(tabIndex);
                // If removeFile throws FileNotFoundException, it is logged and the explorer and
                // combo box are still updated.
                try {
                    solidityFileCache.removeFile(fileIndex);
                } catch (FileNotFoundException e) {
                    logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
                }
                /*
                3)
                - Remove file path from file explorer
                 */
                solidityFileExplorer.removeNode(fileIndex);

                // remove(int) drops the entry at that position, not a matching string; for
                // example, closing the file at cache index 2 removes the third combo entry.
                comboBoxFileList.remove(fileIndex);
                comboBoxDeploy.setItems(comboBoxFileList);
                comboBoxDeploy.getSelectionModel().selectFirst();

                // The path list is tested instead of the pane because the closing tab is still in
                // the pane at this point.
                if (tabFileList.isEmpty()) {
                    closeEmptyTabPane(tabPane);
                }
            }
        });
    }

    /**
     * Set layout constraints / relationship between components
     */
    public void layoutManager() {
        // paneIDE fills the stage width minus the navigation bar; for example, a 1400 px stage
        // with a 200 px bar gives 1200 px.
        paneIDE.prefWidthProperty().bind(Bindings.subtract(primaryStage.widthProperty(), navigationBar.widthProperty()));
        splitPaneIDE.prefHeightProperty().bind(paneIDE.heightProperty());
        splitPaneIDE.prefWidthProperty().bind(paneIDE.widthProperty());
        anchorPaneEditor.prefHeightProperty().bind(splitPaneIDE.heightProperty());
        // Preferred widths are fractions of the parent: editor 0.7 and console 0.3 of the outer
        // split, so 1200 px gives 840 and 360.
        anchorPaneEditor.prefWidthProperty().bind(splitPaneIDE.widthProperty().multiply(0.7));
        vboxEditor.prefHeightProperty().bind(anchorPaneEditor.heightProperty());
        vboxEditor.prefWidthProperty().bind(anchorPaneEditor.widthProperty());
        splitPaneEditor.prefHeightProperty().bind(vboxEditor.heightProperty());
        splitPaneEditor.prefWidthProperty().bind(vboxEditor.widthProperty());
        anchorPaneCodeArea.prefHeightProperty().bind(splitPaneEditor.heightProperty());
        // Inside the editor, the code area gets 0.7 and the file explorer 0.3, so 840 px gives 588
        // and 252; each code column is bound to 0.5 of the code area, or 294 px.
        anchorPaneCodeArea.prefWidthProperty().bind(splitPaneEditor.widthProperty().multiply(0.7));

        anchorPaneLeft.prefHeightProperty().bind(anchorPaneCodeArea.heightProperty());
        anchorPaneLeft.prefWidthProperty().bind(anchorPaneCodeArea.widthProperty().multiply(0.5));

        // Each column is split by binding its top and bottom panes to half its height;
        // closeEmptyTabPane and the move actions later rebind the top pane to full or half height
        // as bottom panes hide and show.
        anchorPaneTopLeft.prefHeightProperty().bind(anchorPaneLeft.heightProperty().multiply(0.5));
        anchorPaneTopLeft.prefWidthProperty().bind(anchorPaneLeft.widthProperty());
        tabPaneTopLeft.prefHeightProperty().bind(anchorPaneTopLeft.heightProperty());
        tabPaneTopLeft.prefWidthProperty().bind(anchorPaneTopLeft.widthProperty());
        anchorPaneBottomLeft.prefHeightProperty().bind(anchorPaneLeft.heightProperty().multiply(0.5));
        anchorPaneBottomLeft.prefWidthProperty().bind(anchorPaneLeft.widthProperty());
        tabPaneBottomLeft.prefHeightProperty().bind(anchorPaneBottomLeft.heightProperty());
        tabPaneBottomLeft.prefWidthProperty().bind(anchorPaneBottomLeft.widthProperty());

        anchorPaneRight.prefHeightProperty().bind(anchorPaneCodeArea.heightProperty());
        anchorPaneRight.prefWidthProperty().bind(anchorPaneCodeArea.widthProperty().multiply(0.5));

        anchorPaneTopRight.prefHeightProperty().bind(anchorPaneRight.heightProperty().multiply(0.5));
        anchorPaneTopRight.prefWidthProperty().bind(anchorPaneRight.widthProperty());
        tabPaneTopRight.prefHeightProperty().bind(anchorPaneTopRight.heightProperty());
        tabPaneTopRight.prefWidthProperty().bind(anchorPaneTopRight.widthProperty());
        anchorPaneBottomRight.prefHeightProperty().bind(anchorPaneRight.heightProperty().multiply(0.5));
        anchorPaneBottomRight.prefWidthProperty().bind(anchorPaneRight.widthProperty());
        tabPaneBottomRight.prefHeightProperty().bind(anchorPaneBottomRight.heightProperty());
        tabPaneBottomRight.prefWidthProperty().bind(anchorPaneBottomRight.widthProperty());
        anchorPaneFileExplorer.prefHeightProperty().bind(splitPaneEditor.heightProperty());
        anchorPaneFileExplorer.prefWidthProperty().bind(splitPaneEditor.widthProperty().multiply(0.3));
        treeTableViewFileExplorer.prefHeightProperty().bind(anchorPaneFileExplorer.heightProperty());
        treeTableViewFileExplorer.prefWidthProperty().bind(anchorPaneFileExplorer.widthProperty());
        // Constrained resizing keeps the explorer columns' total width equal to the table width.
        treeTableViewFileExplorer.setColumnResizePolicy(TreeTableView.CONSTRAINED_RESIZE_POLICY);
        anchorPaneConsole.prefHeightProperty().bind(splitPaneIDE.heightProperty());
        anchorPaneConsole.prefWidthProperty().bind(splitPaneIDE.widthProperty().multiply(0.3));
        textFlowSolidityConsole.prefHeightProperty().bind(anchorPaneConsole.heightProperty());
        textFlowSolidityConsole.prefWidthProperty().bind(anchorPaneConsole.widthProperty());
    }

    /**
     * Setup new Tab with code area associated with file.
     *
     * @param selectedFile
     * @param isNewFile
     */
    public void loadCodeArea(File selectedFile, boolean isNewFile) {

        // Every call builds a fresh SolidityCodeArea, and the result of its load becomes the tab
        // content.
        solidityCodeArea = new SolidityCodeArea();
        TabPane tabPane = tabPaneTopLeft;

        if (isNewFile) {
            tabPane = tabPaneTopLeft;
        } else {
            // Set saved open tab position
            String tabPaneId = solidityFileCache.getTabPaneId(selectedFile.getAbsolutePath());
            // The pane id comes from the cache, so the path must already be in solidityFileCache;
            // an id matching none of the four names leaves the default top-left pane.
            if (tabPaneId.equals("tabPaneTopLeft")) {
                tabPane = tabPaneTopLeft;
            } else if (tabPaneId.equals("tabPaneTopRight")) {
                tabPane = tabPaneTopRight;
            } else if (tabPaneId.equals("tabPaneBottomLeft")) {
                tabPane = tabPaneBottomLeft;
            } else if (tabPaneId.equals("tabPaneBottomRight")) {
                tabPane = tabPaneBottomRight;
            }

        }

        // The tab shows only the file name, while the list and map use the absolute path; two
        // files with the same name in different folders get tabs with the same title.
        Tab tab = new Tab(selectedFile.getName());
        tab.setContent(solidityCodeArea.load(selectedFile, isNewFile));
        setContextMenu(tab);
        setTabCloseEvent(tab);
        tabPane.getTabs().add(tab);
        tabPane.getSelectionModel().select(tab);
        ArrayList<String> tabFileList = getTabFileList(tabPane);
        // Appending to the list right after appending the tab to the pane keeps the list index
        // equal to the tab index.
        tabFileList.add(selectedFile.getAbsolutePath());
        tabFileMap.put(selectedFile.getAbsolutePath(), tabPane);
        // Registers the absolute path with the explorer tree as well.
        solidityFileExplorer.openFile(selectedFile.getAbsolutePath());
    }

    /**
     * Access tab list from corresponding tabPane ide java.
     *
     * @param tabPane
     * @return
     */
    private ArrayList<String> getTabFileList(TabPane tabPane) {
        // Maps each of the four panes to its path list; any other pane yields null.
        ArrayList<String> tabFileList = null;

        if (tabPane.equals(tabPaneTopLeft)) {
            tabFileList = openTabFileListTopLeft;
        } else if (tabPane.equals(tabPaneTopRight)) {
            tabFileList = openTabFileListTopRight;
        } else if (tabPane.equals(tabPaneBottomLeft)) {
            tabFileList = openTabFileListBottomLeft;
        } else if (tabPane.equals(tabPaneBottomRight)) {
            tabFileList = openTabFileListBottomRight;
        }

        return tabFileList;
    }

    /**
     * Move the solidity code area (tab) from one tab pane to another.
     *
     * @param fromTab
     * @param filePath
     * @param toTabPane
     * @param toTabFileList
     */
    public void moveCodeArea(Tab fromTab, String filePath, TabPane toTabPane, List<String> toTabFileList) {
        solidityCodeArea = new SolidityCodeArea();

        // The source pane is read before anything changes, since the old tab is removed from it
        // last.
        TabPane fromTabPane = fromTab.getTabPane();

        // The new Tab takes over the same content node, so the editor text and its undo history
        // move with it instead of being reloaded from disk.
        Tab tab = new Tab(fromTab.getText());
        tab.setContent(fromTab.getContent());
        // The context menu and close handler are attached again because both capture the Tab they
        // were created for.
        setContextMenu(tab);
        setTabCloseEvent(tab);
        toTabPane.getTabs().add(tab);
        toTabPane.getSelectionModel().select(tab);
        // The destination list, the map and the cache's stored pane id are updated so the file
        // reopens in this pane on the next start.
        toTabFileList.add(filePath);
        tabFileMap.put(filePath, toTabPane);
        try {
            solidityFileCache.setTabPane(filePath, toTabPane);
        } catch (FileNotFoundException e) {
            logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
        }

        // remove(Object) drops the path by value from the source list; removing the old tab from
        // the pane directly fires no close request, so the file stays in the cache, explorer and
        // combo box.
        getTabFileList(fromTabPane).remove(filePath);
        fromTabPane.getTabs().remove(fromTab);
    }

    /**
     * User wants to compile all selected smart contracts displayed in file open menu.
     */
    private void compileBtnAction() {
        // Each checked path must be open in a tab, since its text is read from that tab.
        ArrayList<String> checkedFileList = solidityFileExplorer.findCheckedItems();

        if (!checkedFileList.isEmpty()) {
            // The console is cleared once, so the results for all checked files appear one after
            // another, each followed by a divider.
            solidityConsole.clearSolidityConsole();

            for (String filePath : checkedFileList) {
                TabPane tabPane = tabFileMap.get(filePath);
                ArrayList<String> tabFileList = getTabFileList(tabPane);
                Integer tabFileIndex = tabFileList.indexOf(filePath);
                // The tab content is expected to be a VirtualizedScrollPane wrapping a CodeArea;
                // the current editor text is read from it.
                String data = ((CodeArea) ((VirtualizedScrollPane) ((Tab) tabPane.getTabs().get(tabFileIndex)).getContent()).getContent()).getText();
                // The editor text is written to disk first because runCommand is given only the
                // file path, so unsaved edits are included.
                saveToFile(filePath, data);
                // The Pair's key is read as a Boolean success flag and its value as the output
                // text shown in the console.
                Pair compileResult = solidityCommand.runCommand(filePath, "bin");
                solidityConsole.setCompileResultText((Boolean) compileResult.getKey(), compileResult.getValue().toString());
                solidityConsole.addConsoleDivider();
            }

        } else {
            openErrorDialog("No file selected");
        }
    }

    /**
     * Opens the solc installer dialog.
     *
     * @throws IOException
     */
    public void openMacSolcInstaller() throws IOException {

        // The installer opens in its own window; showAndWait blocks this handler until that window
        // closes.
        Stage dialog = new Stage();

        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/SolcInstaller.fxml"));
        // The installer controller receives this IDE along with the solcFile and solidityCommand
        // fields it uses.
        SolcInstaller macsolcInstaller = new SolcInstaller(dialog, solcFile, this, solidityCommand, settings);
        loader.setController(macsolcInstaller);
        AnchorPane root = loader.load();
        Scene scene = new Scene(root);

        dialog.setScene(scene);
        dialog.showAndWait();

    }

    private void openGETHDialog() throws IOException {
    }

    /**
     * Set solidity installed flag. Enable/disable solidity compiler.
     *
     * @param value
     */
    public void setSolcFlag(String value) {
        // parseBoolean gives true only for "true" in any letter case; null or any other text gives
        // false.
        isSolidityInstalled = Boolean.parseBoolean(value);
    }

    /**
     * User wants to open smart contract.
     *
     * Note: Type of documents can be limited by extension.
     *
     */
    private void openBtnAction() {

        // Null means the chooser was cancelled, and nothing happens.
        File selectedFile = loadDocument();

        if (selectedFile != null) {
            // The pair's key is the tab index, -1 when the file is not open, and its value is the
            // pane, or null.
            Pair tabDetails = getFileOpenIndex(selectedFile.getAbsolutePath());
            Integer fileOpenIndex = (Integer) tabDetails.getKey();
            TabPane tabPane = (TabPane) tabDetails.getValue();
            /*
            Check if tab is already open
            */
            if (fileOpenIndex >= 0) {
                // An already open file is only brought to the front, so it is not opened in a
                // second tab.
                tabPane.getSelectionModel().select(fileOpenIndex);
            } else {
                try {
                    // The file is added to the cache with the top-left pane before loadCodeArea,
                    // which looks up its pane id in the cache.
                    solidityFileCache.addFile(selectedFile.getAbsolutePath(), tabPaneTopLeft);
                } catch (FileNotFoundException e) {
                    logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
                }
                // The combo box gets the path without a duplicate check; the open-index test above
                // keeps an open file from being added again.
                comboBoxFileList.add(selectedFile.getAbsolutePath());
                comboBoxDeploy.setItems(comboBoxFileList);
                comboBoxDeploy.getSelectionModel().selectFirst();
                loadCodeArea(selectedFile, false);
            }
        }

    }

    /**
     * Get file open index from the opened tab pane.
     *
     * @param filePath
     * @return
     */
    private Pair getFileOpenIndex(String filePath) {
        // Looks the path up in tabFileMap; for a path that is not open the result is (-1, null).
        Integer tabIndex = -1;
        ArrayList<String> tabFileList = null;

        TabPane tabPane = tabFileMap.get(filePath);
        if (tabPane != null) {
            tabFileList = getTabFileList(tabPane);
            tabIndex = tabFileList.indexOf(filePath);
        } 

        return new Pair(tabIndex, tabPane);
    }

    /**
     * Loads file session open dialog.
     *
     * @return
     */
    private File loadDocument() {
        // The open and save choosers both start in the process working directory.
        String initialDir = System.getProperty("user.dir");

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Load document");
        fileChooser.setInitialDirectory(new File(initialDir));
        // Only *.sol files are listed.
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(".SOL files", "*.sol"));
        File selectedFile = fileChooser.showOpenDialog(primaryStage);
        return selectedFile;
    }

    /**
     * Saves data of all tabs in the tab pane.
     *
     * @param tabPane
     * @param tabFileList
     */
    private void saveAllTabs(TabPane tabPane, ArrayList<String> tabFileList) {
        // The tab count drives the loop, and index i of the path list names the file of tab i; an
        // empty pane writes nothing.
        int numberTabs = tabPane.getTabs().size();
        if (numberTabs > 0) {
            for (int index = 0; index < numberTabs; index++) {
                String filePath = tabFileList.get(index);
                String data = ((CodeArea) ((VirtualizedScrollPane) ((Tab) tabPane.getTabs().get(index)).getContent()).getContent()).getText();
                saveToFile(filePath, data);
            }
        }

    }

    /**
     * Save all open tabs.
     */
    private void saveBtnAction() {
        // Saves the panes in a fixed order: top-left, top-right, bottom-left, bottom-right.
        saveAllTabs(tabPaneTopLeft, openTabFileListTopLeft);
        saveAllTabs(tabPaneTopRight, openTabFileListTopRight);
        saveAllTabs(tabPaneBottomLeft, openTabFileListBottomLeft);
        saveAllTabs(tabPaneBottomRight, openTabFileListBottomRight);
    }

    /**
     * Provides new or sample solidity file.
     */
    private void newBtnAction(boolean isSampleFile) {

        File selectedFile;

        if (isSampleFile) {
            // The sample file sits under src/main/resources/IDE in the working directory; missing
            // folders are created, and createNewFile leaves an existing file in place.
            String sampleFilePath = Paths.get(System.getProperty("user.dir"), "src/main/resources/IDE/sample.sol").toAbsolutePath().toString();
            selectedFile = new File(sampleFilePath);
            try {
                selectedFile.getParentFile().mkdirs();
                selectedFile.createNewFile();
            } catch (IOException e) {
                logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
            }
        } else {
            selectedFile = newDocument();
        }

        // A cancelled save dialog returns null, and nothing is created.
        if (selectedFile != null) {
            VirtualizedScrollPane<CodeArea> virtualizedScrollPane = new VirtualizedScrollPane<>(new CodeArea(""));
            virtualizedScrollPane.getStylesheets().add(SolidityCodeArea.class.getResource("/stylesheets/solidity-keywords.css").toExternalForm());
            // The check is case-sensitive: "token" becomes "token.sol", "token.sol" is kept, and
            // "Token.SOL" becomes "Token.SOL.sol".
            if (selectedFile.getName().endsWith(SOL_FILE_EXTENSION)) {
                createNewFile(selectedFile);
            } else {
                File newFile = new File(selectedFile.getPath().concat(SOL_FILE_EXTENSION));
                createNewFile(newFile);
                selectedFile = newFile;
            }
            try {
                // New files are registered with the top-left pane, and loadCodeArea is called with
                // isNewFile true, so it places the tab there without reading the cache.
                solidityFileCache.addFile(selectedFile.getAbsolutePath(), tabPaneTopLeft);
            } catch (FileNotFoundException e) {
                logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
            }
            comboBoxFileList.add(selectedFile.getAbsolutePath());
            comboBoxDeploy.setItems(comboBoxFileList);
            comboBoxDeploy.getSelectionModel().selectFirst();
            loadCodeArea(selectedFile, true);
        }

    }

    /**
     * Provides user with a save dialog and associates an empty tab with a selected file.
     * @return
     */
    private File newDocument() {
        String initialDir = System.getProperty("user.dir");

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save document");
        fileChooser.setInitialDirectory(new File(initialDir));
        // The chooser suggests untitled.sol; on cancel the method returns null.
        fileChooser.setInitialFileName("untitled.sol");
        File selectedFile = fileChooser.showSaveDialog(primaryStage);

        return selectedFile;
    }

    /**
     * Creates an empty file.
     *
     * @param file
     */
    private void createNewFile(File file) {
        try {
            // Opening a FileOutputStream without append creates the file or cuts an existing one
            // to zero bytes; writeBytes("") adds nothing.
            FileOutputStream fos = new FileOutputStream(file);
            DataOutputStream dos = new DataOutputStream(fos);
            dos.writeBytes("");
            fos.close();
        } catch (IOException e) {
            logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * Saves data into file.
     * @param filePath
     * @param data
     */
    private void saveToFile(String filePath, String data) {
        File file = new File(filePath);
        // try-with-resources closes both streams; a failed write is only logged, so callers go on
        // to compile whatever the file now holds.
        try (FileOutputStream fos = new FileOutputStream(file);
             DataOutputStream dos = new DataOutputStream(fos)) {
            // The text is written as UTF-8, e.g. 'é' (U+00E9) gives 0xC3 0xA9.
            dos.write(data.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * Display ABI from compiled checklist open file(s).
     */
    private void abiBtnAction() {
        // Same flow as compileBtnAction, but solc is run with "abi", so the console shows ABI
        // output for each checked file.
        ArrayList<String> checkedFileList = solidityFileExplorer.findCheckedItems();

        if (!checkedFileList.isEmpty()) {
            solidityConsole.clearSolidityConsole();

            for (String filePath : checkedFileList) {
                TabPane tabPane = tabFileMap.get(filePath);
                ArrayList<String> tabFileList = getTabFileList(tabPane);
                Integer tabFileIndex = tabFileList.indexOf(filePath);
                String data = ((CodeArea) ((VirtualizedScrollPane) ((Tab) tabPane.getTabs().get(tabFileIndex)).getContent()).getContent()).getText();
                saveToFile(filePath, data);
                Pair compileResult = solidityCommand.runCommand(filePath, "abi");
                solidityConsole.setCompileResultText((Boolean) compileResult.getKey(), compileResult.getValue().toString());
                solidityConsole.addConsoleDivider();
            }
        } else {
            openErrorDialog("No file selected");
        }

    }

    /**
     * Compiles the contract selected for deployment and switches to the wallet pane.
     */
    @FXML
    private void deployContract() {

        // The selected combo entry is an absolute file path; with nothing selected, isCompiled
        // stays false and only the error dialog appears.
        Object selectedValue = comboBoxDeploy.getValue();
        String filePath = selectedValue != null ? selectedValue.toString() : null;
        Boolean isCompiled = false;

        if (filePath != null) {
            // The file must be open in a tab; that tab is selected first, because its text is then
            // read from the selected item.
            TabPane tabPane = tabFileMap.get(filePath);
            ArrayList<String> tabFileList = getTabFileList(tabPane);
            int index = tabFileList.indexOf(filePath);
            tabPane.getSelectionModel().select(index);
            String data = ((CodeArea) ((VirtualizedScrollPane) ((Tab) tabPane.getSelectionModel().getSelectedItem()).getContent()).getContent()).getText();
            // Saved before compiling, as in the other build actions.
            saveToFile(filePath, data);
            Pair compileResult = solidityCommand.runCommand(filePath, "bin");
            isCompiled = (Boolean) compileResult.getKey();
            solidityConsole.clearSolidityConsole();
            // Unlike compileBtnAction, the console is cleared after compiling, and no divider is
            // added.
            solidityConsole.setCompileResultText(isCompiled, compileResult.getValue().toString());
        }

        // Only a successful "bin" compile leads to the wallet screen.
        if (isCompiled) {
            StringBuilder sb = new StringBuilder();
            for (Node node : textFlowSolidityConsole.getChildren()) {
                if (node instanceof Text) {
                    sb.append(((Text) node).getText());
                }
            }
            // Extract the binary from the console output
            String contract = sb.toString();
            int prefixPos = contract.indexOf("Binary:");
            contract = contract.substring(prefixPos + 7);

            if (contract.contains("C:")) {
                int suffixPos = contract.indexOf("C:");
                contract = contract.substring(0, suffixPos);
            } else if (contract.contains("/")) {
                int suffixPos = contract.indexOf("/");
                contract = contract.substring(0, suffixPos);
            }

            // Putting the wallet pane in the navigator's centre moves the user from the IDE to the
            // wallet screen.
            borderPaneNavigator.setCenter(paneWallet);
        } else {
            // Shown both when nothing is selected and when the compile failed.
            openErrorDialog("Code should be successfully compiled before deploy.");
        }
    }

    /**
     * Hides/shows File Explorer Pane
     */
    public void hideShowFileExplorer() {
        // Removing the captured node and later re-adding it at index 0 restores the explorer to
        // the left of the code area.
        if (isFileExplorerVisible) {
            splitPaneEditor.getItems().remove(fileExplorerComponentsPane);
            isFileExplorerVisible = false;
        } else {
            splitPaneEditor.getItems().add(0, fileExplorerComponentsPane);
            isFileExplorerVisible = true;
        }
    }

    /**
     * Hides/shows Console Pane
     */
    public void hideShowConsole() {
        if (isConsoleVisible) {
            splitPaneIDE.getItems().remove(consoleComponentsPane);
            isConsoleVisible = false;
        } else {
            // The console node goes back at index 1, after the editor.
            splitPaneIDE.getItems().add(1, consoleComponentsPane);
            isConsoleVisible = true;
        }
    }

    /**
     * Close the SplitPane component of an empty tab pane, moving tabs of other panes where needed.
     *
     * @param tabPane
     */
    public void closeEmptyTabPane(TabPane tabPane) {
        // Handles a pane that has just lost its last file; the rules differ per pane, so top panes
        // are refilled from below before a column or the right side disappears.
        if (tabPane.equals(tabPaneTopRight)) {
            /*
            Bottom right tabs move up into top right
             */
            if (!openTabFileListBottomRight.isEmpty()) {
                // moveCodeArea removes the first tab on each call, so looping while the pane has
                // tabs moves all of them in order and then stops.
                while (!tabPaneBottomRight.getTabs().isEmpty()) {
                    moveCodeArea(tabPaneBottomRight.getTabs().get(0), openTabFileListBottomRight.get(0), tabPaneTopRight, openTabFileListTopRight);
                }
                splitPaneVerticalRight.getItems().remove(bottomRightComponentsPane);
                // The top-right pane then takes the full height of the right column.
                anchorPaneTopRight.prefHeightProperty().bind(anchorPaneRight.heightProperty());
                isBottomRightPaneVisible = false;
            } else {
                /*
                Close the whole right side
                 */
                splitPaneVerticalRight.getItems().remove(topRightComponentsPane);
                // With no bottom-right files the right column leaves the horizontal split, and the
                // left column is bound to the full code area width, for example 588 px instead of
                // 294.
                splitPaneHorizontal.getItems().remove(rightComponentPane);
                anchorPaneLeft.prefWidthProperty().bind(anchorPaneCodeArea.widthProperty());
                isRightPaneVisible = false;
            }
        } else if (tabPane.equals(tabPaneBottomRight)) {
            // An empty bottom pane is hidden, and its top pane is stretched to the full column
            // height.
            splitPaneVerticalRight.getItems().remove(bottomRightComponentsPane);
            anchorPaneTopRight.prefHeightProperty().bind(anchorPaneRight.heightProperty());
            isBottomRightPaneVisible = false;
        } else if (tabPane.equals(tabPaneTopLeft)) {
            /*
            Bottom left tabs move up into top left, otherwise the right side moves to the left
             */
            if (!openTabFileListBottomLeft.isEmpty()) {
                // An empty top-left pane is refilled from bottom-left first.
                while (!tabPaneBottomLeft.getTabs().isEmpty()) {
                    moveCodeArea(tabPaneBottomLeft.getTabs().get(0), openTabFileListBottomLeft.get(0), tabPaneTopLeft, openTabFileListTopLeft);
                }
                splitPaneVerticalLeft.getItems().remove(bottomLeftComponentsPane);
                anchorPaneTopLeft.prefHeightProperty().bind(anchorPaneLeft.heightProperty());
                isBottomLeftPaneVisible = false;
            } else if (!openTabFileListTopRight.isEmpty()) {
                // Otherwise the right column's tabs move left: when the bottom-right pane is
                // shown, its tabs go to a re-shown bottom-left pane, then the top-right tabs go to
                // top-left and the right side is removed; with no files in bottom-left or
                // top-right, the empty top-left pane simply stays.
                if (isBottomRightPaneVisible) {
                    while (!tabPaneBottomRight.getTabs().isEmpty()) {
                        moveCodeArea(tabPaneBottomRight.getTabs().get(0), openTabFileListBottomRight.get(0), tabPaneBottomLeft, openTabFileListBottomLeft);
                    }
                    splitPaneVerticalRight.getItems().remove(bottomRightComponentsPane);
                    isBottomRightPaneVisible = false;
                    splitPaneVerticalLeft.getItems().add(1, bottomLeftComponentsPane);
                    anchorPaneTopLeft.prefHeightProperty().bind(anchorPaneLeft.heightProperty().multiply(0.5));
                    isBottomLeftPaneVisible = true;
                }
                while (!tabPaneTopRight.getTabs().isEmpty()) {
                    moveCodeArea(tabPaneTopRight.getTabs().get(0), openTabFileListTopRight.get(0), tabPaneTopLeft, openTabFileListTopLeft);
                }
                splitPaneVerticalRight.getItems().remove(topRightComponentsPane);
                splitPaneHorizontal.getItems().remove(rightComponentPane);
                // With the right side gone, the left column takes the full width.
                anchorPaneLeft.prefWidthProperty().bind(anchorPaneCodeArea.widthProperty());

                isRightPaneVisible = false;
            }
        } else if (tabPane.equals(tabPaneBottomLeft)) {
            splitPaneVerticalLeft.getItems().remove(bottomLeftComponentsPane);
            anchorPaneTopLeft.prefHeightProperty().bind(anchorPaneLeft.heightProperty());
            isBottomLeftPaneVisible = false;
        }

    }

    /**
     * Open error dialog box and display error message
     *
     * @param errorMessage
     */
    private void openErrorDialog(String errorMessage) {

        // Errors are shown in a separate ErrorDialog built with the current settings.
        ErrorDialog errorDialog = new ErrorDialog(errorMessage, settings);
        errorDialog.open();

    }

}
