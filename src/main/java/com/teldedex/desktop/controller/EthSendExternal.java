/*
 * Shows a two-step JavaFX dialog that builds and signs an Ethereum transaction sending zero ether
 * from one stored account to a caller-given address, using the gas price, gas limit and data
 * passed in by the caller. The constructor only fixes these inputs and the fee. FXML then calls
 * initialize, which loads the account, stacks the pages, subscribes the submit button and reads
 * the rates. Continue and Back move pageIndex between the receive and confirm panes, and the
 * confirm pane fills its labels from calculateAllFiat. Submitting runs an RxJava chain that
 * switches between the JavaFX thread and the io scheduler to build, sign and report the
 * transaction, and it ends on the status pane through onFinish.
 */
package com.teldedex.desktop.controller;

import com.google.gson.JsonObject;
import com.selvino.wallet.Wallet;
import com.selvino.wallet.WalletConst;
import com.selvino.wallet.WalletException;
import com.teldedex.desktop.api.telrivel.TelrivelSocketRouter;
import com.teldedex.desktop.api.zazen.EthService;
import com.teldedex.desktop.cache.CacheToken;
import com.teldedex.desktop.error.EthTxnResult;
import com.teldedex.desktop.gui.UserInterfaceUtils;
import com.teldedex.desktop.models.EthAccounts;
import com.teldedex.desktop.models.rates.RateCrypto;
import com.teldedex.desktop.models.rates.RateFiat;
import com.teldedex.desktop.tokens.EthTxConstructor;
import com.teldedex.desktop.tokens.EthUnitConverter;
import com.teldedex.desktop.utils.Constants;
import com.teldedex.desktop.validations.EthValidation;

import io.reactivex.rxjavafx.observables.JavaFxObservable;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import io.reactivex.schedulers.Schedulers;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;

import javafx.animation.FadeTransition;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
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
 * Dialog that signs a zero-value transaction from one account, taking the target, gas and data
 * from the caller. It moves from the receive step to the confirm step, then shows a status pane. A
 * non-empty signature is passed to TelrivelSocketRouter.
 */
public class EthSendExternal {

    private static final Logger logger = LogManager.getLogger(EthSendExternal.class);

    /**
     * Ordinals are used as indexes into steps, so RECEIVE_PAGE must match the first child of
     * spEthSendMultiForm and CONFIRM_PAGE the second.
     */
    private enum PAGE_INDEX {

        RECEIVE_PAGE, CONFIRM_PAGE
    }

    private final Wallet wallet;
    private final String chainID;
    private final ProgressManager progressManager;
    private final int sendAddrId;
    /**
     * Set on each constructTransaction call, either from the network nonce or from the account's
     * stored nonce.
     */
    private BigInteger sendAddrNonce;
    private String sendAddrName = "";
    private String sendAddr = "";
    /**
     * Balance in wei as a decimal string, as read from ethAccounts. calculateAllFiat converts it
     * to ETH.
     */
    private String sendAddrBal = "";
    private String contractData = "";
    private final String sendAmount = "";
    /**
     * gasPrice and gasLimit are parsed with new BigInteger in the constructor and again in
     * constructTransaction, so they must be base-10 integer strings or a NumberFormatException is
     * thrown.
     */
    private final String gasPrice;
    private final String gasLimit;
    private String txHash;
    /**
     * Empty until signing succeeds. constructTransaction, the signing step, onDone and onCancel
     * all reset it, so getSignature returns a value only after a successful sign and before Done
     * or Cancel is pressed.
     */
    private String signedTx;
    private final EthTxConstructor ethTxConstructor;
    private final EthAccounts ethAccounts;
    @FXML
    private VBox vbConfirm;
    @FXML
    private VBox vbReceive;
    @FXML
    private VBox vbStatus;
    @FXML
    private StackPane spEthSendMultiForm;
    @FXML
    private ImageView ivSendStatusIcon;
    @FXML
    private Circle cConfirm;
    @FXML
    private Circle cReceiver;
    @FXML
    private Line lineConfirm;
    @FXML
    private Line lineReceiver;
    @FXML
    ImageView ivReceiver, ivConfirm;
    @FXML
    private Button btnBBack, btnBContinue, btnBSubmit, btnBDone;
    @FXML
    private Label lblCEMessage;
    @FXML
    private TextArea textAreaStatusMessage, textAreaContractData;
    @FXML
    private TextField textFieldReceivingAddress, textFieldFromAddress;
    @FXML
    private Label labelHardwareConfirm, labelFromConfirm, labelToConfirm, labelBalanceConfirm,
            labelAmountConfirm, labelFeesConfirm, labelRemainingConfirm,
            labelBalanceUsdConfirm, labelAmountUsdConfirm, labelFeesUsdConfirm, labelRemainingUsdConfirm;
    @FXML
    private CheckBox checkBoxConfirmTxn;

