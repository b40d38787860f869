/*
 * Runs a four-step JavaFX dialog (receiver, amount, fees, confirm) that sends an ERC-20 token
 * transfer from one Ethereum account by calling the token contract with zero ether value. Text
 * listeners check each page and enable Continue. Entering the fees page builds the transfer call
 * data and asks the node service, on a worker thread, for a gas limit and three gas prices. On
 * submit, an RxJava chain builds the transaction, has the wallet sign it, broadcasts it, and shows
 * the hash or a parsed error on a status page. The call data and gas limit stored during fee
 * estimation are read when the transaction is built, so the fees page must run before submit.
 */
package com.teldedex.desktop.controller;

import com.google.gson.JsonObject;
import com.selvino.wallet.Wallet;
import com.selvino.wallet.WalletConst;
import com.selvino.wallet.WalletException;
import com.teldedex.desktop.api.zazen.ERC20Service;
import com.teldedex.desktop.api.zazen.EthService;
import com.teldedex.desktop.cache.CacheToken;
import com.teldedex.desktop.error.EthTxnResult;
import com.teldedex.desktop.files.walletfile.WalletFile;
import com.teldedex.desktop.gui.UserInterfaceUtils;
import com.teldedex.desktop.gui.ZazenState;
import com.teldedex.desktop.models.EthAccounts;
import com.teldedex.desktop.models.rates.RateCrypto;
import com.teldedex.desktop.models.rates.RateFiat;
import com.teldedex.desktop.settings.ThemeSettings;
import com.teldedex.desktop.tables.EthAccountsTableElement;
import com.teldedex.desktop.tokens.EthTxConstructor;
import com.teldedex.desktop.tokens.EthUnitConverter;
import com.teldedex.desktop.utils.Constants;
import com.teldedex.desktop.utils.UrlGenerator;
import com.teldedex.desktop.validations.EthValidation;
import com.teldedex.desktop.validations.NumberValidation;
import com.teldedex.desktop.validations.StringValidation;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.rxjavafx.observables.JavaFxObservable;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;

import javafx.animation.FadeTransition;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Controller for the send dialog; one instance serves the single sending account passed to the
 * constructor, whose details initialize loads into the fields below.
 */
public class Erc20Send {
    private static final Logger logger = LogManager.getLogger(Erc20Send.class);
    private final Wallet wallet;
    private ProgressManager progressManager;
    private final EthAccountsTableElement sendAcct;
    private int sendAddrId;
    /**
     * Nonce used for the last built transaction, taken from the node service or, when that fails,
     * from the account row.
     */
    private BigInteger sendAddrNonce;
    private String sendAddrName = "";
    private String sendAddr = "";
    /**
     * Ether balance of the sender in wei as a decimal string; checkFees parses it with new
     * BigInteger, so it must hold an integer.
     */
    private String sendAddrBal = "";
    /**
     * Token balance as a plain decimal string in whole-token units; the amount listener uses it as
     * the upper bound for the amount.
     */
    private String sendAddrBalanceToken = "";
    /**
     * Token balance in fiat, rounded to two places in initialize; the amount page subtracts the
     * amount's fiat value from it to show the remaining fiat.
     */
    private BigDecimal sendAddrBalanceTokenFiat = BigDecimal.ZERO;
    private String recvAddr = "";
    private String sendAmount = "";
    private String fees = "";
    /**
     * Hash returned by the node service after a successful broadcast.
     */
    private String txHash;
    /**
     * Hex signed transaction, prefixed with 0x when non-empty; an empty string means nothing was
     * signed and sends the submit chain into its cancelled branch.
     */
    private String signedTx;
    private final EthTxConstructor ethTxConstructor;
    private BigInteger lowFeesLimit;
    private BigInteger avgFeesLimit;
    private BigInteger highFeesLimit;
    private boolean isDataPaneDisplayed;
    private boolean isNewContract;
    @FXML private VBox vbAmount;
    @FXML private VBox vbConfirm;
    @FXML private VBox vbFees;
    @FXML private VBox vbReceive;
    @FXML private VBox vbStatus;
    @FXML private StackPane spEthSendMultiForm;
    @FXML private ImageView ivSendStatusIcon;

    @FXML private Circle cAmount;
    @FXML private Circle cConfirm;
    @FXML private Circle cFees;
    @FXML private Circle cReceiver;

    @FXML private Line lineAmount;
    @FXML private Line lineConfirm;
    @FXML private Line lineFees;
    @FXML private Line lineReceiver;

    @FXML private Label labelAmountError;
    @FXML private Label labelToError;
    @FXML private Label labelFeesError;
    @FXML private Button btnBBack;
    @FXML private Button btnBContinue;
    @FXML private Button btnBSubmit;
    @FXML private Button btnBDone;
    @FXML private Button buttonCheckFees;
    @FXML private Label lblCEMessage;
    @FXML private Hyperlink trxHash;

    @FXML private TextArea textAreaStatusMessage;
    @FXML private TextArea textAreaStatusError;
    @FXML private VBox vBoxStatusSuccess;

    @FXML private TextField textFieldReceivingAddress;
    @FXML private TextField textFieldFromAddress;
    @FXML private ImageView imageViewReceivingValidation;
    @FXML private Label labelAvailableBalance;


    @FXML private Label labelAmountName;
    @FXML private Label labelAmountFrom;
    @FXML private Label labelAmountTo;
    @FXML private Label labelHardwareConfirm;

    @FXML private Label labelFeesToken;
    @FXML private Label labelAmountToken;
    @FXML private Label labelBalanceTokenText;
    @FXML private Label labelBalanceToken;
    @FXML private Label labelBalanceTokenFiat;
    @FXML private Label labelAmountTokenText;
    @FXML private Label labelAmountTokenGrid;
    @FXML private Label labelAmountTokenFiat;
    @FXML private Label labelRemainingTokenText;
    @FXML private Label labelRemainingToken;
    @FXML private Label labelRemainingTokenFiat;
    @FXML private TextField tfAAmount;
    @FXML ImageView imageViewAmountValidation;

    @FXML TextField textFieldFees;
    @FXML ImageView ivFeesValidation;

    @FXML ImageView ivReceiver;
    @FXML ImageView ivFees;
    @FXML ImageView ivAmount;
    @FXML ImageView ivConfirm;

    @FXML ComboBox<String> comboBoxFees;

    @FXML private Label labelBalanceTokenTextC;
    @FXML private Label labelAmountTextC;
    @FXML private Label labelRemainingTokenTextC;
    @FXML private Label labelBalanceTokenC;
    @FXML private Label labelAmountTokenC;
    @FXML private Label labelRemainingTokenC;
    @FXML private Label labelBalanceFiatC;
    @FXML private Label labelFeesTextC;
    @FXML private Label labelRemainingEthTextC;
    @FXML private Label lblCAddress;
    @FXML private Label labelReceiver;
    @FXML private Label lblCBalance;
    @FXML private Label lblCFees;
    @FXML private Label lblRemaining;
    @FXML private Label lblCBalanceUsd;
    @FXML private Label lblCFeesUsd;
    @FXML private Label lblRemainingUsd;
    @FXML private Label labelBalanceEthTextC;
    @FXML private Label labelAmountFiatC;
    @FXML private Label labelRemainingFiatC;

    @FXML private CheckBox checkBoxConfirmTxn;

    @FXML private HBox hBoxFeesProgress;
    @FXML private HBox hBoxFeesRadioButtons;
    @FXML private Label labelEstimateFeesError;
    @FXML private Label labelSuggestedFeesMessage;

    @FXML private ProgressIndicator progressIndicatorEstimateFees;

    @FXML private RadioButton radioButtonFeesLow;
    @FXML private RadioButton radioButtonFeesAverage;
    @FXML private RadioButton radioButtonFeesHigh;

    @FXML private Label labelBalanceFeesText;
    @FXML private Label labelFeesText;
    @FXML private Label labelRemainingFeesText;

    @FXML private Label balanceLabelGridFees;
    @FXML private Label feesLabelGridFees;
    @FXML private Label remainingLabelGridFees;

    @FXML private Label balanceUsdLabelGridFees;
    @FXML private Label feesUsdLabelGridFees;
    @FXML private Label remainingUsdLabelGridFees;

    @FXML private Button btnAmountCancel;

