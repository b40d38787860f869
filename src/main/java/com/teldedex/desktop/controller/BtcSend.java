/*
 * Runs a multi-page dialog that sends bitcoin from one account: the user enters a receiving
 * address, then an amount, then a fee, reviews a summary and submits. Each page is a child of a
 * stack pane that is brought to the front by index, and each page's entry method recolours the
 * stepper and recomputes the balance, amount, fee and remaining figures, both in the selected unit
 * and in fiat. Listeners on the text fields, unit combo boxes and fee slider validate input, turn
 * Continue and Check Fees on or off, and read numbers back out of "value unit" grid labels. On
 * submit, an RxJava chain builds the transaction from the address's spendable outputs on an IO
 * thread, signs it through the wallet and broadcasts it, returning to the JavaFX thread for every
 * UI update and ending on the status page. The sending balance is kept in sat units, and every
 * limit check against it is done in sat.
 */
package com.teldedex.desktop.controller;

import com.google.gson.JsonObject;
import com.selvino.wallet.Wallet;
import com.selvino.wallet.WalletConst;
import com.selvino.wallet.WalletException;
import com.teldedex.desktop.api.zazen.BtcService;
import com.teldedex.desktop.cache.CacheToken;
import com.teldedex.desktop.error.BtcTxnResult;
import com.teldedex.desktop.files.walletfile.WalletFile;
import com.teldedex.desktop.gui.UserInterfaceUtils;
import com.teldedex.desktop.gui.ZazenState;
import com.teldedex.desktop.models.BtcAccounts;
import com.teldedex.desktop.models.rates.RateCrypto;
import com.teldedex.desktop.models.rates.RateFiat;
import com.teldedex.desktop.settings.ThemeSettings;
import com.teldedex.desktop.tables.BtcAccountsTableElement;
import com.teldedex.desktop.tokens.BtcTxConstructor;
import com.teldedex.desktop.tokens.BtcUnitConverter;
import com.teldedex.desktop.utils.Constants;
import com.teldedex.desktop.utils.UrlGenerator;
import com.teldedex.desktop.validations.BtcValidation;

import io.reactivex.Observable;
import io.reactivex.rxjavafx.observables.JavaFxObservable;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import io.reactivex.schedulers.Schedulers;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.animation.FadeTransition;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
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
import javafx.scene.control.Slider;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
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

public class BtcSend {
    private static final Logger logger = LogManager.getLogger(BtcSend.class);
    /**
     * Fixed byte size that turns the per-byte fee limits into total-fee slider bounds: with a low
     * limit of 20 sat per byte, the slider minimum becomes 20 * 300 = 6000 sat.
     */
    private final long TX_SIZE = 300; // estimated transaction size in bytes
    private final BtcAccounts btcAccounts;
    private final Wallet wallet;
    private final WalletFile walletFile;
    private BtcAccountsTableElement sendAcct;
    /**
     * Account index passed to wallet.signTransaction when the transaction is signed; setAcct sets
     * it from the table element.
     */
    private int sendAcctId = 0;
    private String sendAddrName = "";
    private String sendAddr;
    /**
     * Holds the sending balance as a plain sat string once setAcct has converted it.
     * compareBtcAmount, checkFees and onConfirm all parse it as the upper bound for amount plus
     * fees.
     */
    private String sendAddrBal;
    /**
     * Assigned only when a broadcast succeeds, from the hash in the service response.
     */
    private String txHash;
    /**
     * Holds the signing result, or an empty string when nothing was signed. The empty value sends
     * the submit chain to its cancelled branch, and onDone and onCancel reset it so that
     * getSignature returns empty once the dialog has closed.
     */
    private String signedTx;
    private final BtcTxConstructor btcTxConstructor;
    /**
     * Per-byte fee, derived from the fee service's per-kilobyte figure. Both limits stay 0.0 until
     * a fetch succeeds, and showEstimatedFees reads that pair of zeros as a failed estimate.
     */
    private double lowFeesLimit;    // per byte
    private BigInteger avgFeesLimit;
    private double highFeesLimit;   // per byte
    /**
     * Set by a click in the fee text field, and cleared before the slider writes that field. As a
     * result, the text listener validates only typed input and does not push slider-written values
     * back into the slider.
     */
    private boolean isFeesManuallySet;
    /**
     * Set by pressing the slider, and cleared before the text listener moves it. As a result, only
     * user drags rewrite the fee text field.
     */
    private boolean isSliderManuallySet;
    private final ProgressManager progressManager;
    /**
     * Once forceDisableSend sets this flag, sendTransaction skips the broadcast and returns a
     * fixed placeholder message.
     */
    private boolean isForceDisableSend = false;

    /**
     * UI Interface elements
     */
    @FXML private VBox vbAmount;
    @FXML private VBox vbConfirm;
    @FXML private VBox vbFees;
    @FXML private VBox vbReceive;
    @FXML private VBox vbStatus;
    @FXML private StackPane spBtcSendMultiForm;
    @FXML private ImageView ivSendStatusIcon;
    @FXML private Circle cAmount;
    @FXML private Circle cConfirm;
    @FXML private Circle cFees;
    @FXML private Circle cReceiver;
    @FXML private Line lineAmount;
    @FXML private Line lineConfirm;
    @FXML private Line lineFees;
    @FXML private Line lineReceiver;
    @FXML private Button btnAdvanced;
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
    @FXML private TextField textFieldReceivingAddress;
    @FXML private TextField textFieldFromAddress;
    @FXML private ImageView imageViewReceivingValidation;
    @FXML private HBox hBoxFeesProgress;
    @FXML private VBox vBoxFeesSlider;
    @FXML private Label labelEstimateFeesError;
    @FXML private ProgressIndicator progressIndicatorEstimateFees;
    @FXML private TextField tfAAmount;
    @FXML private ComboBox<String> comboBoxAmount;
    @FXML ImageView imageViewAmountValidation;
    @FXML ImageView ivReceiver;
    @FXML ImageView ivFees;
    @FXML ImageView ivAmount;
    @FXML ImageView ivConfirm;
    @FXML TextField textFieldFees;
    @FXML ComboBox<String> comboBoxFees;
    @FXML Slider sliderFees;
    @FXML ImageView ivFeesValidation;
    @FXML private Label lblCAddress;
    @FXML private Label lblCBalance;
    @FXML private Label lblCFees;
    @FXML private Label lblCName;
    @FXML private Label lblCReceiving;
    @FXML private Label lblCSendingAmount;
    @FXML private Label labelHardwareConfirm;
    @FXML private Label lblRemaining;
    @FXML private Label lblCBalanceUsd;
    @FXML private Label lblCFeesUsd;
    @FXML private Label lblCSendingAmountUsd;
    @FXML private Label lblRemainingUsd;
    @FXML private TextArea textAreaStatusMessage;
    @FXML private TextArea textAreaStatusError;
    @FXML private VBox vBoxStatusSuccess;
    @FXML private CheckBox checkBoxConfirmTxn;
    @FXML private Label balanceLabelGrid;
    @FXML private Label amountLabelGrid;
    @FXML private Label feesLabelGrid;
    @FXML private Label remainingLabelGrid;
    @FXML private Label balanceUsdLabelGrid;
    @FXML private Label amountUsdLabelGrid;
    @FXML private Label feesUsdLabelGrid;
    @FXML private Label remainingUsdLabelGrid;
    @FXML private Label balanceLabelGridFees;
    @FXML private Label amountLabelGridFees;
    @FXML private Label feesLabelGridFees;
    @FXML private Label remainingLabelGridFees;
    @FXML private Label balanceUsdLabelGridFees;
    @FXML private Label amountUsdLabelGridFees;
    @FXML private Label feesUsdLabelGridFees;
    @FXML private Label remainingUsdLabelGridFees;