    // About Steps
    private final List<Node> steps = FXCollections.observableArrayList();
    /**
     * Highest value onContinue lets pageIndex reach.
     */
    private int numPages;
    private int pageIndex;

    private boolean isForceDisableSend = false;
    /**
     * Target address from the caller. initialize replaces it with forty zero hex digits when it is
     * empty.
     */
    private String receiverAddress;

    /**
     * Maximum fee in wei, equal to gasPrice times gasLimit.
     */
    private String feesWei;
    private String cryptoRate;
    private String fiatRate;
    private String fiatSymbol;
    private BigDecimal sendAddrBalEth;
    private BigDecimal sendAddrBalFiat;
    private BigDecimal amountEth;
    private BigDecimal amountFiat;
    private BigDecimal feesEth;
    private BigDecimal feesFiat;
    private BigDecimal remainingEth;
    private BigDecimal remainingFiat;

    /**
     * FXML fields are not injected yet when this runs, so every step that touches the UI waits
     * until initialize.
     */
    public EthSendExternal(EthAccounts ethAccounts, Wallet wallet, int senderAcctId, String toAddress,
                           String gasPrice, String gasLimit, String data, ProgressManager progressManager) {
        this.wallet = wallet;
        chainID = "1"; // mainnet by default
        sendAddrId = senderAcctId;
        contractData = data;
        this.gasPrice = gasPrice;
        this.gasLimit = gasLimit;
        // For example, a gasPrice of 20000000000 and a gasLimit of 21000 give 420000000000000 wei,
        // which is 0.00042 ETH.
        feesWei = new BigInteger(gasPrice).multiply(new BigInteger(gasLimit)).toString(10);
        this.ethAccounts = ethAccounts;
        receiverAddress = toAddress;
        ethTxConstructor = new EthTxConstructor(wallet);
        this.progressManager = progressManager;
        signedTx = "";
    }

    @FXML
    private void initialize() {
        // Must run before textFieldFromAddress is filled below, because it sets sendAddr.
        setAcct(sendAddrId);

        // VBOX Steps
        pageIndex = PAGE_INDEX.RECEIVE_PAGE.ordinal();
        steps.addAll(spEthSendMultiForm.getChildren());
        steps.get(pageIndex).toFront();
        // The last child is excluded from navigation, so only the pages before it can be reached.
        // For example, with receive, confirm and status children, size 3 gives numPages 1, and
        // Continue stops at the confirm page.
        numPages = steps.size() - 2;

        // Initializing selected pane and button actions/hooks
        selectView(PAGE_INDEX.values()[pageIndex]);

        // Label messages
        checkBoxConfirmTxn.setText("I have carefully reviewed the transaction and recognize "
                + "that Ethereum transactions are irreversible.");

        // Default populate send address from account
        textFieldFromAddress.setText(sendAddr);
        // equals is called on receiverAddress, so toAddress must not be null.
        if (receiverAddress.equals("")) {
            // No receiver means a contract deployment
            textFieldReceivingAddress.setText("New Contract");
            // Only receiverAddress changes here. The text field keeps showing New Contract, and
            // onConfirm copies that text into labelToConfirm.
            receiverAddress = "0000000000000000000000000000000000000000";
        } else {
            textFieldReceivingAddress.setText(receiverAddress);
        }
        textAreaContractData.setText(contractData);

        ivReceiver.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/colored/receiver.png"));
        ivConfirm.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/colored/confirm.png"));
        // Subscribes once here. The chain stays subscribed across clicks until an error ends it.
        setButtonSubmit();

        // set fiat and crypto rates
        cryptoRate = RateCrypto.getETH();
        fiatRate = RateFiat.getRate(CacheToken.selectedFiat.getValue());
        if (fiatRate.equals(Constants.RATE_ERROR_VALUE)) {
            // Falling back to 0 keeps new BigDecimal(fiatRate) in calculateAllFiat from failing.
            // All fiat amounts then show as 0.00.
            fiatRate = "0";
        }
        fiatSymbol = Constants.FIAT_SYMBOL_MAP.get(CacheToken.selectedFiat.getValue());

        btnBContinue.setDisable(false);
        btnBSubmit.setVisible(false);
        btnBDone.setVisible(false);
    }