    /**
     * Children of the multiform stack pane in scene order; pageIndex indexes into this list and
     * toFront brings the matching page forward.
     */
    private final List<Node> steps = FXCollections.observableArrayList();

    /**
     * Highest index onContinue may move to.
     */
    private int numPages;
    private int pageIndex;

    private final ComboBox<String> comboBoxEth;

    private Tooltip feesTooltip;

    /**
     * When set by forceDisableSend, sendTransaction skips the broadcast and returns a placeholder
     * that starts with the hash prefix, which the submit chain then treats as success.
     */
    private boolean isForceDisableSend = false;
    /**
     * Subscription to the node availability stream; it is disposed on done, on cancel and on the
     * View back path, so the stream stops driving this dialog's submit button.
     */
    private Disposable ethInstanceDisposable;

    /**
     * Gas limit from the last estimate; zero means no estimate was made, and constructTransaction
     * then falls back to the default limit.
     */
    private BigInteger gasLimit;
    /**
     * Fee estimates in wei, each the gas limit times one gas price. showEstimatedFees reads all
     * three being zero as a failed estimate. They are not reset when a new estimate starts, so a
     * failed later estimate leaves the earlier values in place.
     */
    private BigInteger estimatedFeesLow;
    private BigInteger estimatedFeesAverage;
    private BigInteger estimatedFeesHigh;

    /**
     * Fiat values of the three estimates, rounded to two places, shown inside the radio button
     * texts.
     */
    private String estimatedFeesLowFiat;
    private String estimatedFeesAverageFiat;
    private String estimatedFeesHighFiat;

    ToggleGroup toggleGroupRadioButtons;
    WalletFile walletFile;
    private boolean isToInputValid;

    /**
     * Page order of the stepper; the ordinals match positions in steps, so onContinue and onBack
     * turn pageIndex back into a page through values().
     */
    private enum PAGE_INDEX {
        RECEIVE_PAGE,
        AMOUNT_PAGE,
        FEES_PAGE,
        CONFIRM_PAGE
    }

    private final EthAccounts ethAccounts;

    /**
     * Rates are read once in initialize as decimal strings and parsed with new BigDecimal in every
     * fiat calculation, so each must stay parseable.
     */
    private
    String cryptoRate;
    private
    String erc20Rate;
    private
    String fiatRate;
    /**
     * Ether balance in fiat, the base from which the fees page subtracts the fee's fiat value.
     */
    private
    BigDecimal sendAddrBalFiat;
    private
    String fiatSymbol;
    /**
     * Token decimal count as a string; it limits the decimal places of the amount and scales the
     * amount into the token's smallest unit.
     */
    private
    String tokenDecimalPlaces;

    /**
     * Hex transfer call data from the token service, filled by setEstimatedFees and sent as the
     * transaction input; it stays empty until a call-data request succeeds.
     */
    private String data = "";
    /**
     * Token contract address, or empty when the token service has none; an empty address makes
     * constructTransaction return false and setEstimatedFees skip estimation.
     */
    private String contractAddress = "";

    /**
     * Only stores references and resets state; the FXML fields are still null at this point, so
     * all UI work waits for initialize.
     */
    public Erc20Send(EthAccounts ethAccounts, Wallet wallet, WalletFile walletFile, EthAccountsTableElement sendAddress, TableView<EthAccountsTableElement> tableViewAccounts, ComboBox<String> comboBoxWallet, ProgressManager progressManager) {
        this.wallet = wallet;
        this.ethAccounts = ethAccounts;

        sendAcct = sendAddress;
        this.ethTxConstructor = new EthTxConstructor(this.wallet);
        this.progressManager = progressManager;

        signedTx = "";
        comboBoxEth = comboBoxWallet;
        isForceDisableSend = false;
        isDataPaneDisplayed = false;
        isNewContract = false;

        // Zero for the gas limit and all three estimates marks that no fee estimate exists yet.
        gasLimit = BigInteger.ZERO;
        estimatedFeesLow = BigInteger.ZERO;
        estimatedFeesAverage = BigInteger.ZERO;
        estimatedFeesHigh = BigInteger.ZERO;
        this.walletFile = walletFile;
        isToInputValid = true;
    }

    @FXML
    private void initialize() {
        // setAcct must run first, because the address and both balances it fills are read below
        // for the from field and the fiat figures.
        setAcct(sendAcct);
        // The first unit is selected before the listener is added, so that first selection does
        // not rewrite the fees field.
        comboBoxFees.setItems(Constants.ETH_UNIT_LIST);
        comboBoxFees.getSelectionModel().selectFirst();
        comboBoxListener(comboBoxFees, textFieldFees);
        // The group must exist before setFeesPageListener attaches to its selected-toggle
        // property.
        toggleGroupRadioButtons = new ToggleGroup();
        radioButtonFeesLow.setToggleGroup(toggleGroupRadioButtons);
        radioButtonFeesAverage.setToggleGroup(toggleGroupRadioButtons);
        radioButtonFeesHigh.setToggleGroup(toggleGroupRadioButtons);

        // The dialog opens on the receive page, and selectView applies that page's stepper
        // styling.
        pageIndex = PAGE_INDEX.RECEIVE_PAGE.ordinal();
        steps.addAll(spEthSendMultiForm.getChildren());
        steps.get(pageIndex).toFront();
        numPages = steps.size() - 2; // -2 as main multiform has 2 pageIndexes for stepper; stepper pane not in steps to synchronize index
        selectView(PAGE_INDEX.values()[pageIndex]);
        checkBoxConfirmTxn.setText("I have carefully reviewed the transaction and recognize that Ethereum transactions are irreversible.");

        // The from field is filled once with the sender address loaded by setAcct.
        textFieldFromAddress.setText(sendAddr);

        // These listeners are registered once and run on every text change for the life of the
        // dialog.
        textFieldReceiveListener();
        textFieldAmountListener();

        setFeesPageListener();
        // Builds the submit pipeline once; it then reacts to every later click of btnBSubmit.
        setButtonSubmit();
        recvAddr = "";
        fees = String.valueOf(avgFeesLimit);

        labelFeesError.setVisible(false);
        labelAmountError.setVisible(false);
        labelToError.setVisible(false);

        // Continue stays disabled until the receiver listener accepts an address.
        btnBContinue.setDisable(true);

        // Submit and Done appear only on the confirm and status pages, and the check-fees button
        // only on the fees page.
        btnBSubmit.setVisible(false);
        btnBDone.setVisible(false);
        buttonCheckFees.setVisible(false);

        cryptoRate = RateCrypto.getETH();
        erc20Rate = RateCrypto.getToken(CacheToken.CURRENT_TOKEN);

        fiatRate = RateFiat.getRate(CacheToken.selectedFiat.getValue());

        // A failed fiat rate becomes zero, so the BigDecimal parsing below does not throw and fiat
        // amounts show 0.00.
        if(fiatRate.equals(Constants.RATE_ERROR_VALUE)) {
            fiatRate = "0";
        }

        fiatSymbol = Constants.FIAT_SYMBOL_MAP.get(CacheToken.selectedFiat.getValue());
        // Must be an integer string, since setEstimatedFees parses it with Integer.parseInt.
        tokenDecimalPlaces = ERC20Service.getTokenDecimal(CacheToken.CURRENT_TOKEN);
        labelBalanceTokenText.setText("Balance (" + CacheToken.CURRENT_TOKEN + ")");
        labelAmountTokenText.setText("Amount (" + CacheToken.CURRENT_TOKEN + ")");
        labelRemainingTokenText.setText("Remaining (" + CacheToken.CURRENT_TOKEN + ")");
        labelBalanceToken.setText(sendAddrBalanceToken);
        labelBalanceTokenFiat.setText(fiatSymbol + " " + sendAddrBalanceTokenFiat.toPlainString());

        labelBalanceTokenTextC.setText("Balance (" + CacheToken.CURRENT_TOKEN + ")");
        labelAmountTextC.setText("Amount (" + CacheToken.CURRENT_TOKEN + ")");
        labelRemainingTokenTextC.setText("Remaining (" + CacheToken.CURRENT_TOKEN + ")");
        labelBalanceTokenC.setText(sendAddrBalanceToken);
        labelBalanceFiatC.setText(fiatSymbol + " " + sendAddrBalanceTokenFiat.toPlainString());

        // Ether balance in fiat: wei is converted to eth and truncated, then multiplied by the
        // crypto rate and the fiat rate and rounded half-up to two places. For example,
        // 1500000000000000000 wei is 1.5 eth, and with a rate of 2000 and a fiat rate of 1 it
        // shows 3000.00.
        BigDecimal sendAddrBalConverted = EthUnitConverter.convertUnit(sendAddrBal, "wei", "eth");
        BigDecimal sendAddrBalEth = EthValidation.getTruncatedDecimal(sendAddrBalConverted, "eth");
        BigDecimal sendAddrBalUsd = sendAddrBalEth.multiply(new BigDecimal(cryptoRate));
        sendAddrBalFiat = sendAddrBalUsd.multiply(new BigDecimal(fiatRate)).setScale(2, RoundingMode.HALF_UP);

        // Token balance in fiat is computed the same way: a balance of 10 with a token rate of 1.2
        // and a fiat rate of 1 gives 12.00. This overwrites the labels set above, which were built
        // while sendAddrBalanceTokenFiat was still zero.
        BigDecimal sendAddrBalTokenUsd = new BigDecimal(sendAddrBalanceToken).multiply(new BigDecimal(erc20Rate));
        sendAddrBalanceTokenFiat = sendAddrBalTokenUsd.multiply(new BigDecimal(fiatRate)).setScale(2, RoundingMode.HALF_UP);
        labelBalanceTokenFiat.setText(fiatSymbol + " " + sendAddrBalanceTokenFiat.toPlainString());
        labelBalanceFiatC.setText(fiatSymbol + " " + sendAddrBalanceTokenFiat.toPlainString());
        balanceUsdLabelGridFees.setText(fiatSymbol + " " + sendAddrBalFiat.toPlainString());
        lblCBalanceUsd.setText(fiatSymbol + " " + sendAddrBalFiat.toPlainString());

        // Disposes any earlier subscription before subscribing again, so only one listener drives
        // the submit button.
        if (ethInstanceDisposable != null) {
            ethInstanceDisposable.dispose();
        }
        ethInstanceDisposable = ZazenState.getEthInstanceObservable().subscribe(isInstanceAvailable -> {
            // Acts only while the checkbox is ticked on the confirm page; elsewhere the submit
            // state comes from the page entry methods and from checkBoxAction.
            if (pageIndex == PAGE_INDEX.CONFIRM_PAGE.ordinal() && checkBoxConfirmTxn.isSelected()) {
                if (isInstanceAvailable) {
                    btnBSubmit.setDisable(false);
                    btnBSubmit.setTooltip(null);
                } else {
                    btnBSubmit.setDisable(true);
                    btnBSubmit.setTooltip(new Tooltip("Transaction cannot be sent in offline mode"));
                }
            }
        });
    }
    /**
     * Loads the id, address, balances and name of the chosen account and resolves the contract of
     * the current token; a not-found marker becomes an empty address.
     */
    private void setAcct(EthAccountsTableElement sendAccount) {
        sendAddrId = sendAccount.getAcctId();
        sendAddr = sendAccount.getAddress();
        sendAddrBal = ethAccounts.getBalance(sendAddrId);
        sendAddrBalanceToken = ethAccounts.getAccount(sendAddrId).erc20.getBalance(CacheToken.CURRENT_TOKEN);
        sendAddrName = sendAccount.getName();
        contractAddress = ERC20Service.getTokenContract(CacheToken.CURRENT_TOKEN);
        if(contractAddress.equals(Constants.DATA_NOT_FOUND)) {
            contractAddress = "";
        }
    }

