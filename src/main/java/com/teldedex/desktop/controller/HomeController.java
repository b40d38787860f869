/*
 * Drives the home dashboard, which shows three things: a pie chart of holdings per coin or token
 * in a chosen fiat currency, an area chart of the current token's USD price history, and a table
 * of BTC and ETH transactions. After FXML injection, initialize computes USD holdings from the
 * account models and fills both charts and the table. It then wires listeners and subscribes to
 * update streams that redraw each view on the JavaFX thread. pieChartDataMap is the state shared
 * between fiat conversion and pie drawing: it is rebuilt from USD amounts when USD is selected,
 * and otherwise filled by the conversion before drawing. Clicking a Bitcoin or Ethereum slice
 * switches the wallet token on a worker thread.
 */
package com.teldedex.desktop.controller;

import com.google.gson.JsonObject;
import com.selvino.wallet.Wallet;
import com.selvino.wallet.WalletConst;
import com.selvino.wallet.WalletException;
import com.teldedex.desktop.cache.CacheToken;
import com.teldedex.desktop.gui.PieChartUpdate;
import com.teldedex.desktop.gui.RateUpdate;
import com.teldedex.desktop.gui.TransactionUpdate;
import com.teldedex.desktop.gui.UserInterfaceUtils;
import com.teldedex.desktop.models.BtcAccount;
import com.teldedex.desktop.models.BtcAccounts;
import com.teldedex.desktop.models.EthAccount;
import com.teldedex.desktop.models.EthAccounts;
import com.teldedex.desktop.models.rates.RateCrypto;
import com.teldedex.desktop.models.rates.RateFiat;
import com.teldedex.desktop.settings.Settings;
import com.teldedex.desktop.tables.HomeTransactionTable;
import com.teldedex.desktop.tables.HomeTransactionTableElement;
import com.teldedex.desktop.utils.Constants;
import com.teldedex.desktop.utils.UrlGenerator;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.chart.AreaChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.PieChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HomeController {

    private static final Logger logger = LogManager.getLogger(HomeController.class);

    @FXML private AnchorPane anchorPaneHome;
    @FXML private NumberAxis nYAxis;
    @FXML private CategoryAxis nXAxis;
    private List<String> ethTimestamps;
    @FXML private AreaChart<String, Number> areaChart;

    @FXML private TableView<HomeTransactionTableElement> tableViewTransactionTable;
    @FXML private TableColumn<HomeTransactionTableElement, String> tableColumnTimestamp;
    @FXML private TableColumn<HomeTransactionTableElement, String> tableColumnAddress;
    @FXML private TableColumn<HomeTransactionTableElement, String> tableColumnToken;
    @FXML private TableColumn<HomeTransactionTableElement, String> tableColumnAmount;

    @FXML private Label areaLabel;

    private final Stage primaryStage;
    private final VBox navigationBar;
    private final Settings settings;
    private final WalletController walletController;
    private final Navigator navigator;

    private final BtcAccounts btcAccounts;
    private final EthAccounts ethAccounts;

    /**
     * Raw total balances parsed from the account models' balance strings, refreshed by
     * calculateHoldingsValue.
     */
    private BigInteger satTotal;
    private BigInteger weiTotal;
    /**
     * Holdings in the selected fiat: equal to the USD amounts when USD is selected, otherwise the
     * USD amount times the fiat rate rounded HALF_UP to two decimals.
     */
    private BigDecimal btcFiatAmount;
    private BigDecimal ethFiatAmount;
    private BigDecimal btcUsdAmount;
    private BigDecimal ethUsdAmount;
    private HomeTransactionTable transactionTable;
    /**
     * Minimum and maximum of the last parsed price series. The maximum sets the area chart's Y
     * upper bound, and both stay zero until a series with min and max objects has been parsed.
     */
    private BigDecimal minCryptoAmount;
    private BigDecimal maxCryptoAmount;

    @FXML private ComboBox<String> cbWalletsUSD;

    @FXML PieChart pieChart;
    private final Wallet wallet;

    /**
     * Maps a pie slice name to its value in the selected fiat. It is assigned anew by
     * setPieChartHoldings when USD is selected, while convertPieChartHoldings only writes entries
     * into the existing map.
     */
    HashMap<String, BigDecimal> pieChartDataMap;

    /**
     * The account collections are fetched from walletController once here and reused for every
     * later holdings recalculation and transaction table reload.
     */
    public HomeController(Stage stage, Wallet wallet, VBox navigationBar, WalletController walletController
            , Navigator navigator, Settings settings) {
        this.primaryStage = stage;
        this.wallet = wallet;
        this.navigationBar = navigationBar;
        this.settings = settings;
        this.walletController = walletController;
        this.navigator = navigator;
        this.btcAccounts = walletController.getBtcAccounts();
        this.ethAccounts = walletController.getEthAccounts();
        this.minCryptoAmount = BigDecimal.ZERO;
        this.maxCryptoAmount = BigDecimal.ZERO;
    }

    @FXML
    private void initialize()
    {
        // The initial selection is made before setComboBoxFiatListener attaches its listener
        // further down, so it does not trigger a conversion.
        cbWalletsUSD.setItems(FXCollections.observableArrayList("USD"));
        cbWalletsUSD.getSelectionModel().selectFirst();
        cbWalletsUSD.setValue(Constants.FIAT_LIST.get(0));

        // Bind view width to primary stage width
        layoutManager();
        // Set holdings values in pie chart
        try {
            // Calculate holdings
            calculateHoldingsValue();
            setPieChartHoldings();
            setAreaChart();
        } catch (WalletException e) {
            logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
        }
        // Initialize transactionTable and columns
        initTransactionTable();
        // Set transaction table values
        setTransactionTable();
        // Make table lines clickable
        transactionTableOnClickListener();

        colorChartBackgrounds();

        // Listeners and subscriptions come last because their callbacks use transactionTable and
        // pieChartDataMap, which the steps above create.
        setComboBoxFiatListener();
        setUpdateObservables();
    }

    /**
     * Each subscription posts its work through Platform.runLater so that chart, table and combo
     * box changes run on the JavaFX application thread. All three rate series redraw the whole
     * area chart, because setAreaChart picks its series from CacheToken.CURRENT_TOKEN and ignores
     * the emitted value.
     */
    public void setUpdateObservables (){
        TransactionUpdate.getEthAccountObservable().subscribe(ethAccount -> {
            Platform.runLater(() -> {
                // ETH updates pass only the account's transaction list, while the BTC overload
                // below also receives the whole btcAccounts collection.
                transactionTable.updateTransactionTable(ethAccount.getEthTransactions());
            });
        });
        TransactionUpdate.getBtcAccountObservable().subscribe(btcAccount -> {
            Platform.runLater(() -> {
                transactionTable.updateTransactionTable(btcAccounts, btcAccount.getBtcTransactions());
            });
        });
        RateUpdate.getEthRateSeriesObservable().subscribe(series -> {
            Platform.runLater(() -> {
                try {
                    setAreaChart();
                } catch (WalletException e) {
                    logger.error("Error setting area chart.");
                }
            });
        });
        RateUpdate.getBtcRateSeriesObservable().subscribe(series -> {
            Platform.runLater(() -> {
                try {
                    setAreaChart();
                } catch (WalletException e) {
                    logger.error("Error setting area chart.");
                }
            });
        });
        RateUpdate.getErc20RateSeriesObservable().subscribe(series -> {
            Platform.runLater(() -> {
                try {
                    setAreaChart();
                } catch (WalletException e) {
                    logger.error("Error setting area chart.");
                }
            });
        });
        PieChartUpdate.getEthAccountObservable().subscribe(ethAccount -> {
            Platform.runLater(this::calculatePieChartHoldings);
        });
        PieChartUpdate.getBtcAccountObservable().subscribe(btcAccount -> {
            Platform.runLater(this::calculatePieChartHoldings);
        });
        RateUpdate.getFiatRatesObservable().subscribe(rates -> {
            Platform.runLater(()-> {
                // On every fiat rate update, the items are replaced with the full fiat list.
                cbWalletsUSD.setItems(Constants.FIAT_LIST);
                // The bidirectional binding makes CacheToken.selectedFiat follow the combo box,
                // whose value setPieChartHoldings reads to decide whether to rebuild from USD amounts.
                cbWalletsUSD.valueProperty().unbindBidirectional(CacheToken.selectedFiat);
                // Because the binding is removed just above before it is added, repeated rate
                // emissions leave a single binding rather than a growing stack of them.
                cbWalletsUSD.valueProperty().bindBidirectional(CacheToken.selectedFiat);
            });
        });
    }

    /**
     * The pie is redrawn only if either USD amount changed. The comparison uses compareTo, so 5.0
     * and 5.00 count as equal. For a non-USD selection the map is converted first, because
     * setPieChartHoldings rebuilds it from USD amounts only when USD is selected.
     */
    private void calculatePieChartHoldings (){
        BigDecimal ethUsdAmountOld = ethUsdAmount;
        BigDecimal btcUsdAmountOld = btcUsdAmount;
        this.calculateHoldingsValue();
        if (ethUsdAmountOld.compareTo(ethUsdAmount) != 0 || btcUsdAmountOld.compareTo(btcUsdAmount) != 0){
            String fiat = cbWalletsUSD.getValue();
            if (fiat != null && !fiat.equalsIgnoreCase("USD")){ convertPieChartHoldings(fiat); }
            setPieChartHoldings();
        }
    }

    // Recalculate pie chart values in the selected fiat currency
    private void setComboBoxFiatListener(){
        // newItem is only a local copy. When the combo value is null, the conversion uses USD, and
        // setPieChartHoldings still sees null and rebuilds the map from USD amounts.
        cbWalletsUSD.valueProperty().addListener((obs, oldItem, newItem) -> {
            if (newItem == null){ newItem = "USD"; }
            convertPieChartHoldings(newItem);
            setPieChartHoldings();
        });
    }

    // Convert the BTC, ETH and ERC20 USD amounts into the given fiat currency
    private void convertPieChartHoldings(String fiatCurrency){
            // A rate equal to the error marker is replaced by zero, so every converted amount is
            // zero and setPieChartHoldings leaves all slices out. Example: a USD amount of 100.00
            // at rate 0.92 gives 92.0000, which is rounded HALF_UP to 92.00.
            String fiatRate = RateFiat.getRate(fiatCurrency);
            if (fiatRate.equals(Constants.RATE_ERROR_VALUE)){
                fiatRate = "0";
            }
            btcFiatAmount = btcUsdAmount.multiply(new BigDecimal(fiatRate)).setScale(2, RoundingMode.HALF_UP);
            ethFiatAmount = ethUsdAmount.multiply(new BigDecimal(fiatRate)).setScale(2, RoundingMode.HALF_UP);
            for (String token: ethAccounts.getUSDBalanceErc20().keySet()){
                // Only tokens present in the ERC20 USD balance map are converted, and each
                // overwrites its earlier entry in pieChartDataMap.
                BigDecimal fiat = ethAccounts.getUSDBalanceErc20().get(token).multiply(new BigDecimal(fiatRate));
                pieChartDataMap.put(token, fiat);
            }
            // The BTC and ETH entries are written after the ERC20 tokens.
            pieChartDataMap.put("Bitcoin", btcFiatAmount);
            pieChartDataMap.put("Ethereum", ethFiatAmount);
    }

    public void setColor() { }

    /**
     * The home pane's preferred width follows the stage width minus the navigation bar width: a
     * 1200-wide stage with a 200-wide bar gives 1000.
     */
    public void layoutManager(){
        // Listener for primary stage dims change to resize anchorPaneHome
        anchorPaneHome.prefWidthProperty().bind(Bindings.subtract(primaryStage.widthProperty(), navigationBar.widthProperty()));
    }

    // Initialize transaction table
    private void initTransactionTable(){
        // This must run before setTransactionTable and before any update subscription fires, since
        // both call into transactionTable.
        transactionTable = new HomeTransactionTable(tableViewTransactionTable,
                                                    tableColumnTimestamp,
                                                    tableColumnAddress,
                                                    tableColumnToken,
                                                    tableColumnAmount);
    }

    // Set BTC and ETH transactions to table
    public void setTransactionTable() {
        // Clearing first makes this a full reload; the calls below then refill the table, BTC
        // accounts before ETH accounts.
        tableViewTransactionTable.getItems().clear();
        setBtcTransactionTable();
        setEthTransactionTable();
    }

    // Set BTC transactions to table
    private void setBtcTransactionTable() {
        for (BtcAccount btcAccount : btcAccounts.getAccountsMapped().values()) {
            transactionTable.updateTransactionTable(btcAccounts, btcAccount.getBtcTransactions());
        }
    }

    // Set ETH transactions to table
    private void setEthTransactionTable() {
        for (EthAccount ethAccount : ethAccounts.getAccounts()) {
            transactionTable.updateTransactionTable(ethAccount.getEthTransactions());
        }
    }

    // Open selected transaction hash in the block explorer
    private void transactionTableOnClickListener() {
        // The listener reacts to selection changes rather than clicks, so clicking the row that is
        // already selected opens nothing. Rows whose token is neither BTC nor ETH are ignored. The
        // explorer URL uses the testnet form when Constants.NETWORK equals testnet, ignoring case.
        tableViewTransactionTable.getSelectionModel().selectedItemProperty().addListener((obs, oldSelection, newSelection) -> {

            if (newSelection != null) {
                String selectedHash = newSelection.getHash();
                if (newSelection.getToken().equalsIgnoreCase("BTC")){
                    UrlGenerator.openLinkInBrowser(UrlGenerator.generateUrlTx(
                            Constants.NETWORK.equalsIgnoreCase("testnet"), "BTC", selectedHash));
                }
                else if (newSelection.getToken().equalsIgnoreCase("ETH")){
                    UrlGenerator.openLinkInBrowser(UrlGenerator.generateUrlTx(
                            Constants.NETWORK.equalsIgnoreCase("testnet"), "ETH", selectedHash));
                }
            }
        });
    }

    /**
     * Switches the wallet to the given token unless the progress manager is locked by another
     * task. If the wallet's current token id already matches, the progress dialog just shows a
     * notice and closes. Otherwise wallet.setToken runs on a worker thread named "Thread token",
     * and the outcome is handed back to the JavaFX thread. A non-empty selectedAddress also
     * selects that account in the wallet view and opens its transaction view. Pie slice clicks
     * pass an empty string, so they only switch the token.
     */
    private void setToken(String token, String selectedAddress) {
        ProgressManager progressManager = navigator.getProgressManager();
        boolean isLocked = progressManager.isLocked();

        if (isLocked) {
            progressManager.setBusy("Another task in progress. Try again later.");
        } else {
            // The value stays empty if the id matches neither token or the lookup throws, and in
            // those cases the switch below proceeds.
            String currentToken = "";
            try{
                if (wallet.getToken() == WalletConst.Token.ETH.getId()) {
                    currentToken = "ETH";
                } else if (wallet.getToken() == WalletConst.Token.BTC.getId()) {
                    currentToken = "BTC";
                }
            } catch (WalletException e){
                logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
            }

            if (currentToken.equalsIgnoreCase(token)) {
                progressManager.setRunning("");
                progressManager.setComplete("Current wallet token is already  " + token.toUpperCase());
                progressManager.setClose();
            } else {
                progressManager.setRunning("Loading wallet for " + token);
                new Thread(() -> {
                    String errorMessage = "";
                    try {
                        if (token.equalsIgnoreCase("BTC")){
                            wallet.setToken(WalletConst.Token.BTC);
                            CacheToken.CURRENT_TOKEN = "BTC";
                        }
                        else if (token.equalsIgnoreCase("ETH")){
                            wallet.setToken(WalletConst.Token.ETH);
                            CacheToken.CURRENT_TOKEN = "ETH";
                        }
                    } catch (WalletException e1) {
                        errorMessage = e1.getMessage() + Arrays.toString(e1.getStackTrace());
                    }

                    // The runLater lambda needs an effectively final copy of the message; an empty
                    // string means the token switch succeeded.
                    String errorMessageFinal = errorMessage;
                    Platform.runLater(() -> {
                                if (errorMessageFinal.equals("")) {
                                    try {
                                        // The navigator and wallet view calls run here on the
                                        // JavaFX thread, and only after the worker thread's wallet
                                        // switch has finished without error.
                                        navigator.selectToken(token, new ToggleButton());
                                        if (token.equalsIgnoreCase("BTC") && !selectedAddress.isEmpty()) {
                                            walletController.selectBtcAccountTableItem(selectedAddress);
                                            walletController.openTransaction();
                                        } else if (token.equalsIgnoreCase("ETH") && !selectedAddress.isEmpty()) {
                                            walletController.selectEthAccountTableItem(selectedAddress);
                                            walletController.openTransaction();
                                        }
                                        progressManager.setComplete(token + " wallet loaded.");
                                        progressManager.setClose();
                                    } catch (WalletException | IOException | URISyntaxException e2) {
                                        progressManager.setError(e2.getMessage() + Arrays.toString(e2.getStackTrace()));
                                        progressManager.setClose();
                                    }
                                }  else {
                                    progressManager.setError(errorMessageFinal);
                                    progressManager.setClose();
                                }
                            }
                    );
                }, "Thread token").start();
            }
        }
    }

    // Calculate current BTC and ETH holdings and their USD values
    public void calculateHoldingsValue() {
        // Balance strings are parsed as whole numbers for the totals and as decimals for the USD
        // amounts. The exact text "Syncing..." maps a USD amount to zero, so the pie can be drawn
        // before values arrive; "1523.40" becomes 1523.40.
        satTotal = new BigInteger(btcAccounts.getBalance());
        weiTotal = new BigInteger(ethAccounts.getBalance());
        String btcUsd = btcAccounts.getUSDBalance();
        if (btcUsd.equals("Syncing...")){
            btcUsdAmount = BigDecimal.ZERO;
        } else {
            btcUsdAmount = new BigDecimal(btcUsd);
        }
        String ethUsd = ethAccounts.getUSDBalance();
        if (ethUsd.equals("Syncing...")){
            ethUsdAmount = BigDecimal.ZERO;
        } else {
            ethUsdAmount = new BigDecimal(ethUsd);
        }
    }

    // Set values in pie chart
    public void setPieChartHoldings() {
        // With USD or no selection, the map is rebuilt from the ERC20 USD balances plus Bitcoin
        // and Ethereum. For any other currency, the map must already hold values converted by
        // convertPieChartHoldings. Zero entries are skipped, so an empty or all-zero map gives an
        // empty chart.
        String selectedFiat = cbWalletsUSD.getValue();
        if (selectedFiat == null || selectedFiat.equalsIgnoreCase("USD")){
            btcFiatAmount = btcUsdAmount;
            ethFiatAmount = ethUsdAmount;
            pieChartDataMap = new HashMap<>(ethAccounts.getUSDBalanceErc20());
            pieChartDataMap.put("Bitcoin", btcFiatAmount);
            pieChartDataMap.put("Ethereum", ethFiatAmount);
        }
        pieChart.getData().clear();
        // Add non-zero holdings to the pie chart data
        ObservableList<PieChart.Data> pieChartData = FXCollections.observableArrayList();
        for (String token: pieChartDataMap.keySet()){
            if (pieChartDataMap.get(token).doubleValue() != 0){
                pieChartData.add(new PieChart.Data(token, pieChartDataMap.get(token).doubleValue()));
            }
        }

        pieChart.setData(pieChartData);
        // Each slice name is bound to name, value and currency, for example "Bitcoin: 92.0 EUR".
        // This is why the click handler below matches with startsWith rather than equals.
        pieChartData.forEach(data ->
                data.nameProperty().bind(Bindings.concat(data.getName(), ": ", data.pieValueProperty(), " ", cbWalletsUSD.getValue())));
        // Slice nodes exist only after setData, so handlers are attached in this second loop.
        // ERC20 slices also get a handler, but it does nothing for them.
        for (PieChart.Data data : pieChart.getData())
        {
            data.getNode().addEventHandler(MouseEvent.MOUSE_PRESSED,
                    e -> {
                if (data.getName().startsWith("Ethereum")){ setToken("ETH", ""); }
                    else if (data.getName().startsWith("Bitcoin")){ setToken("BTC", ""); }
                    });
        }
    }

    // Set values in area chart
    public void setAreaChart() throws WalletException {
        // Clears the chart and redraws it for the token in CacheToken.CURRENT_TOKEN. ETH and BTC
        // have their own series, and any other value is treated as an ERC20 symbol. Animation is
        // off so the redraws triggered by rate updates appear immediately.
        areaChart.getData().clear();
        areaChart.setLegendVisible(false);
        areaChart.setAnimated(false);

        // Set the label for the area chart X and Y axis.
        nXAxis.setLabel("Date");
        nYAxis.setLabel("USD");
        // Do not use automatic range calculation for the Y axis
        nYAxis.setAutoRanging(false);
        if (CacheToken.CURRENT_TOKEN.equalsIgnoreCase("ETH")) {
            areaLabel.setText("Ethereum Price (ETH / USD)");
            areaChart.getData().add(getCryptoSeries(RateCrypto.getCryptoSeriesEth()));
        } else if (CacheToken.CURRENT_TOKEN.equalsIgnoreCase("BTC")) {
            areaLabel.setText("Bitcoin Price (BTC / USD)");
            areaChart.getData().add(getCryptoSeries(RateCrypto.getCryptoSeriesBtc()));
        } else {
            areaLabel.setText("Token Price (" + CacheToken.CURRENT_TOKEN + " / USD)");
            areaChart.getData().add(getCryptoSeries(RateCrypto.getCryptoSeriesErc20(CacheToken.CURRENT_TOKEN)));
        }
        // With auto-ranging off, the Y range runs from zero to maxCryptoAmount scaled by
        // AREACHART_UPPER_BOUND and rounded to two places, split into ten ticks; an upper bound of
        // 2400 gives a tick unit of 240. maxCryptoAmount is set by getCryptoSeries above, so this
        // step must come after it.
        nYAxis.setLowerBound(0);
        double upperBound = maxCryptoAmount.multiply(new BigDecimal(Constants.AREACHART_UPPER_BOUND)).setScale(2, RoundingMode.HALF_UP).doubleValue();
        nYAxis.setUpperBound(upperBound);
        nYAxis.setTickUnit(upperBound / 10);
        areaChart.autosize();

        // This is called after the series is added, because the point nodes that receive tooltips
        // only exist once the series is in the chart.
        addChartToolTip();
    }

    /**
     * Reads a JSON object holding rate_series (date to rate) plus min and max objects; the min and
     * max loops keep the value of the last key iterated. Each rate is rounded HALF_UP to two
     * places (1834.567 becomes 1834.57), and points are added in the JSON key order. On any
     * parsing error, the error is logged and the points added so far are returned.
     */
    private XYChart.Series<String, Number> getCryptoSeries(JsonObject cryptoRateTimeSeries) {
        XYChart.Series<String, Number> cryptoDataSeries = new XYChart.Series<>();
            try {
                JsonObject rateTimeSeries = cryptoRateTimeSeries.get("rate_series").getAsJsonObject();
                JsonObject min = cryptoRateTimeSeries.get("min").getAsJsonObject();
                for (String key : min.keySet()) {
                    minCryptoAmount = min.get(key).getAsBigDecimal();
                }
                JsonObject max = cryptoRateTimeSeries.get("max").getAsJsonObject();
                for (String key : max.keySet()) {
                    maxCryptoAmount = max.get(key).getAsBigDecimal();
                }
                String date;
                String rate;
                BigDecimal amount;
                for (String key : rateTimeSeries.keySet()) {
                    date = key;
                    rate = rateTimeSeries.get(key).getAsString();
                    amount = BigDecimal.ONE.multiply(new BigDecimal(rate)).setScale(2, RoundingMode.HALF_UP);
                    cryptoDataSeries.getData().add(new XYChart.Data<>(date, amount));
                }
            } catch (Exception e) {
                logger.error("Unable to load graph");
            }
        return cryptoDataSeries;
    }

    /**
     * Gives every point node a date and price tooltip, and adds the onHover style class while the
     * pointer is over that node.
     */
    private void addChartToolTip(){
        for (XYChart.Series<String, Number> s: areaChart.getData()){
            for (XYChart.Data<String, Number> d: s.getData()){
                Tooltip.install(d.getNode(),
                        new Tooltip(
                                "Date: " + d.getXValue() + "\n" +
                                        "USD: " + d.getYValue()));

                //Adding class on hover
                d.getNode().setOnMouseEntered(event -> d.getNode().getStyleClass().add("onHover"));

                //Removing class on exit
                d.getNode().setOnMouseExited(event -> d.getNode().getStyleClass().remove("onHover"));
            }
        }
    }

    /**
     * Both charts get the same light fill, with no corner radii or insets.
     */
    public void colorChartBackgrounds(){
        pieChart.setBackground(new Background(new BackgroundFill(UserInterfaceUtils.componentBGCLight, null, null)));
        areaChart.setBackground(new Background(new BackgroundFill(UserInterfaceUtils.componentBGCLight, null, null)));
    }
}