    /**
     * Snapshot of the stack pane's children in their declared order. Child i must be the page for
     * PAGE_INDEX ordinal i, because onContinue and onBack use the same index both to bring a child
     * to the front and to pick the entry method.
     */
    private final List<Node> steps = FXCollections.observableArrayList();
    /**
     * Highest index Continue may reach. Pages past it are shown only by other paths, such as
     * onFinish bringing the status box forward.
     */
    private int numPages;
    private int pageIndex;
    /**
     * Unit selector from the calling window; setAcct reads the table element's balance in whatever
     * unit this box currently shows.
     */
    private final ComboBox<String> comboBoxBtc;
    /**
     * Fiat values are computed as a btc amount times cryptoRate times fiatRate, rounded half-up to
     * two places. For example, 0.5 × 100 × 2 gives 100.00.
     */
    private String cryptoRate;
    private String fiatRate;
    /**
     * Fiat value of the whole sending balance, fixed in initialize. The remaining fiat figures are
     * this value minus the amount and fee fiat values, not a fresh conversion of the remaining
     * sat.
     */
    private BigDecimal sendAddrBalFiat;
    private String fiatSymbol;


    public BtcSend(BtcAccounts btcAccounts, Wallet wallet, WalletFile walletFile,
                   BtcAccountsTableElement sendAcct,
                   TableView<BtcAccountsTableElement> accountsTable,
                   ComboBox<String> comboBoxWallet,
                   ProgressManager progressManager) {
        this.btcAccounts = btcAccounts;
        this.wallet = wallet;
        this.walletFile = walletFile;
        this.sendAcct = sendAcct;
        this.btcTxConstructor = new BtcTxConstructor(wallet);
        this.progressManager = progressManager;
        this.signedTx = "";
        this.comboBoxBtc = comboBoxWallet;
    }

    /**
     * Called by the FXML loader after the fields are injected. setAcct must run first so that
     * sendAddr and sendAddrBal exist for the from-field and the fiat balance. The fee combo box
     * gets its first selection before comboBoxListener is attached, so that selection does not
     * fire the converter.
     */
    @FXML
    private void initialize() {
        setAcct(sendAcct);
        comboBoxAmount.setItems(Constants.BTC_UNIT_LIST);
        comboBoxAmount.getSelectionModel().selectFirst();
        comboBoxFees.setItems(Constants.BTC_UNIT_LIST);
        comboBoxFees.getSelectionModel().selectFirst();
        comboBoxListener(comboBoxFees, textFieldFees);
        // The wizard starts on the receiver page, ordinal 0.
        pageIndex = PAGE_INDEX.RECEIVE_PAGE.ordinal();
        steps.addAll(spBtcSendMultiForm.getChildren());
        steps.get(pageIndex).toFront();
        // size - 2 is the index of the second-to-last child. With five children, for instance,
        // numPages is 3, so Continue stops at index 3, which PAGE_INDEX maps to CONFIRM_PAGE.
        numPages = steps.size() - 2;            // last navigable page index
        // Runs onReceiveEntry to colour the stepper for the first page.
        selectView(PAGE_INDEX.values()[pageIndex]);
        checkBoxConfirmTxn.setText("I have carefully reviewed the transaction and recognize that Bitcoin transactions are irreversible.");
        textFieldFromAddress.setText(sendAddr);
        textFieldReceiveListener();
        textFieldAmountListener();
        comboBoxListener(comboBoxAmount, tfAAmount);
        setFeesPageListener();
        setButtonSubmit();
        labelFeesError.setVisible(false);
        labelAmountError.setVisible(false);
        labelToError.setVisible(false);
        // Continue stays off until the receiving-address listener accepts an address.
        btnBContinue.setDisable(true);
        btnBSubmit.setVisible(false);
        btnBDone.setVisible(false);
        buttonCheckFees.setVisible(false);
        cryptoRate = RateCrypto.getBTC();
        fiatRate = RateFiat.getRate(CacheToken.selectedFiat.getValue());
        // A failed fiat rate lookup is replaced by "0" so that the BigDecimal constructions below
        // still parse. Every fiat figure then shows 0.00 instead of throwing.
        fiatRate = fiatRate.equals(Constants.RATE_ERROR_VALUE) ? "0" : fiatRate;
        fiatSymbol = Constants.FIAT_SYMBOL_MAP.get(CacheToken.selectedFiat.getValue());
        // sendAddrBal is in sat here. It is converted to btc and truncated before pricing, and the
        // resulting fiat text is written to the amount grid, the fee grid and the confirmation
        // page.
        BigDecimal sendAddrBalConverted = BtcUnitConverter.convertUnit(sendAddrBal, "sat", "btc");
        BigDecimal sendAddrBalBtc = BtcValidation.getTruncatedDecimal(sendAddrBalConverted, "btc");
        BigDecimal sendAddrBalUsd = sendAddrBalBtc.multiply(new BigDecimal(cryptoRate));
        sendAddrBalFiat = sendAddrBalUsd.multiply(new BigDecimal(fiatRate)).setScale(2, RoundingMode.HALF_UP);
        balanceUsdLabelGrid.setText(fiatSymbol + " " + sendAddrBalFiat.toPlainString());
        balanceUsdLabelGridFees.setText(fiatSymbol + " " + sendAddrBalFiat.toPlainString());
        lblCBalanceUsd.setText(fiatSymbol + " " + sendAddrBalFiat.toPlainString());
    }

    /**
     * Copies the account's id, address, name and balance. The balance arrives in the unit
     * currently selected in the wallet combo box; it is converted to sat and truncated, so the
     * stored value is a sat string.
     */
    public void setAcct(BtcAccountsTableElement sendAcct) {
        sendAcctId = sendAcct.getAcctId();
        sendAddr = sendAcct.getAddress();
        sendAddrBal = sendAcct.getBalance();
        BigDecimal convertedValue = BtcUnitConverter.convertUnit(sendAcct.getBalance(),
                                                                    comboBoxBtc.getValue(),
                                                                    "sat");
        sendAddrBal = BtcValidation.getTruncatedDecimal(convertedValue, "sat").toPlainString();
        sendAddrName = sendAcct.getName();
    }