    /**
     * Builds the unsigned token transfer: sent to the contract with zero ether value, using the
     * call data from the fee estimate and a gas price derived from the fee the user entered.
     * Returns false without building when there is no contract address. The submit chain calls it
     * on an io thread.
     */
    private boolean constructTransaction() throws WalletException {
        signedTx = "";

        if(contractAddress.equals("")) {
            return false;
        }

        /// convert fees to wei
        BigInteger totalGas = EthUnitConverter.convertUnit(textFieldFees.getText(), comboBoxFees.getValue(), "wei").toBigInteger();
        // Recovers the per-gas price from the total fee the user entered. For example, 0.0021 eth
        // is 2100000000000000 wei, and divided by a gasLimit of 21000 that gives 100000000000 wei
        // per gas. BigInteger division drops any remainder. When fees were entered by hand without
        // an estimate, the default gas limit is used.
        if (gasLimit.signum() == 0) {
            gasLimit = new BigInteger(Constants.DEFAULT_GAS_LIMIT);
        }
        BigInteger gasPrice = totalGas.divide(gasLimit);
        // Prefers the nonce reported by the node service; when its status is false, it uses the
        // nonce cached on the account row, which must be a decimal string.
        JsonObject nonceObj = EthService.getNonce(sendAddr);
        if(nonceObj.get("status").getAsBoolean()) {
            sendAddrNonce = nonceObj.get("data").getAsJsonObject().get("nonce").getAsBigInteger();
        } else {
            sendAddrNonce = new BigInteger(sendAcct.getNonce());
        }
        // ethTxConstructor shares the wallet given to the constructor; when this returns true, the
        // submit chain then calls wallet.signTransaction.
        boolean isTxValid = ethTxConstructor.constructTx(sendAddrNonce, contractAddress, BigInteger.ZERO, gasLimit, gasPrice, data);
        return isTxValid;
    }

    /**
     * Returns the last signed transaction, which is empty when nothing was signed or after done or
     * cancel.
     */
    public String getSignature() {
        return signedTx;
    }

    /**
     * Switches the dialog so that submit still builds and signs but never broadcasts.
     */
    public void forceDisableSend() {
        isForceDisableSend = true;
    }

    /**
     * Returns text starting with Transaction Hash only on success or when sending is disabled; the
     * submit subscriber tests that prefix and showStatus strips it, so all three must change
     * together. A failed response returns the service's error string, which
     * EthTxnResult.parseError later splits.
     */
    private String sendTransaction(String signedTx) {
        if (!isForceDisableSend) {
            JsonObject response = EthService.sendTransaction(signedTx);
            if (response.get("status").getAsBoolean()) {
                // Delays the sender resync by the configured number of seconds after a successful
                // broadcast.
                PauseTransition pause = new PauseTransition(Duration.seconds(Constants.TXN_SEND_WAIT_TIME_S));
                pause.setOnFinished(event -> updateAddresses());
                pause.play();
                txHash = response.get("data").getAsJsonObject().get("tx_hash").getAsString();
                return "Transaction Hash: \n\n" + txHash;
            } else {
                return response.get("error").getAsString();
            }
        }
        return "Transaction Hash: Send Disabled";
    }

    private boolean compareEthAmount(String amount, String unit, String maxLimit, String maxLimitUnit) {
        BigInteger amountWei = EthUnitConverter.convertUnit(amount, unit, "wei").toBigInteger();
        BigInteger limitWei = EthUnitConverter.convertUnit(maxLimit, maxLimitUnit, "wei").toBigInteger();
        return (amountWei.compareTo(limitWei) <= 0) ? true : false;
    }

    /**
     * Asks both services to resync the sender, once for its ether side and once for its token
     * side.
     */
    private void updateAddresses() {
        EthService.syncAddress(sendAddr);
        ERC20Service.syncAccount(sendAddr);
    }

