/*
 * Runs a JavaFX transaction-history view for ETH and ERC-20 tokens. It shows a table of
 * transactions, fills a detail panel when a row is selected, and rewrites the shown ETH amounts
 * when the unit combo box changes. The owner supplies the combo box and settings, and FXML
 * injection then calls initialize, which builds the TransactionTable wrapper and registers the
 * selection and combo listeners. Rows only appear after setEthTransactionTable or
 * setErc20TransactionTable, and these also store the transaction set that the detail lookup later
 * reads. The shared static CacheToken.CURRENT_TOKEN picks the ETH or ERC-20 path in every listener
 * and lookup.
 */
package com.teldedex.desktop.controller;

import com.teldedex.desktop.cache.CacheToken;
import com.teldedex.desktop.models.Erc20Transactions;
import com.teldedex.desktop.models.EthTransaction;
import com.teldedex.desktop.models.EthTransactions;
import com.teldedex.desktop.settings.Settings;
import com.teldedex.desktop.tables.TransactionTable;
import com.teldedex.desktop.tables.TransactionTableElement;
import com.teldedex.desktop.tokens.EthUnitConverter;
import com.teldedex.desktop.utils.Constants;
import com.teldedex.desktop.utils.UrlGenerator;
import com.teldedex.desktop.validations.EthValidation;

import java.math.BigDecimal;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

public class EthTransactionHistoryController {

    /**
     * Wraps the injected table and its columns; it is null until initialize runs, so neither
     * setter may be called earlier.
     */
    private TransactionTable ethTransactionTable;
    private final Settings settings;
    /**
     * Each setter fills only one of these two, and setEthTransactionFields picks between them by
     * the current token.
     */
    private EthTransactions ethTransactions;
    private Erc20Transactions erc20Transactions;
    @FXML
    private AnchorPane anchorPaneEthTx;
    @FXML
    private VBox vBoxTransactions;
    @FXML
    private TableView<TransactionTableElement> tableViewTransactions;
    @FXML
    private TableColumn<TransactionTableElement, String> tableColumnTimestamp;
    @FXML
    private TableColumn<TransactionTableElement, String> tableColumnType;
    @FXML
    private TableColumn<TransactionTableElement, String> tableColumnHash;
    @FXML
    private TableColumn<TransactionTableElement, String> tableColumnAmount;
    @FXML
    private Label labelFromTo, labelValue, labelFees;
    @FXML
    private TextField textFieldHash, textFieldFromTo, textFieldValue, textFieldFees,
            textFieldDate, textFieldBlock;

    /**
     * Owned by the caller; its value is the ETH unit used for amounts and fees and is also read
     * when filling the table.
     */
    private final ComboBox<String> comboBox;

    public EthTransactionHistoryController(ComboBox<String> cb, Settings s) {
        comboBox = cb;
        settings = s;
    }

    /**
     * Runs after injection; every step here needs the injected controls to be non-null.
     */
    @FXML
    private void initialize() {
        ethTransactionTable = new TransactionTable(tableViewTransactions, tableColumnTimestamp,
                tableColumnType, tableColumnHash, tableColumnAmount);
        transactionTableOnClickListener();
        setEthComboBoxListener();
        layoutManager();
    }

    private void layoutManager() {
        vBoxTransactions.prefHeightProperty().bind(anchorPaneEthTx.heightProperty());
        vBoxTransactions.prefWidthProperty().bind(anchorPaneEthTx.widthProperty());
        // The table height follows the VBox height minus 30, and it resizes with the window
        // through these bindings.
        tableViewTransactions.prefHeightProperty().bind(vBoxTransactions.heightProperty()
                .subtract(30));
        tableViewTransactions.prefWidthProperty().bind(vBoxTransactions.widthProperty());
        tableViewTransactions.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    }

    private void transactionTableOnClickListener() {
        tableViewTransactions.getSelectionModel().selectedItemProperty()
                .addListener((ObservableValue<? extends TransactionTableElement> observable,
                              TransactionTableElement oldSelection, TransactionTableElement newSelection) -> {
                    if (newSelection != null) {
                        // Reads the selected item again, which is the same row as newSelection, to
                        // get the hash used as the lookup key.
                        String hash = tableViewTransactions.getSelectionModel().getSelectedItem().getHash();
                        setEthTransactionFields(hash);
                    }
                });
    }