    /**
     * Selects spendable outputs of the sending address and builds the transaction,
     * returning any change to the sending address.
     * @return whether the transaction was constructed successfully
     * @throws WalletException if the transaction cannot be constructed
     */
    private boolean constructTransaction() throws WalletException {
        // Amount and fee are converted from their selected units to sat, and toBigInteger drops
        // any fractional sat.
        BigInteger sendAmount = BtcUnitConverter.convertUnit(tfAAmount.getText(),
                                                                comboBoxAmount.getValue(),
                                                                "sat").toBigInteger();
        BigInteger fees = BtcUnitConverter.convertUnit(textFieldFees.getText(),
                                                            comboBoxFees.getValue(),
                                                            "sat").toBigInteger();

        // Loads the address's transaction history from the service; this runs on an IO thread
        // inside the submit chain. It then asks the constructor for outputs worth at least amount
        // plus fee.
        JsonObject txns = BtcService.getTransactionDetailList(sendAddr).get("data").getAsJsonObject();
        ArrayList<JsonObject> txOuts = btcTxConstructor.getSpendable(txns, sendAddr, sendAmount.add(fees).longValue());
        // Total value of the selected outputs, in sat.
        BigInteger sendingBalance = BigInteger.ZERO;
        for (JsonObject txOut : txOuts) {
            sendingBalance = sendingBalance.add(BigInteger.valueOf(txOut.get("value").getAsLong()));
        }
        // If the selected outputs still fall short of amount plus fee, nothing is built. Returning
        // false leaves signedTx empty, which the submit chain reports as a cancelled transaction.
        if (sendingBalance.compareTo(fees.add(sendAmount)) < 0) {
            return false;
        }

        // Change example: outputs of 5000 and 7000 sat total 12000; with an amount of 9000 and a
        // fee of 1000, 2000 sat returns to the sending address.
        BigInteger change = sendingBalance.subtract(fees.add(sendAmount));
        ArrayList<Long> amounts = new ArrayList<>();
        amounts.add(sendAmount.longValue());
        ArrayList<String> recvAddrs = new ArrayList<>();
        recvAddrs.add(textFieldReceivingAddress.getText());
        // A change output is added only when something is left over, so an exact match produces a
        // single output to the receiver. amounts and recvAddrs stay index-aligned, one entry per
        // output.
        if (change.compareTo(BigInteger.ZERO) > 0) {
            amounts.add(change.longValue());
            recvAddrs.add(sendAddr);
        }
        boolean isTxnValid = btcTxConstructor.constructTx(txOuts, recvAddrs, amounts);
        return isTxnValid;
    }

    /**
     * Returns the last signing result, or an empty string when nothing is signed or the dialog was
     * closed.
     */
    public String getSignature() {
        return this.signedTx;
    }

    /**
     * After this call, submitting still constructs and signs, but the broadcast step is skipped.
     */
    public void forceDisableSend() {

        isForceDisableSend = true;
    }
    /**
     * Broadcasts the signed transaction and turns the response into a message string. Callers
     * detect success only by the "Transaction Hash" prefix, so this text, the disabled-send text
     * and the prefix stripping in showStatus have to stay consistent.
     */
    private String sendTransaction(final String signedTx) {
        // API function call resulting Transaction ID
        if (!isForceDisableSend) {
            JsonObject response = BtcService.sendTransaction(signedTx);
            if (response.get("status").getAsBoolean()) {
                // On success, waits Constants.TXN_SEND_WAIT_TIME_S seconds before updateAddresses
                // asks the service to resync the sender.
                PauseTransition pause = new PauseTransition(Duration.seconds(Constants.TXN_SEND_WAIT_TIME_S));
                pause.setOnFinished(event -> updateAddresses());
                pause.play();
                JsonObject responseTx = response.get("data").getAsJsonObject().get("tx").getAsJsonObject();
                this.txHash = responseTx.get("hash").getAsString();
                return "Transaction Hash: \n\n" + txHash;
            } else {
                // On failure, the service's error text is returned; showStatus later splits it
                // with BtcTxnResult.parseError.
                return response.get("error").getAsString();

            }
        } else {

            // This placeholder also starts with "Transaction Hash", so the submit chain treats a
            // disabled send as successful.
            return "Transaction Hash: Send Disabled";
        }
    }

    /**
     * Converts both values to sat and tests strictly less than. An amount equal to the limit is
     * therefore rejected: 10000 sat against a 10000 sat balance returns false.
     */
    private boolean compareBtcAmount(final String amount, final String unit, final String maxLimit, final String maxLimitUnit) {
        // convert values to sat and compare
        BigInteger amountSat = BtcUnitConverter.convertUnit(amount, unit, "sat").toBigInteger();
        BigInteger limitSat = BtcUnitConverter.convertUnit(maxLimit, maxLimitUnit, "sat").toBigInteger();
        return amountSat.compareTo(limitSat) < 0;
    }

    /**
     * Asks the service to resync the sending address; runs once the post-broadcast pause finishes.
     */
    private void updateAddresses() {

        BtcService.syncAddress(sendAddr);
    }

    /**
     * Runs on the fee thread. Per-kilobyte fees are divided by 1024 to give per-byte limits, so
     * 20480 per kb becomes 20 per byte. When the status is false, both limits keep their previous
     * values.
     */
    private void setEstimatedFees() {

        JsonObject fees = BtcService.getBtcFees();
        if (fees.get("status").getAsBoolean()) {
            highFeesLimit = fees.get("data").getAsJsonObject().get("high_fee_per_kb").getAsDouble() / 1024;
            lowFeesLimit = fees.get("data").getAsJsonObject().get("low_fee_per_kb").getAsDouble() / 1024;
        }
    }

    /**
     * The fee lookup runs on its own thread so the progress indicator keeps spinning. Results are
     * applied through Platform.runLater because JavaFX nodes may only change on the application
     * thread. When no instance is available, no request is made and the user is asked to enter the
     * fee by hand.
     */
    private void showEstimatedFees() {
        if (ZazenState.getIsBtcInstanceAvailable()) {
            new Thread(() -> {
                setEstimatedFees();
                Platform.runLater(() -> {
                    // Both limits still at zero means no fetch has succeeded, so the slider stays
                    // hidden and manual entry is requested.
                    if (lowFeesLimit == 0.0 && highFeesLimit == 0.0) {
                        labelEstimateFeesError.toFront();
                        labelEstimateFeesError.setVisible(true);
                        hBoxFeesProgress.setVisible(false);
                        vBoxFeesSlider.setVisible(false);
                        labelEstimateFeesError.setText("Fees cannot be estimated. Please enter manually, or go back and " +
                                "try again");
                    } else {
                        vBoxFeesSlider.toFront();
                        vBoxFeesSlider.setVisible(true);
                        labelEstimateFeesError.setVisible(false);
                        hBoxFeesProgress.setVisible(false);
                        // Slider values are total fees in sat. With 20 and 50 sat per byte, the
                        // range is 6000 to 15000 sat.
                        sliderFees.setMin(lowFeesLimit * TX_SIZE);
                        sliderFees.setMax(highFeesLimit * TX_SIZE);
                    }
                });
            }, "Thread fees").start();
        } else {
            labelEstimateFeesError.toFront();
            labelEstimateFeesError.setVisible(true);
            hBoxFeesProgress.setVisible(false);
            vBoxFeesSlider.setVisible(false);
            labelEstimateFeesError.setText("Fees cannot be estimated in OFFLINE mode.");
        }
    }