    /**
     * Runs on the fees worker thread. It scales the entered amount to the token's smallest unit,
     * fetches the transfer call data, then requests the gas limit and the low, average and high
     * gas prices and turns them into wei and fiat estimates. If any status is false, the call data
     * and estimates stay as they were.
     */
    private void setEstimatedFees() throws IOException {
        String from = sendAddr;

        BigDecimal enteredAmount = new BigDecimal(tfAAmount.getText());

        int decimal = Integer.parseInt(tokenDecimalPlaces);

        // Multiplies by ten to the power of the decimal count, and toBigInteger drops any
        // remaining fraction: 1.5 with 18 decimals gives 1500000000000000000.
        BigInteger finalAmount = enteredAmount.multiply(new BigDecimal("10").pow(decimal)).toBigInteger();

        JsonObject dataResult = ERC20Service.getTransferBinary(textFieldReceivingAddress.getText(), finalAmount.toString());

        if(!contractAddress.equals("")) {
            if(dataResult.get("status").getAsBoolean()) {
                data = dataResult.get("data").getAsJsonObject().get("bin").getAsString();
                // Adds a 0x prefix to the sender and to the data when it is missing; the value is
                // zero because the tokens move through the data.
                JsonObject ethFees = EthService.getEthFees(from.startsWith("0x") ? from : "0x" + from, contractAddress, "0", data.startsWith("0x") ? data : "0x" + data);

                if(ethFees.get("status").getAsBoolean()) {
                    // A missing gas_limit falls back to the default limit, but all three price
                    // fields must be present.
                    if(ethFees.get("data").getAsJsonObject().has("gas_limit")) {
                        gasLimit = ethFees.get("data").getAsJsonObject().get("gas_limit").getAsBigInteger();
                    } else {
                        gasLimit = new BigInteger(Constants.DEFAULT_GAS_LIMIT);
                    }
                    BigInteger gasPriceLow = ethFees.get("data").getAsJsonObject().get("gas_price_low").getAsBigInteger();
                    BigInteger gasPriceAverage = ethFees.get("data").getAsJsonObject().get("gas_price_average").getAsBigInteger();
                    BigInteger gasPriceHigh = ethFees.get("data").getAsJsonObject().get("gas_price_high").getAsBigInteger();

                    // The fee in wei is the limit times the price: 60000 times 20000000000 gives
                    // 1200000000000000 wei, which is 0.0012 eth.
                    estimatedFeesLow = gasLimit.multiply(gasPriceLow);
                    estimatedFeesAverage = gasLimit.multiply(gasPriceAverage);
                    estimatedFeesHigh = gasLimit.multiply(gasPriceHigh);

                    // The ETH rate is read again here, while fiatRate still comes from initialize.
                    String ethRate = RateCrypto.getETH();

                    BigDecimal estimatedFeesLowUsd = EthUnitConverter.convertUnit(estimatedFeesLow.toString(10), "wei", "eth").multiply(new BigDecimal(ethRate));
                    BigDecimal estimatedFeesAverageUsd = EthUnitConverter.convertUnit(estimatedFeesAverage.toString(10), "wei", "eth").multiply(new BigDecimal(ethRate));
                    BigDecimal estimatedFeesHighUsd = EthUnitConverter.convertUnit(estimatedFeesHigh.toString(10), "wei", "eth").multiply(new BigDecimal(ethRate));

                    // With an ETH rate of 2000 and a fiat rate of 1, a fee of 0.0012 eth becomes
                    // 2.40.
                    estimatedFeesLowFiat = estimatedFeesLowUsd.multiply(new BigDecimal(fiatRate)).setScale(2, RoundingMode.HALF_UP).toPlainString();
                    estimatedFeesAverageFiat = estimatedFeesAverageUsd.multiply(new BigDecimal(fiatRate)).setScale(2, RoundingMode.HALF_UP).toPlainString();
                    estimatedFeesHighFiat = estimatedFeesHighUsd.multiply(new BigDecimal(fiatRate)).setScale(2, RoundingMode.HALF_UP).toPlainString();
                }
            }
        } else {
            return;
        }
    }

    /**
     * When a node is available, starts estimation on a named thread and returns at once; the UI
     * result is applied through Platform.runLater because JavaFX controls must be changed on the
     * FX thread. Offline, it shows the error right away and sends no request.
     */
    private void showEstimatedFees() {
        if(ZazenState.getIsEthInstanceAvailable()) {
            Thread thread = new Thread(() -> {
                try {
                    setEstimatedFees();
                } catch (IOException e) {
                    // An IOException is only logged; the check below then decides from whatever
                    // estimates the fields hold.
                    logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
                }
                Platform.runLater(() -> {
                    // All three being zero means no estimate was ever stored; the user can still
                    // type a fee by hand.
                    if (estimatedFeesLow.compareTo(BigInteger.ZERO) == 0 && estimatedFeesAverage.compareTo(BigInteger.ZERO) == 0 && estimatedFeesHigh.compareTo(BigInteger.ZERO) == 0) {
                        labelEstimateFeesError.toFront();
                        labelEstimateFeesError.setVisible(true);
                        hBoxFeesProgress.setVisible(false);
                        hBoxFeesRadioButtons.setVisible(false);
                        labelEstimateFeesError.setText("Fees cannot be estimated. Please enter manually, or go back and try again");
                    } else {
                        hBoxFeesRadioButtons.toFront();
                        hBoxFeesRadioButtons.setVisible(true);
                        labelEstimateFeesError.setVisible(false);
                        hBoxFeesProgress.setVisible(false);
                        // setFeesPageListener matches the Low, Average and High prefixes to pick
                        // an estimate, so these words must stay at the start of the text.
                        radioButtonFeesLow.setText("Low" + " ( " + fiatSymbol + " " + estimatedFeesLowFiat + " )");
                        radioButtonFeesAverage.setText("Average" + " ( " + fiatSymbol + " " + estimatedFeesAverageFiat + " )");
                        radioButtonFeesHigh.setText("High" + " ( " + fiatSymbol + " " + estimatedFeesHighFiat + " )");
                    }
                });
            }, "Thread fees");
            thread.start();
        } else {
            labelEstimateFeesError.toFront();
            labelEstimateFeesError.setVisible(true);
            hBoxFeesProgress.setVisible(false);
            hBoxFeesRadioButtons.setVisible(false);
            labelEstimateFeesError.setText("Fees cannot be estimated in OFFLINE mode.");
        }
    }

    /**
     * Keeps the fee when the unit changes by converting the text from the previous unit to the new
     * one and truncating it to what the new unit allows; for example, 0.0021 in eth becomes
     * 2100000 in gwei. Empty or invalid text is replaced with 0, and a null previous value is
     * treated as wei.
     */
    private void comboBoxListener(ComboBox<String> comboBox, TextField textField) {
        comboBox.valueProperty().addListener((obs, oldValue, newValue) -> {
            String oldItem = oldValue;
            String newItem = newValue;
            if (oldItem == null) {
                oldItem = "wei";
            }
            if (!textField.getText().isEmpty()) {
                if (EthValidation.validateEthAmount(textField.getText(), oldItem)) {
                    BigDecimal convertedValue = EthUnitConverter.convertUnit(textField.getText(), oldItem, newItem);
                    textField.setText(EthValidation.getTruncatedDecimal(convertedValue, newItem).toPlainString());
                } else {
                    textField.setText("0");
                }
            } else {
                textField.setText("0");
            }
        });
    }



    /**
     * Checks the receiver on every change. An empty address, a malformed one, or one equal to the
     * sender disables Continue and shows the reason; only a valid address that differs from the
     * sender enables it. The sender comparison is an exact string match.
     */
    private void textFieldReceiveListener() {
        textFieldReceivingAddress.textProperty().addListener((obs, oldText, newText) -> {

            if (textFieldReceivingAddress.getText().isEmpty()) {
                labelToError.setVisible(true);
                labelToError.setText("Please enter receiver address.");
                showValidated(false, imageViewReceivingValidation);
                btnBContinue.setDisable(true);
                isToInputValid = true;
            } else {
                if (!EthValidation.validateAddress(textFieldReceivingAddress.getText())) {
                    labelToError.setVisible(true);
                    labelToError.setText("Invalid Address");
                    showValidated(false, imageViewReceivingValidation);
                    btnBContinue.setDisable(true);
                    isToInputValid = false;
                } else if (sendAddr.equals(textFieldReceivingAddress.getText())) {
                    labelToError.setVisible(true);
                    labelToError.setText("Receiving address must be different from sender");
                    showValidated(false, imageViewReceivingValidation);
                    btnBContinue.setDisable(true);
                    isToInputValid = false;
                } else {
                    showValidated(true, imageViewReceivingValidation);
                    btnBContinue.setDisable(false);
                    labelToError.setVisible(false);
                    isToInputValid = true;
                }
            }
            // Any edit returns the footer to the Continue state, hiding submit and done.
            btnBContinue.setVisible(true);
            btnBSubmit.setVisible(false);
            btnBDone.setVisible(false);

        });
    }