    private void setAcct(int sendAddrId) {
        sendAddr = ethAccounts.getAddress(sendAddrId);
        sendAddrBal = ethAccounts.getBalance(sendAddrId);
        sendAddrName = ethAccounts.getName(sendAddrId);
    }

    /**
     * Runs on the io scheduler. The amount is always zero, so only gas and data vary. It returns
     * the validity flag from constructTx. Later, wallet.signTransaction receives only the account
     * id.
     */
    private boolean constructTransaction() throws WalletException {
        signedTx = "";
        BigInteger amount = BigInteger.ZERO;

        JsonObject nonceObj = EthService.getNonce(sendAddr);
        // Uses the nonce from EthService when its status is true. Otherwise it falls back to the
        // nonce stored in ethAccounts, which must then be a decimal string.
        if (nonceObj.get("status").getAsBoolean()) {
            sendAddrNonce = nonceObj.get("data").getAsJsonObject().get("nonce").getAsBigInteger();
        } else {
            sendAddrNonce = new BigInteger(ethAccounts.getNonce(sendAddrId));
        }

        // Build the unsigned transaction
        boolean isTxValid = ethTxConstructor.constructTx(sendAddrNonce, receiverAddress, amount,
                new BigInteger(gasLimit), new BigInteger(gasPrice), contractData);

        return isTxValid;
    }

    /**
     * Returns an empty string if nothing has been signed, or if the dialog has been reset by Done
     * or Cancel.
     */
    public String getSignature() {
        return signedTx;
    }

    /**
     * Marks the receive step as active in blue and the confirm step as inactive in grey, and it
     * shows only Continue.
     */
    @FXML
    private void onReceiveEntry() {
        vbReceive.toFront();
        vbReceive.setVisible(true);
        vbConfirm.setVisible(false);
        vbStatus.setVisible(false);

        cReceiver.setStroke(Paint.valueOf("#0180FE"));
        cReceiver.setFill(Paint.valueOf("#0180FE"));
        lineReceiver.setStroke(Paint.valueOf("#0180FE"));

        cConfirm.setStroke(Paint.valueOf("#8f9bb3"));
        cConfirm.setFill(Paint.valueOf("#000000"));
        lineConfirm.setStroke(Paint.valueOf("#8f9bb3"));

        // Show continue option
        btnBContinue.setVisible(true);
        btnBContinue.setDisable(false);
        btnBSubmit.setVisible(false);
        btnBDone.setVisible(false);
    }