    /**
     * Keeps a field's value the same when its unit changes: the text is converted from the old
     * unit to the new one and truncated to the new unit's precision. Empty or invalid text becomes
     * "0". A null old value, as on a first selection, is treated as sat. Setting the text fires
     * that field's own listener, which refreshes the grids.
     */
    private void comboBoxListener(ComboBox<String> comboBox, TextField textField) {
        comboBox.valueProperty().addListener((obs, oldItem, newItem) -> {
            if (oldItem == null) oldItem = "sat";
            if (!textField.getText().isEmpty()) {
                if (BtcValidation.validateBtcAmount(textField.getText(), oldItem)) {
                    BigDecimal convertedValue = BtcUnitConverter.convertUnit(textField.getText(), oldItem, newItem);
                    textField.setText(BtcValidation.getTruncatedDecimal(convertedValue, newItem).toPlainString());
                } else textField.setText("0");
            } else textField.setText("0");
        });
    }

    /**
     * Revalidates on every edit. It checks emptiness, then address validity for the wallet file's
     * network, then equality with the sender; the first failure sets the message and disables
     * Continue. Submit and Done are hidden after any edit.
     */
    private void textFieldReceiveListener() {
        textFieldReceivingAddress.textProperty().addListener((obs, oldText, newText) -> {
            if (textFieldReceivingAddress.getText().isEmpty()) {
                labelToError.setVisible(true);
                labelToError.setText("Receiving address cannot be empty");
                showValidated(false, imageViewReceivingValidation);
                btnBContinue.setDisable(true);
            } else if (!BtcValidation.validateAddress(textFieldReceivingAddress.getText(), walletFile.getNetwork())) {
                labelToError.setVisible(true);
                labelToError.setText("Invalid Address");
                showValidated(false, imageViewReceivingValidation);
                btnBContinue.setDisable(true);
            } else if (sendAddr.equals(textFieldReceivingAddress.getText())) {
                labelToError.setVisible(true);
                labelToError.setText("Receiving address must be different from sender");
                showValidated(false, imageViewReceivingValidation);
                btnBContinue.setDisable(true);
            } else {
                showValidated(true, imageViewReceivingValidation);
                btnBContinue.setDisable(false);
                labelToError.setVisible(false);
            }
            btnBContinue.setVisible(true);
            btnBSubmit.setVisible(false);
            btnBDone.setVisible(false);
        });
    }

    /**
     * Checks the amount in order: empty, well-formed for the selected unit, within checkLimit,
     * then strictly below the sat balance. The first failure shows its message and disables
     * Continue. The amount-page grid is then refreshed from the field.
     */
    private void textFieldAmountListener() {
        tfAAmount.textProperty().addListener((obs, oldText, newText) -> {
            // Empty or invalid input writes "0" into the amount label itself, so the BigDecimal
            // parse further down never sees bad text.
            boolean isAmountGridLabelSet = false;
            if (tfAAmount.getText().isEmpty()) {
                labelAmountError.setVisible(true);
                labelAmountError.setText("Amount field cannot be empty");
                amountLabelGrid.setText(("0 " + comboBoxAmount.getValue()));
                isAmountGridLabelSet = true;
                showValidated(false, imageViewAmountValidation);
                btnBContinue.setDisable(true);
            } else if (!BtcValidation.validateBtcAmount(tfAAmount.getText(), comboBoxAmount.getValue())) {
                labelAmountError.setVisible(true);
                labelAmountError.setText("Invalid amount");
                amountLabelGrid.setText(("0 " + comboBoxAmount.getValue()));
                isAmountGridLabelSet = true;
                showValidated(false, imageViewAmountValidation);
                btnBContinue.setDisable(true);
            } else if (!BtcValidation.checkLimit(tfAAmount.getText())) {
                labelAmountError.setVisible(true);
                labelAmountError.setText("Amount exceeds maximum allowed amount");
                showValidated(false, imageViewAmountValidation);
                btnBContinue.setDisable(true);
            } else if (!compareBtcAmount(tfAAmount.getText(), comboBoxAmount.getValue(), sendAddrBal, "sat")) {
                labelAmountError.setVisible(true);
                labelAmountError.setText("Amount cannot exceed the account balance");
                showValidated(false, imageViewAmountValidation);
                btnBContinue.setDisable(true);
            } else {
                labelAmountError.setVisible(false);
                showValidated(true, imageViewAmountValidation);
                btnBContinue.setDisable(false);
            }
            // The balance label is rebuilt only when its unit suffix no longer matches the
            // selected unit, for example after a unit change.
            if (!balanceLabelGrid.getText().endsWith(" " + comboBoxAmount.getValue())) {
                BigDecimal convertedValue = BtcUnitConverter.convertUnit(sendAddrBal, "sat", comboBoxAmount.getValue());
                balanceLabelGrid.setText(BtcValidation.getTruncatedDecimal(convertedValue, comboBoxAmount.getValue()).toPlainString() + " " + comboBoxAmount.getValue());
            }
            if (!isAmountGridLabelSet) {
                amountLabelGrid.setText(tfAAmount.getText() + " " + comboBoxAmount.getValue());
            }
            // No fee has been chosen on the amount page, so the fee column always reads zero here.
            feesLabelGrid.setText("0" + " " + comboBoxAmount.getValue());
            // The number is recovered by cutting the unit and its leading space off the label:
            // "0.5 btc" has length 7 and the unit "btc" has length 3, so substring(0, 7 - 4)
            // yields "0.5".
            BigDecimal amount = new BigDecimal(amountLabelGrid.getText().substring(0, amountLabelGrid.getText().length() - (comboBoxAmount.getValue().length() + 1)));
            // The remaining figure is computed in the displayed unit from the two label numbers,
            // so it can go negative while the amount exceeds the balance.
            BigDecimal remaining = new BigDecimal(balanceLabelGrid.getText().substring(0, balanceLabelGrid.getText().length() - (comboBoxAmount.getValue().length() + 1))).subtract(amount);
            remainingLabelGrid.setText(remaining.toPlainString() + " " + comboBoxAmount.getValue());
            if (balanceLabelGrid.getText().endsWith(" " + comboBoxAmount.getValue())) {
                BigDecimal amountConverted = BtcUnitConverter.convertUnit(amount.toString(), comboBoxAmount.getValue(), "btc");
                BigDecimal amountTruncated = BtcValidation.getTruncatedDecimal(amountConverted, "btc");
                BigDecimal amountUsd = amountTruncated.multiply(new BigDecimal(cryptoRate));
                BigDecimal amountFiat = amountUsd.multiply(new BigDecimal(fiatRate)).setScale(2, RoundingMode.HALF_UP);
                // Remaining fiat is the stored balance fiat minus the amount's fiat value, each
                // already rounded to two places.
                BigDecimal remainingFiat = sendAddrBalFiat.subtract(amountFiat);
                amountUsdLabelGrid.setText(fiatSymbol + " " + amountFiat.toPlainString());
                remainingUsdLabelGrid.setText(fiatSymbol + " " + remainingFiat.toPlainString());
            }
            btnBSubmit.setVisible(false);
            btnBDone.setVisible(false);
        });
    }