    /**
     * Checks the amount on every change and updates the amount grid. Empty or non-decimal text
     * shows 0 in the grid; too many decimal places or a value above the token balance still shows
     * the text but keeps Continue disabled. The fiat and remaining figures are recomputed from the
     * grid label each time.
     */
    private void textFieldAmountListener() {

        tfAAmount.textProperty().addListener((obs, oldText, newText) -> {
            boolean isAmountGridLabelSet = false;

            if (tfAAmount.getText().isEmpty()) {
                labelAmountError.setVisible(true);
                labelAmountError.setText("Amount field cannot be empty");
                labelAmountTokenGrid.setText("0");
                isAmountGridLabelSet = true;
                showValidated(false, imageViewAmountValidation);
                btnBContinue.setDisable(true);
            } else {
                if (!StringValidation.validateDecimalString(tfAAmount.getText())) {
                    labelAmountError.setVisible(true);
                    labelAmountError.setText("Invalid amount");
                    labelAmountTokenGrid.setText("0");
                    isAmountGridLabelSet = true;
                    showValidated(false, imageViewAmountValidation);
                    btnBContinue.setDisable(true);
                } else {
                    // The limit is the token's decimal count; for example, a token with 6 decimals
                    // rejects 1.1234567.
                    if (!NumberValidation.checkDecimalPlaces(tfAAmount.getText(), tokenDecimalPlaces)) {
                        labelAmountError.setVisible(true);
                        labelAmountError.setText("Amount cannot have more than " + tokenDecimalPlaces + " decimal places");
                        showValidated(false, imageViewAmountValidation);
                        btnBContinue.setDisable(true);
                    } else if (new BigDecimal(tfAAmount.getText()).compareTo(new BigDecimal(sendAddrBalanceToken)) > 0) {
                        labelAmountError.setVisible(true);
                        labelAmountError.setText("Amount cannot exceed the available balance");
                        showValidated(false, imageViewAmountValidation);
                        btnBContinue.setDisable(true);
                    } else {
                        labelAmountError.setVisible(false);
                        showValidated(true, imageViewAmountValidation);
                        btnBContinue.setDisable(false);
                    }
                }
            }

            // At this point the grid label is either 0 or text that passed validateDecimalString,
            // so the BigDecimal parsing below does not throw.
            if (!isAmountGridLabelSet) {
                labelAmountTokenGrid.setText(tfAAmount.getText());
            }

            // Example: an amount of 2.5 with a token rate of 1.2 and a fiat rate of 1 gives 3.00;
            // with a balance of 10, the remaining is 7.5 and the remaining fiat is 12.00 minus
            // 3.00, which is 9.00.
            BigDecimal amountUsd = new BigDecimal(labelAmountTokenGrid.getText()).multiply(new BigDecimal(erc20Rate));
            BigDecimal amountFiat = amountUsd.multiply(new BigDecimal(fiatRate)).setScale(2, RoundingMode.HALF_UP);
            labelAmountTokenFiat.setText(fiatSymbol + " " + amountFiat.toPlainString());

            labelRemainingToken.setText(new BigDecimal(labelBalanceToken.getText()).subtract(new BigDecimal(labelAmountTokenGrid.getText())).toPlainString());
            labelRemainingTokenFiat.setText(fiatSymbol + " " + sendAddrBalanceTokenFiat.subtract(amountFiat).toPlainString());

            btnBSubmit.setVisible(false);
            btnBDone.setVisible(false);
        });
    }


    /**
     * Wires the fees page. Picking a radio button writes that estimate into the fees field in the
     * selected unit. Every fees edit checks the fee and refreshes the balance, fee and remaining
     * grid in ether units and fiat.
     */
    private void setFeesPageListener() {
        toggleGroupRadioButtons.selectedToggleProperty().addListener((obs, oldToggle, newToggle) -> {
            // Reads the selection from the group; it is null after the fees page entry clears all
            // three buttons.
            RadioButton rb = (RadioButton) toggleGroupRadioButtons.getSelectedToggle();
            if (rb != null) {
                if (rb.getText().startsWith("Low")) {
                    // Writing the field fires the fees text listener below, which checks the fee
                    // and updates the grid.
                    textFieldFees.setText(EthUnitConverter.convertUnit(estimatedFeesLow.toString(10), "wei", comboBoxFees.getValue()).toPlainString());
                    labelSuggestedFeesMessage.setText("Transaction might take 30 minutes or longer to process");
                } else if (rb.getText().startsWith("Average")) {
                    textFieldFees.setText(EthUnitConverter.convertUnit(estimatedFeesAverage.toString(10), "wei", comboBoxFees.getValue()).toPlainString());
                    labelSuggestedFeesMessage.setText("Transaction should get processed in about 15 minutes");
                } else if (rb.getText().startsWith("High")) {
                    textFieldFees.setText(EthUnitConverter.convertUnit(estimatedFeesHigh.toString(10), "wei", comboBoxFees.getValue()).toPlainString());
                    labelSuggestedFeesMessage.setText("Transaction should get processed within 5 minutes");
                }
                labelSuggestedFeesMessage.setVisible(true);
            }
        });

        // Any fees edit hides Continue and shows the check button, so a changed fee must pass
        // checkFees again before the user can move on.
        textFieldFees.textProperty().addListener((obs, oldText, newText) -> {
            boolean isFeesGridLabelSet = false;

            buttonCheckFees.setVisible(true);
            btnBContinue.setVisible(false);
            labelFeesError.setVisible(false);
            // check if fees is empty
            if (textFieldFees.getText().isEmpty()) {
                labelFeesError.setVisible(true);
                labelFeesError.setText("Fees cannot be empty");
                labelFeesError.setStyle("-fx-text-fill: #f36363;");
                feesLabelGridFees.setText("0 " + comboBoxFees.getValue());
                isFeesGridLabelSet = true;
                showValidated(false, ivFeesValidation);
                buttonCheckFees.setDisable(true);
            } else {
                // check if fees is valid
                if (!EthValidation.validateEthAmount(textFieldFees.getText(), comboBoxFees.getValue())) {

                    labelFeesError.setVisible(true);
                    labelFeesError.setText("Invalid fees");
                    labelFeesError.setStyle("-fx-text-fill: #f36363;");

                    feesLabelGridFees.setText("0 " + comboBoxFees.getValue());
                    isFeesGridLabelSet = true;
                    showValidated(false, ivFeesValidation);
                    buttonCheckFees.setDisable(true);
                    // check if fees is 0
                } else if (new BigDecimal(textFieldFees.getText()).compareTo(new BigDecimal("0")) == 0) {
                    labelFeesError.setVisible(true);
                    labelFeesError.setText("Fees cannot be 0");
                    showValidated(false, ivFeesValidation);
                    buttonCheckFees.setDisable(true);
                } else {
                    labelAmountError.setVisible(false);
                    showValidated(true, ivFeesValidation);
                    buttonCheckFees.setDisable(false);
                    labelFeesError.setVisible(false);
                }
            }

            // Relabels the columns and reconverts the balance only when the unit in the header no
            // longer matches the combo box, for example after switching from eth to gwei.
            if (!labelBalanceFeesText.getText().endsWith("(" + comboBoxFees.getValue() + ")")) {
                BigDecimal convertedValue = EthUnitConverter.convertUnit(sendAddrBal, "wei", comboBoxFees.getValue());
                balanceLabelGridFees.setText(EthValidation.getTruncatedDecimal(convertedValue, comboBoxFees.getValue()).toPlainString());
                labelBalanceFeesText.setText("Balance (" + comboBoxFees.getValue() + ")");
                labelFeesText.setText("Fees (" + comboBoxFees.getValue() + ")");
                labelRemainingFeesText.setText("Remaining (" + comboBoxFees.getValue() + ")");
            }

            if (!isFeesGridLabelSet) {
                feesLabelGridFees.setText(textFieldFees.getText().equals("") ? "0" : textFieldFees.getText());
            }


            // evaluate remaining; the grid label carries the unit when the fees are empty or invalid
            BigDecimal fees = new BigDecimal(isFeesGridLabelSet ? "0" : feesLabelGridFees.getText());

            // Remaining is the balance in the current unit minus the fee, both as shown in the
            // grid; it can go negative, and it is checkFees that blocks a fee above the balance.
            BigDecimal remaining = new BigDecimal(balanceLabelGridFees.getText()).subtract(fees);
            remainingLabelGridFees.setText(remaining.toPlainString());


            if(labelBalanceFeesText.getText().endsWith("(" + comboBoxFees.getValue() + ")")) {
                // The fee's fiat value is found by converting to eth, truncating, multiplying by
                // the crypto and fiat rates, and rounding to two places; the remaining fiat
                // subtracts it from the ether balance fiat computed in initialize.
                BigDecimal feesConverted = EthUnitConverter.convertUnit(fees.toString(), comboBoxFees.getValue(), "eth");
                BigDecimal feesTruncated = EthValidation.getTruncatedDecimal(feesConverted, "eth");
                BigDecimal feesUsd = feesTruncated.multiply(new BigDecimal(cryptoRate));
                BigDecimal feesFiat = feesUsd.multiply(new BigDecimal(fiatRate)).setScale(2, RoundingMode.HALF_UP);
                feesUsdLabelGridFees.setText(fiatSymbol + " " + feesFiat.toPlainString());
                BigDecimal remainingFiat = sendAddrBalFiat.subtract(feesFiat);
                remainingUsdLabelGridFees.setText(fiatSymbol + " " + remainingFiat.toPlainString());
            }
        });
    }