    private void setEthComboBoxListener() {
        comboBox.valueProperty()
                .addListener((ObservableValue<? extends String> observable,
                              String oldItem, String newItem) -> {
                    // With no previous unit, the shown amounts are taken to be in wei, the unit
                    // the detail panel converts from.
                    if (oldItem == null)
                        oldItem = "wei";
                    // The header changes even for ERC-20 tokens, before the early return below.
                    tableColumnAmount.setText("Amount (" + newItem + ")");
                    // Token amounts are not ETH denominations, so they are left unconverted.
                    if (!CacheToken.CURRENT_TOKEN.equalsIgnoreCase("ETH"))
                        return;
                    for (TransactionTableElement transactionTableElement : tableViewTransactions.getItems()) {
                        // Empty and "0" amounts are left as they are, since converting them would
                        // not change them.
                        if (!transactionTableElement.getAmount().equals("") && !transactionTableElement.getAmount().equals("0")) {
                            BigDecimal convertedValue = EthUnitConverter.convertUnit(transactionTableElement.getAmount(), oldItem, newItem);
                            transactionTableElement.setAmount(EthValidation.getTruncatedDecimal(convertedValue, newItem).toPlainString());
                        }
                    }
                    tableViewTransactions.refresh();

                    if (!textFieldValue.getText().isEmpty()) {
                        String value = textFieldValue.getText();
                        // The text has the form "<sign> <number> <unit>", so the number lies
                        // between index 2 and the last space. For example, "- 1500000000 gwei"
                        // changed to eth gives "- 1.5 eth".
                        BigDecimal convertedValue = EthUnitConverter.convertUnit(value.substring(2, value.lastIndexOf(' ')), oldItem, newItem);
                        textFieldValue.setText(
                                value.substring(0, 2)
                                        +
                                        EthValidation.getTruncatedDecimal(convertedValue, newItem).toPlainString() + " " + newItem);
                    }

                    if (!textFieldFees.getText().isEmpty()) {
                        // Drops the trailing unit. A sent fee such as "- 21000 wei" keeps its "- "
                        // prefix, which is copied from the value field because both share the
                        // sign.
                        String fees = textFieldFees.getText().substring(0, textFieldFees.getText().lastIndexOf(' '));
                        String feesPrefix = "";
                        if (fees.startsWith("-")) {
                            fees = fees.substring(2);
                            feesPrefix = textFieldValue.getText().substring(0, 2);
                        }
                        // The number is empty when the transaction had null fees. For example, "-
                        // ETH" becomes "- " and then "" after stripping, so only the unit is
                        // rewritten.
                        if (!fees.isEmpty()) {
                            BigDecimal convertedValue = EthUnitConverter.convertUnit(fees, oldItem, newItem);
                            fees = EthValidation.getTruncatedDecimal(convertedValue, newItem).toPlainString();
                        }
                        textFieldFees.setText(
                                feesPrefix + fees + " " + newItem);
                    }
                });
    }

