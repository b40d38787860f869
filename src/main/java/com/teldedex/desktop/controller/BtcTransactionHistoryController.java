/*
 * Controller for the Bitcoin transaction history view: a table of transactions and a detail panel
 * filled from the selected row. The unit ComboBox is shared with its owner and passed in through
 * the constructor. A change of unit rewrites the table amounts and the value and fee fields,
 * converting from the old unit to the new one. setBtcTransactionTable must be called before a row
 * is selected, because detail lookups read the BtcTransactions it stores. Amounts arrive in
 * satoshis ("sat") and are shown converted to the selected unit and truncated by BtcValidation.
 */
package com.teldedex.desktop.controller;

import com.teldedex.desktop.models.BtcTransaction;
import com.teldedex.desktop.models.BtcTransactions;
import com.teldedex.desktop.settings.Settings;
import com.teldedex.desktop.tables.TransactionTable;
import com.teldedex.desktop.tables.TransactionTableElement;
import com.teldedex.desktop.tokens.BtcUnitConverter;
import com.teldedex.desktop.utils.Constants;
import com.teldedex.desktop.utils.UrlGenerator;
import com.teldedex.desktop.validations.BtcValidation;

import java.math.BigDecimal;
import java.util.ArrayList;

import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

public class BtcTransactionHistoryController {
    /**
     * Wraps the table and its four columns. It is created in initialize once the FXML fields are
     * injected.
     */
    private TransactionTable btcTransactionTable;
    private final Settings settings;
    /**
     * Source for detail lookups by hash. It is null until setBtcTransactionTable is first called.
     */
    private BtcTransactions btcTransactions;
    @FXML
    private AnchorPane anchorPaneBtcTx;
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
    private Label labelFromTo;
    @FXML
    private TextField textFieldHash;
    @FXML
    private TextField textFieldFromTo;
    @FXML
    private TextField textFieldValue;
    @FXML
    private TextField textFieldFees;
    @FXML
    private TextField textFieldDate;
    @FXML
    private TextField textFieldBlock;
    /**
     * Unit selector owned elsewhere. Its current value is the unit every displayed amount is in.
     */
    private final ComboBox<String> comboBox;


    public BtcTransactionHistoryController(ComboBox<String> comboBox, Settings settings){
        this.settings = settings;
        this.comboBox = comboBox;
    }

    @FXML
    private void initialize(){
        // Runs after FXML injection, so the table columns exist here but not in the constructor.
        btcTransactionTable = new TransactionTable(tableViewTransactions, tableColumnTimestamp, tableColumnType,
                tableColumnHash, tableColumnAmount);
        layoutManager();
        transactionTableOnClickListener();
        setBtcComboBoxListener();
    }

    private void layoutManager(){
        vBoxTransactions.prefHeightProperty().bind(anchorPaneBtcTx.heightProperty());
        vBoxTransactions.prefWidthProperty().bind(anchorPaneBtcTx.widthProperty());
        // The table takes the box height minus 30 pixels for the other content. A 600-pixel box
        // gives a 570-pixel table.
        tableViewTransactions.prefHeightProperty().bind(vBoxTransactions.heightProperty().subtract(30));
        tableViewTransactions.prefWidthProperty().bind(vBoxTransactions.widthProperty());
        tableViewTransactions.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    }

    private void transactionTableOnClickListener(){
        tableViewTransactions.getSelectionModel().selectedItemProperty().addListener(
                (obs, oldSelection, newSelection) -> {
                    // Clearing or replacing the items can fire the listener with a null selection,
                    // and this check skips that case.
                    if(newSelection != null){
                        TransactionTableElement selectedTx = tableViewTransactions.getSelectionModel().getSelectedItem();
                        String hash = selectedTx.getHash();
                        setBtcTransactionFields(hash);
                    }
                });
    }

    private void setBtcComboBoxListener(){
        comboBox.valueProperty().addListener((obs, oldItem, newItem) -> {
            // With no previous unit, the values on screen are taken to be in satoshis, so the
            // first conversion starts from "sat".
            if(oldItem == null){
                oldItem = "sat";
            }
            tableColumnAmount.setText("Amount (" + newItem + ")");

            // Update the TableView
            for(TransactionTableElement transactionTableElement: tableViewTransactions.getItems()){
                // Empty and "0" amounts are skipped, because zero is the same in every unit and an
                // empty string has nothing to convert.
                if(!transactionTableElement.getAmount().equals("") && !transactionTableElement.getAmount().equals("0")){
                    BigDecimal convertedValue = BtcUnitConverter.convertUnit(transactionTableElement.getAmount(),
                            oldItem, newItem);
                    transactionTableElement.setAmount(BtcValidation.getTruncatedDecimal(convertedValue, newItem).toPlainString());
                }
            }
            // Needed because the elements were changed in place, which the TableView does not
            // detect by itself.
            tableViewTransactions.refresh();

            // Update the value text field
            if(!textFieldValue.getText().isEmpty()){
                // The value text always starts with a two-character sign, "- " or "+ ". Only the
                // number after it is converted, and the sign is put back. For example, "+ 1500" is
                // split into "+ " and "1500".
                BigDecimal convertedValue = BtcUnitConverter.convertUnit(textFieldValue.getText().substring(2),
                        oldItem, newItem);
                textFieldValue.setText(textFieldValue.getText().substring(0, 2) +
                        BtcValidation.getTruncatedDecimal(convertedValue, newItem).toPlainString());
            }
            // Update the fees text field
            if(!textFieldFees.getText().isEmpty()){
                String fees = textFieldFees.getText();
                String feesPrefix = "";
                // Only sent transactions show fees with a "- " sign, which is stripped before
                // conversion. The prefix is taken from the value field, which also starts with "-
                // " in that case. Received fees have no sign and are converted as a whole.
                if(textFieldFees.getText().startsWith("-")){
                    fees = textFieldFees.getText().substring(2);
                    feesPrefix = textFieldValue.getText().substring(0, 2);
                }
                BigDecimal convertedValue = BtcUnitConverter.convertUnit(fees,
                        oldItem, newItem);
                textFieldFees.setText(feesPrefix + BtcValidation.getTruncatedDecimal(convertedValue, newItem).toPlainString());
            }
        });
    }