    /**
     * Brings the receive page forward and styles the stepper with the receiver step current and
     * the amount step next, using separate colours for the dark and light themes.
     */
    @FXML
    private void onReceiveEntry() {
        vbReceive.toFront();

        if (ThemeSettings.isDarkTheme()) {
            cReceiver.setStroke(Paint.valueOf("#0180FE"));
            cReceiver.setFill(Paint.valueOf("#000000"));
            lineReceiver.setStroke(Paint.valueOf("#0180FE"));
            ivReceiver.setImage(UserInterfaceUtils.getImageFromPath("imgs/steppers/Receiver.png"));
            ivAmount.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/colored/amount.png"));
            cAmount.setStroke(Paint.valueOf("#8f9bb3"));
            cAmount.setFill(Paint.valueOf("#000000"));
            lineAmount.setStroke(Paint.valueOf("#8f9bb3"));
        } else {
            cConfirm.setFill(Paint.valueOf("#ffffff"));
            cFees.setFill(Paint.valueOf("#ffffff"));
            ivConfirm.setImage(UserInterfaceUtils.getImageFromPath("imgs/steppers/Confirm.png"));
            cReceiver.setStroke(Paint.valueOf("#0180FE"));
            cReceiver.setFill(Paint.valueOf("#ffffff"));
            lineReceiver.setStroke(Paint.valueOf("#0180FE"));
            ivReceiver.setImage(UserInterfaceUtils.getImageFromPath("imgs/steppers/Receiver.png"));
            ivAmount.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/colored/amount.png"));
            cAmount.setStroke(Paint.valueOf("#8f9bb3"));
            cAmount.setFill(Paint.valueOf("#ffffff"));
            lineAmount.setStroke(Paint.valueOf("#8f9bb3"));
        }
    }


    /**
     * Brings the amount page forward, marks the receiver step done and the fees step next, and
     * resets the footer to a visible Continue button.
     */
    @FXML
    private void onAmountEntry() {
        vbAmount.toFront();

        if (ThemeSettings.isDarkTheme()) {
            cAmount.setStroke(Paint.valueOf("#0180FE"));
            cAmount.setFill(Paint.valueOf("#000000"));
            lineAmount.setStroke(Paint.valueOf("#0180FE"));
            cReceiver.setFill(Paint.valueOf("#0180FE"));
            ivAmount.setImage(UserInterfaceUtils.getImageFromPath("imgs/steppers/Amount.png"));
            ivReceiver.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/colored/receiver.png"));
            ivFees.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/colored/fee.png"));
            cFees.setStroke(Paint.valueOf("#8f9bb3"));
            cFees.setFill(Paint.valueOf("#000000"));
            lineFees.setStroke(Paint.valueOf("#8f9bb3"));
        } else {
            cAmount.setStroke(Paint.valueOf("#0180FE"));
            cAmount.setFill(Paint.valueOf("#ffffff"));
            lineAmount.setStroke(Paint.valueOf("#0180FE"));
            cReceiver.setFill(Paint.valueOf("#0180FE"));
            ivAmount.setImage(UserInterfaceUtils.getImageFromPath("imgs/steppers/Amount.png"));
            ivReceiver.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/colored/receiver.png"));
            ivFees.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/colored/fee.png"));
            cFees.setStroke(Paint.valueOf("#8f9bb3"));
            cFees.setFill(Paint.valueOf("#ffffff"));
            lineFees.setStroke(Paint.valueOf("#8f9bb3"));
        }
        // Shows the current token symbol next to the amount field.
        labelAmountToken.setText(CacheToken.CURRENT_TOKEN);

        buttonCheckFees.setVisible(false);
        btnBContinue.setVisible(true);
        btnBSubmit.setVisible(false);
        btnBDone.setVisible(false);
    }

    /**
     * Clears earlier radio choices and starts a new estimate each time the page is entered, since
     * the call data depends on the receiver and amount from the earlier pages. It then fills the
     * grid from whatever the fees field holds.
     */
    @FXML
    private void onFeesEntry() {
        hBoxFeesProgress.toFront();
        hBoxFeesProgress.setVisible(true);
        hBoxFeesRadioButtons.setVisible(false);
        labelEstimateFeesError.setVisible(false);
        labelSuggestedFeesMessage.setVisible(false);
        // A negative progress value makes the indicator spin with no set value.
        progressIndicatorEstimateFees.setProgress(-1f);
        radioButtonFeesLow.setSelected(false);
        radioButtonFeesAverage.setSelected(false);
        radioButtonFeesHigh.setSelected(false);
        showEstimatedFees();
        vbFees.toFront();
        if (ThemeSettings.isDarkTheme()) {
            cFees.setStroke(Paint.valueOf("#0180FE"));
            cFees.setFill(Paint.valueOf("#000000"));
            lineFees.setStroke(Paint.valueOf("#0180FE"));
            cAmount.setFill(Paint.valueOf("#0180FE"));
            ivFees.setImage(UserInterfaceUtils.getImageFromPath("imgs/steppers/Fees.png"));
            ivAmount.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/colored/amount.png"));
            cConfirm.setStroke(Paint.valueOf("#8f9bb3"));
            cConfirm.setFill(Paint.valueOf("#000000"));
            lineConfirm.setStroke(Paint.valueOf("#8f9bb3"));
            ivConfirm.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/colored/confirm.png"));

        } else {
            cFees.setStroke(Paint.valueOf("#0180FE"));
            cFees.setFill(Paint.valueOf("#ffffff"));
            lineFees.setStroke(Paint.valueOf("#0180FE"));
            cAmount.setFill(Paint.valueOf("#0180FE"));
            ivFees.setImage(UserInterfaceUtils.getImageFromPath("imgs/steppers/Fees.png"));
            ivAmount.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/colored/amount.png"));
            cConfirm.setStroke(Paint.valueOf("#8f9bb3"));
            cConfirm.setFill(Paint.valueOf("#ffffff"));
            lineConfirm.setStroke(Paint.valueOf("#8f9bb3"));
            ivConfirm.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/colored/confirm.png"));
        }

        labelBalanceFeesText.setText("Balance (" + comboBoxFees.getValue() + ")");
        labelFeesText.setText("Fees (" + comboBoxFees.getValue() + ")");
        labelRemainingFeesText.setText("Remaining (" + comboBoxFees.getValue() + ")");


        BigDecimal convertedBalance = EthUnitConverter.convertUnit(sendAddrBal, "wei", comboBoxFees.getValue());
        balanceLabelGridFees.setText(EthValidation.getTruncatedDecimal(convertedBalance, comboBoxFees.getValue()).toPlainString());


        // An empty fee counts as zero in the grid and fiat figures, while the field itself stays
        // empty.
        feesLabelGridFees.setText(textFieldFees.getText().equals("") ? "0" : textFieldFees.getText());

        BigDecimal remaining = new BigDecimal(balanceLabelGridFees.getText()).subtract(new BigDecimal(feesLabelGridFees.getText()));
        remainingLabelGridFees.setText(remaining.toPlainString());

        BigDecimal feesConverted =  EthUnitConverter.convertUnit(textFieldFees.getText().equals("") ? "0" : textFieldFees.getText(), comboBoxFees.getValue(), "eth");
        BigDecimal fees = EthValidation.getTruncatedDecimal(feesConverted, "eth");
        BigDecimal feesUsd = fees.multiply(new BigDecimal(cryptoRate));
        BigDecimal feesFiat = feesUsd.multiply(new BigDecimal(fiatRate)).setScale(2, RoundingMode.HALF_UP);
        feesUsdLabelGridFees.setText(fiatSymbol + " " + feesFiat.toPlainString());

        BigDecimal remainingFiat = sendAddrBalFiat.subtract(feesFiat);
        remainingUsdLabelGridFees.setText(fiatSymbol + " " + remainingFiat.toPlainString());

        // Continue is hidden and check-fees disabled, so the user must enter or pick a valid fee,
        // which enables check-fees, and then pass checkFees.
        buttonCheckFees.setVisible(true);
        buttonCheckFees.setDisable(true);
        btnBContinue.setVisible(false);
        btnBSubmit.setVisible(false);
        btnBDone.setVisible(false);
    }

