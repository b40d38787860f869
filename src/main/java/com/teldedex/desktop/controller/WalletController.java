/*
 * Runs the main wallet screen for BTC, ETH and ERC-20 token accounts. The constructor points the
 * service clients at mainnet or testnet endpoints, checks which backend instances answer, and
 * loads the BTC and ETH accounts listed in the wallet file before any FXML control exists.
 * initialize() then wires the three accounts tables, starts the background sync threads and builds
 * the receive and transaction panes, so it relies on the collections the constructor filled. The
 * active token lives in two places, wallet.getToken() and the static CacheToken.CURRENT_TOKEN, and
 * most display methods branch on both; when the wallet is on ETH, CURRENT_TOKEN names either ETH
 * or an ERC-20 token. Table selection listeners set selectedAddress, fill the detail labels and
 * build a send controller whose loaded form waits in a static field until showSendDialog shows it,
 * and logout() stops the threads and the fiat subscription before destroying the wallet.
 */
package com.teldedex.desktop.controller;

import com.google.gson.JsonObject;
import com.jfoenix.controls.JFXAlert;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialogLayout;
import com.selvino.wallet.Wallet;
import com.selvino.wallet.WalletConst;
import com.selvino.wallet.WalletException;
import com.selvino.zazen.app.Zazen;
import com.teldedex.desktop.api.telrivel.TelrivelSocketRouter;
import com.teldedex.desktop.api.zazen.BtcService;
import com.teldedex.desktop.api.zazen.ERC20Service;
import com.teldedex.desktop.api.zazen.EthService;
import com.teldedex.desktop.api.zazen.RateService;
import com.teldedex.desktop.artifacts.QRCode;
import com.teldedex.desktop.cache.CacheToken;
import com.teldedex.desktop.files.walletfile.WalletFile;
import com.teldedex.desktop.gui.LoginMessage;
import com.teldedex.desktop.gui.RateUpdate;
import com.teldedex.desktop.gui.UserInterfaceUtils;
import com.teldedex.desktop.gui.ZazenState;
import com.teldedex.desktop.models.BtcAccount;
import com.teldedex.desktop.models.BtcAccounts;
import com.teldedex.desktop.models.BtcTransactions;
import com.teldedex.desktop.models.Erc20Transactions;
import com.teldedex.desktop.models.EthAccount;
import com.teldedex.desktop.models.EthAccounts;
import com.teldedex.desktop.models.EthTransactions;
import com.teldedex.desktop.models.Pedigree;
import com.teldedex.desktop.models.rates.RateFiat;
import com.teldedex.desktop.settings.Settings;
import com.teldedex.desktop.settings.ThemeSettings;
import com.teldedex.desktop.tables.BtcAccountsTable;
import com.teldedex.desktop.tables.BtcAccountsTableElement;
import com.teldedex.desktop.tables.Erc20AccountsTable;
import com.teldedex.desktop.tables.EthAccountsTable;
import com.teldedex.desktop.tables.EthAccountsTableElement;
import com.teldedex.desktop.tables.TableButtonBtc;
import com.teldedex.desktop.tables.TableButtonEth;
import com.teldedex.desktop.tables.TransactionTable;
import com.teldedex.desktop.threads.BtcAcctSync;
import com.teldedex.desktop.threads.BtcTransactionSync;
import com.teldedex.desktop.threads.BtcZazenSync;
import com.teldedex.desktop.threads.Erc20AcctSync;
import com.teldedex.desktop.threads.Erc20TransactionSync;
import com.teldedex.desktop.threads.EthAcctSync;
import com.teldedex.desktop.threads.EthTransactionSync;
import com.teldedex.desktop.threads.EthZazenSync;
import com.teldedex.desktop.threads.RateSync;
import com.teldedex.desktop.tokens.BtcUnitConverter;
import com.teldedex.desktop.tokens.EthUnitConverter;
import com.teldedex.desktop.utils.Constants;
import com.teldedex.desktop.utils.UrlGenerator;
import com.teldedex.desktop.validations.BtcValidation;
import com.teldedex.desktop.validations.EthValidation;
import com.teldedex.desktop.validations.WalletValidation;

