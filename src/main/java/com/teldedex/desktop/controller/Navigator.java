/*
 * Runs the main window after login: it builds the left navigation bar, loads the home, wallet,
 * settings and connect views from FXML, and swaps them into the centre of borderPaneNavigator. The
 * constructor only stores collaborators; initialize, run after FXML injection, wires the UI in a
 * fixed order because later views take controllers built earlier. Each token button drives an
 * RxJava chain that checks the shared ProgressManager lock, switches the wallet token on an IO
 * thread, then updates the UI on the JavaFX thread. Banners follow the ZazenState availability
 * observables and the network read from the wallet file.
 */
package com.teldedex.desktop.controller;

import com.jfoenix.controls.JFXAlert;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialogLayout;
import com.selvino.wallet.Wallet;
import com.selvino.wallet.WalletConst;
import com.selvino.wallet.WalletException;
import com.teldedex.desktop.api.zazen.ERC20Service;
import com.teldedex.desktop.cache.CacheToken;
import com.teldedex.desktop.files.walletfile.WalletFile;
import com.teldedex.desktop.gui.LoginMessage;
import com.teldedex.desktop.gui.UserInterfaceUtils;
import com.teldedex.desktop.gui.ZazenState;
import com.teldedex.desktop.settings.Settings;
import com.teldedex.desktop.settings.ThemeSettings;
import com.teldedex.desktop.utils.Constants;

import de.codecentric.centerdevice.MenuToolkit;