    private void setBtcTransactionFields(String hash) {
        // Looks up the full transaction by hash in the set given to setBtcTransactionTable.
        BtcTransaction btcTransaction = btcTransactions.getTransaction(hash);
        textFieldHash.setText(hash);
        textFieldHash.setOnMouseClicked((e) -> {
            // Clicking the hash opens it in a block explorer. The testnet form of the link is used
            // when Constants.NETWORK equals "testnet", ignoring case.
            UrlGenerator.openLinkInBrowser(UrlGenerator.generateUrlTx(Constants.NETWORK.equalsIgnoreCase("testnet"), "BTC", hash));
        });
        textFieldBlock.setText(btcTransaction.getBlockHeight());
        textFieldDate.setText(btcTransaction.getDate());
        // Stored amounts and fees are in satoshis. They are converted to the unit currently
        // selected in the ComboBox so they match the table.
        BigDecimal convertedAmount = BtcUnitConverter.convertUnit(btcTransaction.getAmount().toString(), "sat", comboBox.getValue());
        String amount = BtcValidation.getTruncatedDecimal(convertedAmount, comboBox.getValue()).toPlainString();
        BigDecimal convertedFees = BtcUnitConverter.convertUnit(btcTransaction.getFees().toString(), "sat", comboBox.getValue());
        String fees = BtcValidation.getTruncatedDecimal(convertedFees, comboBox.getValue()).toPlainString();

        // For sent transactions the field lists output addresses. The first one replaces the old
        // text, and later ones are appended after a comma. Later entries equal to getAddress() are
        // left out.
        if(btcTransaction.getType().equalsIgnoreCase("Sent")){
            labelFromTo.setText("To: ");
            ArrayList<String> outputAddressList = btcTransaction.getOutputAddressList();
            for(int i = 0; i < outputAddressList.size(); i++){
                if(i == 0){
                    textFieldFromTo.setText(outputAddressList.get(i));
                } else {
                    if (!outputAddressList.get(i).equals(btcTransaction.getAddress())){
                        textFieldFromTo.appendText(", " + outputAddressList.get(i));
                    }
                }
            }
            // The "- " prefix written here is what the unit-change listener strips and restores.
            textFieldValue.setText("- " + amount);
            textFieldValue.setStyle("-fx-text-fill: #f36363;");
            textFieldFees.setText("- " + fees);
            textFieldFees.setStyle("-fx-text-fill: #f36363;");
        } else {
            // Any type other than "Sent" is shown as incoming.
            labelFromTo.setText("From: ");
            ArrayList<String> inputAddressList = btcTransaction.getInputAddressList();
            for(int i = 0; i < inputAddressList.size(); i++){
                if(i == 0){
                    textFieldFromTo.setText(inputAddressList.get(i));
                } else {
                    // Unlike the sent branch, every input address is appended, including repeats.
                    textFieldFromTo.appendText(", " + inputAddressList.get(i));
                }
            }
            textFieldValue.setText("+ " + amount);
            textFieldValue.setStyle("-fx-text-fill: green;");
            // Incoming fees get no sign prefix and a neutral colour, so the unit-change listener
            // converts the whole text.
            textFieldFees.setText(fees);
            textFieldFees.setStyle("-fx-text-fill: #C5CEE0;");
        }

    }

    public void setBtcTransactionTable(BtcTransactions transactions){
        // Stored before the table is filled so that later row selections can look up details.
        this.btcTransactions = transactions;
        tableViewTransactions.getItems().clear();
        // Empty detail fields keep an old transaction's details from showing next to the new list,
        // and let the unit listener skip them.
        textFieldHash.setText("");
        textFieldValue.setText("");
        textFieldFromTo.setText("");
        textFieldFees.setText("");
        textFieldDate.setText("");
        textFieldBlock.setText("");
        // Fills the table in the unit selected now, so its amounts match what later unit changes
        // convert from.
        btcTransactionTable.updateTransactionTable(btcTransactions, comboBox.getValue());
    }
}