import io.reactivex.disposables.Disposable;
import io.reactivex.rxjavafx.observables.JavaFxObservable;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Arrays;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WalletController {
    private static final Logger logger = LogManager.getLogger(WalletController.class);

    @FXML
    private StackPane spTopLeft;

    @FXML
    private Label labelUSD;

    @FXML
    private Label accountDetailsLabel;

    @FXML
    private Label labelTokenAmount;

    @FXML
    private ComboBox<String> comboBoxBTC;

    @FXML
    private ComboBox<String> comboBoxETH;

    @FXML
    private Label labelERC20;

    @FXML
    private StackPane spBottomLeft;

    @FXML
    private Button btnCreateAccount;

    @FXML
    private Button btnShowHidden;

    @FXML
    private Button btnLeftInfo;

    @FXML
    private StackPane spRight;

    @FXML
    private Hyperlink labelAddress;

    @FXML
    private Button btnRightInfo;

    @FXML
    private Label labelBalance;

    @FXML
    private Label labelBalanceUnit;

    @FXML
    private Button btnTransactions;

    @FXML
    private Button btnReceive;

    @FXML
    private Button btnSend;

    @FXML
    private VBox vbLeftTop;

    @FXML
    private SplitPane splLeft;

    @FXML
    private TableColumn<?,?> tbcBalance;

    @FXML
    private TableColumn<EthAccountsTableElement, StackPane> accountRefreshEth;

    @FXML
    private TableColumn<EthAccountsTableElement, StackPane> accountRefreshErc20;

    @FXML
    private TableColumn<BtcAccountsTableElement, StackPane> accountRefreshBtc;

    @FXML
    private ComboBox<String> cbWalletsUSD;

    @FXML
    private ToggleButton tbLeftHelp;

    @FXML
    private ToggleButton tbRightHelp;

    @FXML
    private VBox vbRightDetail;

    @FXML
    private StackPane stackPaneRight;

    @FXML
    private TextArea txUSD;

    @FXML
    private TextArea txWallet;

    @FXML
    private StackPane spTableLeft;

    @FXML
    private StackPane spUSD;

    /**
     * Resource paths chosen by theme in initUI(); refreshIcon supplies the image for the refresh
     * button column of all three accounts tables.
     */
    private String refreshIcon;
    private String hideIcon;
    private String sendIcon;
    private String receiveIcon;

    /**
     * Owner window of the zero-balance alert, which is window-modal on it.
     */
    private final Stage primaryStage;
    private final Wallet wallet;
    /**
     * Source of the network name and of the account ids, names and pedigrees read by
     * loadAccounts().
     */
    private final WalletFile walletFile;
    /**
     * One collection shared by the ETH and ERC-20 tables, their sync threads, the send
     * controllers, Connect and ImportKeyDialog, since ERC-20 balances are held on ETH accounts.
     */
    private final EthAccounts ethAccounts;
    private final BtcAccounts btcAccounts;
    /**
     * Not final because the table wrappers need the injected controls and are built in
     * initialize(), after the constructor has run.
     */
    private EthAccountsTable ethAccountsTable;
    private Erc20AccountsTable erc20AccountsTable;
    private BtcAccountsTable btcAccountsTable;
    private final MenuBar menuBar;
    private final Settings settings;
    private final String os = System.getProperty("os.name").toLowerCase();
    @FXML
    private Pane paneWallet;
    @FXML
    private final HBox navigationTokenBar;
    @FXML
    private VBox vboxWallet;
    @FXML
    private SplitPane splitPaneWallet;
    @FXML
    private AnchorPane anchorPaneAccountsTable;
    @FXML
    private VBox vboxAccountsTable;
    @FXML
    private AnchorPane anchorPaneAccountManagement;
    @FXML
    private VBox vboxAccountManagement;
    @FXML
    private SplitPane splitPaneAccountManagement;
    @FXML
    private AnchorPane anchorPaneAccountControl;
    @FXML
    private StackPane stackPaneAccountControl;
    /**
     * Holds the history pane for the token active at the last initializeTransactionPane() call;
     * openTransaction() loads it when it is still null.
     */
    private Pane paneTransaction;
    @FXML
    private AnchorPane anchorPaneAccountDetails;
    @FXML
    private StackPane stackPaneAccountDetails;
    @FXML
    private Pane paneAccountDetails;
    @FXML
    private StackPane stackPaneAccountsView;
    @FXML
    private TableView<EthAccountsTableElement> tableViewAccountsTableEth;
    @FXML
    private TableView<EthAccountsTableElement> tableViewAccountsTableErc20;
    @FXML
    private TableView<BtcAccountsTableElement> tableViewAccountsTableBtc;
    @FXML
    private TableColumn<BtcAccountsTableElement, String> tableColumnAddressBtc;
    @FXML
    private TableColumn<BtcAccountsTableElement, String> tableColumnNameBtc;
    @FXML
    private TableColumn<BtcAccountsTableElement, String> tableColumnBalanceBtc;
    @FXML
    private TableColumn<BtcAccountsTableElement, String> tableColumnNumTxBtc;
    @FXML
    private TableColumn<BtcAccountsTableElement, String> tableColumnUsdBtc;
    @FXML
    private TableColumn<EthAccountsTableElement, String> tableColumnNameEth;
    @FXML
    private TableColumn<EthAccountsTableElement, String> tableColumnAddressEth;
    @FXML
    private TableColumn<EthAccountsTableElement, String> tableColumnBalanceEth;
    @FXML
    private TableColumn<EthAccountsTableElement, String> tableColumnNonceEth;
    @FXML
    private TableColumn<EthAccountsTableElement, String> tableColumnUsdEth;
    @FXML
    private TableColumn<EthAccountsTableElement, String> tableColumnNameErc20;
    @FXML
    private TableColumn<EthAccountsTableElement, String> tableColumnAddressErc20;
    @FXML
    private TableColumn<EthAccountsTableElement, String> tableColumnBalanceErc20;
    @FXML
    private TableColumn<EthAccountsTableElement, String> tableColumnUsdErc20;
    @FXML
    private Button buttonCreateAccount;
    @FXML
    private Button buttonImportAccount;
    @FXML
    private Button buttonExport;
    @FXML
    private Button buttonCopyAddress;
    /**
     * Loaded on first use by openReceive(); initializeReceive() replaces it, for example from
     * clearWallet().
     */
    Pane paneReceive;
    /**
     * Static so loadEthSend() and loadBtcSend() can hand the last loaded send form to callers
     * without an instance. The ETH and ERC-20 forms share dialogNodeETH, so whichever was loaded
     * last is the one returned.
     */
    private static Node dialogNodeETH;
    private static Node dialogNodeBTC;
    private AccountDetails accountDetails;
    /**
     * Shared task lock and progress display: account creation and both send paths check isLocked()
     * before starting work.
     */
    private final ProgressManager progressManager;

    /**
     * Created and started in initialize(); logout() disables each one that exists and is running,
     * so the null checks there cover a logout before initialize().
     */
    private BtcAcctSync btcAcctSync;
    private EthAcctSync ethAcctSync;
    private Erc20AcctSync erc20AcctSync;
    private RateSync rateSync;
    private BtcZazenSync btcZazenSync;
    private EthZazenSync ethZazenSync;
    private EthTransactionSync ethTransactionSync;
    private Erc20TransactionSync erc20TransactionSync;
    private BtcTransactionSync btcTransactionSync;
    private Zazen zazen;
    /**
     * Network name from the wallet file; initZazen() compares it case-insensitively with "mainnet"
     * and "testnet", and any other value skips the setURL calls for the chain services.
     */
    private final String network;

    /**
     * Transactions of the last selected account, pushed by the selection listeners into the
     * matching history controller.
     */
    BtcTransactions btcTransactions;
    EthTransactions ethTransactions;
    Erc20Transactions erc20Transactions;
    TransactionTable transactionTable;
    /**
     * Both history controllers are recreated by each initializeTransactionPane() call, and the
     * selection listeners always talk to the newest pair.
     */
    BtcTransactionHistoryController btcTransactionHistoryController;
    EthTransactionHistoryController ethTransactionHistoryController;
    /**
     * Controller of the current receive pane; the selection listeners call setReceivePane on it
     * with the chosen address.
     */
    Receive receive;
    /**
     * Address of the last account selected in any of the three tables, empty after clearWallet().
     * The hyperlink handlers read this field when clicked, not when created, so they open the
     * address selected at click time.
     */
    private String selectedAddress = "";
    private final QRCode qrCode;
    private BtcSend btcSend;
    private EthSend ethSend;
    private Erc20Send erc20Send;
    EthSendExternal ethSendExternal;
    /**
     * Carries the open request from showSendDialogEnterprise to the FX thread: initialize()
     * subscribes with observeOn(JavaFxScheduler.platform()), so the EthSendExternal form is loaded
     * and shown on the FX thread whichever thread calls onNext.
     */
    Subject<Boolean> openMultiSigObservable = PublishSubject.create();
    private Connect connect;
    /**
     * Subscription to fiat rate emissions, kept so logout() can dispose of it.
     */
    private Disposable fiatRatesDisposable;
    /**
     * Overlay node added while the left help toggle is selected, kept so the deselect branch can
     * remove that same node.
     */
    private Node leftHelpOverlay;


    /**
     * Order matters here: network must be read before BtcAccounts is built and before initZazen()
     * sets the service URLs, and those URLs are set before loadAccounts() passes each loaded
     * address to syncAddress. Connect is created last, so it receives collections that already
     * hold the loaded accounts.
     */
    public WalletController(Stage s, HBox n, MenuBar mbar,
                            Wallet w, WalletFile f, Settings set, ProgressManager pm) throws Exception {

        primaryStage = s;
        navigationTokenBar = n;
        menuBar = mbar;
        wallet = w;
        walletFile = f;
        qrCode = new QRCode();
        network = walletFile.getNetwork();
        settings = set;
        ethAccounts = new EthAccounts(w, f);
        btcAccounts = new BtcAccounts(w, f, network);
        progressManager = pm;
        // Failures of the version checks are caught inside initZazen(), so an absent backend
        // instance does not abort construction; only the availability flags record it.
        initZazen();
        // Runs after initZazen() has set the ERC-20 endpoint.
        ERC20Service.loadTokens();
        loadAccounts();
        connect = new Connect(ethAccounts, btcAccounts, this, settings);
    }

    public Connect getConnectController(){
        return connect;
    }

    @FXML
    public void initialize() throws IOException, WalletException, InterruptedException {
        // The wallet token and CacheToken.CURRENT_TOKEN are set together, because the display code
        // checks both.
        wallet.setToken(WalletConst.Token.BTC);
        CacheToken.CURRENT_TOKEN = "BTC";
        comboBoxBTC.setItems(Constants.BTC_UNIT_LIST);
        comboBoxETH.setItems(Constants.ETH_UNIT_LIST);
        // Selecting the first units before the unit listeners are attached means this initial
        // selection converts nothing.
        setComboBox();
        setComboBoxETHListener();
        setComboBoxBTCListener();
        setEthAccountsTable();
        setErc20AccountsTable();
        setBtcAccountsTable();
        // Needs setErc20AccountsTable() first, because its ERC-20 branch calls erc20AccountsTable.
        selectAccountsTable();
        // Each sync thread is built with the collection it updates and, for account syncs, the
        // table wrapper it refreshes; each is enabled before start(), and logout() later checks
        // isRunning() and calls disable().
        btcAcctSync = new BtcAcctSync(btcAccounts, btcAccountsTable);
        ethAcctSync = new EthAcctSync(ethAccounts, ethAccountsTable);
        erc20AcctSync = new Erc20AcctSync(ethAccounts, erc20AccountsTable);
        rateSync = new RateSync();
        rateSync.enable();
        rateSync.start();
        btcAcctSync.enable();
        btcAcctSync.start();
        ethAcctSync.enable();
        ethAcctSync.start();
        erc20AcctSync.enable();
        erc20AcctSync.start();
        ethTransactionSync = new EthTransactionSync(ethAccounts);
        erc20TransactionSync = new Erc20TransactionSync(ethAccounts);
        btcTransactionSync = new BtcTransactionSync(btcAccounts);
        ethTransactionSync.enable();
        ethTransactionSync.start();
        erc20TransactionSync.enable();
        erc20TransactionSync.start();
        btcTransactionSync.enable();
        btcTransactionSync.start();
        btcZazenSync = new BtcZazenSync();
        btcZazenSync.enable();
        btcZazenSync.start();
        ethZazenSync = new EthZazenSync();
        ethZazenSync.enable();
        ethZazenSync.start();
        // Selection listeners are attached after the tables are built.
        setBtcAccountsTreeTableListener();
        accountsTableOnClickListener();
        // Loads Receive now, so a selection listener never calls setReceivePane on a null receive.
        openReceive();
        // The wallet is on BTC at this point, so this loads the BTC history pane.
        initializeTransactionPane();
        setButtonCreateAccount();
        // Send stays disabled until a selection listener builds a send controller; the
        // hidden-accounts button is hidden and collapsed to zero width.
        btnSend.setDisable(true);
        btnShowHidden.setVisible(false);
        btnShowHidden.setMaxWidth(0);

        initUI();
        // Only a true value opens anything. The form uses the ethSendExternal controller that
        // showSendDialogEnterprise stored just before calling onNext; a load failure is logged and
        // nothing is shown.
        openMultiSigObservable.observeOn(JavaFxScheduler.platform()).subscribe(shouldOpen -> {
            if (shouldOpen) {
                UserInterfaceUtils.setDialog(new Dialog<>());
                FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/fxml/EthSendExternal.fxml"));
                loader.setController(ethSendExternal);
                try {
                    // Overwrites dialogNodeETH, replacing any ETH or ERC-20 send form a table
                    // selection had loaded.
                    dialogNodeETH = loader.load();
                    UserInterfaceUtils.showAsDialog(loadEthSend(), "Multi Sig contract");
                } catch (IOException e) {
                    logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
                    System.err.println("LOAD FXML ETH " + e.getLocalizedMessage());
                }
            }
        });

        // Attached after initUI() has set the first fiat value, so that initial value triggers no
        // repricing.
        setFiatRateListener();

        // Tooltip for tbLeftHelp
        Tooltip createAccountTooltip = new Tooltip("This is the tooltip for create account");
        tbLeftHelp.setTooltip(createAccountTooltip);


        // Tooltip for tbRightHelp
        Tooltip accountDetailsTooltip = new Tooltip("This is the tooltip for account details");
        tbRightHelp.setTooltip(accountDetailsTooltip);

    }

    /**
     * Each chain service gets Constants.API_BASE_URL plus a network path, for example
     * "mainnet/btc/v1/" for BTC on mainnet, while rates use one path for both networks. Each chain
     * service is then asked for its version: a true status field marks the instance available, any
     * exception marks it unavailable, and a false status leaves its ZazenState flag as it was.
     */
    private void initZazen() throws Exception {
        if (network.equalsIgnoreCase("mainnet")) {
            EthService.setURL(Constants.API_BASE_URL + "mainnet/eth/v2/eth/");
            ERC20Service.setURL(Constants.API_BASE_URL + "mainnet/eth/v2/erc20/");
            BtcService.setURL(Constants.API_BASE_URL + "mainnet/btc/v1/");
        } else if (network.equalsIgnoreCase("testnet")) {
            EthService.setURL(Constants.API_BASE_URL + "testnet/eth/v2/eth/");
            ERC20Service.setURL(Constants.API_BASE_URL + "testnet/eth/v2/erc20/");
            BtcService.setURL(Constants.API_BASE_URL + "testnet/btc/v1/");
        }
        RateService.setURL(Constants.API_BASE_URL + "rates/v1/");

        try {
            JsonObject version = EthService.getVersion();
            if (version.get("status").getAsBoolean()) {
                ZazenState.setIsEthInstanceAvailable(true);
            }
        } catch (Exception e) {
            ZazenState.setIsEthInstanceAvailable(false);
            logger.info("Zazen ETH instance not detected.");
        }

        try {
            JsonObject version = BtcService.getVersion();
            if (version.get("status").getAsBoolean()) {
                ZazenState.setIsBtcInstanceAvailable(true);
            }
        } catch (Exception e) {
            ZazenState.setIsBtcInstanceAvailable(false);
            logger.info("Zazen BTC instance not detected.");
        }
    }

    /**
     * Each fiat rates emission is moved to the FX thread with Platform.runLater, reloads the
     * currency list and rebinds the combo box to CacheToken.selectedFiat; unbinding first means
     * repeated emissions leave one binding instead of stacking another each time. The value
     * listener added below reprices all three tables and labelUSD whenever the currency changes.
     */
    public void setFiatRateListener(){
        fiatRatesDisposable = RateUpdate.getFiatRatesObservable().subscribe(rates -> {
            Platform.runLater( () -> {
                cbWalletsUSD.setItems(Constants.FIAT_LIST);
                cbWalletsUSD.valueProperty().unbindBidirectional(CacheToken.selectedFiat);
                cbWalletsUSD.valueProperty().bindBidirectional(CacheToken.selectedFiat);
            });
        });
        // Balances are held in USD and converted by multiplying with the selected currency's rate,
        // rounded half-up to 2 decimals: a USD balance of 12.345 at rate 0.9 gives 11.1105, shown
        // as 11.11.
        cbWalletsUSD.valueProperty().addListener((obs, oldItem, newItem) -> {
            String fiatRate = RateFiat.getRate(cbWalletsUSD.getValue());
            // A rate equal to RATE_ERROR_VALUE is treated as 0, so every converted value becomes
            // 0.00 rather than the conversion failing on an unparsable rate.
            if (fiatRate.equals(Constants.RATE_ERROR_VALUE)) fiatRate = "0";
            //// ETH Accounts Table - Begin
            tableColumnUsdEth.setText("Balance (" + cbWalletsUSD.getValue() + ")");
            String usdBalanceEth = ethAccounts.getUSDBalance();
            // The "Syncing..." placeholder cannot be parsed as a BigDecimal, so it is passed
            // through unchanged.
            String fiatValueEth = "Syncing...";
            if (!usdBalanceEth.equalsIgnoreCase("Syncing...")) {
                fiatValueEth = new BigDecimal(usdBalanceEth).multiply(new BigDecimal(fiatRate)).setScale(2, RoundingMode.HALF_UP).toPlainString();
            }

            for (EthAccountsTableElement ethAccountsTableElement : tableViewAccountsTableEth.getItems()) {
                // Rows showing "Syncing..." or "0" are skipped. Other rows are recomputed from the
                // account's stored USD balance, not from the value on screen, so switching
                // currencies several times does not compound the conversions.
                if (!ethAccountsTableElement.getUsd().equals("Syncing...") && !ethAccountsTableElement.getUsd().equals("0")) {
                    String convertedValue = new BigDecimal(ethAccounts.getAccount(ethAccountsTableElement.getAcctId()).getUsdBalance()).multiply(new BigDecimal(fiatRate)).setScale(2, RoundingMode.HALF_UP).toPlainString();
                    ethAccountsTableElement.setUSD(convertedValue);
                }
            }
            // Redraws the rows so the values just set on the elements appear.
            tableViewAccountsTableEth.refresh();
            //// Erc20 Accounts Table
            tableColumnUsdErc20.setText("Balance (" + cbWalletsUSD.getValue() + ")");
            String usdBalanceErc20 = ethAccounts.getErc20UsdBalance(CacheToken.CURRENT_TOKEN);
            String fiatValueErc20;
            // The ERC-20 collection reports "Not Available" instead of a number when it has no USD
            // value, and that text is shown as it is.
            if (!usdBalanceErc20.equals("Not Available")) {
                fiatValueErc20 = new BigDecimal(usdBalanceErc20).multiply(new BigDecimal(fiatRate)).setScale(2, RoundingMode.HALF_UP).toPlainString();
            } else {
                fiatValueErc20 = "Not Available";
            }
            for (EthAccountsTableElement erc20AccountsTableElement : tableViewAccountsTableErc20.getItems()) {
                // ERC-20 rows use "NA" as their marker for a missing value, unlike the
                // "Syncing..." of the ETH and BTC tables.
                if (!erc20AccountsTableElement.getUsd().equals("NA") && !erc20AccountsTableElement.getUsd().equals("0")) {
                    String convertedValue = new BigDecimal(ethAccounts.getAccount(erc20AccountsTableElement.getAcctId()).erc20.getUsdBalance(CacheToken.CURRENT_TOKEN)).multiply(new BigDecimal(fiatRate)).setScale(2, RoundingMode.HALF_UP).toPlainString();
                    erc20AccountsTableElement.setUSD(convertedValue);
                }
            }
            tableViewAccountsTableErc20.refresh();
            //// BTC Accounts Table
            tableColumnUsdBtc.setText("Balance (" + cbWalletsUSD.getValue() + ")");
            String usdBalanceBtc = btcAccounts.getUSDBalance();
            String fiatValueBtc = "Syncing...";
            if (!usdBalanceBtc.equalsIgnoreCase("Syncing...")) {
                fiatValueBtc = new BigDecimal(usdBalanceBtc).multiply(new BigDecimal(fiatRate)).setScale(2, RoundingMode.HALF_UP).toPlainString();
            }
            // The fiat values of all three kinds were computed above; this step only picks which
            // one labelUSD shows, by wallet token and, on ETH, by whether CURRENT_TOKEN is ETH or
            // an ERC-20 token.
            try {
                if (wallet.getToken() == WalletConst.Token.BTC.getId()) {
                    labelUSD.setText(fiatValueBtc);
                } else if (wallet.getToken() == WalletConst.Token.ETH.getId()) {
                    if (CacheToken.CURRENT_TOKEN.equalsIgnoreCase("ETH")) {
                        labelUSD.setText(fiatValueEth);
                    } else {
                        labelUSD.setText(fiatValueErc20);
                    }
                }
            } catch (WalletException e) {
                // A WalletException from getToken() only leaves labelUSD unchanged; the table
                // repricing below still runs.
                logger.error("Error in get token in combo box fiat: "+Arrays.toString(e.getStackTrace()));
            }
            for (BtcAccountsTableElement btcAccountsTableElement : tableViewAccountsTableBtc.getItems()) {
                if (!btcAccountsTableElement.getUSD().equals("Syncing...") && !btcAccountsTableElement.getUSD().equals("0")) {
                    String convertedValue = new BigDecimal(btcAccounts.getAccount(btcAccountsTableElement.getAcctId()).getUsdBalance()).multiply(new BigDecimal(fiatRate)).setScale(2, RoundingMode.HALF_UP).toPlainString();
                    btcAccountsTableElement.setUSD(convertedValue);
                }
            }
            tableViewAccountsTableBtc.refresh();
        });
    }

    /**
     * Converts every ETH amount on screen from the previous unit to the new one and truncates it
     * to the precision EthValidation allows for the new unit. The first change arrives with a null
     * old value, which is taken as "wei", the unit setLabelAmount() converts from.
     */
    public void setComboBoxETHListener() {
        comboBoxETH.valueProperty().addListener((obs, oldItem, newItem) -> {
            if (oldItem == null) {
                oldItem = "wei";
            }
            tableColumnBalanceEth.setText("Balance (" + comboBoxETH.getValue() + ")");
            // An empty label has nothing to convert.
            if (!labelTokenAmount.getText().isEmpty()) {
                BigDecimal convertedValue = EthUnitConverter.convertUnit(labelTokenAmount.getText(), oldItem, newItem);
                labelTokenAmount.setText(EthValidation.getTruncatedDecimal(convertedValue, newItem).toPlainString());
            }
            // The unit label is only shown next to a balance that is present; "0" is the same in
            // every unit, so only its unit text changes.
            if (!labelBalance.getText().isEmpty()) {
                labelBalanceUnit.setText(comboBoxETH.getValue());
                if (!labelBalance.getText().equals("0")) {
                    BigDecimal convertedValue = EthUnitConverter.convertUnit(labelBalance.getText(), oldItem, newItem);
                    labelBalance.setText(EthValidation.getTruncatedDecimal(convertedValue, newItem).toPlainString());
                }
            }
            for (EthAccountsTableElement ethAccountsTableElement : tableViewAccountsTableEth.getItems()) {
                // Empty or "0" row balances are left alone; the others are converted in place on
                // the row element, so the next change converts from the unit chosen now.
                if (!ethAccountsTableElement.getBalance().equals("") && !ethAccountsTableElement.getBalance().equals("0")) {
                    BigDecimal convertedValue = EthUnitConverter.convertUnit(ethAccountsTableElement.getBalance(), oldItem, newItem);
                    ethAccountsTableElement.setBalance(EthValidation.getTruncatedDecimal(convertedValue, newItem).toPlainString());
                }
            }

            tableViewAccountsTableEth.refresh();
        });
    }

    /**
     * The same conversion for BTC amounts; a null old value is taken as "sat", the unit
     * setLabelAmount() converts from.
     */
    private void setComboBoxBTCListener() {
        comboBoxBTC.valueProperty().addListener((obs, oldItem, newItem) -> {
            if (oldItem == null) {
                oldItem = "sat";
            }
            tableColumnBalanceBtc.setText("Balance (" + comboBoxBTC.getValue() + ")");
            if (!labelTokenAmount.getText().isEmpty()) {
                BigDecimal convertedValue = BtcUnitConverter.convertUnit(labelTokenAmount.getText(), oldItem, newItem);
                labelTokenAmount.setText(BtcValidation.getTruncatedDecimal(convertedValue, newItem).toPlainString());
            }
            if (!labelBalance.getText().isEmpty()) {
                labelBalanceUnit.setText(comboBoxBTC.getValue());
                if (!labelBalance.getText().equals("0")) {
                    BigDecimal convertedValue = BtcUnitConverter.convertUnit(labelBalance.getText(), oldItem, newItem);
                    labelBalance.setText(BtcValidation.getTruncatedDecimal(convertedValue, newItem).toPlainString());
                }
            }
            for (BtcAccountsTableElement btcAccountsTableElement : tableViewAccountsTableBtc.getItems()) {
                if (!btcAccountsTableElement.getBalance().equals("") && !btcAccountsTableElement.getBalance().equals("0")) {
                    BigDecimal convertedValue = BtcUnitConverter.convertUnit(btcAccountsTableElement.getBalance(), oldItem, newItem);
                    btcAccountsTableElement.setBalance(BtcValidation.getTruncatedDecimal(convertedValue, newItem).toPlainString());
                }
            }
            tableViewAccountsTableBtc.refresh();
        });
    }

    /**
     * Recomputes the header amount and its fiat value for the active token from the account
     * collections. ETH and BTC totals arrive in base units, "wei" and "sat", and are converted
     * into the unit currently chosen in the combo box, which keeps them consistent with the unit
     * listeners. ERC-20 totals are shown as the collection returns them. The fiat value is the USD
     * balance times the selected rate at 2 decimals, or the placeholder text when the collection
     * still reports "Syncing..." or "Not Available".
     */
    public void setLabelAmount() throws WalletException, IOException {
        int token = wallet.getToken();
        String fiatRate = RateFiat.getRate(cbWalletsUSD.getValue());
        // An errored rate becomes 0, giving a fiat value of 0.00 instead of a parse failure.
        if (fiatRate.equals(Constants.RATE_ERROR_VALUE)) fiatRate = "0";
        String fiatValue;
        if (token == WalletConst.Token.ETH.getId()) {
            if (CacheToken.CURRENT_TOKEN.equalsIgnoreCase("ETH")) {
                String usdBalance = ethAccounts.getUSDBalance();
                fiatValue = "Syncing...";
                if (!usdBalance.equalsIgnoreCase("Syncing...")) {
                    fiatValue = new BigDecimal(usdBalance).multiply(new BigDecimal(fiatRate)).setScale(2, RoundingMode.HALF_UP).toPlainString();
                }
                labelUSD.setText(fiatValue);
                BigDecimal convertedValue = EthUnitConverter.convertUnit(ethAccounts.getBalance(), "wei", comboBoxETH.getValue());
                labelTokenAmount.setText(EthValidation.getTruncatedDecimal(convertedValue, comboBoxETH.getValue()).toPlainString());
            } else {
                String balance = ethAccounts.getErc20Balance(CacheToken.CURRENT_TOKEN);
                labelTokenAmount.setText(balance);
                String usdAmount = ethAccounts.getErc20UsdBalance(CacheToken.CURRENT_TOKEN);
                if (!usdAmount.equals("Not Available")) {
                    fiatValue = new BigDecimal(usdAmount).multiply(new BigDecimal(fiatRate)).setScale(2, RoundingMode.HALF_UP).toPlainString();
                    labelUSD.setText(fiatValue);
                }else {
                    labelUSD.setText("Not Available");
                }
            }
        } else if (token == WalletConst.Token.BTC.getId()) {
            String usdBalance = btcAccounts.getUSDBalance();
            fiatValue = "Syncing...";
            if (!usdBalance.equalsIgnoreCase("Syncing...")) {
                fiatValue = new BigDecimal(usdBalance).multiply(new BigDecimal(fiatRate)).setScale(2, RoundingMode.HALF_UP).toPlainString();
            }
            labelUSD.setText(fiatValue);
            BigDecimal convertedValue = BtcUnitConverter.convertUnit(btcAccounts.getBalance(), "sat", comboBoxBTC.getValue());
            labelTokenAmount.setText(BtcValidation.getTruncatedDecimal(convertedValue, comboBoxBTC.getValue()).toPlainString());
        }
    }

    /**
     * Resets the right-hand panel to no selection: clears the address and balance labels,
     * deselects the ETH and BTC tables and rebuilds Receive and the history pane for the current
     * token. The new panes only appear once openReceive() or openTransaction() next swaps them
     * into stackPaneRight, and Send is disabled until a new selection builds a send controller.
     */
    public void clearWallet() throws IOException, WalletException {
        selectedAddress = "";
        labelAddress.setText("");
        labelBalance.setText("");
        labelBalanceUnit.setText("");
        tableViewAccountsTableEth.getSelectionModel().clearSelection();
        tableViewAccountsTableBtc.getSelectionModel().clearSelection();
        initializeReceive();
        initializeTransactionPane();
        btnSend.setDisable(true);
    }
    /**
     * ERC-20 balances are held on the ETH accounts, so their sync goes through EthAccounts.
     */
    public void syncErc20() {
        ethAccounts.syncErc20Accounts();
    }

    /**
     * Loads the receive pane on first use and afterwards reuses paneReceive, replacing whatever
     * stackPaneRight currently shows.
     */
    @FXML
    public void openReceive() throws IOException {
        if (paneReceive == null) {
            initializeReceive();
        }
        stackPaneRight.getChildren().clear();
        stackPaneRight.getChildren().add(paneReceive);
    }


    /**
     * Each call creates a new Receive controller and pane; the receive field then points at this
     * newest controller, so later selections update it.
     */
    public void initializeReceive() throws IOException {
        FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/fxml/Receive.fxml"));
        receive = new Receive(wallet, settings);
        loader.setController(receive);
        paneReceive = loader.load();
    }

    /**
     * Shows the history pane built for the token active when it was last initialized; it is loaded
     * here only if it is still null.
     */
    @FXML
    public void openTransaction() throws  WalletException, IOException {
        if (paneTransaction == null) {
            initializeTransactionPane();
        }
        stackPaneRight.getChildren().clear();
        stackPaneRight.getChildren().add(paneTransaction);
    }

    /**
     * Each key of the wallet file's accounts map is parsed as an int id, for example key "3"
     * becomes account 3; a non-numeric key throws NumberFormatException, which is not caught here.
     * The account's pedigree decides whether the BTC or ETH collection loads it, and any other
     * token is skipped. A non-empty address returned by loadAccount is passed to that token's
     * service syncAddress; an empty one skips that call.
     */
    public void loadAccounts() throws  WalletException, IOException {
        logger.trace("Accounts found in wallet file " + walletFile.getNumAccts());
        LoginMessage.setLoginStatus("Accounts found in wallet file " + walletFile.getNumAccts());
        for (Object id : walletFile.getAccounts().keySet()) {
            int acctId = Integer.parseInt(id.toString());
            Pedigree pedigree = new Pedigree(walletFile.getAcctPedigree(acctId));
            if (pedigree.getTokenId() == WalletConst.Token.BTC) {
                logger.trace("Loading BTC account " + acctId + "...");
                LoginMessage.setLoginStatus("Loading BTC account " + walletFile.getAcctName(acctId) + "...");
                String address = btcAccounts.loadAccount(acctId);
                logger.trace("Done loading BTC account " + acctId + ".");
                LoginMessage.setLoginStatus("Done loading BTC account " + walletFile.getAcctName(acctId) + ".");
                if (!address.isEmpty()) BtcService.syncAddress(address);
            } else if (pedigree.getTokenId() == WalletConst.Token.ETH) {
                logger.trace("Loading ETH account " + acctId + "...");
                LoginMessage.setLoginStatus("Loading ETH account " + walletFile.getAcctName(acctId) + "...");
                String address = ethAccounts.loadAccount(acctId);
                logger.trace("Done loading ETH account " + acctId + ".");
                LoginMessage.setLoginStatus("Done loading ETH account " + walletFile.getAcctName(acctId) + ".");
                if (!address.isEmpty()) EthService.syncAddress(address);
            }
        }
    }

    /**
     * Accepts "eth" or "btc" in any letter case; any other string leaves both the wallet token and
     * CacheToken.CURRENT_TOKEN unchanged.
     */
    public void setWalletToken(String token) throws  WalletException {
        if (token.equalsIgnoreCase("eth")) {
            wallet.setToken(WalletConst.Token.ETH);
            CacheToken.CURRENT_TOKEN = "ETH";
        } else if (token.equalsIgnoreCase("btc")) {
            wallet.setToken(WalletConst.Token.BTC);
            CacheToken.CURRENT_TOKEN = "BTC";
        }
    }

    /**
     * Shows one of the three tables for the active token, brings it above the others in their
     * shared parent, and fills the header labels with the collection values as returned, with no
     * unit or fiat conversion; setLabelAmount() is the method that converts. The ERC-20 branch
     * empties its table and refills it, so the rows match the token named by CURRENT_TOKEN.
     */
    public void selectAccountsTable() throws  WalletException {
        int token = wallet.getToken();
        if (token == WalletConst.Token.ETH.getId()) {
            if (CacheToken.CURRENT_TOKEN.equalsIgnoreCase("ETH")) {
                labelUSD.setText(ethAccounts.getUSDBalance());
                labelTokenAmount.setText(ethAccounts.getBalance());
                tableViewAccountsTableEth.setVisible(true);
                tableViewAccountsTableEth.toFront();
                tableViewAccountsTableBtc.setVisible(false);
                tableViewAccountsTableErc20.setVisible(false);
            } else {
                labelUSD.setText(ethAccounts.getErc20UsdBalance(CacheToken.CURRENT_TOKEN));
                labelTokenAmount.setText(ethAccounts.getErc20Balance(CacheToken.CURRENT_TOKEN));
                tableViewAccountsTableErc20.getItems().clear();
                erc20AccountsTable.setErc20AccountsTable();
                tableViewAccountsTableErc20.setVisible(true);
                tableViewAccountsTableErc20.toFront();
                tableViewAccountsTableBtc.setVisible(false);
                tableViewAccountsTableEth.setVisible(false);
            }
        } else if (token == WalletConst.Token.BTC.getId()) {
            labelUSD.setText(btcAccounts.getUSDBalance());
            labelTokenAmount.setText(btcAccounts.getBalance());
            tableViewAccountsTableBtc.setVisible(true);
            tableViewAccountsTableEth.setVisible(false);
            tableViewAccountsTableErc20.setVisible(false);
            tableViewAccountsTableBtc.toFront();
        }
    }

    /**
     * Wraps the injected ETH table and columns, and gives the wrapper a reference to this
     * controller.
     */
    public void setEthAccountsTable() {
        ethAccountsTable = new EthAccountsTable(
                tableViewAccountsTableEth,
                tableColumnNameEth,
                tableColumnAddressEth,
                tableColumnNonceEth,
                tableColumnBalanceEth,
                tableColumnUsdEth,
                ethAccounts,
                comboBoxETH,
                this
        );
    }

    /**
     * The ERC-20 wrapper shares ethAccounts with the ETH table because tokens are held on ETH
     * accounts.
     */
    public void setErc20AccountsTable() {
        erc20AccountsTable = new Erc20AccountsTable(
                tableViewAccountsTableErc20,
                tableColumnNameErc20,
                tableColumnAddressErc20,
                tableColumnBalanceErc20,
                tableColumnUsdErc20,
                ethAccounts,
                this
        );
    }

    public void setBtcAccountsTable() {
        btcAccountsTable = new BtcAccountsTable(
                tableViewAccountsTableBtc,
                tableColumnNameBtc,
                tableColumnAddressBtc,
                tableColumnNumTxBtc,
                tableColumnBalanceBtc,
                tableColumnUsdBtc,
                btcAccounts,
                comboBoxBTC,
                this
        );
    }

    /**
     * Each listener acts only when the wallet is on ETH (for ERC-20, also when CURRENT_TOKEN is
     * not ETH) and the new selection is non-null, since clearing a selection fires it with null. A
     * selection updates the address link and balance, loads the account's transactions into the
     * history controller, points Receive at the address, enables Send, and builds and preloads a
     * fresh send controller for that account. A WalletException from getToken() is logged and
     * disables Send.
     */
    private void accountsTableOnClickListener() {
        tableViewAccountsTableEth.getSelectionModel().selectedItemProperty().addListener((obs, oldSelection, newSelection) -> {
            try {
                if (wallet.getToken() == WalletConst.Token.ETH.getId() && newSelection != null) {
                    EthAccountsTableElement selectedEthAccount = tableViewAccountsTableEth.getSelectionModel().getSelectedItem();
                    selectedAddress = selectedEthAccount.getAddress();
                    labelAddress.setText(selectedAddress);
                    labelAddress.setOnAction(e -> {
                        UrlGenerator.openLinkInBrowser(
                                UrlGenerator.generateUrlAddr(
                                        walletFile.getNetwork().equalsIgnoreCase("testnet"),
                                        "ETH",
                                        selectedAddress
                                )
                        );
                    });

                    labelBalance.setText(selectedEthAccount.getBalance());
                    labelBalanceUnit.setText(comboBoxETH.getValue());
                    // The history controller was created by the latest initializeTransactionPane()
                    // call, so it must have run before any selection.
                    ethTransactions = ethAccounts.getAccount(selectedEthAccount.getAcctId()).getEthTransactions();
                    ethTransactionHistoryController.setEthTransactionTable(ethTransactions);
                    receive.setReceivePane(selectedAddress);
                    btnSend.setDisable(false);
                    // A fresh send controller per selection binds the form to this row;
                    // initEthSend loads it into dialogNodeETH right away.
                    ethSend = new EthSend(ethAccounts, wallet, walletFile, selectedEthAccount, tableViewAccountsTableEth, comboBoxETH, progressManager);
                    initEthSend(ethSend);
                }
            } catch (WalletException e) {
                logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
                btnSend.setDisable(true);
            }
        });
        tableViewAccountsTableErc20.getSelectionModel().selectedItemProperty().addListener((obs, oldSelection, newSelection) -> {
            try {
                if (wallet.getToken() == WalletConst.Token.ETH.getId() && !CacheToken.CURRENT_TOKEN.equalsIgnoreCase("ETH") && newSelection != null) {
                    EthAccountsTableElement selectedErc20Account = tableViewAccountsTableErc20.getSelectionModel().getSelectedItem();
                    selectedAddress = selectedErc20Account.getAddress();
                    labelAddress.setText(selectedAddress);
                    // ERC-20 accounts are ETH addresses, so the link is generated with "ETH".
                    labelAddress.setOnAction(e -> {
                        UrlGenerator.openLinkInBrowser(
                                UrlGenerator.generateUrlAddr(
                                        walletFile.getNetwork().equalsIgnoreCase("testnet"),
                                        "ETH",
                                        selectedAddress
                                )
                        );
                    });
                    labelBalance.setText(selectedErc20Account.getBalance());
                    // Tokens have no unit combo, so the token name shown in labelERC20 is used as
                    // the unit.
                    labelBalanceUnit.setText(labelERC20.getText());
                    erc20Transactions = ethAccounts.getAccount(selectedErc20Account.getAcctId()).erc20.getErc20Transactions();
                    // The history table is filtered by the token named in CURRENT_TOKEN.
                    ethTransactionHistoryController.setErc20TransactionTable(erc20Transactions, CacheToken.CURRENT_TOKEN);
                    receive.setReceivePane(selectedAddress);
                    btnSend.setDisable(false);
                    erc20Send = new Erc20Send(ethAccounts, wallet, walletFile, selectedErc20Account, tableViewAccountsTableErc20, comboBoxETH, progressManager);
                    initErc20Send(erc20Send);
                }
            } catch (WalletException e) {
                logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
                btnSend.setDisable(true);
            }
        });

    }

    /**
     * Selects the first row whose address matches exactly, using case-sensitive String.equals,
     * which fires the selection listener above; with no match the selection stays as it was.
     */
    public void selectEthAccountTableItem(String address) {
        for (EthAccountsTableElement ethAccountsTableElement : tableViewAccountsTableEth.getItems()) {
            if (ethAccountsTableElement.getAddress().equals(address)) {
                tableViewAccountsTableEth.getSelectionModel().select(ethAccountsTableElement);
                break;
            }
        }
    }

    /**
     * Same lookup for the BTC table; a match fires setBtcAccountsTreeTableListener's listener.
     */
    public void selectBtcAccountTableItem(String address) {
        for (BtcAccountsTableElement btcAccountsTableElement : tableViewAccountsTableBtc.getItems()) {
            if (btcAccountsTableElement.getAddress().equals(address)) {
                tableViewAccountsTableBtc.getSelectionModel().select(btcAccountsTableElement);
                break;
            }
        }
    }

    /**
     * Acts on any non-null selection whatever the wallet token: fills the address link and
     * balance, points Receive at the address, enables Send, builds and preloads a BtcSend for the
     * row, then loads that account's transactions into the BTC history controller.
     */
    private void setBtcAccountsTreeTableListener() {
        tableViewAccountsTableBtc.getSelectionModel().selectedItemProperty().addListener((obs, oldSelection, newSelection) -> {
            if (newSelection != null) {
                selectedAddress = newSelection.getAddress();
                labelAddress.setText(selectedAddress);
                labelAddress.setOnAction(e -> {
                    UrlGenerator.openLinkInBrowser(
                            UrlGenerator.generateUrlAddr(
                                    walletFile.getNetwork().equalsIgnoreCase("testnet"),
                                    "BTC",
                                    selectedAddress
                            )
                    );
                });
                labelBalance.setText(newSelection.getBalance());
                labelBalanceUnit.setText(comboBoxBTC.getValue());
                receive.setReceivePane(selectedAddress);
                btnSend.setDisable(false);
                btcSend = new BtcSend(btcAccounts, wallet, walletFile, newSelection, tableViewAccountsTableBtc, comboBoxBTC, progressManager);
                initBtcSend(btcSend);
                // Show the selected account's transactions
                btcTransactions = btcAccounts.getAccount(newSelection.getAcctId()).getBtcTransactions();
                btcTransactionHistoryController.setBtcTransactionTable(btcTransactions);
            }
        });
    }

    /**
     * The lock check runs on the thread that emits the button's action events, the FX thread; when
     * locked a busy message is shown and the filter drops the click. An accepted click marks
     * progress as running on the FX thread, then createAccount() runs on the io scheduler so
     * wallet work does not block the UI, and the result returns to the FX thread to report success
     * or failure and close the progress display.
     */
    public void setButtonCreateAccount() {
        JavaFxObservable.actionEventsOf(buttonCreateAccount)
                .map(ae -> {
                    boolean isLocked = progressManager.isLocked();
                    if (isLocked) {
                        progressManager.setBusy("Another task in progress. Try again later.");
                    }
                    return isLocked;
                })
                .observeOn(JavaFxScheduler.platform()).filter(b -> !b)
                .map(s -> {
                    progressManager.setRunning("Creating new account");
                    return s;
                })
                .observeOn(Schedulers.io())
                .map(s -> {
                    try {
                        // Any exception from createAccount() is logged and becomes false, so it is
                        // reported as a failed creation instead of ending the stream through the
                        // error callback.
                        return createAccount();
                    } catch (Exception e) {
                        logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
                        return false;
                    }
                })
                .observeOn(JavaFxScheduler.platform())
                .subscribe((b) -> {
                    if (b) {
                        progressManager.setComplete("Account created.");
                        progressManager.setClose();
                    } else {
                        progressManager.setError("Account creation failed. Try again.");
                        progressManager.setClose();
                    }
                }, error -> {
                    progressManager.setError(error.getMessage() + Arrays.toString(error.getStackTrace()));
                    progressManager.setClose();
                });

    }

    /**
     * Builds the AccountDetails controller with the detail and control panes, both collections,
     * both table wrappers and tables, and loads AccountDetails.fxml with it.
     */
    public void initializeAccountDetails() throws IOException {
        FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/fxml/AccountDetails.fxml"));
        accountDetails = new AccountDetails(stackPaneAccountDetails, stackPaneAccountControl, ethAccounts, btcAccounts,
                wallet, walletFile, ethAccountsTable, btcAccountsTable, tableViewAccountsTableEth, tableViewAccountsTableBtc,
                settings, progressManager);
        loader.setController(accountDetails);
        loader.load();
    }

    /**
     * Both history controllers are recreated on every call so the selection listeners always have
     * one, but only the pane for the active token is loaded; the other controller stays unbound to
     * any FXML. With a token other than ETH or BTC, paneTransaction keeps its previous value.
     */
    public void initializeTransactionPane() throws IOException, WalletException {
        FXMLLoader loaderEth = new FXMLLoader(this.getClass().getResource("/fxml/EthTransactionHistory.fxml"));
        FXMLLoader loaderBtc = new FXMLLoader(this.getClass().getResource("/fxml/BtcTransactionHistory.fxml"));
        ethTransactionHistoryController = new EthTransactionHistoryController(comboBoxETH, settings);
        btcTransactionHistoryController = new BtcTransactionHistoryController(comboBoxBTC, settings);
        int token = wallet.getToken();
        if (token == WalletConst.Token.ETH.getId()) {
            loaderEth.setController(ethTransactionHistoryController);
            paneTransaction = loaderEth.load();
        } else if (token == WalletConst.Token.BTC.getId()) {
            loaderBtc.setController(btcTransactionHistoryController);
            paneTransaction = loaderBtc.load();
        }
    }

    /**
     * Chooses the account kind by wallet token; any other token returns false, which
     * setButtonCreateAccount reports as a failed creation. Runs on the io scheduler when called
     * from the create button.
     */
    public boolean createAccount() throws IOException, WalletException {
        int token = wallet.getToken();
        boolean isAccCreated = false;
        if (token == WalletConst.Token.ETH.getId()) {
           isAccCreated = createEthAccount();
        } else if (token == WalletConst.Token.BTC.getId()) {
           isAccCreated = createBtcAccount();
        }
        return isAccCreated;
    }

    /**
     * The default name is "Account N" with N the current account count; while validateEthAccName
     * rejects it, N+1, N+2 and so on are tried. With 3 accounts and "Account 3" rejected, "Account
     * 4" is tried next. The count limit is checked against count+1 after naming, and on the limit
     * an error dialog opens and false is returned.
     */
    private boolean createEthAccount() throws IOException, WalletException {
        boolean isAccCreated = false;
        String accName = "Account " + ethAccounts.getNumAccts();
        int acctNameSuffix = 1;
        while (!WalletValidation.validateEthAccName(accName, ethAccounts)) {
            accName = "Account " + (ethAccounts.getNumAccts() + acctNameSuffix);
            acctNameSuffix++;
        }
        if (!WalletValidation.validateNumAccounts((ethAccounts.getNumAccts() + 1))) {
            openErrorDialog("Maximum accounts limit reached. Account cannot be created.");
        } else {
            EthAccount ethAccount = ethAccounts.generateAccount(accName);
            ethAccountsTable.addAccount(ethAccount);
            // The new ETH account is also added to the ERC-20 table, since token balances are held
            // on ETH accounts.
            erc20AccountsTable.addAccount(ethAccount);
            isAccCreated = true;
        }
        return isAccCreated;
    }

    /**
     * Same naming and limit rules as createEthAccount, using the BTC collection and only the BTC
     * table.
     */
    private boolean createBtcAccount() throws IOException, WalletException {
        boolean isAccCreated = false;
        String accName = "Account " + btcAccounts.getNumAccts();
        int i = 1;
        while (!WalletValidation.validateBtcAccName(accName, btcAccounts)) {
            accName = "Account " + (btcAccounts.getNumAccts() + i);
            i++;
        }
        if (!WalletValidation.validateNumAccounts((btcAccounts.getNumAccts() + 1))) {
            openErrorDialog("Maximum accounts limit reached. Account cannot be created.");
        } else {
            BtcAccount account = btcAccounts.generateAccount(accName);
            btcAccountsTable.addAccount(account);
            isAccCreated = true;
        }
        return isAccCreated;
    }

    /**
     * The limit is checked against the ETH account count, and ImportKeyDialog receives the ETH
     * collection and the ETH table. showAndWait() blocks until the import window closes.
     */
    public void openImportAccountDialog() throws IOException {
        if (!WalletValidation.validateNumAccounts((ethAccounts.getNumAccts() + 1))) {
            openErrorDialog("Maximum accounts limit reached. Account cannot be imported.");
        } else {
            Stage dialog = new Stage();
            FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/fxml/ImportKeyDialog.fxml"));
            ImportKeyDialog importKeyDialog = new ImportKeyDialog(dialog, ethAccounts, wallet, ethAccountsTable, settings);
            loader.setController(importKeyDialog);
            AnchorPane root = loader.load();
            Scene scene = new Scene(root);
            dialog.setScene(scene);
            dialog.showAndWait();
        }
    }

    /**
     * Returns the focused row position in the ETH table, -1 when no row is focused; it is a row
     * position in the table, not read from the row's account id.
     */
    public int getAccountsTableSelection() {
        int acctId = tableViewAccountsTableEth.getSelectionModel().getFocusedIndex();
        return acctId;
    }
    /**
     * Copies the text after the last "/" of the address link, so a text like "a/b/c" copies "c"
     * and a bare address is copied whole; an empty label copies an empty string, since splitting
     * "" gives one empty part.
     */
    @FXML
    public void copyAddress() {
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        String[] parts = labelAddress.getText().split("/");
        content.putString(parts[parts.length-1]);
        clipboard.setContent(content);
    }

    public void setAccountsTableSelection(int index) {
        tableViewAccountsTableEth.getSelectionModel().select(index);
    }

    public TableView<EthAccountsTableElement> getAccountsTable() {
        return tableViewAccountsTableEth;
    }

    /**
     * Returns the raw TableView type.
     */
    public TableView getBtcAccountsTreeTable() {
        return tableViewAccountsTableBtc;
    }

    public BtcAccounts getBtcAccounts() {
        return btcAccounts;
    }

    public EthAccounts getEthAccounts() { return ethAccounts; }

    /**
     * Builds a new ErrorDialog for each message and opens it.
     */
    private void openErrorDialog(String errorMessage) {
        ErrorDialog errorDialog = new ErrorDialog(errorMessage, settings);
        errorDialog.open();
    }

    /**
     * Disables only the sync threads that exist and are running, so a call before initialize()
     * skips the null fields. The fiat rate subscription is disposed so later emissions no longer
     * reach the combo box, and the wallet is destroyed last, after each running sync thread has
     * been disabled.
     */
    public void logout() {
        if (btcAcctSync != null && btcAcctSync.isRunning()) btcAcctSync.disable();
        if (ethAcctSync != null && ethAcctSync.isRunning()) ethAcctSync.disable();
        if (erc20AcctSync != null && erc20AcctSync.isRunning()) erc20AcctSync.disable();
        if (rateSync != null && rateSync.isRunning()) rateSync.disable();
        if (btcTransactionSync != null && btcTransactionSync.isRunning()) btcTransactionSync.disable();
        if (btcZazenSync != null && btcZazenSync.isRunning()) btcZazenSync.disable();
        if (ethTransactionSync != null && ethTransactionSync.isRunning()) ethTransactionSync.disable();
        if (erc20TransactionSync != null && erc20TransactionSync.isRunning()) erc20TransactionSync.disable();
        if (ethZazenSync != null && ethZazenSync.isRunning()) ethZazenSync.disable();
        if (fiatRatesDisposable != null) fiatRatesDisposable.dispose();
        wallet.destroy();
    }

    /**
     * Shows the unit combo box for ETH or BTC, or, for an ERC-20 token, a label naming the token
     * in place of a unit choice. Both combo boxes are reset to their first unit on every call; if
     * either held another unit, its listener fires and converts the displayed amounts back to that
     * first unit.
     */
    public void setComboBox() throws  WalletException {
        int token = wallet.getToken();
        if (token == WalletConst.Token.ETH.getId()) {
            if (CacheToken.CURRENT_TOKEN.equalsIgnoreCase("ETH")) {
                comboBoxETH.setVisible(true);
                comboBoxBTC.setVisible(false);
                labelERC20.setVisible(false);
            } else {
                labelERC20.setText(CacheToken.CURRENT_TOKEN);
                labelERC20.setVisible(true);
                comboBoxETH.setVisible(false);
                comboBoxBTC.setVisible(false);
            }

        } else if (token == WalletConst.Token.BTC.getId()) {
            comboBoxBTC.setVisible(true);
            comboBoxETH.setVisible(false);
            labelERC20.setVisible(false);
        }
        comboBoxBTC.getSelectionModel().selectFirst();
        comboBoxETH.getSelectionModel().selectFirst();
    }

    /**
     * cbWalletsUSD starts with "USD" as its only item and its value set to the first FIAT_LIST
     * entry; the full currency list arrives with the first fiat rates emission in
     * setFiatRateListener().
     */
    private void initUI() {
        cbWalletsUSD.setItems(FXCollections.observableArrayList("USD"));
        cbWalletsUSD.getSelectionModel().selectFirst();
        cbWalletsUSD.setValue(Constants.FIAT_LIST.get(0));
        if (ThemeSettings.isLightTheme()) {
            receiveIcon = "theming/icons/light/receive.png";
            hideIcon = "theming/icons/light/hide.png";
            refreshIcon = "theming/new_icons/refresh-dark.png";
            sendIcon = "theming/icons/light/send.png";
        } else if (ThemeSettings.isDarkTheme()) {
            receiveIcon = "theming/icons/light/receive.png";
            hideIcon = "theming/icons/light/hide.png";
            refreshIcon = "theming/new_icons/refresh-dark.png";
            sendIcon = "theming/icons/light/send.png";
        }

        // Each refresh cell calls the service sync for its row's address and returns the row
        // element unchanged; ERC-20 rows use the account sync of the ERC-20 service.
        accountRefreshEth.setCellFactory(TableButtonEth.forTableColumn(refreshIcon, "Refresh", p -> {
            EthService.syncAddress(p.getAddress());
            return p;
        }));
        accountRefreshErc20.setCellFactory(TableButtonEth.forTableColumn(refreshIcon, "Refresh", p -> {
            ERC20Service.syncAccount(p.getAddress());
            return p;
        }));
        accountRefreshBtc.setCellFactory(TableButtonBtc.forTableColumn(refreshIcon, "Refresh", p -> {
            BtcService.syncAddress(p.getAddress());
            return p;
        }));
    }

    /**
     * Selecting the toggle hides the left action buttons and lays an empty overlay over the table
     * area. Deselecting restores the buttons, removes the overlay recorded in leftHelpOverlay and
     * brings the ETH table to the front.
     */
    @FXML
    private void showLeftHelpInfo() {
        Node n = new AnchorPane();
        if(tbLeftHelp.isSelected()) {
            btnCreateAccount.setVisible(false);
            btnShowHidden.setVisible(false);
            spTableLeft.getChildren().add(n);
            leftHelpOverlay = n;
            n.toFront();
        } else {
            btnCreateAccount.setVisible(true);
            btnShowHidden.setVisible(true);
            spTableLeft.getChildren().remove(leftHelpOverlay);
            leftHelpOverlay = null;
            tableViewAccountsTableEth.toFront();
        }
    }

    /**
     * Returns the ETH or ERC-20 send form loaded last, or null before any has loaded.
     */
    public static Node loadEthSend() {
        return dialogNodeETH;
    }

    /**
     * Loads EthSend.fxml with the given controller into dialogNodeETH; a load failure is logged,
     * and the previous node stays in place because the assignment never happens.
     */
    private void initEthSend(EthSend ethSend) {
        UserInterfaceUtils.setDialog(new Dialog<>());
        FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/fxml/EthSend.fxml"));
        loader.setController( ethSend );
        try{
            dialogNodeETH = loader.load();
        } catch (IOException e) {
            logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
            System.err.println("LOAD FXML ETH " + e.getLocalizedMessage());
        }
    }

    /**
     * Loads the ERC-20 form into dialogNodeETH, the field the ETH form also uses, which is why
     * showSendDialog shows loadEthSend() for tokens too.
     */
    private void initErc20Send(Erc20Send erc20Send) {
        UserInterfaceUtils.setDialog(new Dialog<>());
        FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/fxml/Erc20Send.fxml"));
        loader.setController(erc20Send);
        try{
            dialogNodeETH = loader.load();
        } catch (IOException e) {
            logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
            System.err.println("LOAD FXML ETH " + e.getLocalizedMessage());
        }
    }


    /**
     * Returns the BTC send form loaded last, or null before any has loaded.
     */
    public static Node loadBtcSend() { return dialogNodeBTC; }

    /**
     * Loads BtcSend.fxml into dialogNodeBTC; on a load failure it logs and keeps the previous
     * node.
     */
    public void initBtcSend(BtcSend btcSend) {
        UserInterfaceUtils.setDialog(new Dialog<>());
        FXMLLoader loader = new FXMLLoader(AccountDetails.class.getResource("/fxml/BtcSend.fxml"));
        loader.setController( btcSend);
        try {
            dialogNodeBTC = loader.load();
        } catch (IOException e) {
            logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
            System.err.println("LOAD FXML BTC " + e.getLocalizedMessage());
        }
    }

    /**
     * Same locking as showSendDialog, but every outcome, including success, goes back through
     * TelrivelSocketRouter instead of a dialog. The balance and gas values are integer strings in
     * wei.
     */
    public void showSendDialogEnterprise(int acctId, String to, String gasPrice, String gasLimit, String data) throws Exception {
        // The balance must be at least gasLimit times gasPrice, and an equal balance passes:
        // gasLimit 21000 at gasPrice 20000000000 needs 420000000000000 wei. Non-numeric strings
        // throw NumberFormatException, which the catch below reports as a read error. On success
        // the controller is stored in ethSendExternal before onNext, because the FX-thread
        // subscriber reads that field.
        boolean isLocked = progressManager.isLocked();
        // Run only if no other task is running
        if (isLocked) {
            TelrivelSocketRouter.errorFromSendPane("Another task in progress in the wallet. Please make sure no other task is running before creating the contract.");
            progressManager.setBusy("Another task in progress. Try again later.");
        } else {
            int token = wallet.getToken();
            // A failed resetTransaction() stops the send before any balance check.
            if (wallet.resetTransaction()) {
                if (token == WalletConst.Token.ETH.getId()) {
                    try {
                        if (ethAccounts.getAccount(acctId).getBalance().equals("0")) {
                            TelrivelSocketRouter.errorFromSendPane("The account has 0 balance. Please fund the account in order to send a transaction.");
                        } else if (new BigInteger(ethAccounts.getAccount(acctId).getBalance()).compareTo(new BigInteger(gasLimit).multiply(new BigInteger(gasPrice))) < 0) {
                            TelrivelSocketRouter.errorFromSendPane("Account does not have sufficient balance. Please fund the account or lower the fees.");
                        } else {
                            ethSendExternal = new EthSendExternal(ethAccounts, wallet, acctId, to, gasPrice, gasLimit, data, progressManager);
                            openMultiSigObservable.onNext(true);
                            TelrivelSocketRouter.errorFromSendPane("Send initiated. Please open the Telrivel app to complete sending the contract.");
                        }
                    } catch (Exception e) {
                        TelrivelSocketRouter.errorFromSendPane("Error reading transaction. Please retry the transaction.");
                        logger.trace("Error reading transaction. Please retry the transaction. " + acctId + ": " + ethAccounts.getAccount(acctId).getBalance());
                        logger.trace("Gas limit: " + gasLimit + ", Gas Price: " + gasPrice);
                        logger.trace(Arrays.toString(e.getStackTrace()));
                    }
                } else {
                    TelrivelSocketRouter.errorFromSendPane("Wallet is loaded for another token. Please select ETH as token in your Telrivel app.");
                }
            } else {
                TelrivelSocketRouter.errorFromSendPane("Error starting transaction. Please re-open the application and try again.");
            }
        }
    }

    /**
     * Handler for Send. After the lock check and resetTransaction(), it checks the selected
     * account's balance string against "0" and otherwise reloads that token's send form and shows
     * it; the ERC-20 path also needs ETH to pay fees. It uses the send controllers built by the
     * selection listeners, and btnSend stays disabled until a selection has built one.
     */
    @FXML
    private void showSendDialog() throws WalletException {
        boolean isLocked = progressManager.isLocked();
        // Run only if no other task is running
        if (isLocked) {
            progressManager.setBusy("Another task in progress. Try again later.");
        } else {
            int token = wallet.getToken();
            if (wallet.resetTransaction()) {
                if (token == WalletConst.Token.ETH.getId()) {
                    if (CacheToken.CURRENT_TOKEN.equalsIgnoreCase("ETH")) {
                        if (ethSend.getSendAddrBal().equals("0")) {
                            showZeroBalanceAlert("The account has 0 balance. Please fund the account in order to send a transaction.");
                        } else {
                            // Reloading here makes dialogNodeETH hold this account's form even if
                            // another ETH or ERC-20 form was loaded after the selection.
                            initEthSend(ethSend);
                            UserInterfaceUtils.showAsDialog(loadEthSend(), "ETH Send Basic");
                        }
                    } else {
                        if (erc20Send.getSendAddrBalToken().equals("0")) {
                            showZeroBalanceAlert("The account has 0 balance. Please fund the account in order to send a transaction.");
                        } else if (erc20Send.getSendAddrBalETH().equals("0")) {
                            showZeroBalanceAlert("The account has 0 ETH balance.\nETH is required to pay transaction fees. Please fund the account in order to send a transaction.");
                        } else {
                            initErc20Send(erc20Send);
                            UserInterfaceUtils.showAsDialog(loadEthSend(), "ETH Send Basic");
                        }
                    }
                } else if (token == WalletConst.Token.BTC.getId()) {
                    if (btcSend.getSendAddrBal().equals("0")) {
                        showZeroBalanceAlert("The account has 0 balance. Please fund the account in order to send a transaction.");
                    } else {
                        initBtcSend(btcSend);
                        UserInterfaceUtils.showAsDialog(loadBtcSend(), "BTC Send Basic");
                    }
                }
            } else {
                UserInterfaceUtils.showDefaultDialog("Error starting transaction", "Please re-open the application and try again.");
            }
        }
    }

    /**
     * Shows a modal alert with JFoenix styling
     */
    private void showZeroBalanceAlert(String message) {
        // Window-modal on primaryStage, and setOverlayClose(false) means clicking outside does
        // nothing, so only the Ok button closes it.
        JFXAlert alert = new JFXAlert<>(primaryStage);
        JFXButton ok = new JFXButton("Ok");
        alert.initModality(Modality.WINDOW_MODAL);
        alert.setOverlayClose(false);
        JFXDialogLayout layout = new JFXDialogLayout();
        Label label = new Label(message);
        label.setStyle("-fx-text-fill: white");
        layout.setBody(label);
        layout.setStyle("-fx-background-color: black; -fx-border-color: white; -fx-border-width: 1px");
        layout.setActions(ok);
        ok.getStylesheets().add("theming/css/dark-theme.css");
        ok.getStyleClass().addAll("continue-button-blue-bg", "radius25");
        ok.setPrefWidth(140);
        ok.setPrefWidth(140);
        ok.setPrefWidth(140);
        alert.setContent(layout);
        alert.show();
        ok.setOnAction(e -> {
            alert.close();
        });
    }
    /**
     * Selecting the toggle hides the detail box and lays an empty overlay over stackPaneRight.
     * Deselecting restores the box and calls openTransaction(), which clears stackPaneRight, and
     * with it the overlay, before showing the history pane.
     */
    @FXML
    private void showRightHelpInfo() throws WalletException, IOException {
        Node n = new AnchorPane();
        if(tbRightHelp.isSelected()) {
            vbRightDetail.setVisible(false);
            stackPaneRight.getChildren().add(n);
            n.toFront();
        } else {
            vbRightDetail.setVisible(true);
            openTransaction();
        }
    }
    @FXML
    private void showHiddenETH() {
        tableViewAccountsTableEth.getItems().addAll();
    }

}