    /**
     * Couples the fee slider, which holds sat, with the fee text field, which holds the chosen
     * unit. Two flags keep each side from echoing the other's update back. The same text listener
     * also rebuilds the fee-page grid of balance, amount, fee and remaining values, in the fee
     * unit and in fiat.
     */
    private void setFeesPageListener() {
        sliderFees.setOnMousePressed(event -> {
            isSliderManuallySet = true;
        });
        textFieldFees.setOnMouseClicked(event -> {
            isFeesManuallySet = true;
        });
        ChangeListener<Number> numberChangeListener = (obs, old, val) -> {
            // Rounds down to a multiple of 10 sat; for example, 1237.6 becomes 1230.
            double roundedValue = Math.floor(val.doubleValue() / 10) * 10;
            // Setting the value inside its own listener fires it once more with 1230. That rounds
            // to the same value, and an unchanged value raises no further event.
            sliderFees.valueProperty().set(roundedValue);
            if (isSliderManuallySet) {
                BigDecimal fees = BtcUnitConverter.convertUnit(String.valueOf(roundedValue), "sat", comboBoxFees.getValue());
                // With this flag cleared, the text listener below skips validation and does not
                // move the slider again.
                isFeesManuallySet = false; // avoid from recursive calling
                textFieldFees.setText(fees.toPlainString());
                showValidated(true, ivFeesValidation);
                buttonCheckFees.setVisible(true);
                buttonCheckFees.setDisable(false);
                btnBContinue.setVisible(false);
                labelFeesError.setVisible(false);
            }
        };
        sliderFees.valueProperty().addListener(numberChangeListener);
        textFieldFees.textProperty().addListener((obs, oldText, newText) -> {
            boolean isFeesGridLabelSet = false;
            // Validation and slider syncing run only for typed input. Slider-written text falls
            // through to the grid refresh alone.
            if (isFeesManuallySet) {
                buttonCheckFees.setVisible(true);
                btnBContinue.setVisible(false);
                labelFeesError.setVisible(false);
                if (textFieldFees.getText().isEmpty()) {
                    labelFeesError.setVisible(true);
                    labelFeesError.setText("Fees cannot be empty");
                    labelFeesError.setStyle("-fx-text-fill: #f36363;");
                    feesLabelGridFees.setText("0 " + comboBoxFees.getValue());
                    isFeesGridLabelSet = true;
                    showValidated(false, ivFeesValidation);
                    buttonCheckFees.setDisable(true);
                } else if (!BtcValidation.validateBtcAmount(textFieldFees.getText(), comboBoxFees.getValue())) {
                    labelFeesError.setVisible(true);
                    labelFeesError.setText("Invalid fees");
                    labelFeesError.setStyle("-fx-text-fill: #f36363;");
                    feesLabelGridFees.setText("0 " + comboBoxFees.getValue());
                    isFeesGridLabelSet = true;
                    showValidated(false, ivFeesValidation);
                    buttonCheckFees.setDisable(true);
                } else if (new BigDecimal(textFieldFees.getText()).compareTo(new BigDecimal("0")) == 0) {
                    labelFeesError.setVisible(true);
                    labelFeesError.setText("Fees cannot be 0");
                    showValidated(false, ivFeesValidation);
                    buttonCheckFees.setDisable(true);
                } else {
                    double amountValue = BtcUnitConverter.convertUnit(textFieldFees.getText(), comboBoxFees.getValue(), "sat").doubleValue();
                    // Clearing this stops the slider listener from rewriting the field. The slider
                    // is clamped to its range: with bounds 6000 to 15000, typing 3000 moves it to
                    // 6000 and 20000 moves it to 15000, while the field keeps the typed value.
                    isSliderManuallySet = false; // avoid from recursive calling
                    if (amountValue < sliderFees.getMin()) sliderFees.setValue(sliderFees.getMin());
                    else sliderFees.setValue(Math.min(amountValue, sliderFees.getMax()));
                    showValidated(true, ivFeesValidation);
                    buttonCheckFees.setDisable(false);
                    labelFeesError.setVisible(false);
                    labelAmountError.setVisible(false);
                    showValidated(true, ivFeesValidation);
                }
            }
            // Balance and amount are re-expressed in the fee unit only when the balance label's
            // suffix shows the fee unit has changed.
            if (!balanceLabelGridFees.getText().endsWith(" " + comboBoxFees.getValue())) {
                BigDecimal convertedValue = BtcUnitConverter.convertUnit(sendAddrBal,
                        "sat",
                        comboBoxFees.getValue()
                    );
                balanceLabelGridFees.setText(BtcValidation.getTruncatedDecimal(convertedValue, comboBoxFees.getValue()).toPlainString() + " " + comboBoxFees.getValue());
                BigDecimal convertedAmount = BtcUnitConverter.convertUnit(tfAAmount.getText(),
                        comboBoxAmount.getValue(),
                        comboBoxFees.getValue()
                    );
                amountLabelGridFees.setText(BtcValidation.getTruncatedDecimal(convertedAmount, comboBoxFees.getValue()).toPlainString() + " " + comboBoxFees.getValue());
            }
            if (!isFeesGridLabelSet) {
                // An empty fee field is shown as 0 so the parse below succeeds.
                feesLabelGridFees.setText((textFieldFees.getText().equals("") ? "0" : textFieldFees.getText()) + " " + comboBoxFees.getValue());
            }
            // The same suffix-stripping parse as on the amount page, here using the fee unit's
            // length.
            BigDecimal amount = new BigDecimal(amountLabelGridFees.getText().substring(0, amountLabelGridFees.getText().length() - (comboBoxFees.getValue().length() + 1)));
            BigDecimal fees = new BigDecimal(feesLabelGridFees.getText().substring(0, feesLabelGridFees.getText().length() - (comboBoxFees.getValue().length() + 1)));
            BigDecimal remaining = new BigDecimal(balanceLabelGridFees.getText().substring(0, balanceLabelGridFees.getText().length() - (comboBoxFees.getValue().length() + 1))).subtract(amount).subtract(fees);
            remainingLabelGridFees.setText(remaining.toPlainString() + " " + comboBoxFees.getValue());
            if (balanceLabelGridFees.getText().endsWith(" " + comboBoxFees.getValue())) {
                // Reads the amount's fiat value back from its label by skipping the symbol and one
                // space. The label is written by onFeesEntry, so this relies on that page entry
                // having run.
                BigDecimal amountFiat = new BigDecimal(amountUsdLabelGridFees.getText().substring(fiatSymbol.length() + 1));
                BigDecimal feesConverted = BtcUnitConverter.convertUnit(fees.toString(), comboBoxFees.getValue(), "btc");
                BigDecimal feesTruncated = BtcValidation.getTruncatedDecimal(feesConverted, "btc");
                BigDecimal feesUsd = feesTruncated.multiply(new BigDecimal(cryptoRate));
                BigDecimal feesFiat = feesUsd.multiply(new BigDecimal(fiatRate)).setScale(2, RoundingMode.HALF_UP);
                feesUsdLabelGridFees.setText(fiatSymbol + " " + feesFiat.toPlainString());
                BigDecimal remainingFiat = sendAddrBalFiat.subtract(amountFiat).subtract(feesFiat);
                remainingUsdLabelGridFees.setText(fiatSymbol + " " + remainingFiat.toPlainString());
            }
        });
    }