import io.reactivex.rxjavafx.observables.JavaFxObservable;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Navigator {
    private static final Logger logger = LogManager.getLogger(Navigator.class);
    /**
     * Lower-cased once so setMenuBar can match the substrings "win" and "mac" whatever the case of
     * the system property.
     */
    private static final String OS = System.getProperty("os.name").toLowerCase();
    /**
     * While this is false, initialize hides tbDevelop and forces its heights to zero so it takes
     * no room in the navigation bar.
     */
    private final boolean IS_DEVELOP_ENABLED = false;

    /**
     * Collapsed and expanded navbar widths in pixels; the left pane adds tokenListWidth on top of
     * whichever is current.
     */
    private static final int NAVBAR_MIN_WIDTH = 33;
    private static final int NAVBAR_MAX_WIDTH = 290;

    /**
     * Current navbar width. The starting 150 is applied by layoutManager before either minimize or
     * maximize runs; after that it holds 33 or 290.
     */
    private int navbarWidth = 150;
    /**
     * Extra left-pane width taken by the token list: 120 while it is shown, 0 while hidden, set
     * only by showHideTokenSelection.
     */
    private int tokenListWidth = 0;
    /**
     * Static so getPrimaryStage can hand it out without an instance; each new Navigator overwrites
     * it.
     */
    private static Stage primaryStage;

    private final Wallet wallet;
    private final WalletFile walletFile;

    /**
     * Mirrors whether vboxTokenSelection is shown; openHomePage and toggleTokenSelectionMenu flip
     * the list by negating this flag.
     */
    private boolean isTokenSelectionMenuVisible;

    @FXML
    private VBox navigationBar;

    @FXML
    private VBox vboxNavigation;

    @FXML
    private VBox vboxNavigator;

    @FXML
    private VBox vboxTokenSelection;

    @FXML
    private AnchorPane anchorPaneTokenSelection;

    @FXML
    private ScrollPane scrollPaneTokenSelection;

    @FXML
    private Label lblVersion;

    @FXML
    private Button buttonNavBarLogout;

    @FXML
    private Label labelHome;

    @FXML
    private Label labelWallet;

    @FXML
    private Label labelToken;

    @FXML
    private Label labelDevelop;

    @FXML
    private Label labelSettings;

    @FXML
    private Label labelLogout;

    @FXML
    private Label labelNavbarToggle;

    @FXML
    private Label labelBtc;

    @FXML
    private Label labelEth;

    @FXML
    private HBox hboxLeftPane;

    @FXML
    private HBox hboxHome;

    @FXML
    private HBox hboxWallet;

    @FXML
    private HBox hboxToken;

    @FXML
    private HBox hboxDevelop;

    @FXML
    private HBox hboxSettings;

    @FXML
    private HBox hboxLogout;

    @FXML
    private HBox hboxNavBarToggle;

    @FXML
    private HBox hboxProgress;

    @FXML
    private ImageView imageViewHome;

    @FXML
    private ImageView imageViewWallet;

    @FXML
    private ImageView imageViewToken;

    @FXML
    private ImageView imageViewDevelop;

    @FXML
    private ImageView imageViewSettings;

    @FXML
    private ImageView imageViewLogout;

    @FXML
    private ImageView imageViewNavbarToggle;

    @FXML
    private ImageView imageViewBtc;

    @FXML
    private ImageView imageViewEth;

    @FXML
    private BorderPane borderPaneNavigator;

    @FXML
    private AnchorPane anchorPaneNavigation;

    @FXML
    private StackPane stackPaneBanner;

    @FXML
    private HBox hboxTestnetBanner;

    @FXML
    private Label labelTestnetBanner;

    @FXML
    private HBox hboxZazenBanner;

    @FXML
    private Label labelZazenBanner;

    @FXML
    private VBox vboxTopPane;

    @FXML
    private ImageView bottomImage;

    /**
     * Starts true to match the expanded layout; toggleNavBarWidth reads it to choose between
     * minimize and maximize.
     */
    private boolean navBarMaximized = true;

    /**
     * Each view pane is loaded once by its initialize method and then only swapped into the centre
     * of borderPaneNavigator; paneIDE is set only by initializeIDE.
     */
    private Pane paneHome;
    private Pane centerPaneWallet;
    private Pane paneIDE;
    private Pane paneSettings;
    private Pane paneConnect;

    private WalletController walletController;
    private IDE ide;
    private final Settings settings;
    private SettingsController settingsController;

    @FXML
    private final MenuBar menuBar;

    /**
     * Created by setMenuItems; the Mac and Windows menus hold null until setMacApplicationMenu or
     * setWindowsApplicationMenu builds them.
     */
    private MenuItem preferences, about, contact;
    private Menu helpMac, fileWin, helpWin;

    private MenuItem quit;
    /**
     * Built in initialize before initializeWallet, because WalletController receives it and every
     * token button consults its lock.
     */
    private ProgressManager progressManager;
    /**
     * Taken from the wallet file and compared case-insensitively with "mainnet" and "testnet" by
     * the banner logic.
     */
    private final String network;

    private HomeController homeController;

    @FXML
    private ToggleButton tbHome, tbWallet, tbToken, tbDevelop, tbSettings, tbConnect, tbLogout, tbEtherium, tbBitcoin;

    @FXML
    private ImageView ivHome, ivWallet, ivToken, ivDevelop, ivSettings, ivConnect, ivLogout, ivBtc, ivEther;

    @FXML
    private Label lblSelectedToken;

    /**
     * Navigation group: selecting one page button deselects the others.
     */
    final ToggleGroup group = new ToggleGroup();
    /**
     * Token group shared by the BTC and ETH buttons and every ERC20 button made in initialize, so
     * at most one token shows as selected.
     */
    final ToggleGroup groupCrypto = new ToggleGroup();
    /**
     * Set true by openHomePage and false by toggleTokenSelectionMenu; selectToken reads it to
     * choose between refreshing the home charts and opening the wallet view.
     */
    private boolean isHomeSelected;

    public Navigator(Stage s, Wallet w, WalletFile f, Settings set, MenuBar mbar) throws IOException {
        primaryStage = s;
        this.wallet = w;
        this.walletFile = f;
        this.menuBar = mbar;
        this.settings = set;
        this.network = walletFile.getNetwork();
        // Copies the network into the global Constants.NETWORK so code outside this class can read
        // it.
        Constants.NETWORK = network;

        // Subscribed before any UI exists; an emission of false from the wallet ends the JVM.
        setAuthenticatedListener();

        logger.info("Network: " + walletFile.getNetwork());

        // Both availability flags start false, so the setTestnetBanner call in initialize shows
        // the offline banner until the ETH flag turns true.
        ZazenState.setIsBtcInstanceAvailable(false);
        ZazenState.setIsEthInstanceAvailable(false);
    }

    @FXML
    private void initialize() throws Exception {
        logger.info("Initializing navigator FXML...");
        lblVersion.setText(Constants.VERSION);
        // Preselects BTC to match the default wallet token set further down.
        tbBitcoin.setSelected(true);

        // Closing the window always goes through logout. The event is consumed in both branches,
        // so the window stays open unless the user confirms; an interrupt exits the JVM.
        primaryStage.setOnCloseRequest(event -> {
            try {
                logout();
                event.consume();
            } catch (InterruptedException e) {
                event.consume();
                logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
                System.exit(0);
            }
        });

        tbDevelop.setToggleGroup(group);
        tbHome.setToggleGroup(group);
        tbSettings.setToggleGroup(group);
        tbConnect.setToggleGroup(group);
        tbToken.setToggleGroup(group);
        tbWallet.setToggleGroup(group);
        tbLogout.setToggleGroup(group);

        tbEtherium.setToggleGroup(groupCrypto);
        tbBitcoin.setToggleGroup(groupCrypto);

        tbHome.setSelected(true);

        // Invisible nodes still take layout space, so the heights are forced to zero as well as
        // hiding the button.
        if (!IS_DEVELOP_ENABLED) {
            tbDevelop.setVisible(false);
            tbDevelop.setMinHeight(0.0);
            tbDevelop.setPrefHeight(0.0);
            tbDevelop.setMaxHeight(0.0);

        }

        // Bindings are set before any view loads so the panes size against the stage from the
        // start.
        layoutManager();

        logger.info("Setting default token to bitcoin...");
        LoginMessage.setLoginStatus("Setting default token to bitcoin...");
        // The wallet token and CacheToken.CURRENT_TOKEN are set together; setTokenAction compares
        // a click against CURRENT_TOKEN to spot a repeat selection.
        wallet.setToken(WalletConst.Token.BTC);
        CacheToken.CURRENT_TOKEN = "BTC";
        lblSelectedToken.setText("Bitcoin");
        bottomImage.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/colored/btc30.png"));

        logger.info("Setting default token to bitcoin...done.");
        LoginMessage.setLoginStatus("Setting default token to bitcoin...done.");

        // Must come before initializeWallet, which passes this manager into WalletController.
        progressManager = new ProgressManager(primaryStage);

        logger.info("Loading wallet...");
        LoginMessage.setLoginStatus("Loading wallet...");
        // Order matters: initializeHome passes walletController, and initializeConnect calls
        // walletController.getConnectController(), so the wallet must load first.
        initializeWallet();
        logger.info("Loading wallet...done");
        LoginMessage.setLoginStatus("Loading wallet...done");

        logger.info("Loading homepage...");
        LoginMessage.setLoginStatus("Loading homepage...");
        initializeHome();
        logger.info("Loading homepage...done");
        LoginMessage.setLoginStatus("Loading homepage...done");

        logger.info("Loading settings...");
        LoginMessage.setLoginStatus("Loading settings...");
        // Also sets the settings pane as the centre, so it is the first view shown until an open
        // method runs. It passes ide as it stands here, and initialize itself never calls
        // initializeIDE.
        initializeSettings();
        logger.info("Loading settings...done");
        LoginMessage.setLoginStatus("Loading settings...done");

        logger.info("Loading wallet link...");
        LoginMessage.setLoginStatus("Loading wallet link...");
        initializeConnect();
        logger.info("Loaded wallet link.");
        LoginMessage.setLoginStatus("Loading wallet link...done");

        // Token names are sorted alphabetically; each gets a toggle button appended to
        // vboxTokenSelection, with the same style as the Ethereum button.
        ArrayList<String> eRC20Tokens = ERC20Service.getTokenList();
        Collections.sort(eRC20Tokens);
        if (eRC20Tokens.size() > 0) {
            for (String token : eRC20Tokens) {
                Image image;
                // If building the icon for a token name throws, the generic light ether icon is
                // used instead.
                try {
                    image = new Image("theming/icons/erc20/" + token + ".png");
                } catch (Exception e) {
                    image = new Image("theming/icons/light/ether30.png");
                }
                ImageView imageView = new ImageView(image);
                imageView.setFitWidth(25);
                imageView.setFitHeight(25);
                ToggleButton tb = new ToggleButton(token, imageView);
                tb.getStyleClass().add("buttons");
                tb.getStyleClass().add("tb-etherium");
                tb.setAlignment(Pos.CENTER_LEFT);
                tb.setPrefWidth(180);
                tb.setPrefHeight(40);
                tb.setPadding(new Insets(0.0, 0.0, 0.0, 10.0));
                tb.setToggleGroup(groupCrypto);
                // Each button gets its own click pipeline, keyed by the token name it was built
                // with.
                setTokenAction(token, tb);
                vboxTokenSelection.getChildren().add(tb);
            }
        }

        // Hidden and unmanaged so the left pane reserves no width for it, matching tokenListWidth
        // of 0.
        vboxTokenSelection.setVisible(false);
        vboxTokenSelection.setManaged(false);
        isTokenSelectionMenuVisible = false;

        // The fixed BTC and ETH buttons are wired to the same pipeline as the ERC20 buttons.
        setTokenAction("BTC", tbBitcoin);
        setTokenAction("ETH", tbEtherium);

        setTestnetBanner();

        colorBackgrounds();
        // The listeners are attached only once the banner nodes exist, because each emission edits
        // them.
        setBtcInstanceObservableListener();
        setEthInstanceObservableListener();

        logger.info("Initializing navigator FXML...done");
    }

    /**
     * Picks one of three banner states. If the ETH instance is unavailable it shows the offline
     * banner whatever the token; on mainnet it hides the banner; on any other network it shows the
     * testnet banner with a label chosen by the current token. Example: network "Testnet", ETH
     * available, token BTC gives a 31-pixel banner with the BTC testnet label.
     */
    public void setTestnetBanner() throws WalletException {
        if (!ZazenState.getIsEthInstanceAvailable()) {
            stackPaneBanner.setPrefHeight(31);
            stackPaneBanner.setVisible(true);
            // Both banner boxes sit in the same StackPane, so toFront decides which one is on top.
            hboxZazenBanner.toFront();
            hboxZazenBanner.setVisible(true);
            hboxTestnetBanner.setVisible(false);
            labelZazenBanner.setText("OFFLINE MODE !  Retrying connection...");
        } else {
            // Any network other than "mainnet", in any case, takes the testnet branch here.
            if (network.equalsIgnoreCase("mainnet")) {
                stackPaneBanner.setPrefHeight(0.0);
                stackPaneBanner.setVisible(false);
            } else {
                stackPaneBanner.setPrefHeight(31);
                stackPaneBanner.setVisible(true);
                hboxTestnetBanner.toFront();
                hboxTestnetBanner.setVisible(true);
                hboxZazenBanner.setVisible(false);
                if (wallet.getToken() == WalletConst.Token.ETH.getId()) {
                    labelTestnetBanner.setText("TESTNET : Sepolia");
                } else {
                    labelTestnetBanner.setText("TESTNET : BCY");
                }
            }
        }
    }

    /**
     * Ignores emissions unless the wallet token is ETH. ERC20 selections leave the wallet on ETH,
     * so this listener also covers them. Every UI change goes through Platform.runLater, so the
     * scene graph is edited on the JavaFX thread whichever thread emits.
     */
    private void setEthInstanceObservableListener() {
        ZazenState.getEthInstanceObservable().subscribe(isInstanceAvailable -> {
            if (wallet.getToken() != WalletConst.Token.ETH.getId()) {
                return;
            }
            if (!isInstanceAvailable) {
                Platform.runLater(() -> {
                    stackPaneBanner.setPrefHeight(31);
                    stackPaneBanner.setVisible(true);
                    hboxZazenBanner.toFront();
                    hboxZazenBanner.setVisible(true);
                    hboxTestnetBanner.setVisible(false);
                    labelZazenBanner.setText("OFFLINE MODE !  Retrying connection...");
                });
            } else {
                // Only a network equal to "testnet" shows the testnet banner here; any other
                // available network hides the banner, while setTestnetBanner shows it for any
                // non-mainnet name.
                if (network.equalsIgnoreCase("testnet")) {
                    Platform.runLater(() -> {
                        stackPaneBanner.setPrefHeight(31);
                        stackPaneBanner.setVisible(true);
                        hboxTestnetBanner.toFront();
                        hboxTestnetBanner.setVisible(true);
                        hboxZazenBanner.setVisible(false);
                        labelTestnetBanner.setText("TESTNET : Sepolia");
                    });
                } else {
                    Platform.runLater(() -> {
                        stackPaneBanner.setPrefHeight(0.0);
                        stackPaneBanner.setVisible(false);
                    });
                }
            }
        });
    }

    /**
     * Same pattern as the ETH listener, but active only while the wallet token is BTC, and it uses
     * the BTC testnet label.
     */
    private void setBtcInstanceObservableListener() {
        ZazenState.getBtcInstanceObservable().subscribe(isInstanceAvailable -> {
            if (wallet.getToken() != WalletConst.Token.BTC.getId()) {
                return;
            }
            if (!isInstanceAvailable) {
                Platform.runLater(() -> {
                    stackPaneBanner.setPrefHeight(31);
                    stackPaneBanner.setVisible(true);
                    hboxZazenBanner.toFront();
                    hboxZazenBanner.setVisible(true);
                    hboxTestnetBanner.setVisible(false);
                    labelZazenBanner.setText("OFFLINE MODE ! Retrying connection...");
                });
            } else {
                if (network.equalsIgnoreCase("testnet")) {
                    Platform.runLater(() -> {
                        stackPaneBanner.setPrefHeight(31);
                        stackPaneBanner.setVisible(true);
                        hboxTestnetBanner.toFront();
                        hboxTestnetBanner.setVisible(true);
                        hboxZazenBanner.setVisible(false);
                        labelTestnetBanner.setText("TESTNET : BCY");
                    });
                } else {
                    Platform.runLater(() -> {
                        stackPaneBanner.setPrefHeight(0.0);
                        stackPaneBanner.setVisible(false);
                    });
                }
            }
        });
    }

    /**
     * Requires initialize to have run, because progressManager is only created there.
     */
    public void setProgressManager() {
        progressManager.setProgressLayout();
        progressManager.loadProgressDialog();
    }

    /**
     * Hands this navigator's wallet to TupManager.setup.
     */
    public void setTupManager() throws IOException, InterruptedException {
        TupManager.setup(wallet);
    }

    /**
     * There is no re-login path: the first false authentication value exits the process.
     */
    public void setAuthenticatedListener() {
        wallet.getAuthenticatedObservable().subscribe(authenticated -> {
            if (!authenticated) {
                System.exit(0);
            }
        });
    }

    public ProgressManager getProgressManager() {
        return progressManager;
    }

    /**
     * Builds the four menu items used by both platform menus; settingsText lets each platform
     * label the settings entry differently. About and Feedback open the settings view first so
     * settingsController's pane is on screen before a section is selected, and Quit goes through
     * logout.
     */
    private void setMenuItems(String settingsText) {
        about = new MenuItem("About Telrivel Wallet");
        about.setOnAction(event -> {
            openSettings();
            settingsController.selectAbout();
        });

        contact = new MenuItem("Feedback");
        contact.setOnAction(event -> {
            openSettings();
            settingsController.selectContact();
        });

        preferences = new MenuItem(settingsText);
        preferences.setOnAction(event -> {
            openSettings();
        });

        quit = new MenuItem("Quit");
        quit.setOnAction(event -> {
            try {
                logout();
                event.consume();
            } catch (InterruptedException e) {
                event.consume();
                logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
                System.exit(0);
            }
        });
    }

    /**
     * Adds the menus built by the matching set…ApplicationMenu method, so that method must run
     * first. On any system whose name contains neither "win" nor "mac", nothing is added.
     */
    public void setMenuBar() {
        if (OS.contains("win")) {
            setWindowsMenuBar();
        } else if (OS.contains("mac")) {
            setMacMenuBar();
        }
    }

    /**
     * Edits the default application menu that MenuToolkit creates: it removes the first item, then
     * inserts About at 0 and Preferences at 1. The list ends one item longer, so index 7 now holds
     * what was at index 6 in the default menu, and that item is rebound to logout.
     */
    public void setMacApplicationMenu() {
        MenuToolkit tk = MenuToolkit.toolkit(Locale.getDefault());
        logger.trace("MAC Menu Locale.getDefault(): " + Locale.getDefault());
        logger.trace("MAC Menu Toolkit: " + tk.toString());
        final Menu defaultApplicationMenu = tk.createDefaultApplicationMenu("Telrivel Wallet");
        tk.setApplicationMenu(defaultApplicationMenu);

        setMenuItems("Preferences...");
        defaultApplicationMenu.getItems().remove(0);
        defaultApplicationMenu.getItems().add(0, about);
        defaultApplicationMenu.getItems().add(1, preferences);
        defaultApplicationMenu.getItems().get(7).setOnAction(event -> {
            try {
                logout();
                event.consume();
            } catch (InterruptedException e) {
                event.consume();
                logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
                System.exit(0);
            }
        });

        helpMac = new Menu("Help");
        helpMac.getItems().addAll(contact);

        // Moves the menu bar into the system menu bar instead of drawing it inside the window.
        menuBar.useSystemMenuBarProperty().set(true);
        borderPaneNavigator.setTop(menuBar);
    }

    /**
     * helpMac is only non-null after setMacApplicationMenu.
     */
    private void setMacMenuBar() {
        menuBar.getMenus().addAll(helpMac);
    }

    /**
     * Builds a File menu with Settings and Quit and a Help menu with About and Feedback;
     * setWindowsMenuBar attaches them.
     */
    public void setWindowsApplicationMenu() {
        fileWin = new Menu("File");
        helpWin = new Menu("Help");

        setMenuItems("Settings");
        fileWin.getItems().addAll(preferences, quit);
        helpWin.getItems().addAll(about, contact);

        borderPaneNavigator.setTop(menuBar);
    }

    public void setWindowsMenuBar() {
        menuBar.getMenus().addAll(fileWin, helpWin);
    }

    /**
     * walletController must already be set, because it is passed into the constructor here and
     * null would be stored instead.
     */
    public void initializeHome() throws Exception {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/Home.fxml"));
        homeController = new HomeController(primaryStage, wallet, navigationBar, walletController, this, settings);
        loader.setController(homeController);
        paneHome = loader.load();
        // Each view's height follows borderPaneNavigator, so swapped-in panes always fill it
        // vertically.
        paneHome.prefHeightProperty().bind(borderPaneNavigator.heightProperty());
    }

    /**
     * The wallet controller gets hboxLeftPane, the menu bar and progressManager, so
     * progressManager must be created first.
     */
    public void initializeWallet() throws Exception {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/Wallet.fxml"));
        walletController =
                new WalletController(primaryStage, hboxLeftPane, menuBar, wallet, walletFile, settings, progressManager);
        loader.setController(walletController);
        centerPaneWallet = loader.load();
        centerPaneWallet.prefHeightProperty().bind(borderPaneNavigator.heightProperty());
    }

    /**
     * Builds the IDE view with the wallet pane and border pane it can draw into; initialize does
     * not call this.
     */
    public void initializeIDE() throws IOException {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/IDE.fxml"));
        ide = new IDE(primaryStage, navigationBar, menuBar, walletController, borderPaneNavigator, centerPaneWallet,
                settings);
        loader.setController(ide);
        paneIDE = loader.load();
        paneIDE.prefHeightProperty().bind(borderPaneNavigator.heightProperty());
    }

    /**
     * Receives this navigator so the settings view can call back into it.
     */
    public void initializeSettings() throws IOException {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/Settings.fxml"));
        settingsController = new SettingsController(primaryStage, this, navigationBar, settings, ide);
        loader.setController(settingsController);
        paneSettings = loader.load();
        paneSettings.prefHeightProperty().bind(borderPaneNavigator.heightProperty());
        borderPaneNavigator.setCenter(paneSettings);
    }

    /**
     * Reuses the connect controller owned by walletController, so the connect view runs through
     * that object rather than one of its own.
     */
    public void initializeConnect() throws IOException {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/Connect.fxml"));
        loader.setController(walletController.getConnectController());
        paneConnect = loader.load();
        paneConnect.prefHeightProperty().bind(borderPaneNavigator.heightProperty());
    }

    /**
     * Binds the view heights to the stage height minus the menu bar margin; with a margin of 30,
     * an 800-pixel stage gives 770. The content width is the stage width minus the left pane: 1200
     * minus 150 gives 1050.
     */
    public void layoutManager() {
        anchorPaneNavigation.prefHeightProperty()
                .bind(primaryStage.heightProperty().subtract(settings.getLayoutSettings().getMenuBarMargin()));
        vboxNavigator.prefHeightProperty().bind(anchorPaneNavigation.heightProperty());
        borderPaneNavigator.prefHeightProperty().bind(vboxNavigator.heightProperty());

        hboxLeftPane.setPrefWidth(navbarWidth);

        anchorPaneNavigation.prefWidthProperty().bind(primaryStage.widthProperty().subtract(hboxLeftPane.widthProperty()));
        vboxNavigator.prefWidthProperty().bind(anchorPaneNavigation.widthProperty());
        borderPaneNavigator.prefWidthProperty().bind(vboxNavigator.widthProperty());

        // The token list scrolls inside a pane as tall as the left pane, with both scrollbars off
        // and the content fitted to its width.
        scrollPaneTokenSelection.prefHeightProperty().bind(hboxLeftPane.heightProperty());
        anchorPaneTokenSelection.minHeightProperty().bind(hboxLeftPane.heightProperty());
        scrollPaneTokenSelection.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPaneTokenSelection.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPaneTokenSelection.setFitToWidth(true);

        // Both banner boxes follow stackPaneBanner's preferred height, so setting it to 0 or 31
        // elsewhere resizes whichever box is shown.
        stackPaneBanner.prefWidthProperty().bind(vboxNavigator.widthProperty());
        hboxTestnetBanner.prefWidthProperty().bind(stackPaneBanner.widthProperty());
        hboxZazenBanner.prefWidthProperty().bind(stackPaneBanner.widthProperty());
        hboxTestnetBanner.prefHeightProperty().bind(stackPaneBanner.prefHeightProperty());
        hboxZazenBanner.prefHeightProperty().bind(stackPaneBanner.prefHeightProperty());
    }

    /**
     * Flips between the two navbar widths using navBarMaximized.
     */
    public void toggleNavBarWidth() {
        if (navBarMaximized) {
            minimizeNavBar();
        } else {
            maximizeNavBar();
        }
    }

    /**
     * Collapses every navbar row to 33 pixels and hides its label at zero width. The left pane
     * keeps any open token list: 33 + 120 gives 153. requireNonNull makes a missing icon resource
     * fail here with a NullPointerException.
     */
    public void minimizeNavBar() {
        navbarWidth = NAVBAR_MIN_WIDTH;

        hboxHome.setPrefWidth(NAVBAR_MIN_WIDTH);
        labelHome.setVisible(false);
        labelHome.setPrefWidth(0.0);

        hboxWallet.setPrefWidth(NAVBAR_MIN_WIDTH);
        labelWallet.setVisible(false);
        labelWallet.setPrefWidth(0.0);

        hboxToken.setPrefWidth(NAVBAR_MIN_WIDTH);
        labelToken.setVisible(false);
        labelToken.setPrefWidth(0.0);

        hboxDevelop.setPrefWidth(NAVBAR_MIN_WIDTH);
        labelDevelop.setVisible(false);
        labelDevelop.setPrefWidth(0.0);

        hboxSettings.setPrefWidth(NAVBAR_MIN_WIDTH);
        labelSettings.setVisible(false);
        labelSettings.setPrefWidth(0.0);

        buttonNavBarLogout.setPrefWidth(NAVBAR_MIN_WIDTH);
        hboxLogout.setPrefWidth(NAVBAR_MIN_WIDTH);
        labelLogout.setVisible(false);
        labelLogout.setPrefWidth(0.0);

        hboxNavBarToggle.setPrefWidth(NAVBAR_MIN_WIDTH);
        labelNavbarToggle.setVisible(false);
        labelNavbarToggle.setPrefWidth(0.0);

        String iconColor = settings.colorSettings.getIconColor();
        String path = "/imgs/icons/" + iconColor + "/icon-maximize_" + iconColor + ".png";
        Image navbarImage = new Image(Objects.requireNonNull(getClass().getResourceAsStream(path)));
        imageViewNavbarToggle.setImage(navbarImage);

        hboxLeftPane.setPrefWidth(NAVBAR_MIN_WIDTH + tokenListWidth);
        navigationBar.setPrefWidth(NAVBAR_MIN_WIDTH);
        vboxNavigation.setPrefWidth(NAVBAR_MIN_WIDTH);

        navBarMaximized = false;

        // Rebinds to hboxLeftPane's width, so a later change to tokenListWidth updates it. For
        // example, 1200 minus (33 + 120) gives 1047.
        anchorPaneNavigation.prefWidthProperty()
                .bind(primaryStage.widthProperty().subtract(hboxLeftPane.widthProperty()));
        borderPaneNavigator.prefWidthProperty().bind(anchorPaneNavigation.widthProperty());
    }

    /**
     * Expands every row to 290 pixels with 70-pixel labels and swaps in the minimize icon. The
     * final showHideTokenSelection(false) closes the token list and resets the left pane to
     * exactly 290.
     */
    public void maximizeNavBar() {
        navbarWidth = NAVBAR_MAX_WIDTH;

        hboxHome.setPrefWidth(NAVBAR_MAX_WIDTH);
        labelHome.setVisible(true);
        labelHome.setPrefWidth(70);

        hboxWallet.setPrefWidth(NAVBAR_MAX_WIDTH);
        labelWallet.setVisible(true);
        labelWallet.setPrefWidth(70);

        hboxToken.setPrefWidth(NAVBAR_MAX_WIDTH);
        labelToken.setVisible(true);
        labelToken.setPrefWidth(70);

        hboxDevelop.setPrefWidth(NAVBAR_MAX_WIDTH);
        labelDevelop.setVisible(true);
        labelDevelop.setPrefWidth(70);

        hboxSettings.setPrefWidth(NAVBAR_MAX_WIDTH);
        labelSettings.setVisible(true);
        labelSettings.setPrefWidth(70);

        buttonNavBarLogout.setPrefWidth(NAVBAR_MAX_WIDTH);
        hboxLogout.setPrefWidth(NAVBAR_MAX_WIDTH);
        labelLogout.setVisible(true);
        labelLogout.setPrefWidth(70);

        hboxNavBarToggle.setPrefWidth(NAVBAR_MAX_WIDTH);
        labelNavbarToggle.setVisible(true);
        labelNavbarToggle.setPrefWidth(70);

        String iconColor = settings.colorSettings.getIconColor();
        String path = "/imgs/icons/" + iconColor + "/icon-minimize_" + iconColor + ".png";
        Image navbarImage = new Image(getClass().getResourceAsStream(path));
        imageViewNavbarToggle.setImage(navbarImage);

        hboxLeftPane.setPrefWidth(NAVBAR_MAX_WIDTH + tokenListWidth);
        navigationBar.setPrefWidth(NAVBAR_MAX_WIDTH);
        vboxNavigation.setPrefWidth(NAVBAR_MAX_WIDTH);

        navBarMaximized = true;
        // Follows the left pane width; with the token list closed, 1200 minus 290 gives 910.
        anchorPaneNavigation.prefWidthProperty()
                .bind(primaryStage.widthProperty().subtract(hboxLeftPane.widthProperty()));
        borderPaneNavigator.prefWidthProperty().bind(anchorPaneNavigation.widthProperty());

        showHideTokenSelection(false);
    }

    /**
     * Swaps the stylesheet by removing the other theme's file and adding the current one, then
     * flips the token list and refreshes the home data. A failure in any refresh is logged, and
     * the page is still shown.
     */
    public void openHomePage() {
        tbHome.setSelected(true);

        String darkThemePath = "/theming/css/dark-theme.css";
        String lightThemePath = "/theming/css/light-theme.css";

        if (ThemeSettings.isLightTheme()) {
            primaryStage.getScene().getStylesheets().remove(Navigator.class.getResource(darkThemePath).toExternalForm());
            primaryStage.getScene().getStylesheets().add(Navigator.class.getResource(lightThemePath).toExternalForm());
        } else {
            primaryStage.getScene().getStylesheets().remove(Navigator.class.getResource(lightThemePath).toExternalForm());
            primaryStage.getScene().getStylesheets().add(Navigator.class.getResource(darkThemePath).toExternalForm());
        }

        // Flips the list rather than closing it: opening home while the list is hidden shows it,
        // and while shown hides it.
        showHideTokenSelection(!isTokenSelectionMenuVisible);

        isHomeSelected = true;
        try {
            homeController.calculateHoldingsValue();
            homeController.setPieChartHoldings();
            homeController.setAreaChart();
            homeController.setTransactionTable();
        } catch (Exception e) {
            logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
        }

        borderPaneNavigator.setCenter(paneHome);
        // Menus are cleared and re-added each time a page opens, so they are not attached twice.
        menuBar.getMenus().clear();
        setMenuBar();
        colorBackgrounds();
    }

    /**
     * Shows the wallet view, refreshes its amount label and closes the token list; selectToken
     * ends here when home is not selected.
     */
    public void openWallet() throws WalletException, IOException {
        tbWallet.setSelected(true);
        borderPaneNavigator.setCenter(centerPaneWallet);
        walletController.setLabelAmount();
        menuBar.getMenus().clear();
        setMenuBar();
        showHideTokenSelection(false);
    }

    public void openIDE() {
    }

    /**
     * setColor runs each time the settings view opens, so it reflects the theme in force at that
     * moment.
     */
    public void openSettings() {
        tbSettings.setSelected(true);
        borderPaneNavigator.setCenter(paneSettings);
        settingsController.setColor();
        menuBar.getMenus().clear();
        setMenuBar();
        showHideTokenSelection(false);
    }

    /**
     * Unlike the other open methods, this leaves the menus and the token list as they are.
     */
    public void openConnect() {
        tbConnect.setSelected(true);
        borderPaneNavigator.setCenter(paneConnect);
    }

    /**
     * Keeps the left pane width, the list's visibility and managed state, and
     * isTokenSelectionMenuVisible in step. Example: with the navbar at 290, showing gives 410 and
     * hiding gives 290.
     */
    private void showHideTokenSelection(boolean showHide) {
        if (showHide) {
            tokenListWidth = 120;
            hboxLeftPane.setPrefWidth(navbarWidth + tokenListWidth);
            vboxTokenSelection.setVisible(true);
            vboxTokenSelection.setManaged(true);
            isTokenSelectionMenuVisible = true;
        } else {
            tokenListWidth = 0;
            hboxLeftPane.setPrefWidth(navbarWidth);
            vboxTokenSelection.setVisible(false);
            vboxTokenSelection.setManaged(false);
            isTokenSelectionMenuVisible = false;
        }
    }

    public void setHomeSelected(boolean flag) {
        isHomeSelected = flag;
    }

    /**
     * Each click passes through gates. If the progress lock is held, a busy message is shown and
     * the click is dropped; if the token equals CURRENT_TOKEN, ignoring case, a completion notice
     * is shown and the click is dropped. Otherwise the task is marked running, the token is
     * switched on an IO thread, and the result is applied on the JavaFX thread.
     */
    public void setTokenAction(String token, ToggleButton toggleButton) {
        JavaFxObservable.actionEventsOf(toggleButton)
                .map(ae -> {
                    boolean isLocked = progressManager.isLocked();
                    if (isLocked) {
                        progressManager.setBusy("Another task in progress. Try again later.");
                    }
                    return isLocked;
                })
                .filter(b -> !b)
                .map(notLocked -> {
                    if (token.equalsIgnoreCase(CacheToken.CURRENT_TOKEN)) {
                        progressManager.setRunning("");
                        progressManager.setComplete("Current wallet token is already  " + token.toUpperCase());
                        progressManager.setClose();
                    }
                    return !token.equalsIgnoreCase(CacheToken.CURRENT_TOKEN);
                })
                .filter(b -> b)
                .map(s -> {
                    progressManager.setRunning("Loading wallet for " + token);
                    // The button is selected before loading so the group shows the pending choice
                    // during the switch.
                    toggleButton.setSelected(true);
                    return s;
                })
                .observeOn(Schedulers.io())
                .map(s -> {
                    try {
                        // Only BTC and ETH exist as wallet tokens. Choosing BTC sets BTC; any
                        // other choice made while on BTC sets ETH. Between ETH and ERC20 names
                        // only the cache changes: from "ETH", clicking "TKN" sets CURRENT_TOKEN to
                        // "TKN" and returns true without calling the wallet.
                        if (token.equalsIgnoreCase("BTC")) {
                            boolean isSet = wallet.setToken(WalletConst.Token.BTC);
                            if (isSet) {
                                CacheToken.CURRENT_TOKEN = token;
                            }
                            return isSet;
                        } else if (CacheToken.CURRENT_TOKEN.equalsIgnoreCase("BTC")) {
                            boolean isSet = wallet.setToken(WalletConst.Token.ETH);
                            if (isSet) {
                                CacheToken.CURRENT_TOKEN = token;
                            }
                            return isSet;
                        } else {
                            CacheToken.CURRENT_TOKEN = token;
                            return true;
                        }
                    } catch (Exception e) {
                        logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
                        return false;
                    }
                })
                .observeOn(JavaFxScheduler.platform())
                .subscribe(b -> {
                    try {
                        if (b) {
                            selectToken(token, toggleButton);
                            progressManager.setComplete(token + " wallet loaded.");
                            progressManager.setClose();
                        } else {
                            progressManager.setError("Set token failed. Try again.");
                            progressManager.setClose();
                        }
                    } catch (Exception e) {
                        progressManager.setError(e.getMessage() + Arrays.toString(e.getStackTrace()));
                        progressManager.setClose();
                    }
                }, error -> {
                    progressManager.setError(error.getMessage() + Arrays.toString(error.getStackTrace()));
                    progressManager.setClose();
                });
    }

    /**
     * Shows the token list, then sets the label, icon and selected button for the token; ERC20
     * names whose icon fails fall back to the ETH image. The banner and wallet views are refreshed
     * next. Both final branches close the list again, through showHideTokenSelection or
     * openWallet.
     */
    public void selectToken(String token, ToggleButton tb)
            throws WalletException, IOException, URISyntaxException {
        showHideTokenSelection(true);
        if (token.equalsIgnoreCase("ETH")) {
            tbEtherium.setSelected(true);
            lblSelectedToken.setText("Ethereum");
            bottomImage.setImage(UserInterfaceUtils.getImageFromPath("imgs/eth.png"));
        } else if (token.equalsIgnoreCase("BTC")) {
            tbBitcoin.setSelected(true);
            bottomImage.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/colored/btc30.png"));
            lblSelectedToken.setText("Bitcoin");
        } else {
            tb.setSelected(true);
            lblSelectedToken.setText(token);
            try {
                bottomImage.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/erc20/" + token + ".png"));
            } catch (Exception e) {
                bottomImage.setImage(UserInterfaceUtils.getImageFromPath("imgs/eth.png"));
            }
        }
        // The banner depends on the wallet token, which has just changed.
        setTestnetBanner();
        // These wallet controller calls run in order: combo box, then clearing, then the accounts
        // table, then the receive view.
        walletController.setComboBox();
        walletController.clearWallet();
        walletController.selectAccountsTable();

        walletController.openReceive();

        // With home active only its chart and table are redrawn and the list is closed; otherwise
        // the wallet view opens.
        if (isHomeSelected) {
            homeController.setAreaChart();
            homeController.setTransactionTable();
            showHideTokenSelection(false);
        } else {
            openWallet();
        }
    }

    /**
     * Flips the token list and clears isHomeSelected, so a token picked from the list then opens
     * the wallet view.
     */
    public void toggleTokenSelectionMenu() throws WalletException {
        showHideTokenSelection(!isTokenSelectionMenuVisible);

        isHomeSelected = false;
        tbToken.setSelected(true);

        int token = wallet.getToken();
        if (token == WalletConst.Token.ETH.getId() || token == WalletConst.Token.BTC.getId()) {
          
        }
    }

    public IDE getIde() {
        return ide;
    }

    public Settings getSettings() {
        return settings;
    }

    public Wallet getWallet() {
        return wallet;
    }

    public AnchorPane getAnchorPaneNavigation() {
        return anchorPaneNavigation;
    }

    /**
     * While the progress lock is held, a blocking information alert explains why the app cannot
     * close. Otherwise a window-modal confirmation opens that clicking outside cannot dismiss, and
     * only Ok calls closeApplication.
     */
    public void logout() throws InterruptedException {
        boolean isLocked = progressManager.isLocked();
        if (isLocked) {
            progressManager.setBusy("Another task in progress. Try again later.");
            Alert closeConfirmation = new Alert(Alert.AlertType.INFORMATION,
                    "Another task in progress. Please wait for it to complete.");
            closeConfirmation.setHeaderText("Task in progress");
            // showAndWait blocks until the alert is closed.
            Optional<ButtonType> closeResponse = closeConfirmation.showAndWait();
            if (ButtonType.OK.equals(closeResponse.get())) {
                closeConfirmation.close();
            }
        } else {
            JFXAlert alert = new JFXAlert((Stage) primaryStage);
            JFXButton cancel = new JFXButton("Cancel");
            JFXButton ok = new JFXButton("Ok");
            alert.initModality(Modality.WINDOW_MODAL);
            alert.setOverlayClose(false);
            JFXDialogLayout layout = new JFXDialogLayout();
            Label label = new Label("Are you sure you want to exit?");
            label.setStyle("-fx-text-fill: white");
            layout.setBody(label);
            layout.setStyle("-fx-background-color: black; -fx-border-color: white; -fx-border-width: 1px");
            layout.setActions(cancel, ok);

            // The buttons always get the dark-theme stylesheet, so the dialog looks the same under
            // either theme.
            cancel.getStylesheets().add("theming/css/dark-theme.css");
            ok.getStylesheets().add("theming/css/dark-theme.css");
            cancel.getStyleClass().addAll("back-button-black-bg", "radius25");
            ok.getStyleClass().addAll("continue-button-blue-bg", "radius25");

            ok.setPrefWidth(140);
            ok.setPrefWidth(140);
            ok.setPrefWidth(140);

            cancel.setPrefWidth(140);
            cancel.setPrefWidth(140);
            cancel.setPrefWidth(140);

            alert.setContent(layout);
            // show does not block, so the handlers below and the token list closing run right
            // away, before the user answers.
            alert.show();

            cancel.setOnAction(event -> {
                alert.close();
            });

            ok.setOnAction(event -> {
                alert.close();
                closeApplication();
            });
            showHideTokenSelection(false);
        }
    }

    /**
     * Logs the wallet controller out and closes the stage when each exists, then ends the JVM in
     * every case.
     */
    public void closeApplication() {
        if (walletController != null) {
            walletController.logout();
        }
        if (primaryStage != null) {
            primaryStage.close();
        }
        System.exit(0);
    }

    /**
     * Swaps the navigation icons to the dark-theme set.
     */
    public void initThemeDark() {
        ivHome.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/dark/home20.png"));
        ivDevelop.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/dark/develop30.png"));
        ivToken.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/dark/token30.png"));
        ivSettings.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/dark/settings30.png"));
        ivWallet.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/dark/wallet30.png"));
        ivLogout.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/dark/logout-dark.png"));
    }

    /**
     * Swaps the navigation icons to the light-theme set.
     */
    public void initThemeLight() {
        ivHome.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/light/home-light.png"));
        ivDevelop.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/light/develop30.png"));
        ivToken.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/light/token-light.png"));
        ivSettings.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/light/settings-light.png"));
        ivWallet.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/light/wallet-light.png"));
        ivLogout.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/light/logout-light.png"));
    }

    /**
     * Loads the same icon paths as initThemeLight.
     */
    public void initThemeLightGeneric() {
        ivHome.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/light/home-light.png"));
        ivDevelop.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/light/develop30.png"));
        ivToken.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/light/token-light.png"));
        ivSettings.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/light/settings-light.png"));
        ivWallet.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/light/wallet-light.png"));
        ivLogout.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/light/logout-light.png"));
    }

    private void colorBackgrounds() {
        if (ThemeSettings.isDarkTheme()) {

        }
        if (ThemeSettings.isLightTheme()) {

        }
    }

    /**
     * Returns the stage from the most recent constructor call, or null if no Navigator has been
     * built.
     */
    public static Stage getPrimaryStage() {
        return primaryStage;
    }
}