    /**
     * Accepts the fee when its wei value is at most the sender's ether balance in wei; the amount
     * added to it stays zero, so the token amount is not counted in this ether sum. For example,
     * 0.0012 eth is 1200000000000000 wei, which passes against a balance of 5000000000000000 wei.
     * On success, Continue replaces the check button; otherwise check-fees stays disabled until
     * the fee is edited.
     */
    public void checkFees() {
        BigInteger amount = BigInteger.ZERO;
        BigInteger totalGas = EthUnitConverter.convertUnit(textFieldFees.getText(), comboBoxFees.getValue(), "wei").toBigInteger();
        BigInteger totalBalance = new BigInteger(sendAddrBal);
        BigInteger totalSendingAmount = amount.add(totalGas);
        if(totalSendingAmount.compareTo(totalBalance) <= 0) {
            labelFeesError.setVisible(true);
            labelFeesError.setText("Fees is valid");
            labelFeesError.setStyle("-fx-text-fill: green;");
            buttonCheckFees.setVisible(false);
            btnBContinue.setVisible(true);
            btnBContinue.setDisable(false);
        } else {
            labelFeesError.setVisible(true);
            labelFeesError.setText("Amount + Fees cannot exceed account balance");
            labelFeesError.setStyle("-fx-text-fill: red;");
            showValidated(false, ivFeesValidation);
            buttonCheckFees.setDisable(true);
        }

        ivFees.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/colored/fee.png"));
        cFees.setFill(Paint.valueOf("#0180FE"));
    }

    /**
     * Copies the figures already shown on the amount and fees grids to the confirm page, so the
     * confirm page shows what those pages last displayed. The checkbox is unticked and enabled,
     * and submit stays disabled until checkBoxAction runs.
     */
    @FXML
    private void onConfirm() {
        vbConfirm.toFront();
        lblCAddress.setText(sendAddr);
        labelReceiver.setText(textFieldReceivingAddress.getText());

        labelBalanceTokenTextC.setText(labelBalanceTokenText.getText());
        labelAmountTextC.setText(labelAmountTokenText.getText());
        labelRemainingTokenTextC.setText(labelRemainingTokenText.getText());
        labelBalanceTokenC.setText(labelBalanceToken.getText());
        labelAmountTokenC.setText(labelAmountTokenGrid.getText());
        labelRemainingTokenC.setText(labelRemainingToken.getText());

        labelBalanceFiatC.setText(labelBalanceTokenFiat.getText());
        labelAmountFiatC.setText(labelAmountTokenFiat.getText());
        labelRemainingFiatC.setText(labelRemainingTokenFiat.getText());

        labelBalanceEthTextC.setText(labelBalanceFeesText.getText());
        labelFeesTextC.setText(labelFeesText.getText());
        labelRemainingEthTextC.setText(labelRemainingFeesText.getText());

        lblCBalance.setText(balanceLabelGridFees.getText());
        lblCFees.setText(feesLabelGridFees.getText());
        lblRemaining.setText(remainingLabelGridFees.getText());

        lblCBalanceUsd.setText(balanceUsdLabelGridFees.getText());
        lblCFeesUsd.setText(feesUsdLabelGridFees.getText());
        lblRemainingUsd.setText(remainingUsdLabelGridFees.getText());

        ivFees.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/colored/fee.png"));
        cFees.setFill(Paint.valueOf("#0180FE"));
        cConfirm.setFill(Paint.valueOf("#0180FE"));
        cConfirm.setStroke(Paint.valueOf("#0180FE"));
        lineConfirm.setStroke(Paint.valueOf("#0180FE"));

        checkBoxConfirmTxn.setVisible(true);
        labelHardwareConfirm.setVisible(false);
        checkBoxConfirmTxn.toFront();
        checkBoxConfirmTxn.setSelected(false);
        checkBoxConfirmTxn.setDisable(false);

        btnBContinue.setVisible(false);
        btnBSubmit.setDisable(true);
        btnBSubmit.setVisible(true);
        btnBDone.setVisible(false);
    }

    /**
     * Builds the submit pipeline. A click is dropped with a busy message if the progress manager
     * is locked. Otherwise the UI is locked, the transaction is built on an io thread, a device
     * prompt is shown for Tachi wallets, and the wallet signs on an io thread. The shared result
     * feeds two subscribers: one broadcasts non-empty signatures, and the other reports an empty
     * signature as cancelled.
     */
    private void setButtonSubmit() {
        Observable<String> observable = JavaFxObservable.actionEventsOf(btnBSubmit).map(ae -> {
                    boolean isLocked = progressManager.isLocked();
                    if (isLocked) {
                        progressManager.setBusy("ETH transaction send in progress. Try again later.");
                    }
                    return isLocked;
                }).filter(b -> !b)
                .map(s -> {

                    // set UI to display progress
                    checkBoxConfirmTxn.setDisable(true);
                    progressManager.setRunning("Signing transaction...");

                    // Local wallets only disable submit and back; for any other wallet type the
                    // whole footer is hidden while signing runs.
                    if (wallet.getType() == WalletConst.WalletType.LOCAL) {
                        btnBSubmit.setDisable(true);
                        btnBBack.setDisable(true);
                    } else {
                        btnBContinue.setVisible(false);
                        btnBBack.setVisible(false);
                        btnBSubmit.setVisible(false);
                        btnBDone.setVisible(false);
                    }
                    return s;
                })
                .observeOn(Schedulers.io())
                .map(s -> constructTransaction())
                .observeOn(JavaFxScheduler.platform())
                .map(isTxnValid -> {
                    // progress update for tachi
                    if (isTxnValid && (wallet.getType() == WalletConst.WalletType.TACHI)) {
                        // Only a successfully built transaction brings up the device prompt for a
                        // Tachi wallet; the label takes the checkbox's place.
                        progressManager.setRunning("Signing transaction...\nPlease confirm on device.");
                        labelHardwareConfirm.setText("Confirm transaction is correct on the device.");
                        labelHardwareConfirm.setVisible(true);
                        labelHardwareConfirm.toFront();
                        checkBoxConfirmTxn.setVisible(false);
                    }
                    return (isTxnValid);
                })
                .observeOn(Schedulers.io())
                .map(isTxnValid -> {
                    // sign transaction in background
                    signedTx = "";
                    if (isTxnValid) {
                        // Signs with the account id. A zero-length result stays empty, and the
                        // second subscriber reports it as cancelled.
                        signedTx = wallet.signTransaction(sendAddrId);
                        signedTx = signedTx.length() > 0 ? (signedTx.startsWith("0x") ? signedTx : "0x" + signedTx) : signedTx; // always add "0x"
                    }
                    return signedTx;
                })
                .observeOn(JavaFxScheduler.platform())
                .doOnError(error -> {
                    // An error while building or signing ends up here: progress is closed and the
                    // status page shows the message. retry then resubscribes, so the next click
                    // starts a fresh attempt.
                    progressManager.setError("Transaction sign failed.");
                    progressManager.setClose();
                    onFinish(false, error.getMessage());
                    logger.error(error.getMessage() + ": " + Arrays.toString(error.getStackTrace()));
                })
                .retry()
                // without autoconnect(2) at the end, sendTransaction is executed for every .subscribe below.
                // This leads to signTransaction in tachi wallet being triggered n times, where n is the number of subscribes below.
                .publish()
                .autoConnect(2);

        // Broadcast branch: only non-empty signatures are sent, on an io thread, and the
        // Transaction Hash prefix of the returned text decides success.
        observable
                .filter(signedTx -> !signedTx.equals(""))
                .map(s -> {
                    // A signature has arrived, so the device prompt is hidden before sending.
                    progressManager.setRunning("Sending transaction...");
                    labelHardwareConfirm.setVisible(false);
                    return s;
                })
                .observeOn(Schedulers.io())
                .map(this::sendTransaction)
                .observeOn(JavaFxScheduler.platform())
                .doOnError(error -> {
                    // A broadcast error is shown on the status page, and retry keeps this
                    // subscriber attached for later clicks.
                    progressManager.setError("Exception occurred.");
                    progressManager.setClose();
                    onFinish(false, error.getMessage());
                })
                .retry()
                .subscribe(
                        b -> {
                            // The same prefix test decides both the progress message and the
                            // status page.
                            if (b.startsWith("Transaction Hash")) {
                                progressManager.setComplete("Transaction sent successfully");
                                progressManager.setClose();
                            } else {
                                progressManager.setError("Transaction send failed.");
                                progressManager.setClose();
                            }
                            onFinish(b.startsWith("Transaction Hash"), b);
                        }
                );

        // Cancelled branch: an empty signature means constructTransaction returned false or the
        // wallet returned nothing, and no broadcast happens.
        observable
                .filter(signedTx -> signedTx.equals(""))
                .subscribe(
                        b -> {
                            progressManager.setError("Transaction cancelled.");
                            progressManager.setClose();
                            onFinish(false, "Error signing the transaction: Transaction cancelled.\n\nClose this dialog and try sending it again.");
                        });
    }

