/*
 * Runs a step-by-step JavaFX dialog that sends Ether, or creates a contract, from one wallet
 * account. The user enters a receiver, an amount, optional hex data and a total fee, then confirms
 * and submits. Pages are children of a stack pane. onContinue and onBack move pageIndex, and
 * selectView runs that page's entry method, which redraws balance, amount, fee and remaining
 * figures in the chosen unit and in fiat. The balance is held as a wei string that several methods
 * parse. Submitting runs one RxJava chain that builds the transaction, has the wallet sign it,
 * sends it through EthService and shows the result on the status pane.
 */
package com.teldedex.desktop.controller;

import com.google.gson.JsonObject;
import com.selvino.wallet.Wallet;
import com.selvino.wallet.WalletConst;
import com.selvino.wallet.WalletException;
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

public class EthSend {

    private static final Logger logger = LogManager.getLogger(EthSend.class);
    /**
     * Shared by two steps. EthTxConstructor gets it for building the transaction, and
     * setButtonSubmit calls signTransaction on it. Its type (LOCAL or TACHI) decides how the
     * buttons and the device prompt behave while signing.
     */
    private final Wallet wallet;
    /**
     * Its lock state gates each Submit click. Its running, complete, error and close messages
     * report every stage of signing and sending.
     */
    private ProgressManager progressManager;
    /**
     * Source of the sending address, balance and name. It also supplies the fallback nonce when
     * the service cannot return one.
     */
    private final EthAccountsTableElement sendAcct;
    /**
     * Account id handed to wallet.signTransaction; setAcct copies it from sendAcct.
     */
    private int sendAddrId;
    /**
     * Nonce for the next transaction. Refreshed from EthService on every constructTransaction
     * call, or taken from the account when the service reports failure.
     */
    private BigInteger sendAddrNonce; 
    private String sendAddrName = "";
    private String sendAddr = "";
    /**
     * Balance in wei as a plain whole-number string. checkFees and onConfirm parse it with new
     * BigInteger, so it must never hold a fraction or a unit suffix.
     */
    private String sendAddrBal = "";
    private String recvAddr = "";
    private String sendAmount = "";
    private String fees = ""; 
    /**
     * Hash returned by the service after a successful send; set only on that path.
     */
    private String txHash;

    /**
     * Signed transaction as hex with a 0x prefix, or empty. An empty value after signing routes
     * the Rx chain to the cancelled branch instead of sending.
     */
    private String signedTx; 
    private final EthTxConstructor ethTxConstructor;

    private BigInteger lowFeesLimit;
    private BigInteger avgFeesLimit;
    private BigInteger highFeesLimit;

    /**
     * The data pane has no PAGE_INDEX entry. It is shown while pageIndex still equals AMOUNT_PAGE,
     * and this flag tells onContinue and onBack which of the two panes is really up.
     */
    private boolean isDataPaneDisplayed;
    /**
     * Set by setContractToField. While true, setEstimatedFees sends an empty recipient so the
     * estimate covers contract creation.
     */
    private boolean isNewContract;
 
    @FXML
    private VBox vbAmount;
    @FXML
    private VBox vbData;
    @FXML
    private VBox vbConfirm;
    @FXML
    private VBox vbFees;
    @FXML
    private VBox vbReceive;
    @FXML
    private VBox vbStatus;
    @FXML
    private StackPane spEthSendMultiForm;
    @FXML
    private ImageView ivSendStatusIcon;
   
    @FXML
    private Circle cAmount;
    @FXML
    private Circle cConfirm;
    @FXML
    private Circle cFees;
    @FXML
    private Circle cReceiver;

    @FXML
    private Line lineAmount;
    @FXML
    private Line lineConfirm;
    @FXML
    private Line lineFees;
    @FXML
    private Line lineReceiver;
    
    @FXML
    private Button btnAdvanced;
    @FXML
    private Label labelAmountError;
    @FXML
    private Label labelToError;
    @FXML
    private Label labelFeesError;
    @FXML
    private Button btnBBack;
    @FXML
    private Button btnBContinue;
    @FXML
    private Button btnBSubmit;
    @FXML
    private Button btnBDone;
    @FXML
    private Button buttonCheckFees;
    @FXML
    private Label lblCEMessage;
    @FXML
    private Hyperlink trxHash;
    @FXML
    private TextArea textAreaStatusMessage;
    @FXML
    private TextArea textAreaStatusError;
    @FXML
    private VBox vBoxStatusSuccess;
  
    //receive
    @FXML
    private TextField textFieldReceivingAddress;
    @FXML
    private TextField textFieldFromAddress;
    @FXML
    private ImageView imageViewReceivingValidation;

    //amount
    @FXML
    private Label labelAvailableBalance;
    @FXML
    private Label labelAmountName;
    @FXML
    private Label labelAmountFrom;
    @FXML
    private Label labelAmountTo;
    @FXML
    private Label labelHardwareConfirm;
    @FXML
    private Label labelDataError;
    @FXML
    private TextField tfAAmount;
    @FXML
    private ComboBox<String> comboBoxAmount;
    @FXML
    ImageView imageViewAmountValidation;

    //fees
    @FXML
    TextField textFieldFees;
    @FXML
    TextArea textAreaContractData;
    @FXML
    ComboBox<String> comboBoxFees;
    @FXML
    ImageView ivFeesValidation;
    //confirm
    @FXML
    ImageView ivReceiver;
    @FXML
    ImageView ivFees;
    @FXML
    ImageView ivAmount;
    @FXML
    ImageView ivConfirm;
    @FXML
    private Label lblCAddress;
    @FXML
    private Label lblCBalance;
    @FXML
    private Label lblCFees;
    @FXML
    private Label lblCName;
    @FXML
    private Label lblCReceiving;
    @FXML
    private Label lblCSendingAmount;
    @FXML
    private Label lblRemaining;

    @FXML
    private Label lblCBalanceUsd;
    @FXML
    private Label lblCFeesUsd;
    @FXML
    private Label lblCSendingAmountUsd;
    @FXML
    private Label lblRemainingUsd;


    @FXML
    private CheckBox checkBoxConfirmTxn;
    @FXML
    private CheckBox checkBoxContractData;
    
    @FXML
    private CheckBox checkBoxContract;

    @FXML 
    private HBox hBoxFeesProgress;
    @FXML 
    private HBox hBoxFeesRadioButtons;
    @FXML
    private Label labelEstimateFeesError;      
    @FXML
    private Label labelSuggestedFeesMessage;
    @FXML
    private ProgressIndicator progressIndicatorEstimateFees;
    @FXML
    private RadioButton radioButtonFeesLow;
    @FXML
    private RadioButton radioButtonFeesAverage;
    @FXML
    private RadioButton radioButtonFeesHigh;

    @FXML
    private Label balanceLabelGrid;
    @FXML
    private Label amountLabelGrid;
    @FXML
    private Label feesLabelGrid;
    @FXML
    private Label remainingLabelGrid;

    @FXML
    private Label balanceUsdLabelGrid;
    @FXML
    private Label amountUsdLabelGrid;
    @FXML
    private Label feesUsdLabelGrid;
    @FXML
    private Label remainingUsdLabelGrid;

    @FXML
    private Label balanceLabelGridData;
    @FXML
    private Label amountLabelGridData;
    @FXML
    private Label feesLabelGridData;
    @FXML
    private Label remainingLabelGridData;

    @FXML
    private Label balanceUsdLabelGridData;
    @FXML
    private Label amountUsdLabelGridData;
    @FXML
    private Label feesUsdLabelGridData;
    @FXML
    private Label remainingUsdLabelGridData;

    @FXML
    private Label balanceLabelGridFees;
    @FXML
    private Label amountLabelGridFees;
    @FXML
    private Label feesLabelGridFees;
    @FXML
    private Label remainingLabelGridFees;

    @FXML
    private Label balanceUsdLabelGridFees;
    @FXML
    private Label amountUsdLabelGridFees;
    @FXML
    private Label feesUsdLabelGridFees;
    @FXML
    private Label remainingUsdLabelGridFees;

    @FXML
    private Button btnAmountCancel;

    /**
     * Snapshot of the stack pane's children in layout order, indexed by pageIndex. The child order
     * in the layout therefore has to line up with the PAGE_INDEX ordinals.
     */
    private final List<Node> steps = FXCollections.observableArrayList();
    /**
     * onContinue only advances while pageIndex is below this value, so the highest page it can
     * reach is numPages itself. That index is then looked up in PAGE_INDEX.values().
     */
    private int numPages;
    private int pageIndex;
    /**
     * Unit selector from the calling window. Its value is the unit in which sendAcct.getBalance()
     * is expressed, and setAcct converts from it to wei.
     */
    private final ComboBox<String> comboBoxEth;
    private Tooltip feesTooltip;
    /**
     * When set, sendTransaction makes no network call and returns a text starting with
     * "Transaction Hash". The subscriber in setButtonSubmit then treats the send as a success.
     */
    private boolean isForceDisableSend = false;
    /**
     * Subscription to the Ethereum instance availability stream. onDone, onCancel and the "View"
     * close path in onBack dispose it.
     */
    private Disposable ethInstanceDisposable;