    /**
     * calculateAllFiat must run before the labels are set, because every label reads the fields it
     * fills.
     */
    @FXML
    private void onConfirm() {
        vbConfirm.toFront();
        vbConfirm.setVisible(true);
        vbReceive.setVisible(false);
        vbStatus.setVisible(false);

        calculateAllFiat();

        labelFromConfirm.setText(sendAddr);
        labelToConfirm.setText(textFieldReceivingAddress.getText());
        labelBalanceConfirm.setText(sendAddrBalEth.toPlainString() + " ETH");
        labelBalanceUsdConfirm.setText(fiatSymbol + " " + sendAddrBalFiat.toPlainString());
        labelAmountConfirm.setText(amountEth.toPlainString() + " ETH");
        labelAmountUsdConfirm.setText(fiatSymbol + " " + amountFiat.toPlainString());
        labelFeesConfirm.setText(feesEth.toPlainString() + " ETH");
        labelFeesUsdConfirm.setText(fiatSymbol + " " + feesFiat.toPlainString());
        labelRemainingConfirm.setText(remainingEth.toPlainString() + " ETH");
        labelRemainingUsdConfirm.setText(fiatSymbol + " " + remainingFiat.toPlainString());

        cConfirm.setFill(Paint.valueOf("#0180FE"));
        cConfirm.setStroke(Paint.valueOf("#0180FE"));
        lineConfirm.setStroke(Paint.valueOf("#0180FE"));

        // Show Confirmation
        checkBoxConfirmTxn.setVisible(true);
        labelHardwareConfirm.setVisible(false);
        checkBoxConfirmTxn.toFront();
        // The checkbox is cleared each time the confirm page is entered, so the user has to
        // acknowledge again. Until then Submit stays disabled, and checkBoxAction enables it.
        checkBoxConfirmTxn.setSelected(false);
        checkBoxConfirmTxn.setDisable(false);

        // Hide continue option
        btnBContinue.setVisible(false);
        // Show submit option
        btnBSubmit.setDisable(true);
        btnBSubmit.setVisible(true);
        btnBDone.setVisible(false);

    }

    /**
     * Converts the balance and the fee from wei to truncated ETH and multiplies each by cryptoRate
     * and then fiatRate, rounding the fiat result half-up to 2 decimals. The amount is always
     * zero.
     */
    private void calculateAllFiat() {
        // calculate all fiat values
        BigDecimal sendAddrBalConverted = EthUnitConverter.convertUnit(sendAddrBal, "wei", "eth");
        sendAddrBalEth = EthValidation.getTruncatedDecimal(sendAddrBalConverted, "eth");
        BigDecimal sendAddrBalUsd = sendAddrBalEth.multiply(new BigDecimal(cryptoRate));
        // For example, 1.5 ETH with cryptoRate 2000 and fiatRate 0.9 gives 2700.00.
        sendAddrBalFiat = sendAddrBalUsd.multiply(new BigDecimal(fiatRate)).setScale(2, RoundingMode.HALF_UP);

        amountEth = BigDecimal.ZERO;
        amountFiat = BigDecimal.ZERO;

        // Fees
        BigDecimal feesConverted = EthUnitConverter.convertUnit(feesWei, "wei", "eth");
        feesEth = EthValidation.getTruncatedDecimal(feesConverted, "eth");
        BigDecimal feesCrypto = feesEth.multiply(new BigDecimal(cryptoRate));
        feesFiat = feesCrypto.multiply(new BigDecimal(fiatRate)).setScale(2, RoundingMode.HALF_UP);

        // Neither value is clamped, so it is negative when the fee exceeds the balance.
        remainingEth = sendAddrBalEth.subtract(amountEth).subtract(feesEth);
        remainingFiat = sendAddrBalFiat.subtract(amountFiat).subtract(feesFiat);
    }