    private void setEthTransactionFields(String hash) {
        EthTransaction ethTransaction;
        // ETH details come from the stored ETH set, and token details come from the set for the
        // current token, keyed by hash.
        if (CacheToken.CURRENT_TOKEN.equalsIgnoreCase("ETH")) {
            ethTransaction = ethTransactions.getTransaction(hash);
        } else {
            ethTransaction = erc20Transactions.getTransactions(CacheToken.CURRENT_TOKEN).get(hash);
        }
        textFieldHash.setText(hash);
        // The click handler is replaced on each selection, so a click opens the explorer page for
        // the current hash only, with testnet chosen by Constants.NETWORK.
        textFieldHash.setOnMouseClicked(e -> UrlGenerator.openLinkInBrowser(UrlGenerator.generateUrlTx(Constants.NETWORK.equalsIgnoreCase("testnet"), "ETH", hash)));
        textFieldBlock.setText(ethTransaction.getBlockHeight());
        textFieldDate.setText(ethTransaction.getDate());
        textFieldDate.setText(ethTransaction.getDate());
        String amount;
        if (CacheToken.CURRENT_TOKEN.equalsIgnoreCase("ETH")) {
            // ETH amounts are taken to be in wei and are converted to the selected unit. Token
            // amounts are shown as stored.
            BigDecimal convertedAmount = EthUnitConverter.convertUnit(ethTransaction.getAmount(), "wei", comboBox.getValue());
            amount = EthValidation.getTruncatedDecimal(convertedAmount, comboBox.getValue()).toPlainString();
        } else {
            amount = ethTransaction.getAmount();
        }
        String fees = "";
        if (ethTransaction.getFees() != null) {
            if (CacheToken.CURRENT_TOKEN.equalsIgnoreCase("ETH")) {
                BigDecimal convertedFees = EthUnitConverter.convertUnit(ethTransaction.getFees().toString(), "wei", comboBox.getValue());
                fees = EthValidation.getTruncatedDecimal(convertedFees, comboBox.getValue()).toPlainString();
            } else {
                // Fees for a token transfer are in ether, so they always show in eth whatever the
                // combo box holds.
                BigDecimal convertedFees = EthUnitConverter.convertUnit(ethTransaction.getFees().toString(), "wei", "eth");
                fees = EthValidation.getTruncatedDecimal(convertedFees, "eth").toPlainString();
            }
        }
        String amountDenomination, feesDenomination;
        if (CacheToken.CURRENT_TOKEN.equalsIgnoreCase("ETH")) {
            amountDenomination = comboBox.getValue();
            feesDenomination = comboBox.getValue();
        } else {
            amountDenomination = CacheToken.CURRENT_TOKEN;
            feesDenomination = "ETH";
        }
        // Any type other than "Sent" is shown as received. Sent rows show the recipient, a
        // negative value and negative fees in red. Received rows show the sender, and their fees
        // have no sign.
        if (ethTransaction.getType().equalsIgnoreCase("Sent")) {
            labelFromTo.setText("To: ");
            textFieldFromTo.setText(ethTransaction.getTo());
            textFieldValue.setText("- " + amount + " " + amountDenomination);
            textFieldValue.setStyle("-fx-text-fill: #f36363;");
            textFieldFees.setText("- " + fees + " " + feesDenomination);
            textFieldFees.setStyle("-fx-text-fill: #f36363;");
        } else {
            labelFromTo.setText("From: ");
            textFieldFromTo.setText(ethTransaction.getFrom());
            textFieldValue.setText("+ " + amount + " " + amountDenomination);
            textFieldValue.setStyle("-fx-text-fill: green;");
            textFieldFees.setText(fees + " " + feesDenomination);
            textFieldFees.setStyle("-fx-text-fill: #C5CEE0;");
        }
    }

    /**
     * Clears the detail fields so old details do not stay on screen. Empty fields also make the
     * combo listener skip converting them.
     */
    public void setEthTransactionTable(EthTransactions transactions) {
        ethTransactions = transactions;
        tableViewTransactions.getItems().clear();
        textFieldHash.setText("");
        textFieldValue.setText("");
        textFieldFromTo.setText("");
        textFieldFees.setText("");
        textFieldDate.setText("");
        textFieldBlock.setText("");
        ethTransactionTable.updateTransactionTable(ethTransactions, comboBox.getValue());
    }

    /**
     * Passes the token name, not the combo unit, so the table labels amounts in token units.
     */
    public void setErc20TransactionTable(Erc20Transactions transactions, String token) {
        erc20Transactions = transactions;
        tableViewTransactions.getItems().clear();
        textFieldHash.setText("");
        textFieldValue.setText("");
        textFieldFromTo.setText("");
        textFieldFees.setText("");
        textFieldDate.setText("");
        textFieldBlock.setText("");
        ethTransactionTable.updateTransactionTable(erc20Transactions, token);
    }

}