    /**
     * Zero until a fee estimate returns one. constructTransaction replaces a zero with the default
     * limit before dividing by it.
     */
    private BigInteger gasLimit;
    /**
     * Estimated total fees in wei (gas limit times gas price). All three being zero is how
     * showEstimatedFees detects that no estimate was obtained.
     */
    private BigInteger estimatedFeesLow;
    private BigInteger estimatedFeesAverage;
    private BigInteger estimatedFeesHigh;
    /**
     * Fiat values of the three estimates as two-decimal strings, shown inside the radio button
     * labels.
     */
    private String estimatedFeesLowFiat;
    private String estimatedFeesAverageFiat;
    private String estimatedFeesHighFiat;

    /**
     * Makes the three fee radio buttons mutually exclusive. It is created in initialize before
     * setFeesPageListener listens to its selection, so that order must be kept.
     */
    ToggleGroup toggleGroupRadioButtons;

    WalletFile walletFile;

    /**
     * Written by the receiving-address listener as the address is checked.
     */
    private boolean isToInputValid;
    private final EthAccounts ethAccounts;
    /**
     * Decimal strings used as fiat = eth × cryptoRate × fiatRate. For example, 1.5 eth at
     * cryptoRate 2000 and fiatRate 1 gives 3000.00.
     */
    private String cryptoRate, fiatRate;
    /**
     * Balance in fiat, rounded to two decimals. Each remaining fiat figure subtracts separately
     * rounded amount and fee values from it.
     */
    private BigDecimal sendAddrBalFiat;
    private String fiatSymbol;

    public EthSend(
            EthAccounts ethAccounts,
            Wallet wallet,
            WalletFile walletFile,
            EthAccountsTableElement sendAcct,
            TableView<EthAccountsTableElement> accountsTable,
            ComboBox<String> comboBoxEth,
            ProgressManager progressManager) {
        this.wallet = wallet;
        this.ethAccounts = ethAccounts;
        this.sendAcct = sendAcct;
        // This constructor and the signing step in setButtonSubmit work on the same wallet
        // instance.
        this.ethTxConstructor = new EthTxConstructor(wallet);
        this.progressManager = progressManager;

        // Starts empty so getSignature reports nothing signed before a submit.
        signedTx = "";
        this.comboBoxEth = comboBoxEth;
        isForceDisableSend = false;
        isDataPaneDisplayed = false;
        isNewContract = false;

        // Zero values mean "no estimate yet" to constructTransaction and showEstimatedFees.
        gasLimit = BigInteger.ZERO;
        estimatedFeesLow = BigInteger.ZERO;
        estimatedFeesAverage = BigInteger.ZERO;
        estimatedFeesHigh = BigInteger.ZERO;

        this.walletFile = walletFile;

        isToInputValid = true;
    }