    /**
     * Wires the submit button to a reactive chain. UI changes run on the JavaFX platform thread,
     * while transaction building and signing run on the io scheduler. The observeOn switches set
     * which thread each later map uses.
     */
    private void setButtonSubmit() {
        // If progressManager is locked, the click only reports busy and the filter drops it, so
        // two signings never overlap through this button.
        JavaFxObservable.actionEventsOf(btnBSubmit).map(ae -> {
            boolean isLocked = progressManager.isLocked();
            if (isLocked) {
                progressManager.setBusy("ETH transaction sign in progress. Try again later.");
            }
            return isLocked;
        }).filter(b -> !b)
                .map(s -> {
                    checkBoxConfirmTxn.setDisable(true);
                    progressManager.setRunning("Signing transaction...");
                    // For a LOCAL wallet, Submit and Back stay visible but disabled. For any other
                    // wallet type, every navigation button is hidden while signing.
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
                    // Only a TACHI wallet gets the device prompt, and it replaces the checkbox
                    // with labelHardwareConfirm. This step runs on the platform thread, before
                    // signing starts on io.
                    if (isTxnValid && wallet.getType() == WalletConst.WalletType.TACHI) {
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
                    signedTx = "";
                    if (isTxnValid) {
                        // Signing runs only if the transaction was built as valid. Otherwise
                        // signedTx stays empty, and the subscriber treats it as a cancellation.
                        signedTx = wallet.signTransaction(sendAddrId);
                        // Adds a 0x prefix when it is missing. For example, ab12 becomes 0xab12,
                        // while 0xab12 and an empty result are left unchanged.
                        signedTx = signedTx.length() > 0
                                ? (signedTx.startsWith("0x") ? signedTx : "0x" + signedTx)
                                : signedTx;
                    }
                    return signedTx;
                })
                .observeOn(JavaFxScheduler.platform())
                .subscribe(signedTx -> {
                    // An empty signature means it was either invalid or cancelled. The router
                    // receives the message, and the status pane shows a failure.
                    if (signedTx.equals("")) {
                        TelrivelSocketRouter.errorFromSendPane("Transaction cancelled.");
                        progressManager.setError("Transaction cancelled.");
                        progressManager.setClose();
                        onFinish(false, "Transaction cancelled.");
                    } else {
                        TelrivelSocketRouter.errorFromSendPane("");
                        // The router is first sent an empty error message and then receives the
                        // signature.
                        TelrivelSocketRouter.sendSignedTxn(signedTx);
                        progressManager.setComplete("Transaction signed successfully");
                        progressManager.setClose();
                        onFinish(true, "Transaction has been signed. Proceed with the application for the next steps.");
                    }
                }, error -> {
                    progressManager.setError("Transaction sign failed.");
                    progressManager.setClose();
                    onFinish(false, "Transaction sign failed. Please try again.");
                    logger.error(error.getMessage() + ": " + Arrays.toString(error.getStackTrace()));
                    // An error ends the Rx subscription, so the button is subscribed again to keep
                    // later clicks working.
                    setButtonSubmit();
                });
    }

    @FXML
    private void onDone(ActionEvent event) {
        // Clears the signature before closing the window, so getSignature returns empty
        // afterwards.
        signedTx = "";
        ((Stage) ((Button) event.getSource()).getScene().getWindow()).close();
    }

    @FXML
    private void onContinue() {
        // Advances only up to numPages. Continue is then disabled, and onReceiveEntry enables it
        // again when the user goes back.
        if (pageIndex < numPages) {
            pageIndex += 1;
            steps.get(pageIndex).toFront();
            selectView(PAGE_INDEX.values()[pageIndex]);
            btnBContinue.setDisable(true);
        }
    }

    @FXML
    private void onBack(ActionEvent event) throws Exception {
        if (pageIndex > 0) {
            pageIndex -= 1;
            steps.get(pageIndex).toFront();

            // When the Back button's text is View, it closes the window instead of showing the
            // previous page. pageIndex has already been decremented at that point.
            if (btnBBack.getText().equals("View")) {
                ((Stage) ((Button) event.getSource()).getScene().getWindow()).close();
            } else {
                // Back from the confirm page returns to the receive page. onReceiveEntry then
                // restores Continue.
                selectView(PAGE_INDEX.values()[pageIndex]);
            }
        } else {
            // At the first page, Back behaves like Cancel.
            onCancel(event);
        }
    }

    /**
     * Maps a page to its entry method, which sets visibility, colours and buttons for that page.
     */
    private void selectView(PAGE_INDEX index) {
        switch (index) {
            case RECEIVE_PAGE:
                onReceiveEntry();
                break;
            case CONFIRM_PAGE:
                onConfirm();
                break;
            default:
                break;
        }
    }

    @FXML
    private void onCancel(ActionEvent event) throws Exception {
        // Clears any signature and tells the router that the window closed before it closes the
        // stage.
        signedTx = "";
        TelrivelSocketRouter.errorFromSendPane("Send window has been closed on Vantor app.");
        ((Stage) ((Button) event.getSource()).getScene().getWindow()).close();
    }

    /**
     * Switches to the status pane. On success, Done is offered and Back is disabled. On failure,
     * the Done button reads Cancel, and Back stays enabled so the user can return to the receive
     * page and try again.
     */
    private void onFinish(boolean isSuccess, String result) {
        vbStatus.toFront();
        vbStatus.setVisible(true);
        vbConfirm.setVisible(false);
        vbReceive.setVisible(false);

        showStatus(isSuccess, result);

        if (isSuccess) {
            // Hide continue and submit options
            btnBContinue.setVisible(false);
            btnBSubmit.setVisible(false);
            btnBDone.setVisible(true);
            btnBDone.setText("Done");
            btnBBack.setVisible(true);
            btnBBack.setDisable(true);
        } else {
            // Hide continue and submit options, allow going back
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
    private void onClose(ActionEvent event) throws Exception {
        onCancel(event);
    }

    /**
     * Fades each button's opacity to 1 or 0 over 200 ms. Only the opacity changes. Once the fade
     * finishes, managed is bound to the visible property, so the layout follows visibility that is
     * set elsewhere.
     */
    private void showHideButton(boolean isVisible, Button... btns) {
        for (Button btn : btns) {
            // Simple fade transition when showing or hiding buttons with animation
            FadeTransition fadeTransition = new FadeTransition(Duration.millis(200), btn);
            if (isVisible) {
                fadeTransition.setToValue(1);
            } else {
                fadeTransition.setToValue(0);
            }
            fadeTransition.play();

            // Bind node visible property to node managed property, this will ensure that
            // the node won't take space in the layout when hidden
            fadeTransition.setOnFinished(event -> btn.managedProperty().bind(btn.visibleProperty()));
        }
    }

    /**
     * On failure, EthTxnResult.parseError splits the message. Element 0 becomes the heading, and
     * element 1 is placed inside the error text.
     */
    private void showStatus(boolean isSuccessful, String result) {
        vbStatus.toFront();

        // TextArea stylesheet
        textAreaStatusMessage.getStylesheets().add("ui/css/textarea-send-result.css");

        if (isSuccessful) {
            ivSendStatusIcon.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/colored/check-success.png"));
            lblCEMessage.setText("Signed successfully!");
            textAreaStatusMessage.setText(result);
        } else {
            ivSendStatusIcon.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/colored/error3.png"));
            String[] parsedError = EthTxnResult.parseError(result);
            lblCEMessage.setText(parsedError[0]);
            textAreaStatusMessage.setText(
                    "Error signing the transaction: "
                            + parsedError[1]
                            + "\n\nClose this dialog and try sending it again."
            );
        }
    }

    /**
     * Shows the completed icon when isValid is true, and the error icon otherwise.
     */
    private void showValidated(boolean isValid, ImageView imageView) {
        if (isValid) {
            imageView.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/colored/completed.png"));
        } else {
            imageView.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/colored/error3.png"));
        }
    }

    /**
     * Submit is enabled only while the confirmation checkbox is selected.
     */
    @FXML
    public void checkBoxAction() {
        btnBSubmit.setDisable(!checkBoxConfirmTxn.isSelected());
    }

    /**
     * Returns the balance in wei as a string, as read when the account was loaded.
     */
    public String getSendAddrBal() {
        return sendAddrBal;
    }
}