    /**
     * Final balance check for the fee page, done in sat. For example, a balance of 10000 with an
     * amount of 9000 and a fee of 1000 passes, because 10000 ≤ 10000. A fee of 1001 fails and
     * disables Check Fees until the fee is edited again.
     */
    @FXML
    public void checkFees() {
        final BigInteger amount = BtcUnitConverter.convertUnit(tfAAmount.getText(),
                comboBoxAmount.getValue(),
                "sat"
            ).toBigInteger();

        final BigInteger totalGas = BtcUnitConverter.convertUnit(textFieldFees.getText(),
                comboBoxFees.getValue(),
                "sat"
             ).toBigInteger();
        // sendAddrBal is a whole-sat string, as set by setAcct.
        final BigInteger totalBalance = new BigInteger(sendAddrBal);
        BigInteger totalSendingAmount = amount.add(totalGas);

        if (totalSendingAmount.compareTo(totalBalance) <= 0) {
            labelFeesError.setVisible(true);
            labelFeesError.setText("Fees is valid. Press Continue to proceed.");
            labelFeesError.setStyle("-fx-text-fill: green;");
            // Only a passing check swaps Check Fees for Continue, so the confirm page cannot be
            // reached with an unchecked fee.
            buttonCheckFees.setVisible(false);
            btnBContinue.setVisible(true);
            btnBContinue.setDisable(false);
        } else {
            labelFeesError.setVisible(true);
            labelFeesError.setText("Amount + Fees cannot exceed account balance");
            labelFeesError.setStyle("-fx-text-fill: #f36363;");
            showValidated(false, ivFeesValidation);
            buttonCheckFees.setDisable(true);
        }
    }