    /**
     * Runs after FXML injection. Account data is loaded first because the later fiat math reads
     * sendAddrBal. Listeners are attached after the combo boxes get their first selection, so that
     * selection does not rewrite the empty text fields.
     */
    @FXML
    private void initialize() {
        // Fills sendAddr, sendAddrBal, sendAddrName and sendAddrId from the account before
        // anything reads them.
        setAcct(sendAcct);

        comboBoxAmount.setItems(Constants.ETH_UNIT_LIST);
        comboBoxAmount.getSelectionModel().selectFirst();
        comboBoxFees.setItems(Constants.ETH_UNIT_LIST);
        // Same ordering reason as the amount box: the fees listener is only attached on the next
        // line.
        comboBoxFees.getSelectionModel().selectFirst();

        comboBoxListener(comboBoxFees, textFieldFees);

        // Must exist before setFeesPageListener, which adds a listener to its selected toggle.
        toggleGroupRadioButtons = new ToggleGroup();
        radioButtonFeesLow.setToggleGroup(toggleGroupRadioButtons);
        radioButtonFeesAverage.setToggleGroup(toggleGroupRadioButtons);
        radioButtonFeesHigh.setToggleGroup(toggleGroupRadioButtons);

        // initialize the stack of panes and select first view
        pageIndex = PAGE_INDEX.RECEIVE_PAGE.ordinal();
        // Copies the children once, so later layout changes to the stack pane do not alter the
        // page order used here.
        steps.addAll(spEthSendMultiForm.getChildren());
        // Brings the receive pane to the front; numPages is counted from the same child list.
        steps.get(pageIndex).toFront();
        numPages = steps.size()-2;
        // Runs onReceiveEntry, which styles the stepper for the first page.
        selectView(PAGE_INDEX.values()[pageIndex]);

        checkBoxConfirmTxn.setText("I have carefully reviewed the transaction and recognize that Ethereum transactions are " +
                "irreversible.");

        
        // Shows the sender address read from the account in setAcct.
        textFieldFromAddress.setText(sendAddr);
        textFieldReceiveListener();
        textFieldAmountListener();
     
        setDataFieldListener();
        comboBoxListener(comboBoxAmount, tfAAmount);
        setFeesPageListener();
        // Wires two subscribers onto Submit's action events. Calling it again would add more
        // subscribers, so each click would sign and send more than once.
        setButtonSubmit();

        // An empty receiver keeps Continue disabled until the receive listener validates an
        // address.
        recvAddr = "";
        fees = String.valueOf(avgFeesLimit);
        // hide labels for errors for validation
        labelFeesError.setVisible(false);
        // The receive listener shows these again once the user types.
        labelAmountError.setVisible(false);
        labelToError.setVisible(false);

        // validation of simple send
        btnBContinue.setDisable(true);
        // Submit appears only on the confirm page (onConfirm), and Done only after onFinish.
        btnBSubmit.setVisible(false);
        btnBDone.setVisible(false);
        buttonCheckFees.setVisible(false);

        // Crypto rate per ETH, read once. Fiat labels keep these rates for the whole dialog, apart
        // from the fee estimate, which reads RateCrypto again.
        cryptoRate = RateCrypto.getETH();
        fiatRate = RateFiat.getRate(CacheToken.selectedFiat.getValue());

        // Fall back to a zero rate if the fiat rate is unavailable
        if (fiatRate.equals(Constants.RATE_ERROR_VALUE)) {
            // With a zero rate every fiat figure in the dialog comes out as 0.00 instead of
            // failing to parse the error value.
            fiatRate = "0";
        }
        fiatSymbol = Constants.FIAT_SYMBOL_MAP.get(CacheToken.selectedFiat.getValue());

        //Write balance in fiat
        BigDecimal sendAddrBalConverted = EthUnitConverter.convertUnit(sendAddrBal, "wei", "eth");
        // Example: sendAddrBal "1500000000000000000" converts to 1.5 eth. At cryptoRate 2000 and
        // fiatRate 1, the next lines give 3000.00.
        BigDecimal sendAddrBalEth = EthValidation.getTruncatedDecimal(sendAddrBalConverted, "eth");
        BigDecimal sendAddrBalUsd = sendAddrBalEth.multiply(new BigDecimal(cryptoRate));
        sendAddrBalFiat = sendAddrBalUsd.multiply(new BigDecimal(fiatRate)).setScale(2, RoundingMode.HALF_UP);

        // The same balance figure is shown on the amount, fees and confirm panes.
        balanceUsdLabelGrid.setText(fiatSymbol + " " + sendAddrBalFiat.toPlainString());
        balanceUsdLabelGridFees.setText(fiatSymbol + " " + sendAddrBalFiat.toPlainString());
        lblCBalanceUsd.setText(fiatSymbol + " " + sendAddrBalFiat.toPlainString());

        // Drops any earlier subscription before taking a new one, so only one listener drives
        // Submit.
        if (ethInstanceDisposable != null) {
            ethInstanceDisposable.dispose();
        }
        // Reacts only while the confirm page is up with the review box ticked. In every other
        // state checkBoxAction sets Submit when the box changes.
        ethInstanceDisposable = ZazenState.getEthInstanceObservable().subscribe(isInstanceAvailable -> {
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
     * 
     * @param sendAcct - set the data the Send UI should be populated with 
     */
    private void setAcct(EthAccountsTableElement sendAcct) {
        // set send account data
       sendAcct.getRowId();
       // Converts the account balance from the main window's unit to wei. getTruncatedDecimal with
       // "wei" has to yield a whole number, because checkFees and onConfirm parse sendAddrBal with
       // new BigInteger. Example: a balance of "0.5" with unit eth becomes "500000000000000000".
       int acctId = sendAcct.getAcctId();
       sendAddrId = acctId;
       sendAddr = sendAcct.getAddress();
       BigDecimal convertedValue;
       convertedValue = EthUnitConverter.convertUnit(sendAcct.getBalance(), comboBoxEth.getValue(), "wei");
       sendAddrBal = EthValidation.getTruncatedDecimal(convertedValue, "wei").toPlainString(); 
       sendAddrName = sendAcct.getName();
    }

    /**
     * Runs on an io thread inside the Submit chain. Returns constructTx's result; false leads to
     * an empty signature and the cancelled branch. A WalletException reaches the chain's
     * doOnError.
     */
    private boolean constructTransaction() throws WalletException{
        // Clears any earlier signature first, so a failed build leaves nothing stale for
        // getSignature.
        signedTx = "";
        // toBigInteger drops any fraction of a wei that the typed amount might produce.
        BigInteger amount = EthUnitConverter.convertUnit(
                tfAAmount.getText(),
                comboBoxAmount.getValue(),
                "wei").toBigInteger();
        // The fee field holds a total, not a per-gas price; the division below turns it into a
        // price.
        BigInteger totalGas = EthUnitConverter.convertUnit(
                textFieldFees.getText(),
                comboBoxFees.getValue(),
                "wei").toBigInteger();
        // The entered fee is a total in wei, so the per-gas price is total divided by gasLimit,
        // rounded down. For example, 420000000000000 / 21000 gives 20000000000, and
        // 420000000000001 gives the same price. gasLimit starts at zero and is only set by a
        // successful fee estimate; when fees were entered by hand without one, the default limit
        // is used.
        if (gasLimit.signum() == 0) {
            gasLimit = new BigInteger(Constants.DEFAULT_GAS_LIMIT);
        }
        BigInteger gasPrice = totalGas.divide(gasLimit);
        JsonObject nonceObj;
        // Asks the service for the current nonce so consecutive sends from one account do not
        // reuse a cached value.
        nonceObj  = EthService.getNonce(sendAddr);
        if (nonceObj.get("status").getAsBoolean()){
            sendAddrNonce = nonceObj.get("data").getAsJsonObject().get("nonce").getAsBigInteger();
        } else {
            // Fallback when the service reports failure: the nonce stored on the account row,
            // parsed from its string.
            sendAddrNonce = new BigInteger(sendAcct.getNonce());
        }
        // Contract data goes in only when its checkbox is ticked; otherwise an empty data string
        // is passed.
        boolean isTxValid = ethTxConstructor.constructTx(
            sendAddrNonce,
            textFieldReceivingAddress.getText(),
            amount,
            gasLimit,
            gasPrice,
            checkBoxContractData.isSelected() ? textAreaContractData.getText() : ""
        );
        return isTxValid;
    }

    /**
     * @return Returns the Signed transaction.
     */
    public String getSignature() {
        // Returns the 0x-prefixed signed transaction from the last submit, or an empty string.
        return signedTx;
    }

    /**
     * One-way switch: nothing in this class clears it again.
     */
    public void forceDisableSend() { isForceDisableSend = true; }

    /**
     * Runs on an io thread. It returns either "Transaction Hash: \n\n" plus the hash, or the
     * service's error text. The subscriber tests the "Transaction Hash" prefix and showStatus
     * strips the full prefix, so all three must stay in step.
     */
    private String sendTransaction(String signedTx) {
        JsonObject response;
        if (!isForceDisableSend) {
            response = EthService.sendTransaction(signedTx);
            // A status of true means the service accepted the transaction and its data carries
            // tx_hash.
            if (response.get("status").getAsBoolean()){
                // The timer must be built on the FX thread, so it is posted there. After
                // TXN_SEND_WAIT_TIME_S seconds it asks the service to resync the sender.
                Platform.runLater(() -> {
                    PauseTransition pause = new PauseTransition(
                        Duration.seconds(Constants.TXN_SEND_WAIT_TIME_S)
                                );
                    pause.setOnFinished(event -> updateAddresses());
                    pause.play();
                });
                txHash = response.get("data").getAsJsonObject().get("tx_hash").getAsString();
                return "Transaction Hash: \n\n" + txHash;
            } else {
                // This raw text later goes through EthTxnResult.parseError in showStatus.
                return response.get("error").getAsString();
            }
        } else {
            return "Transaction Hash: Send Disabled";
        }
    }

    // true if amount (in unit) does not exceed maxLimit (in maxLimitUnit)
    private boolean compareEthAmount (String amount, String unit, String maxLimit, String maxLimitUnit) {
        // Both sides are brought to whole wei before comparing. Example: "1.5" eth against
        // "1500000000000000000" wei gives equal values, so it returns true.
        BigInteger amountWei = EthUnitConverter.convertUnit(amount, unit, "wei").toBigInteger();
        BigInteger limitWei = EthUnitConverter.convertUnit(maxLimit, maxLimitUnit, "wei").toBigInteger();
        return amountWei.compareTo(limitWei) <= 0;
    }

    /**
     * Called by the pause timer set up in sendTransaction, once a send has succeeded.
     */
    private void updateAddresses() {
        // sync the sending address with the service
        EthService.syncAddress(sendAddr);
    }

    /**
     * Runs on the "Thread fees" worker. On a false status nothing is changed, so the fields keep
     * zeros or the values of an earlier successful estimate.
     */
    private void setEstimatedFees() throws IOException{
        // The sender is the account loaded in setAcct. A 0x prefix is added below if missing.
        String from = sendAddr;
        // A new contract has no recipient, so its creation is what gets estimated.
        String to = isNewContract ? "" : textFieldReceivingAddress.getText();
        // The amount is estimated in wei, matching what constructTransaction will later send.
        BigDecimal convertedValue = EthUnitConverter.convertUnit(
                tfAAmount.getText(),
                comboBoxAmount.getValue(),
                "wei"
        );

        String value = EthValidation.getTruncatedDecimal(convertedValue, "wei").toPlainString();
        // Data goes into the estimate only when the data checkbox is ticked, as in
        // constructTransaction.
        String data = checkBoxContractData.isSelected() ? textAreaContractData.getText() : "";
        if (to != null) {
            // Adds 0x to a non-empty recipient; an empty one (contract creation) stays empty.
            to = to.length() == 0 ? to : (to.startsWith("0x") ? to : "0x" + to);
        }
        // Empty data becomes "0x", so the service always receives a hex-prefixed value.
        JsonObject ethFees = EthService.getEthFees(
                from.startsWith("0x") ? from :"0x" + from,
                to,
                value,
                data.startsWith("0x") ? data : "0x" + data
        );
        if (ethFees.get("status").getAsBoolean()) {
            // Get new estimated gas limit from API
            if (ethFees.get("data").getAsJsonObject().has("gas_limit")) {
                // The service's gas limit is kept in the field and later divides the total fee in
                // constructTransaction.
                gasLimit = ethFees.get("data").getAsJsonObject().get("gas_limit").getAsBigInteger();
            } else {
                // Without a gas_limit entry the default limit is used, for the estimate and for
                // the later price division.
                gasLimit = new BigInteger(Constants.DEFAULT_GAS_LIMIT);
            }
            BigInteger gasPriceLow = ethFees.get("data").getAsJsonObject().get("gas_price_low").getAsBigInteger();
            BigInteger gasPriceAverage = ethFees.get("data").getAsJsonObject().get("gas_price_average").getAsBigInteger();
            BigInteger gasPriceHigh = ethFees.get("data").getAsJsonObject().get("gas_price_high").getAsBigInteger();
            // Example: gas limit 21000 × price 20000000000 = 420000000000000 wei, which is 0.00042
            // eth.
            estimatedFeesLow = gasLimit.multiply(gasPriceLow);
            estimatedFeesAverage = gasLimit.multiply(gasPriceAverage);
            estimatedFeesHigh = gasLimit.multiply(gasPriceHigh);

            // Read fresh here instead of the cryptoRate field set in initialize.
            String ethRate = RateCrypto.getETH();
            // Example: 0.00042 eth at an ETH rate of 2000 gives 0.84. The fiatRate line then
            // scales and rounds it to two decimals.
            BigDecimal estimatedFeesLowUsd = EthUnitConverter.convertUnit(estimatedFeesLow.toString(10), "wei", "eth").multiply(new BigDecimal(ethRate));
            BigDecimal estimatedFeesAverageUsd = EthUnitConverter.convertUnit(estimatedFeesAverage.toString(10), "wei", "eth").multiply(new BigDecimal(ethRate));
            BigDecimal estimatedFeesHighUsd = EthUnitConverter.convertUnit(estimatedFeesHigh.toString(10), "wei", "eth").multiply(new BigDecimal(ethRate));
            estimatedFeesLowFiat = estimatedFeesLowUsd.multiply(new BigDecimal(fiatRate)).setScale(2, RoundingMode.HALF_UP).toPlainString();
            estimatedFeesAverageFiat = estimatedFeesAverageUsd.multiply(new BigDecimal(fiatRate)).setScale(2, RoundingMode.HALF_UP).toPlainString();
            estimatedFeesHighFiat = estimatedFeesHighUsd.multiply(new BigDecimal(fiatRate)).setScale(2, RoundingMode.HALF_UP).toPlainString();
        }
    }

    /**
     * The estimate call blocks, so it runs on a separate thread and posts the UI update back with
     * Platform.runLater. In offline mode no call is made.
     */
    private void showEstimatedFees() {
        if(ZazenState.getIsEthInstanceAvailable()) {
            new Thread(() -> {
                try {
                    setEstimatedFees();
                } catch (IOException e) {
                    // The error is only logged. The zero check below then shows the manual-entry
                    // message, unless an earlier estimate is still held.
                    logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
                }
                Platform.runLater(() -> {
                    // All three totals being zero counts as a failed estimate; the user is asked
                    // to type the fee instead.
                    if(estimatedFeesLow.compareTo(BigInteger.ZERO) == 0
                            && estimatedFeesAverage.compareTo(BigInteger.ZERO) == 0
                            && estimatedFeesHigh.compareTo(BigInteger.ZERO) == 0) {

                        labelEstimateFeesError.toFront();
                        labelEstimateFeesError.setVisible(true);
                        hBoxFeesProgress.setVisible(false);
                        hBoxFeesRadioButtons.setVisible(false);
                        labelEstimateFeesError.setText("Fees cannot be estimated. Please enter manually, or go back and try again");
                    } else {
                        // Shows the radio buttons. Their labels start with Low, Average or High,
                        // and setFeesPageListener matches on those prefixes.
                        hBoxFeesRadioButtons.toFront();
                        hBoxFeesRadioButtons.setVisible(true);
                        labelEstimateFeesError.setVisible(false);
                        hBoxFeesProgress.setVisible(false);

                        radioButtonFeesLow.setText("Low ( " + fiatSymbol + " " + estimatedFeesLowFiat + " )");
                        radioButtonFeesAverage.setText("Average ( " + fiatSymbol + " " + estimatedFeesAverageFiat + " )");
                        radioButtonFeesHigh.setText("High ( " + fiatSymbol + " " + estimatedFeesHighFiat + " )");
                    }
                });
            }, "Thread fees").start();
        } else {
            // No worker thread is started when the instance is unavailable; the user can still
            // type a fee.
            labelEstimateFeesError.toFront();
            labelEstimateFeesError.setVisible(true);
            hBoxFeesProgress.setVisible(false);
            hBoxFeesRadioButtons.setVisible(false);
            labelEstimateFeesError.setText("Fees cannot be estimated in OFFLINE mode.");
        }
    }

    /**
     * Converts the typed value from the old unit to the new one, so the quantity stays the same.
     * Example: "1.5" in eth becomes "1500000000" in gwei. Setting the text also fires that field's
     * own validation listener.
     */
    private void comboBoxListener(ComboBox<String> comboBox, TextField textField) {
        comboBox.valueProperty().addListener((obs, oldItem, newItem) -> {
            // oldItem is null when comboBox is initialized, so treat it as wei
            if (oldItem == null) {
                // A null old unit is read as wei, so a first value is converted as if it were in
                // wei.
                oldItem = "wei";
            }

            // if oldItem is same as newItem , this listener won't activate

            // make sure input is not empty
            if(!textField.getText().isEmpty()) {
                // if the value is valid in the old unit, convert it to the new unit
                if( EthValidation.validateEthAmount(textField.getText(), oldItem ) ) {
                    // Only a value that is valid in the old unit is converted; invalid or empty
                    // text is replaced by "0".
                    BigDecimal converted = EthUnitConverter.convertUnit(textField.getText(), oldItem, newItem);
                    textField.setText( EthValidation.getTruncatedDecimal(converted, newItem).toPlainString() );
                }
                // if the value is invalid
                else {
                    // reset to 0
                    textField.setText("0");
                }
            } else {
                // empty input resets to 0
                textField.setText("0");
            }

        });
    }


    private void textFieldReceiveListener() {
        // Runs on every edit. It re-checks the address in order: empty, malformed, same as sender.
        // Continue is enabled only when all checks pass.
        textFieldReceivingAddress.textProperty().addListener((obs, oldText, newText) -> {
            // An empty field disables Continue while still setting isToInputValid to true.
            if (textFieldReceivingAddress.getText().isEmpty()) {
                labelToError.setVisible(true);
                labelToError.setText("Please enter receiver address.");
                showValidated(false, imageViewReceivingValidation);
                btnBContinue.setDisable(true);
                isToInputValid = true;
            } else if(!EthValidation.validateAddress(textFieldReceivingAddress.getText())) {
                labelToError.setVisible(true);
                labelToError.setText("Invalid Address");
                showValidated(false, imageViewReceivingValidation);
                btnBContinue.setDisable(true);
                isToInputValid = false;
            } else if(sendAddr.equals(textFieldReceivingAddress.getText())){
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
            // Any edit returns the footer to Continue, hiding Submit and Done.
            btnBContinue.setVisible(true);
            btnBSubmit.setVisible(false);
            btnBDone.setVisible(false);
        });
    }
    /**
     * Bound from the layout; when the box changes, this handler takes no action.
     */
    @FXML
    public void checkBoxContractDataAction(){
    }

    /**
     * Revalidates the amount on each edit and redraws the amount-page grid. The grid labels hold
     * "<number> <unit>", and they are parsed back by stripping the unit and one space.
     */
    private void textFieldAmountListener() {
        tfAAmount.textProperty().addListener((obs, oldText, newText) -> {
            boolean isAmountGridLabelSet = false;
            // Empty or invalid input makes the grid show amount 0, so remaining equals the
            // balance.
            if (tfAAmount.getText().isEmpty()) {
                labelAmountError.setVisible(true);
                labelAmountError.setText("Amount field cannot be empty");
                amountLabelGrid.setText("0 " + comboBoxAmount.getValue());
                isAmountGridLabelSet = true;
                showValidated(false, imageViewAmountValidation);
                btnBContinue.setDisable(true);
            } else if (!EthValidation.validateEthAmount(tfAAmount.getText(), comboBoxAmount.getValue())) {
                labelAmountError.setVisible(true);
                labelAmountError.setText("Invalid amount");
                amountLabelGrid.setText("0 " + comboBoxAmount.getValue());
                isAmountGridLabelSet = true;
                showValidated(false, imageViewAmountValidation);
                btnBContinue.setDisable(true);
            } else if( !EthValidation.checkMaxLimit(tfAAmount.getText()) ) {
                labelAmountError.setVisible(true);
                labelAmountError.setText("Amount exceeds maximum allowed amount");
                showValidated(false, imageViewAmountValidation);
                btnBContinue.setDisable(true);
            } else if( !compareEthAmount(tfAAmount.getText(), comboBoxAmount.getValue(), sendAddrBal, "wei") ) {
                labelAmountError.setVisible(true);
                labelAmountError.setText("Amount cannot exceed the account balance");
                showValidated(false, imageViewAmountValidation);
                btnBContinue.setDisable(true);
            } else {
                labelAmountError.setVisible(false);
                showValidated(true, imageViewAmountValidation);
                btnBContinue.setDisable(false);
            }

            // The balance is re-rendered only when its suffix no longer matches the selected unit,
            // for example after a unit change.
            if( !balanceLabelGrid.getText().endsWith(" " + comboBoxAmount.getValue()) ) {
                BigDecimal convertedValue =
                        EthUnitConverter.convertUnit(sendAddrBal, "wei", comboBoxAmount.getValue());
                balanceLabelGrid.setText( EthValidation.getTruncatedDecimal(
                        convertedValue,
                        comboBoxAmount.getValue()).toPlainString() + " " + comboBoxAmount.getValue() );
            }
            if(!isAmountGridLabelSet) {
                amountLabelGrid.setText(tfAAmount.getText() + " " + comboBoxAmount.getValue());
            }

            // No fee is chosen on this page, so the fee column shows zero.
            feesLabelGrid.setText("0 " + comboBoxAmount.getValue());
            // Strips " <unit>" from the label. Example: "1.5 eth" loses 4 characters and parses as
            // 1.5.
            BigDecimal amount = new BigDecimal(
                    amountLabelGrid.getText().substring(0,
                    amountLabelGrid.getText().length() - (comboBoxAmount.getValue().length() + 1)));
            // Remaining = balance minus amount, both in the selected unit. Example: 2 eth - 1.5
            // eth = 0.5 eth.
            BigDecimal remaining = new BigDecimal(
                    balanceLabelGrid.getText().substring(0,
                    balanceLabelGrid.getText().length() - (comboBoxAmount.getValue().length() + 1)))
                    .subtract(amount);
            remainingLabelGrid.setText(remaining.toPlainString() + " " + comboBoxAmount.getValue());



            // Write the other details in fiat
            if (balanceLabelGrid.getText().endsWith(" " + comboBoxAmount.getValue())){
                BigDecimal amountConverted = EthUnitConverter.convertUnit(amount.toString(), comboBoxAmount.getValue(), "eth");
                BigDecimal amountTruncated = EthValidation.getTruncatedDecimal(amountConverted, "eth");
                BigDecimal amountUsd = amountTruncated.multiply(new BigDecimal(cryptoRate));
                BigDecimal amountFiat = amountUsd.multiply(new BigDecimal(fiatRate)).setScale(2, RoundingMode.HALF_UP);
                // Subtracting the rounded amount fiat from the rounded balance fiat keeps the fiat
                // column to two decimals.
                BigDecimal remainingFiat = sendAddrBalFiat.subtract(amountFiat);

                amountUsdLabelGrid.setText(fiatSymbol + " " + amountFiat.toPlainString());
                remainingUsdLabelGrid.setText(fiatSymbol + " " + remainingFiat.toPlainString());
            }

            btnBSubmit.setVisible(false);
            btnBDone.setVisible(false);
        });
    }

    /**
     * Two listeners: the radio group copies a chosen estimate into the fee field, and the fee
     * field listener validates the value and redraws the fees-page grid.
     */
    private void setFeesPageListener() {
        toggleGroupRadioButtons.selectedToggleProperty().addListener((ob, o, n) -> {
            RadioButton rb = (RadioButton) toggleGroupRadioButtons.getSelectedToggle();
            if (rb != null) {
                // Which estimate to use is decided from the radio label's text prefix, set in
                // showEstimatedFees.
                if (rb.getText().startsWith("Low")) {
                    // Writing the fee field fires its text listener, which validates the value and
                    // redraws the grid.
                    textFieldFees.setText(EthUnitConverter.convertUnit(estimatedFeesLow.toString(10), "wei", comboBoxFees.getValue()).toPlainString());
                    labelSuggestedFeesMessage.setText("Transaction might take 30 minutes or longer to process");
                } else if (rb.getText().startsWith("Average")) {
                    textFieldFees.setText(EthUnitConverter.convertUnit(estimatedFeesAverage.toString(10), "wei", comboBoxFees.getValue()).toPlainString());
                    labelSuggestedFeesMessage.setText("Transaction should get processed in about 15 minutes");
                } else if (rb.getText().startsWith("High")) {
                    textFieldFees.setText(EthUnitConverter.convertUnit(estimatedFeesHigh.toString(10), "wei", comboBoxFees.getValue()).toPlainString());
                    labelSuggestedFeesMessage.setText("Transaction should get processed within 5 minutes");
                }
                // The speed hint stays hidden until a choice is made; onFeesEntry hides it again.
                labelSuggestedFeesMessage.setVisible(true);
            }
        });

        // validation for textfield
        textFieldFees.textProperty().addListener((obs , oldText, newText) -> {
            boolean isFeesGridLabelSet = false;
            // Any fee edit swaps Continue for Check fees, so moving on needs a fresh checkFees.
            buttonCheckFees.setVisible(true);
            btnBContinue.setVisible(false);
            labelFeesError.setVisible(false);

            // input validation
            if (textFieldFees.getText().isEmpty()) {
                labelFeesError.setVisible(true);
                labelFeesError.setText("Fees cannot be empty");
                labelFeesError.setStyle("-fx-text-fill: #f36363;");
                feesLabelGridFees.setText("0 " + comboBoxFees.getValue());
                isFeesGridLabelSet = true;
                showValidated(false, ivFeesValidation);
                buttonCheckFees.setDisable(true);
            } else if (!EthValidation.validateEthAmount(textFieldFees.getText(), comboBoxFees.getValue())) {
                labelFeesError.setVisible(true);
                labelFeesError.setText("Invalid fees");
                labelFeesError.setStyle("-fx-text-fill: #f36363;");
                feesLabelGridFees.setText("0 " + comboBoxFees.getValue());
                isFeesGridLabelSet = true;
                showValidated(false, ivFeesValidation);
                buttonCheckFees.setDisable(true);
            } else if( new BigDecimal(textFieldFees.getText() ).compareTo(new BigDecimal("0")) == 0 ) {
                // Reached only after validateEthAmount has accepted the text, so it parses as a
                // number here.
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

            // On a unit change the balance and the amount are both re-rendered in the fee unit, so
            // all grid columns share one unit.
            if( !balanceLabelGridFees.getText().endsWith(" " + comboBoxFees.getValue()) ) {
                // set amount and fees to fees unit, since a change in unit should result in a change of values
                BigDecimal convertedValue =
                        EthUnitConverter.convertUnit(sendAddrBal, "wei", comboBoxFees.getValue());
                balanceLabelGridFees.setText( EthValidation.getTruncatedDecimal(
                        convertedValue,
                        comboBoxFees.getValue()).toPlainString() + " " + comboBoxFees.getValue()
                );
                BigDecimal convertedAmount =
                        EthUnitConverter.convertUnit(tfAAmount.getText(), comboBoxAmount.getValue(), comboBoxFees.getValue());
                amountLabelGridFees.setText( EthValidation.getTruncatedDecimal(
                        convertedAmount,
                        comboBoxFees.getValue()).toPlainString() + " " + comboBoxFees.getValue()
                );
            }
            // Error branches already wrote a zero fee, so the typed text is used only when it is
            // valid.
            if (!isFeesGridLabelSet) {
                feesLabelGridFees.setText(
                        (textFieldFees.getText().equals("") ? "0" : textFieldFees.getText()) +
                                " " + comboBoxFees.getValue()
                );
            }
            BigDecimal amount = new BigDecimal(
                    amountLabelGridFees.getText().substring(0,
                            amountLabelGridFees.getText().length() - (comboBoxFees.getValue().length() + 1)));
            BigDecimal fees = new BigDecimal(
                    feesLabelGridFees.getText().substring(0,
                            feesLabelGridFees.getText().length() - (comboBoxFees.getValue().length() + 1)));
            // Remaining = balance - amount - fee in the fee unit. Example: 1 eth - 0.9 eth -
            // 0.00042 eth = 0.09958 eth.
            BigDecimal remaining = new BigDecimal(
                    balanceLabelGridFees.getText().substring(0,
                            balanceLabelGridFees.getText().length() - (comboBoxFees.getValue().length() + 1)))
                    .subtract(amount)
                    .subtract(fees);
            remainingLabelGridFees.setText(remaining.toPlainString() + " " + comboBoxFees.getValue());

            // Write the other details in fiat
            if (balanceLabelGridFees.getText().endsWith(" " + comboBoxFees.getValue())){
                // Reads the amount's fiat value back from its label, which onFeesEntry must have
                // filled, by skipping the symbol and a space.
                BigDecimal amountFiat = new BigDecimal(amountUsdLabelGridFees.getText().substring(fiatSymbol.length() + 1));
                BigDecimal feesConverted = EthUnitConverter.convertUnit(fees.toString(), comboBoxFees.getValue(), "eth");
                BigDecimal feesTruncated = EthValidation.getTruncatedDecimal(feesConverted, "eth");
                BigDecimal feesUsd = feesTruncated.multiply(new BigDecimal(cryptoRate));
                BigDecimal feesFiat = feesUsd.multiply(new BigDecimal(fiatRate)).setScale(2, RoundingMode.HALF_UP);
                feesUsdLabelGridFees.setText(fiatSymbol + " " + feesFiat.toPlainString());

                // Two-decimal subtraction, matching the amount page.
                BigDecimal remainingFiat = sendAddrBalFiat.subtract(amountFiat).subtract(feesFiat);
                remainingUsdLabelGridFees.setText(fiatSymbol + " " + remainingFiat.toPlainString());
            }
        });
    }

    /**
     * Continue on the data pane is enabled only for non-empty hexadecimal text.
     */
    private void setDataFieldListener() {
        textAreaContractData.textProperty().addListener((obs,oldText,newText) -> {
            if(textAreaContractData.getText().isEmpty()) {
                labelDataError.setText("Please enter the data");
                btnBContinue.setDisable(true);
            } else if (!StringValidation.validateHexadecimal(textAreaContractData.getText())) {
                labelDataError.setText("Invalid data value.");
                btnBContinue.setDisable(true);
            } else {
                labelDataError.setText("");
                btnBContinue.setDisable(false);
            }
        });
    }

    /**
     * Brings the receive pane to the front. The receiver step gets the current-step styling and
     * the amount step the pending styling, with circle fills chosen by the theme.
     */
    @FXML
    private void onReceiveEntry() {
        vbReceive.toFront();
        if(ThemeSettings.isDarkTheme()){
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
     * Restyles the stepper with amount as the current step, then rebuilds the whole amount grid
     * from the current field values, so returning here via Back shows fresh figures.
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

        // The balance is converted from wei to the amount unit and truncated for that unit.
        BigDecimal convertedBalance = EthUnitConverter.convertUnit(sendAddrBal, "wei", comboBoxAmount.getValue());
        balanceLabelGrid.setText(EthValidation.getTruncatedDecimal(convertedBalance, comboBoxAmount.getValue())
                .toPlainString() + " " + comboBoxAmount.getValue());
        // An empty amount field is shown as 0, so the subtraction below still parses.
        amountLabelGrid.setText(
                (tfAAmount.getText().equals("") ? "0" : tfAAmount.getText()) +
                        " " + comboBoxAmount.getValue()
        );
        feesLabelGrid.setText("0 " + comboBoxAmount.getValue());
        // Same label-stripping arithmetic as the amount listener: balance minus amount in the
        // selected unit.
        BigDecimal remaining = new BigDecimal(
                balanceLabelGrid.getText().substring(0,
                        balanceLabelGrid.getText().length() - (comboBoxAmount.getValue().length() + 1)))
                .subtract(new BigDecimal(
                        amountLabelGrid.getText().substring(0,
                                amountLabelGrid.getText().length() - (comboBoxAmount.getValue().length() + 1))));
        remainingLabelGrid.setText(remaining.toPlainString() + " " + comboBoxAmount.getValue());

        // write the other details in fiat
        BigDecimal amountConverted = EthUnitConverter.convertUnit(
                tfAAmount.getText().equals("") ? "0" : tfAAmount.getText(),
                comboBoxAmount.getValue(),
                "eth"
        );
        BigDecimal amount = EthValidation.getTruncatedDecimal(amountConverted, "eth");
        BigDecimal amountUsd = amount.multiply(new BigDecimal(cryptoRate));
        BigDecimal amountFiat = amountUsd.multiply(new BigDecimal(fiatRate)).setScale(2, RoundingMode.HALF_UP);

        BigDecimal remainingFiat = sendAddrBalFiat.subtract(amountFiat);

        amountUsdLabelGrid.setText(fiatSymbol + " " + amountFiat.toPlainString());
        // No fee is part of the amount page, so fee fiat is fixed at zero.
        feesUsdLabelGrid.setText(fiatSymbol + " 0");
        remainingUsdLabelGrid.setText(fiatSymbol + " " + remainingFiat.toPlainString());

        // The amount page uses Continue, not Check fees.
        buttonCheckFees.setVisible(false);
        btnBContinue.setVisible(true);
        btnBSubmit.setVisible(false);
        btnBDone.setVisible(false);
    }

    /**
     * Data pane entry. The stepper keeps amount as the current step, since the pane sits between
     * amount and fees without its own PAGE_INDEX.
     */
    private void onDataEntry() {
        vbData.toFront();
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

        // Copies the amount page's grid so the data pane shows the same figures without
        // recomputing them.
        balanceLabelGridData.setText(balanceLabelGrid.getText());
        amountLabelGridData.setText(amountLabelGrid.getText());
        feesLabelGridData.setText(feesLabelGrid.getText());
        remainingLabelGridData.setText(remainingLabelGrid.getText());


        balanceUsdLabelGridData.setText(balanceUsdLabelGrid.getText());
        amountUsdLabelGridData.setText(amountUsdLabelGrid.getText());
        feesUsdLabelGridData.setText(feesUsdLabelGrid.getText());
        remainingUsdLabelGridData.setText(remainingUsdLabelGrid.getText());

        buttonCheckFees.setVisible(false);
        btnBContinue.setVisible(true);
        btnBSubmit.setVisible(false);
        btnBDone.setVisible(false);
    }

    /**
     * Resets the estimate UI, then starts the asynchronous estimate. Its result is posted with
     * runLater and so lands after this method has finished. The fee grid is then rebuilt in the
     * fee unit.
     */
    @FXML
    private void onFeesEntry() {
        hBoxFeesProgress.toFront();
        hBoxFeesProgress.setVisible(true);
        hBoxFeesRadioButtons.setVisible(false);
        labelEstimateFeesError.setVisible(false);
        labelSuggestedFeesMessage.setVisible(false);
        // A progress of -1 makes the indicator spin without a value while the estimate runs.
        progressIndicatorEstimateFees.setProgress(-1.0);
        // Clearing the radio buttons means a new pick is needed before an estimate is copied into
        // the fee field.
        radioButtonFeesLow.setSelected(false);
        radioButtonFeesAverage.setSelected(false);
        radioButtonFeesHigh.setSelected(false);
        // Reads the receiver, amount and data as they are on entry to this page.
        showEstimatedFees();
        // make vbFees the top pane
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

        // Balance, amount and fee are all shown in the fee unit, so the remaining column subtracts
        // like units.
        BigDecimal convertedBalance = EthUnitConverter.convertUnit(sendAddrBal, "wei", comboBoxFees.getValue());
        balanceLabelGridFees.setText(EthValidation.getTruncatedDecimal(convertedBalance, comboBoxFees.getValue())
                .toPlainString() + " " + comboBoxFees.getValue());

        BigDecimal convertedAmount =
                EthUnitConverter.convertUnit(tfAAmount.getText(), comboBoxAmount.getValue(), comboBoxFees.getValue());
        amountLabelGridFees.setText( EthValidation.getTruncatedDecimal(convertedAmount,
                comboBoxFees.getValue()).toPlainString() + " " + comboBoxFees.getValue());

        // An empty fee field is shown as 0.
        feesLabelGridFees.setText(
                (textFieldFees.getText().equals("") ? "0" : textFieldFees.getText()) +
                        " " + comboBoxFees.getValue()
        );

        // Format remaining amount
        BigDecimal remaining = new BigDecimal(
                balanceLabelGridFees.getText().substring(0,
                        balanceLabelGridFees.getText().length() - (comboBoxFees.getValue().length() + 1)))
                .subtract(new BigDecimal(
                        amountLabelGridFees.getText().substring(0,
                                amountLabelGridFees.getText().length() - (comboBoxFees.getValue().length() + 1))))
                .subtract(new BigDecimal(
                        feesLabelGridFees.getText().substring(0,
                                feesLabelGridFees.getText().length() - (comboBoxFees.getValue().length() + 1))));
        // Example: "1 eth" - "0.9 eth" - "0 eth" shows "0.1 eth" before any fee is picked.
        remainingLabelGridFees.setText(remaining.toPlainString() + " " + comboBoxFees.getValue());


        // Gets the all the amounts in fiat
        BigDecimal amountConverted = EthUnitConverter.convertUnit(
                tfAAmount.getText(),
                comboBoxAmount.getValue(),
                "eth"
        );
        BigDecimal amount = EthValidation.getTruncatedDecimal(amountConverted, "eth");
        BigDecimal amountUsd = amount.multiply(new BigDecimal(cryptoRate));
        BigDecimal amountFiat = amountUsd.multiply(new BigDecimal(fiatRate)).setScale(2, RoundingMode.HALF_UP);

        BigDecimal feesConverted = EthUnitConverter.convertUnit(
                textFieldFees.getText().equals("") ? "0" : textFieldFees.getText(),
                comboBoxFees.getValue(),
                "eth"
        );
        // Empty fee text is treated as zero eth for the fiat figure.
        BigDecimal fees = EthValidation.getTruncatedDecimal(feesConverted, "eth");
        BigDecimal feesUsd = fees.multiply(new BigDecimal(cryptoRate));
        BigDecimal feesFiat = feesUsd.multiply(new BigDecimal(fiatRate)).setScale(2, RoundingMode.HALF_UP);

        amountUsdLabelGridFees.setText(fiatSymbol + " " + amountFiat.toPlainString());
        feesUsdLabelGridFees.setText(fiatSymbol + " " + feesFiat.toPlainString());

        BigDecimal remainingFiat = sendAddrBalFiat.subtract(amountFiat).subtract(feesFiat);
        remainingUsdLabelGridFees.setText(fiatSymbol + " " + remainingFiat.toPlainString());

        buttonCheckFees.setVisible(true);
        // Check fees stays disabled until the fee field passes validation and its listener enables
        // the button.
        buttonCheckFees.setDisable(true);
        btnBContinue.setVisible(false);
        btnBSubmit.setVisible(false);
        btnBDone.setVisible(false);
    }

    /**
     * Final affordability check before the confirm page. It brings amount and total fee to wei and
     * requires amount + fee <= balance.
     */
    public void checkFees() {
        BigInteger amount = EthUnitConverter.convertUnit(
                tfAAmount.getText(),
                comboBoxAmount.getValue(),
                "wei"
        ).toBigInteger();
        BigInteger totalGas = EthUnitConverter.convertUnit(
                textFieldFees.getText(),
                comboBoxFees.getValue(),
                "wei"
        ).toBigInteger();
        // sendAddrBal is a whole-number wei string, so it parses directly.
        BigInteger totalBalance = new BigInteger(sendAddrBal);
        // add the amount and the fees together
        BigInteger totalSendingAmount = amount.add(totalGas);

        // Example: balance 1000000000000000000, amount 900000000000000000 and fee 420000000000000
        // add to 900420000000000000, which is within the balance, so Continue is enabled.
        if(totalSendingAmount.compareTo(totalBalance)<=0){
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
            // Marks the fee field as failing; the user must change the fee to enable Check fees
            // again.
            showValidated(false, ivFeesValidation);
            buttonCheckFees.setDisable(true);
        }
        // Either way the fee step is marked as visited in the stepper.
        ivFees.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/colored/fee.png"));
        cFees.setFill(Paint.valueOf("#0180FE"));
    }

    /**
     * Fills the review page. Wei values are recomputed from the fields, the fiat figures are
     * copied from the fees-page labels, and the review checkbox is reset so Submit starts
     * disabled.
     */
    @FXML
    private void onConfirm() {
        vbConfirm.toFront();

        BigInteger amount = EthUnitConverter.convertUnit(tfAAmount.getText(), comboBoxAmount.getValue(), "wei").toBigInteger();
        BigInteger totalFees = EthUnitConverter.convertUnit(textFieldFees.getText(), comboBoxFees.getValue(), "wei").toBigInteger();
        BigInteger totalBalance = new BigInteger(sendAddrBal);
        // add the amount and the fees together
        BigInteger totalSendingAmount = amount.add(totalFees);
        lblCAddress.setText(sendAddr);
        lblCBalance.setText(balanceLabelGrid.getText());
        lblCReceiving.setText(textFieldReceivingAddress.getText());
        lblCSendingAmount.setText(tfAAmount.getText() + " " + comboBoxAmount.getValue());
        // The fee is shown in the amount unit so every confirm line uses the same unit.
        BigDecimal convertedFees = EthUnitConverter.convertUnit(textFieldFees.getText(), comboBoxFees.getValue(), comboBoxAmount.getValue());
        lblCFees.setText(EthValidation.getTruncatedDecimal(convertedFees, comboBoxAmount.getValue()).toPlainString() + " " + comboBoxAmount.getValue());
        // Remaining is computed in wei from balance - amount - fee, then converted to the amount
        // unit. Example: 100000000000000000 wei left shows as 0.1 eth.
        BigDecimal remainingValue = new BigDecimal(totalBalance.subtract(totalSendingAmount));
        BigDecimal convertedRemaining =
                EthUnitConverter.convertUnit(remainingValue.toString(), "wei", comboBoxAmount.getValue());
        lblRemaining.setText(
                EthValidation.getTruncatedDecimal(convertedRemaining, comboBoxAmount.getValue()).toPlainString() + " " + comboBoxAmount.getValue()
        );

        // These fiat texts come from the fees page as it was last drawn.
        lblCSendingAmountUsd.setText(amountUsdLabelGridFees.getText());
        lblCFeesUsd.setText(feesUsdLabelGridFees.getText());
        lblRemainingUsd.setText(remainingUsdLabelGridFees.getText());

        ivFees.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/colored/fee.png"));
        cFees.setFill(Paint.valueOf("#0180FE"));
        cConfirm.setFill(Paint.valueOf("#0180FE"));
        cConfirm.setStroke(Paint.valueOf("#0180FE"));
        lineConfirm.setStroke(Paint.valueOf("#0180FE"));

        // check all is selected (User confirmation of sending txn)
        checkBoxConfirmTxn.setVisible(true);
        labelHardwareConfirm.setVisible(false);
        checkBoxConfirmTxn.toFront();
        // Unticking on each entry means every visit to this page needs a fresh confirmation before
        // Submit is enabled.
        checkBoxConfirmTxn.setSelected(false);
        checkBoxConfirmTxn.setDisable(false);
        btnBContinue.setVisible(false);
        btnBSubmit.setDisable(true);
        btnBSubmit.setVisible(true);
        btnBDone.setVisible(false);
    }

    /**
     * One Submit click runs on several threads: the FX thread checks the lock and updates buttons,
     * an io thread builds the transaction, the FX thread shows any device prompt, an io thread
     * signs. publish with autoConnect(2) shares that result between the two subscribers below and
     * starts only once both subscribe. After an error, doOnError shows the failure and retry
     * resubscribes to the button, so later clicks still work.
     */
    private void setButtonSubmit() {
        // publish the observable stream to reuse for different case handling
        Observable<String> observable = JavaFxObservable.actionEventsOf(btnBSubmit)
                // check if the progress manager is locked (is a transaction being sent already?)
                .map(ae -> {
                    // A locked progress manager means a send is already running; this click only
                    // shows a busy message and is dropped by the filter.
                    boolean isLocked = progressManager.isLocked();
                    if (isLocked) {
                        progressManager.setBusy("ETH transaction send in progress. Try again later.");
                    }
                    return isLocked;
                })
                // if the progress manager is not locked, proceed, else nothing.
                .filter(b -> !b)
                .map(s -> {
                    // disable send checkbox and set progress manager message
                    checkBoxConfirmTxn.setDisable(true);
                    // From here the review checkbox is locked, so the confirmation cannot change
                    // during signing.
                    progressManager.setRunning("Signing transaction...");
                    // change buttons for status depending on the wallet type
                    if(wallet.getType() == WalletConst.WalletType.LOCAL) {
                        // Local wallets keep the footer but disable Submit and Back; other wallet
                        // types hide every footer button until onFinish.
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
                // build the transaction, then sign it
                .observeOn(Schedulers.io())
                .map(s -> constructTransaction())
                .observeOn(JavaFxScheduler.platform())
                .map(isTxnValid -> {
                    // For the device wallet, the user is asked to confirm on the device and the
                    // review checkbox is swapped for that prompt.
                    if(isTxnValid && wallet.getType() == WalletConst.WalletType.TACHI) {
                        progressManager.setRunning("Signing transaction...\nPlease confirm on device.");
                        labelHardwareConfirm.setText("Confirm transaction is correct on the device.");
                        labelHardwareConfirm.setVisible(true);
                        labelHardwareConfirm.toFront();
                        checkBoxConfirmTxn.setVisible(false);
                    }
                    return isTxnValid;
                })
                .observeOn(Schedulers.io())
                .map(isTxnValid -> {
                    // Reset first, so a failed build yields an empty signature rather than an
                    // earlier one.
                    signedTx = "";
                    if(isTxnValid) {
                        signedTx = wallet.signTransaction(sendAddrId);
                        // Adds 0x to a non-empty result. Example: "ab12" becomes "0xab12"; an
                        // empty result stays empty.
                        signedTx = signedTx.length()>0? (signedTx.startsWith("0x") ? signedTx : "0x" + signedTx ) : signedTx;
                    }
                    return signedTx;
                })
                .observeOn(JavaFxScheduler.platform())
                .doOnError(error -> {
                    // Any exception from building or signing ends in the status pane with the
                    // error's message.
                    progressManager.setError("Transaction sign failed.");
                    progressManager.setClose();
                    onFinish(false, error.getMessage());
                    logger.error(error.getMessage() + ": " + Arrays.toString(error.getStackTrace()));
                })
                .retry()
                .publish()
                .autoConnect(2);
        // send the signed transaction through the API
        observable.filter(signedTx -> !signedTx.equals(""))
                .map(s -> { // if there is a signed transaction, send it
                    // Runs only for a non-empty signature and clears the device prompt before
                    // sending.
                    progressManager.setRunning("Sending transaction...");
                    labelHardwareConfirm.setVisible(false);
                    return s;
                })
                .observeOn(Schedulers.io())
                .map(this::sendTransaction)
                .observeOn(JavaFxScheduler.platform())
                .doOnError(error -> {
                    // Exceptions thrown while sending are reported here; a failed response from
                    // the service arrives as ordinary text instead.
                    progressManager.setError("Exception occurred.");
                    progressManager.setClose();
                    onFinish(false, error.getMessage());
                })
                .retry()
                .subscribe(
                       b -> {
                           // Success is decided by the "Transaction Hash" prefix that
                           // sendTransaction puts on good results.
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
        // If no signed transaction found, printout an error.
        observable.filter(signedTx -> signedTx.equals(""))
                .subscribe(
                    b -> {
                        // An empty signature means constructTx rejected the transaction or the
                        // wallet produced no signature.
                        progressManager.setError("Transaction cancelled.");
                        progressManager.setClose();
                        onFinish(false, "Error signing the transaction: " + "Transaction cancelled.\n\nClose this dialog and try " +
                                "sending it again.");
                    }
                );
    }

    /**
     * Clears the signature, stops the availability subscription and closes the window holding the
     * clicked button.
     */
    @FXML
    private void onDone(ActionEvent event) {
        signedTx = "";
        ethInstanceDisposable.dispose();
        ((Stage)((Button) event.getSource()).getScene().getWindow()).close();
    }

    /**
     * Moves forward one page. When contract data is ticked, the data pane is inserted between
     * amount and fees: the first Continue from amount shows it without changing pageIndex, and the
     * next one advances to fees.
     */
    @FXML
    private void onContinue() {
        if (pageIndex < numPages) {
            // Example: on amount with data ticked and the flag false, the data pane opens. The
            // following Continue finds the flag true, clears it and moves to fees.
            if(!isDataPaneDisplayed && pageIndex == PAGE_INDEX.AMOUNT_PAGE.ordinal() && checkBoxContractData.isSelected()) {
                pageIndex = PAGE_INDEX.AMOUNT_PAGE.ordinal();
                isDataPaneDisplayed = true;
                // Continue stays off until the data listener accepts hex input.
                btnBContinue.setDisable(true);
                onDataEntry();
            } else {
                isDataPaneDisplayed = false;
                // The footer button starts disabled on every page; each page's listeners or checks
                // enable it.
                pageIndex++;
                steps.get(pageIndex).toFront();
                selectView(PAGE_INDEX.values()[pageIndex]);
                // Consequent navigation always disables the "Next" (Continue) button
                btnBContinue.setDisable(true);
            }
        } // else the user must click send or cancel
    }

    /**
     * Moves back one page, returning to the data pane or skipping past it where needed. On the
     * first page it cancels the dialog. A Back button labelled "View" closes the window instead of
     * navigating.
     */
    @FXML
    private void onBack(ActionEvent event) {
        if (pageIndex > 0) {
            // if we're going back from the fees page
            if(pageIndex == PAGE_INDEX.FEES_PAGE.ordinal()) {
                // With data ticked, Back from fees lands on amount's index but shows the data
                // pane, mirroring onContinue.
                if(checkBoxContractData.isSelected()) {
                    pageIndex--;
                    isDataPaneDisplayed = true;
                    btnBContinue.setDisable(true);
                    onDataEntry();
                } else {
                    pageIndex--;
                    steps.get(pageIndex).toFront();
                    if (btnBBack.getText().equals("View")) {
                        ethInstanceDisposable.dispose();
                        ((Stage) ((Button) event.getSource()).getScene().getWindow()).close();
                    } else {
                        selectView(PAGE_INDEX.values()[pageIndex]);
                    }
                }
            } else {
                // From the data pane, pageIndex is already AMOUNT_PAGE. It is set to AMOUNT_PAGE +
                // 1 so the decrement below lands on amount itself. Example: 1 becomes 2, then 1,
                // and the amount pane is shown.
                if(isDataPaneDisplayed) {
                    // leaving the data pane steps back to the amount page
                    pageIndex =  PAGE_INDEX.AMOUNT_PAGE.ordinal()+1;
                    isDataPaneDisplayed = false;
                }
                pageIndex--;
                steps.get(pageIndex).toFront();

                if (btnBBack.getText().equals("View")) {
                    ethInstanceDisposable.dispose();
                    ((Stage) ((Button) event.getSource()).getScene().getWindow()).close();
                } else {
                    selectView(PAGE_INDEX.values()[pageIndex]);
                }
            }
        } else {
            // cancel if the back button is pressed on the first page
            onCancel(event);
        }
    }

    /**
     * Maps a page to its entry method; a value without a case does nothing.
     */
    private void selectView(PAGE_INDEX index) {
        switch (index) {
            case RECEIVE_PAGE: // receive
                onReceiveEntry();
                break;
            case AMOUNT_PAGE: // amount
                onAmountEntry();
                break;
            case FEES_PAGE: // fees
                onFeesEntry();
                break;
            case CONFIRM_PAGE: // confirm
                onConfirm();
                break;
            default:
                break;
        }
    }

    /**
     * Discards any signature, stops the availability subscription and closes the window that owns
     * the clicked button.
     */
    @FXML
    private void onCancel(ActionEvent event){
        signedTx = "";
        ethInstanceDisposable.dispose();
        ((Stage)((Button) event.getSource()).getScene().getWindow()).close();
    }

    /**
     * Shows the status pane and sets the footer. Success leaves Done with Back disabled. Failure
     * relabels Done as "Cancel", which still runs onDone and closes, and leaves Back enabled.
     */
    private void onFinish(boolean isSuccess, String result) {
        vbStatus.toFront();

        showStatus(isSuccess, result);
        if(isSuccess) {
            // leave only done button and remove all ui of back button and continue button
            btnBContinue.setVisible(false);
            btnBSubmit.setVisible(false);
            btnBDone.setVisible(true);
            btnBDone.setText("Done");
            btnBBack.setVisible(true);
            btnBBack.setDisable(true);
        } else {
            // set the cancel to be "Cancel" and let the back be visible (with Back for navigation)
            btnBContinue.setVisible(false);
            // Re-enabled so a later page reached via Back is not stuck with a disabled Continue
            // from the signing step.
            btnBContinue.setDisable(false);
            btnBSubmit.setVisible(false);
            btnBDone.setVisible(true);
            btnBDone.setText("Cancel");
            btnBBack.setVisible(true);
            btnBBack.setDisable(false);
        }
    }


    /**
     * Window close handler; behaves the same as Cancel.
     */
    @FXML
    private void onClose(ActionEvent event) {
        onCancel(event);
    }

    /**
     * Fades each button to fully visible or fully hidden over 200 ms. Once a fade ends, the
     * button's managed state is bound to its visibility, so a hidden button stops taking layout
     * space.
     */
    private void showHideButton(boolean isVisible, Button ... btns) {
        for (Button btn : btns) {
            FadeTransition fadeTransition = new FadeTransition(Duration.millis(200), btn);
            if(isVisible) {
                fadeTransition.setToValue(1.0);
            } else {
                fadeTransition.setToValue(0.0);
            }
            fadeTransition.play();
            fadeTransition.setOnFinished(event ->btn.managedProperty().bind(btn.visibleProperty()));
        }
    }

    /**
     * Fills the status pane. Success shows the hash as a link to a transaction page, and failure
     * shows a title and details taken from the error text.
     */
    private void showStatus(boolean isSuccessful, String result) {
        vbStatus.toFront();
        textAreaStatusMessage.setStyle( "-fx-text-fill: #C5CEE0;" );
        textAreaStatusError.setStyle( "-fx-text-fill: #C5CEE0;" );
        if(isSuccessful) {
            vBoxStatusSuccess.toFront();
            vBoxStatusSuccess.setVisible(true);
            textAreaStatusError.setVisible(false);
            // Set to be successful
            ivSendStatusIcon.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/colored/check-success.png"));
            lblCEMessage.setText("Sent successfully");
            textAreaStatusMessage.setVisible(true);
            textAreaStatusMessage.setText("Transaction Hash:");
            // Removes the exact prefix added by sendTransaction, leaving only the hash.
            trxHash.setText(result.replace("Transaction Hash: \n\n", ""));
            // The link URL depends on the wallet file's network: "testnet", in any letter case,
            // selects the test network.
            trxHash.setOnAction(event ->
               UrlGenerator.openLinkInBrowser(UrlGenerator.generateUrlTx(
                       walletFile.getNetwork().equalsIgnoreCase("testnet"), "ETH",
                       result.replace("Transaction Hash: \n\n", ""))));
        } else {
            textAreaStatusError.toFront();
            textAreaStatusError.setVisible(true);
            vBoxStatusSuccess.setVisible(false);
            // Set to be error case
            ivSendStatusIcon.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/colored/error3.png"));
            // Split the error into a title and details
            String[] parsedError = EthTxnResult.parseError(result);
            lblCEMessage.setText(parsedError[0]);
            textAreaStatusError.setText(parsedError[1]);
        }
    }

    /**
     * Shows a success or error icon beside a field after validation.
     */
    private void  showValidated( boolean isValid, ImageView imageView) {
        if (isValid) {
            imageView.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/colored/check-success.png"));
        } else {
            imageView.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/colored/error3.png"));
        }
    }

    /**
     * Review checkbox handler: Submit follows the tick only while an Ethereum instance is
     * available; offline it stays disabled with an explanation.
     */
    @FXML
    public void checkBoxAction() {
        if(ZazenState.getIsEthInstanceAvailable()) {
            btnBSubmit.setDisable(!checkBoxConfirmTxn.isSelected());
            btnBSubmit.setTooltip(new Tooltip(""));
        } else {
            btnBSubmit.setDisable(true);
            btnBSubmit.setTooltip(new Tooltip("Transaction cannot be sent in offline mode"));
        }
    }

    /**
     * Contract creation. A fixed address is put in the receiver field and locked, which runs the
     * receive listener. Contract data is forced on, so onContinue will show the data pane.
     */
    @FXML
    public void setContractToField() {
        if(checkBoxContract.isSelected()) {
            textFieldReceivingAddress.setText("0x0000000000000000000000000000000000000000");
            textFieldReceivingAddress.setDisable(true);
            isNewContract = true;
            checkBoxContractData.setSelected(true);
            checkBoxContractData.setDisable(true);
            checkBoxContractData.setText("Contract data must be entered in next pane for contract creation.");
        } else {
            // Clearing the receiver fires the receive listener, which shows the empty-address
            // error and disables Continue.
            textFieldReceivingAddress.setText("");
            textFieldReceivingAddress.setDisable(false);
            isNewContract = false;
            checkBoxContractData.setSelected(false);
            checkBoxContractData.setDisable(false);
            checkBoxContractData.setText("Advanced option -  Check this box to enter contract data");
        }
    }

    /**
     * Balance in wei as a whole-number string, as set by setAcct.
     */
    public String getSendAddrBal() {
        return sendAddrBal;
    }

    /**
     * Enum for navigating between the views
     */

    private enum PAGE_INDEX {RECEIVE_PAGE, AMOUNT_PAGE, FEES_PAGE, CONFIRM_PAGE};

}