    /**
     * Clears the signature and the availability subscription, then closes the window that holds
     * the clicked button.
     */
    @FXML
    private void onDone(ActionEvent event) {
        signedTx = "";
        ethInstanceDisposable.dispose();
        ((Stage) ((Button) event.getSource()).getScene().getWindow()).close();
    }

    /**
     * Moves forward one page, no further than numPages, and disables Continue again, so each
     * page's listeners or checkFees must enable it again.
     */
    @FXML
    private void onContinue() {
        if (pageIndex < numPages) {
            pageIndex++;
            steps.get(pageIndex).toFront();
            selectView(PAGE_INDEX.values()[pageIndex]);
            btnBContinue.setDisable(true);
        }
    }

    /**
     * Steps back one page, and on the first page cancels the dialog. When the back button's text
     * is View, it closes the window instead of showing the earlier page.
     */
    @FXML
    private void onBack(ActionEvent event) {
        if (pageIndex > 0) {
            pageIndex--;
            steps.get(pageIndex).toFront();
            // The window is closed only after the subscription is disposed, the same order as in
            // onCancel and onDone.
            if (btnBBack.getText().equals("View")) {
                ethInstanceDisposable.dispose();
                ((Stage) ((Button) event.getSource()).getScene().getWindow()).close();
            } else {
                selectView(PAGE_INDEX.values()[pageIndex]);
            }
        } else {
            onCancel(event);
        }
    }

    /**
     * Maps a page to its entry method; each entry sets the stepper and footer for that page, and
     * the fees entry also starts a new estimate.
     */
    private void selectView(PAGE_INDEX index) {
        switch (index) {
            case RECEIVE_PAGE:
                onReceiveEntry();
                break;
            case AMOUNT_PAGE:
                onAmountEntry();
                break;
            case FEES_PAGE:
                onFeesEntry();
                break;
            case CONFIRM_PAGE:
                onConfirm();
                break;
            default:
                break;
        }
    }

    /**
     * Also reached from onBack on the first page and from onClose.
     */
    @FXML
    private void onCancel(ActionEvent event) {
        signedTx = "";
        ethInstanceDisposable.dispose();
        ((Stage) ((Button) event.getSource()).getScene().getWindow()).close();
    }

    /**
     * Shows the status page. On success, only Done is active and back is shown but disabled; on
     * failure, Done reads Cancel and back stays enabled so the user can step back and try again.
     */
    private void onFinish(boolean isSuccess, String result) {
        vbStatus.toFront();
        showStatus(isSuccess, result);
        if (isSuccess) {
            btnBContinue.setVisible(false);
            btnBSubmit.setVisible(false);
            btnBDone.setVisible(true);
            btnBDone.setText("Done");
            btnBBack.setVisible(true);
            btnBBack.setDisable(true);
        } else {
            btnBContinue.setVisible(false);
            btnBContinue.setDisable(false);
            btnBSubmit.setVisible(false);
            btnBDone.setVisible(true);
            btnBDone.setText("Cancel");
            btnBBack.setVisible(true);
            btnBBack.setDisable(false);
        }
    }

    @FXML
    private void onClose(ActionEvent event) {
        onCancel(event);
    }

    private void showHideButton(boolean isVisible, Button... btns) {
        for (Button btn : btns) {
            FadeTransition fadeTransition = new FadeTransition(Duration.millis(200), btn);
            if (isVisible) {
                fadeTransition.setToValue(1.0);
            } else {
                fadeTransition.setToValue(0.0);
            }
            fadeTransition.play();
            fadeTransition.setOnFinished(event -> {
                btn.managedProperty().bind(btn.visibleProperty());
            });
        }
    }

    /**
     * On success, the hash is the result with the prefix from sendTransaction removed, shown as a
     * link that opens the URL UrlGenerator builds for testnet or mainnet according to the wallet
     * file's network. The disabled-send placeholder has no such prefix, so it is shown whole. On
     * failure, the first element from parseError becomes the title and the second the details.
     */
    private void showStatus(boolean isSuccessful, String result) {
        vbStatus.toFront();
        // reset TextArea color
        textAreaStatusMessage.setStyle("-fx-text-fill: #C5CEE0;");
        textAreaStatusError.setStyle("-fx-text-fill: #C5CEE0;");
        if (isSuccessful) {
            vBoxStatusSuccess.toFront();
            vBoxStatusSuccess.setVisible(true);
            textAreaStatusError.setVisible(false);
            ivSendStatusIcon.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/colored/check-success.png"));
            lblCEMessage.setText("Sent successfully");
            textAreaStatusMessage.setVisible(true);
            textAreaStatusMessage.setText("Transaction Hash:");
            trxHash.setText(result.replace("Transaction Hash: \n\n", ""));
            trxHash.setOnAction(event -> {
                UrlGenerator.openLinkInBrowser(UrlGenerator.generateUrlTx(
                        walletFile.getNetwork().equalsIgnoreCase("testnet"),
                        "ETH",
                        result.replace("Transaction Hash: \n\n", ""))
                );
            });
        } else {
            textAreaStatusError.toFront();
            textAreaStatusError.setVisible(true);
            vBoxStatusSuccess.setVisible(false);
            ivSendStatusIcon.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/colored/error3.png"));

            String[] parsedError = EthTxnResult.parseError(result);
            lblCEMessage.setText(parsedError[0]);
            textAreaStatusError.setText(parsedError[1]);
        }
    }

    /**
     * Swaps the icon next to a field between the success and error images.
     */
    private void showValidated(boolean isValid, ImageView imageView) {
        if (isValid) {
            imageView.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/colored/check-success.png"));
        } else {
            imageView.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/colored/error3.png"));
        }
    }

    /**
     * Bound to the confirm checkbox: submit is enabled only when the box is ticked and a node is
     * available, and offline it stays disabled with a tooltip. The subscription in initialize
     * applies the same rule when availability changes later.
     */
    @FXML
    public void checkBoxAction() {
        if (ZazenState.getIsEthInstanceAvailable()) {
            btnBSubmit.setDisable(!checkBoxConfirmTxn.isSelected());
            btnBSubmit.setTooltip(new Tooltip(""));
        } else {
            btnBSubmit.setDisable(true);
            btnBSubmit.setTooltip(new Tooltip("Transaction cannot be sent in offline mode"));
        }

    }

    /**
     * Returns the sender's ether balance in wei, as loaded by setAcct.
     */
    public String getSendAddrBalETH() {
        return sendAddrBal;
    }

    /**
     * Returns the sender's token balance as a decimal string in whole-token units.
     */
    public String getSendAddrBalToken() {
        return sendAddrBalanceToken;
    }

}
