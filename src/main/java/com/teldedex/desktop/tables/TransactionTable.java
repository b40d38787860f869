/*
 * Fills a JavaFX transaction table with one row per transaction taken from a BTC, ETH or ERC20
 * transaction collection. The constructor stores the table and its four columns and binds each
 * column to the matching property of TransactionTableElement. Each overload of
 * updateTransactionTable then walks its collection's hash keys and appends one row per
 * transaction. BTC amounts are held in satoshi and ETH amounts in wei, so both are converted to
 * the requested unit and truncated before display. ERC20 amounts are shown exactly as stored. Rows
 * are only appended, so calling an overload twice without clearing the items lists every
 * transaction twice.
 */
package com.teldedex.desktop.tables;

import com.teldedex.desktop.models.BtcTransaction;
import com.teldedex.desktop.models.BtcTransactions;
import com.teldedex.desktop.models.Erc20Transactions;
import com.teldedex.desktop.models.EthTransaction;
import com.teldedex.desktop.models.EthTransactions;
import com.teldedex.desktop.tokens.BtcUnitConverter;
import com.teldedex.desktop.tokens.EthUnitConverter;
import com.teldedex.desktop.validations.BtcValidation;
import com.teldedex.desktop.validations.EthValidation;

import java.math.BigDecimal;
import java.util.HashMap;

import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

public class TransactionTable {

    private final TableView<TransactionTableElement> tableViewTransactions;
    private final TableColumn<TransactionTableElement, String> columnDate;
    private final TableColumn<TransactionTableElement, String> columnType;
    private final TableColumn<TransactionTableElement, String> columnHash;
    private final TableColumn<TransactionTableElement, String> columnAmount;

    public TransactionTable(
            TableView<TransactionTableElement> table,
            TableColumn<TransactionTableElement, String> columnDate,
            TableColumn<TransactionTableElement, String> columnType,
            TableColumn<TransactionTableElement, String> columnHash,
            TableColumn<TransactionTableElement, String> columnAmount) {

        this.tableViewTransactions = table;
        this.columnDate = columnDate;
        this.columnType = columnType;
        this.columnHash = columnHash;
        this.columnAmount = columnAmount;
        initialize();
    }

    public void initialize() {

        // Each factory returns the element's own property object rather than a copy, so a later
        // setAmount on a row updates its visible cell without re-adding the row.
        columnDate.setCellValueFactory(cellData -> cellData.getValue().getDateProperty());
        columnType.setCellValueFactory(cellData -> cellData.getValue().getTypeProperty());
        columnHash.setCellValueFactory(cellData -> cellData.getValue().getHashProperty());
        columnAmount.setCellValueFactory(cellData -> cellData.getValue().getAmountProperty());

    }

    public void updateTransactionTable(
            BtcTransactions btcTransactions,
            String toUnit) {

        // Rows are appended in the key-set order of the returned map, so the table shows that
        // order unless the view is sorted.
        for (String hash : btcTransactions.getTransactions().keySet()) {

            BtcTransaction btcTransaction = btcTransactions.getTransaction(hash);

            // The stored amount is in satoshi and is passed as a string. For example, 150000 with
            // toUnit "btc" should give 0.0015.
            BigDecimal convertedAmount = BtcUnitConverter.convertUnit(
                    btcTransaction.getAmount().toString(),
                    "sat",
                    toUnit);

            // The constructor takes date, type, hash and amount in that order. toPlainString keeps
            // small amounts such as 0.00000001 from appearing as 1E-8.
            TransactionTableElement transactionTableElement = new TransactionTableElement(
                    btcTransaction.getDate(),
                    btcTransaction.getType(),
                    btcTransaction.getHash(),
                    BtcValidation.getTruncatedDecimal(convertedAmount, toUnit).toPlainString());

            // Nothing checks for an existing row with the same hash, so duplicates are possible
            // across calls.
            tableViewTransactions.getItems().add(transactionTableElement);
        }

    }

    public void updateTransactionTable(
            EthTransactions ethTransactions,
            String toUnit) {

        for (String hash : ethTransactions.getTransactions().keySet()) {

            EthTransaction ethTransaction = ethTransactions.getTransaction(hash);

            // The ETH amount is in wei and is handed to the converter as returned by getAmount,
            // without the toString used for BTC.
            BigDecimal convertedAmount = EthUnitConverter.convertUnit(
                    ethTransaction.getAmount(),
                    "wei",
                    toUnit);

            TransactionTableElement transactionTableElement = new TransactionTableElement(
                    ethTransaction.getDate(),
                    ethTransaction.getType(),
                    ethTransaction.getHash(),
                    EthValidation.getTruncatedDecimal(convertedAmount, toUnit).toPlainString());

            tableViewTransactions.getItems().add(transactionTableElement);
        }

    }

    /**
     * The token argument selects which per-token map is read, and the amounts of that map are
     * displayed with no unit conversion or truncation.
     */
    public void updateTransactionTable(
            Erc20Transactions erc20Transactions,
            String token) {

        HashMap<String, EthTransaction> tokenTransactions = erc20Transactions.getTransactions(token);

        for (String hash : tokenTransactions.keySet()) {

            EthTransaction ethTransaction = tokenTransactions.get(hash);

            // Here the amount is used as the raw stored string, unlike the two overloads above.
            TransactionTableElement transactionTableElement = new TransactionTableElement(
                    ethTransaction.getDate(),
                    ethTransaction.getType(),
                    ethTransaction.getHash(),
                    ethTransaction.getAmount());

            tableViewTransactions.getItems().add(transactionTableElement);
        }

    }

}