    /**
     * Marks the receiver step active and resets the amount step to inactive grey. Fills are black
     * or white to match the dark or light theme.
     */
    @FXML
    private void onReceiveEntry() {
        vbReceive.toFront();
        if (ThemeSettings.isDarkTheme()){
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
     * Marks the amount step active, fills the receiver circle to show it is done, and resets the
     * fee step. It then rebuilds the amount grid from the current field values, treating an empty
     * amount as 0.
     */
    @FXML
    private void onAmountEntry() {
        vbAmount.toFront();
        if (ThemeSettings.isDarkTheme()){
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

        BigDecimal convertedBalance = BtcUnitConverter.convertUnit(
                sendAddrBal,
                "sat",
                comboBoxAmount.getValue()
            );
        balanceLabelGrid.setText(BtcValidation.getTruncatedDecimal(convertedBalance, comboBoxAmount.getValue()).toPlainString() + " " + comboBoxAmount.getValue());
        amountLabelGrid.setText((tfAAmount.getText().equals("") ? "0" : tfAAmount.getText()) + " " + comboBoxAmount.getValue());
        feesLabelGrid.setText("0" + " " + comboBoxAmount.getValue());
        // Remaining is balance minus amount in the amount unit, parsed from the two labels; for
        // example, "0.5 btc" minus "0.2 btc" gives 0.3.
        BigDecimal remaining = new BigDecimal(balanceLabelGrid.getText()
                .substring(0, balanceLabelGrid.getText().length() - (comboBoxAmount.getValue().length() + 1)))
                .subtract(new BigDecimal(amountLabelGrid.getText()
                        .substring(0, amountLabelGrid.getText().length() - (comboBoxAmount.getValue().length() + 1))));
        remainingLabelGrid.setText(remaining.toPlainString() + " " + comboBoxAmount.getValue());
        BigDecimal amountConverted = BtcUnitConverter.convertUnit(tfAAmount.getText().equals("") ? "0" : tfAAmount.getText(), comboBoxAmount.getValue(), "btc");
        BigDecimal amount = BtcValidation.getTruncatedDecimal(amountConverted, "btc");
        BigDecimal amountUsd = amount.multiply(new BigDecimal(cryptoRate));
        BigDecimal amountFiat = amountUsd.multiply(new BigDecimal(fiatRate)).setScale(2, RoundingMode.HALF_UP);
        BigDecimal remainingFiat = sendAddrBalFiat.subtract(amountFiat);
        amountUsdLabelGrid.setText(fiatSymbol + " " + amountFiat.toPlainString());
        // Fee fiat is shown as zero because no fee exists yet at this step.
        feesUsdLabelGrid.setText(fiatSymbol + " 0");
        remainingUsdLabelGrid.setText(fiatSymbol + " " + remainingFiat.toPlainString());
        buttonCheckFees.setVisible(false);
        btnBContinue.setVisible(true);
        btnBSubmit.setVisible(false);
        btnBDone.setVisible(false);
    }

    /**
     * Shows the spinner and starts the fee estimate before bringing the fee page forward. It then
     * rebuilds the fee grid in the fee unit and in fiat; the fee-page listener and onConfirm later
     * read the fiat labels written here.
     */
    @FXML
    private void onFeesEntry() {
        hBoxFeesProgress.toFront();
        hBoxFeesProgress.setVisible(true);
        vBoxFeesSlider.setVisible(false);
        labelEstimateFeesError.setVisible(false);
        progressIndicatorEstimateFees.setProgress(-1.0);
        showEstimatedFees();
        vbFees.toFront();
        if (ThemeSettings.isDarkTheme()){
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
        BigDecimal convertedBalance = BtcUnitConverter.convertUnit(
                sendAddrBal,
                "sat",
                comboBoxFees.getValue()
            );
        balanceLabelGridFees.setText(BtcValidation.getTruncatedDecimal(convertedBalance, comboBoxFees.getValue()).toPlainString() + " " + comboBoxFees.getValue());
        BigDecimal convertedAmount = BtcUnitConverter.convertUnit(
                tfAAmount.getText(),
                comboBoxAmount.getValue(),
                comboBoxFees.getValue()
            );
        amountLabelGridFees.setText(BtcValidation.getTruncatedDecimal(convertedAmount, comboBoxFees.getValue()).toPlainString() + " " + comboBoxFees.getValue());
        feesLabelGridFees.setText((textFieldFees.getText().equals("") ? "0" : textFieldFees.getText()) + " " + comboBoxFees.getValue());
        BigDecimal remaining = new BigDecimal(balanceLabelGridFees.getText().substring(0, balanceLabelGridFees.getText().length() - (comboBoxFees.getValue().length() + 1)))
                .subtract(new BigDecimal(amountLabelGridFees.getText().substring(0, amountLabelGridFees.getText().length() - (comboBoxFees.getValue().length() + 1))))
                .subtract(new BigDecimal(feesLabelGridFees.getText().substring(0, feesLabelGridFees.getText().length() - (comboBoxFees.getValue().length() + 1))));
        remainingLabelGridFees.setText(remaining.toPlainString() + " " + comboBoxFees.getValue());
        BigDecimal amountConverted = BtcUnitConverter.convertUnit(tfAAmount.getText(), comboBoxAmount.getValue(), "btc");
        BigDecimal amount = BtcValidation.getTruncatedDecimal(amountConverted, "btc");
        BigDecimal amountUsd = amount.multiply(new BigDecimal(cryptoRate));
        BigDecimal amountFiat = amountUsd.multiply(new BigDecimal(fiatRate)).setScale(2, RoundingMode.HALF_UP);
        BigDecimal feesConverted = BtcUnitConverter.convertUnit(textFieldFees.getText().equals("") ? "0" : textFieldFees.getText(), comboBoxFees.getValue(), "btc");
        BigDecimal fees = BtcValidation.getTruncatedDecimal(feesConverted, "btc");
        BigDecimal feesUsd = fees.multiply(new BigDecimal(cryptoRate));
        BigDecimal feesFiat = feesUsd.multiply(new BigDecimal(fiatRate)).setScale(2, RoundingMode.HALF_UP);
        amountUsdLabelGridFees.setText(fiatSymbol + " " + amountFiat.toPlainString());
        feesUsdLabelGridFees.setText(fiatSymbol + " " + feesFiat.toPlainString());
        BigDecimal remainingFiat = sendAddrBalFiat.subtract(amountFiat).subtract(feesFiat);
        remainingUsdLabelGridFees.setText(fiatSymbol + " " + remainingFiat.toPlainString());
        // Check Fees is shown but disabled; it is enabled only when the fee listener accepts a
        // typed value or the user drags the slider.
        buttonCheckFees.setVisible(true);
        buttonCheckFees.setDisable(true);
        btnBContinue.setVisible(false);
        btnBSubmit.setVisible(false);
        btnBDone.setVisible(false);
    }

    /**
     * Fills the review page. Remaining is computed in sat as balance minus amount minus fees, then
     * converted into the amount unit; the fiat figures are copied from the fee-page grid. The
     * checkbox is reset to unticked, so Submit stays disabled until checkBoxAction sees it ticked.
     */
    @FXML
    private void onConfirm() {
        vbConfirm.toFront();
        final BigInteger amount = BtcUnitConverter.convertUnit(tfAAmount.getText(),
                comboBoxAmount.getValue(),
                "sat"
            ).toBigInteger();

        final BigInteger totalFees = BtcUnitConverter.convertUnit(textFieldFees.getText(),
                comboBoxFees.getValue(),
                "sat"
        ).toBigInteger();

        final BigInteger totalBalance = new BigInteger(sendAddrBal);

        BigInteger totalSendingAmount = amount.add(totalFees);
        lblCAddress.setText(sendAddr);

        lblCBalance.setText(balanceLabelGrid.getText());
        lblCReceiving.setText(textFieldReceivingAddress.getText());
        lblCSendingAmount.setText(tfAAmount.getText() + " " + comboBoxAmount.getValue());
        BigDecimal convertedFees = BtcUnitConverter.convertUnit(
                textFieldFees.getText(),
                comboBoxFees.getValue(),
                comboBoxAmount.getValue()
        );
        lblCFees.setText(BtcValidation.getTruncatedDecimal(convertedFees, comboBoxAmount.getValue()).toPlainString() + " " + comboBoxAmount.getValue());
        // For example, a balance of 10000 sat, an amount of 9000 and a fee of 500 leave 500 sat,
        // shown in the amount unit.
        BigDecimal remainingValue = new BigDecimal(totalBalance.subtract(totalSendingAmount));
        BigDecimal convertedRemaining = BtcUnitConverter.convertUnit(remainingValue.toString(), "sat", comboBoxAmount.getValue());
        lblRemaining.setText(BtcValidation.getTruncatedDecimal(convertedRemaining, comboBoxAmount.getValue()).toPlainString() + " " + comboBoxAmount.getValue());
        lblCSendingAmountUsd.setText(amountUsdLabelGridFees.getText());
        lblCFeesUsd.setText(feesUsdLabelGridFees.getText());
        lblRemainingUsd.setText(remainingUsdLabelGridFees.getText());

        ivFees.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/colored/fee.png"));
        cFees.setFill(Paint.valueOf("#0180FE"));
        cConfirm.setFill(Paint.valueOf("#0180FE"));
        cConfirm.setStroke(Paint.valueOf("#0180FE"));
        lineConfirm.setStroke(Paint.valueOf("#0180FE"));
        checkBoxConfirmTxn.setVisible(true);
        this.labelHardwareConfirm.setVisible(false);
        checkBoxConfirmTxn.toFront();
        checkBoxConfirmTxn.setSelected(false);
        checkBoxConfirmTxn.setDisable(false);
        btnBContinue.setVisible(false);
        btnBSubmit.setDisable(true);
        btnBSubmit.setVisible(true);
        btnBDone.setVisible(false);
    }

    /**
     * Wires the Submit button into one RxJava chain per click: check the lock, build the
     * transaction on an IO thread, prompt hardware wallets on the FX thread, sign on an IO thread,
     * then split the result. A non-empty signature is broadcast; an empty one is reported as
     * cancelled.
     */
    private void setButtonSubmit() {
        final Observable<String> observable = JavaFxObservable.actionEventsOf(btnBSubmit)
                .map(ae -> {
                    // If another transaction holds the progress manager, the click is reported as
                    // busy and dropped by the filter that follows.
                    final boolean isLocked = progressManager.isLocked();
                    if (isLocked) {
                        progressManager.setBusy("BTC transaction in progress. Try again later.");
                    }
                    return isLocked;
                })
                .filter(b -> !b)
                .map(s -> {
                    checkBoxConfirmTxn.setDisable(true);
                    progressManager.setRunning("Signing transaction...");
                    // Local wallets only disable Submit and Back. For other wallet types, the
                    // navigation buttons are hidden for the rest of the run.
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
                .map(s -> this.constructTransaction())
                .observeOn(JavaFxScheduler.platform())
                .map(isTxnValid -> {
                    // Back on the FX thread after construction. For TACHI wallets with a built
                    // transaction, the checkbox is swapped for a notice asking the user to confirm
                    // on the device.
                    if (isTxnValid && wallet.getType() == WalletConst.WalletType.TACHI) {
                        progressManager.setRunning("Signing transaction...\nPlease confirm on device.");
                        this.labelHardwareConfirm.setText("Confirm transaction is correct on the device.");
                        this.labelHardwareConfirm.setVisible(true);
                        this.labelHardwareConfirm.toFront();
                        this.checkBoxConfirmTxn.setVisible(false);
                    }
                    return isTxnValid;
                })
                .observeOn(Schedulers.io())
                .map(isTxnValid -> {
                    // Signing runs on an IO thread because it may wait on the device. signedTx
                    // stays empty when construction failed, and the branches below split on that.
                    signedTx = "";
                    if (isTxnValid) {
                        signedTx = wallet.signTransaction(sendAcctId);
                    }
                    return signedTx;
                })
                .observeOn(JavaFxScheduler.platform())
                .doOnError(error -> {
                    // Any exception from construction or signing ends on the status page with its
                    // message. retry then resubscribes to the button events, so later clicks are
                    // still handled.
                    progressManager.setError("Transaction sign failed.");
                    progressManager.setClose();
                    onFinish(false, error.getMessage());
                    logger.error(error.getMessage() + ": " + Arrays.toString(error.getStackTrace()));
                })
                .retry()
                .publish()
                .autoConnect(2);

        // publish().autoConnect(2) shares one upstream, so each click is constructed and signed
        // once and both branches see the same result. The upstream connects only when the second
        // branch subscribes.
        observable.filter(signedTx -> !signedTx.equals(""))
                .map(s -> {
                    // The hardware-confirm notice is hidden once a signature exists.
                    progressManager.setRunning("Sending transaction...");
                    this.labelHardwareConfirm.setVisible(false);
                    return s;
                })
                .observeOn(Schedulers.io())
                .map(this::sendTransaction)
                .observeOn(JavaFxScheduler.platform())
                .doOnError(error -> {
                    // A broadcast exception shows a generic error; the retry below keeps this
                    // branch subscribed for later clicks.
                    progressManager.setError("Exception occurred.");
                    progressManager.setClose();
                    onFinish(false, "Exception occurred. Please try again.");
                })
                .retry()
                .subscribe(b -> {
                    // Success is decided only by the message prefix from sendTransaction,
                    // including the disabled-send placeholder.
                    if (b.startsWith("Transaction Hash")) {

                        progressManager.setComplete("Transaction sent successfully");
                        progressManager.setClose();
                    } else {

                        progressManager.setError("Transaction send failed.");
                        progressManager.setClose();
                    }
                    onFinish(b.startsWith("Transaction Hash"), b);
                });

        // An empty signature covers both a failed construction, such as outputs short of amount
        // plus fee, and signing that returned nothing; both are reported as cancelled.
        observable.filter(signedTx -> signedTx.equals(""))
                .subscribe(b -> {
                    progressManager.setError("Transaction cancelled.");
                    progressManager.setClose();
                    onFinish(false, "Error signing the transaction: " + "Transaction cancelled." +
                            "\n\nClose this dialog and try sending it again.");
                });
    }

    /**
     * Clears the signature before closing the stage that holds the clicked button.
     */
    @FXML
    private void onDone(ActionEvent event) {
        signedTx = "";
        ((Stage) ((Button)event.getSource()).getScene().getWindow()).close();
    }

    /**
     * Moves one page forward, up to numPages. Continue starts disabled on the new page until that
     * page's listener or check enables it.
     */
    @FXML
    private void onContinue(ActionEvent event) {
        if (pageIndex < numPages) {
            pageIndex++;
            steps.get(pageIndex).toFront();
            selectView(PAGE_INDEX.values()[pageIndex]);
            btnBContinue.setDisable(true);
        }
    }

    /**
     * Moves one page back; on the first page it cancels instead. When the Back button reads
     * "View", the window is closed instead of re-entering the previous page.
     */
    @FXML
    private void onBack(ActionEvent event) {
        if (pageIndex > 0) {
            pageIndex--;
            steps.get(pageIndex).toFront();
            if (btnBBack.getText().equals("View")) {
                ((Stage) ((Button)event.getSource()).getScene().getWindow()).close();
            } else {
                selectView(PAGE_INDEX.values()[pageIndex]);
            }
        } else {
            onCancel(event);
        }
    }

    /**
     * Maps a page to its entry method. Indexes past CONFIRM_PAGE do nothing here.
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
     * Clears the signature so getSignature returns empty, then closes the window.
     */
    @FXML
    private void onCancel(ActionEvent event) {
        signedTx = "";
        ((Stage) ((Button) event.getSource()).getScene().getWindow()).close();
    }

    /**
     * Shows the status page and sets the buttons. After a success, Back is shown but disabled and
     * Done reads "Done". After a failure, Back stays usable and Done reads "Cancel".
     */
    private void onFinish(boolean isSuccess, final String result) {

        vbStatus.toFront();
        showStatus(isSuccess, result);
        if (isSuccess) {
            btnBContinue.setVisible(false);
            btnBSubmit.setVisible(false);
            btnBDone.setVisible(true);
            btnBDone.setText("Done");
            this.btnBBack.setVisible(true);
            this.btnBBack.setDisable(true);
        } else {
            btnBContinue.setVisible(false);
            btnBContinue.setDisable(false);
            btnBSubmit.setVisible(false);
            btnBDone.setVisible(true);
            btnBDone.setText("Cancel");
            this.btnBBack.setVisible(true);
            this.btnBBack.setDisable(false);
        }
    }

    /**
     * Closing behaves the same as cancelling, including clearing the signature.
     */
    @FXML
    private void onClose(ActionEvent event) {
        onCancel(event);
    }

    /**
     * Fades each button to full or zero opacity over 200 ms. When a fade finishes, managed is
     * bound to visible, so layout space then follows visibility.
     */
    private void showHideButton(final boolean isVisible, Button ... btns) {
        for (Button btn : btns) {
            FadeTransition fadeTransition = new FadeTransition(javafx.util.Duration.millis(200), btn);
            if (isVisible) {
                fadeTransition.setToValue(1);
            } else {
                fadeTransition.setToValue(0);
            }
            fadeTransition.play();
            fadeTransition.setOnFinished(event -> btn.managedProperty().bind(btn.visibleProperty()));
        }
    }

    /**
     * Rounds the slider down to a multiple of 10 and writes the value into the fee field as a
     * double string, for example "1230.0".
     */
    private void initSlider() {
        ChangeListener<Number> numberChangeListener = (obs, old, val) -> {
            double roundedValue = Math.floor(val.doubleValue() / 10) * 10;
            sliderFees.valueProperty().set(roundedValue);
            textFieldFees.setText(Double.toString(roundedValue));
        };
        sliderFees.valueProperty().addListener(numberChangeListener);
    }

    /**
     * Switches the status page between the success box, with a hash link, and the error text area.
     */
    private void showStatus(final boolean isSuccessful, final String result) {
        this.vbStatus.toFront();
        textAreaStatusMessage.setStyle("-fx-text-fill: #C5CEE0;");
        textAreaStatusError.setStyle("-fx-text-fill: #C5CEE0;");
        if (isSuccessful) {
            vBoxStatusSuccess.toFront();
            vBoxStatusSuccess.setVisible(true);
            textAreaStatusError.setVisible(false);
            ivSendStatusIcon.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/colored/check-success.png"));
            lblCEMessage.setText("Sent successfully!");
            textAreaStatusMessage.setVisible(true);
            textAreaStatusMessage.setText("Transaction Hash:");
            // Strips the success prefix so the hyperlink shows only the hash.
            trxHash.setText(result.replace("Transaction Hash: \n\n", ""));
            // The explorer link is built for testnet only when the wallet file's network is
            // "testnet", ignoring case.
            trxHash.setOnAction(event -> UrlGenerator.openLinkInBrowser(UrlGenerator.generateUrlTx(walletFile.getNetwork().equalsIgnoreCase("testnet"), "BTC", result.replace("Transaction Hash: \n\n", ""))));
        } else {
            textAreaStatusError.toFront();
            textAreaStatusError.setVisible(true);
            vBoxStatusSuccess.setVisible(false);
            ivSendStatusIcon.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/colored/error3.png"));
            // parseError yields a heading in element 0 and detail text in element 1.
            String[] parsedError = BtcTxnResult.parseError(result);
            lblCEMessage.setText(parsedError[0]);
            textAreaStatusError.setText(parsedError[1]);
        }
    }

    /**
     * Shows a success or error icon next to the field being validated.
     */
    private void showValidated(final boolean isValid, final ImageView imageView) {
        if (isValid) {
            imageView.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/colored/check-success.png"));
        } else {
            imageView.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/colored/error3.png"));
        }
    }

    /**
     * Submit is enabled only while the review checkbox is ticked.
     */
    @FXML
    public void checkBoxAction() {
        btnBSubmit.setDisable(!checkBoxConfirmTxn.isSelected());
    }

    /**
     * The balance is returned as a sat string, not in the unit shown in the dialog.
     */
    public String getSendAddrBal() {

        return sendAddrBal;
    }

    /**
     * Ordinals must match the order of the stack pane's children, because one index selects both
     * the page node and its entry method.
     */
    private enum PAGE_INDEX { RECEIVE_PAGE, AMOUNT_PAGE, FEES_PAGE, CONFIRM_PAGE }
}
