/*
 * Wires a transactions TableView to EthTransactionTableElement rows and fills it. The constructor
 * stores the view and its four columns, then calls initialize, which binds each column to one
 * property of the row element. updateTransactionTable then turns every EthTransaction in the given
 * collection into a row.
 */
package com.teldedex.desktop.tables;

import com.teldedex.desktop.models.EthTransaction;
import com.teldedex.desktop.models.EthTransactions;

import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

public class EthTransactionTable {
    private final TableView<EthTransactionTableElement> tableViewTransactions;
    private final TableColumn<EthTransactionTableElement, String> columnReference;
    private final TableColumn<EthTransactionTableElement, String> columnType;
    private final TableColumn<EthTransactionTableElement, String> columnDate;
    private final TableColumn<EthTransactionTableElement, String> columnValue;

    /**
     * The column arguments arrive in the order reference, date, type, value; swapping date and
     * type here swaps what those columns show.
     */
    public EthTransactionTable(TableView<EthTransactionTableElement> table,
                               TableColumn<EthTransactionTableElement, String> columnReference,
                               TableColumn<EthTransactionTableElement, String> columnDate,
                               TableColumn<EthTransactionTableElement, String> columnType,
                               TableColumn<EthTransactionTableElement, String> columnValue) {

        this.tableViewTransactions = table;
        this.columnReference = columnReference;
        this.columnDate = columnDate;
        this.columnType = columnType;
        this.columnValue = columnValue;
        initialize();
    }

    public void initialize() {

        // The reference column shows the transaction hash.
        columnReference.setCellValueFactory(data -> data.getValue().getHashProperty());
        columnDate.setCellValueFactory(data -> data.getValue().getDateProperty());
        columnType.setCellValueFactory(data -> data.getValue().getTypeProperty());
        columnValue.setCellValueFactory(data -> data.getValue().getValueProperty());
    }

    public void updateTransactionTable(EthTransactions ethTransactions) {

        // Rows are appended in the key order of the returned map, and existing items are never
        // cleared, so calling this twice with the same transactions lists each one twice.
        for (String hash : ethTransactions.getTransactions().keySet()) {
            EthTransaction ethTransaction = ethTransactions.getTransaction(hash);
            // The element constructor takes date, type, hash and amount in that order.
            EthTransactionTableElement ethTransactionTableElement = new EthTransactionTableElement(
                    ethTransaction.getDate(),
                    ethTransaction.getType(),
                    ethTransaction.getHash(),
                    ethTransaction.getAmount()
            );
            tableViewTransactions.getItems().add(ethTransactionTableElement);
        }
    }
}
