/*
 * Fills a combined home-screen TableView with Bitcoin and Ethereum transactions as
 * HomeTransactionTableElement rows. The constructor stores the view and four columns and calls
 * initialize, which binds the date, address, token and amount columns to the row's properties; the
 * hash is kept on the row but gets no column here. Each updateTransactionTable overload appends
 * one row per transaction without clearing earlier rows. Each row is labelled "BTC" or "ETH" and
 * its amount gets a sign prefix, so calling both overloads builds one mixed list.
 */
package com.teldedex.desktop.tables;

import com.teldedex.desktop.models.BtcAccount;
import com.teldedex.desktop.models.BtcAccounts;
import com.teldedex.desktop.models.BtcTransaction;
import com.teldedex.desktop.models.BtcTransactions;
import com.teldedex.desktop.models.EthTransaction;
import com.teldedex.desktop.models.EthTransactions;

import java.util.ArrayList;
import java.util.Arrays;

import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HomeTransactionTable {

    private static final Logger logger = LogManager.getLogger(HomeTransactionTable.class);

    private final TableView<HomeTransactionTableElement> tableViewTransactions;
    private final TableColumn<HomeTransactionTableElement, String> columnDate;
    private final TableColumn<HomeTransactionTableElement, String> columnAddress;
    private final TableColumn<HomeTransactionTableElement, String> columnToken;
    private final TableColumn<HomeTransactionTableElement, String> columnAmount;

    public HomeTransactionTable(TableView<HomeTransactionTableElement> table,
                                TableColumn<HomeTransactionTableElement, String> columnDate,
                                TableColumn<HomeTransactionTableElement, String> columnAddress,
                                TableColumn<HomeTransactionTableElement, String> columnToken,
                                TableColumn<HomeTransactionTableElement, String> columnAmount) {

        this.tableViewTransactions = table;
        this.columnDate = columnDate;
        this.columnAddress = columnAddress;
        this.columnToken = columnToken;
        this.columnAmount = columnAmount;
        initialize();
    }

    public void initialize() {

        this.columnDate.setCellValueFactory(data -> data.getValue().getDateProperty());
        this.columnAddress.setCellValueFactory(data -> data.getValue().getAddressProperty());
        this.columnToken.setCellValueFactory(data -> data.getValue().getTokenProperty());
        this.columnAmount.setCellValueFactory(data -> data.getValue().getAmountProperty());
    }

    /**
     * Each transaction is handled in its own try block, so one that throws is logged and left out
     * while the rest still get rows.
     */
    public void updateTransactionTable(BtcAccounts btcAccounts, BtcTransactions btcTransactions) {

        for (BtcTransaction btcTransaction : btcTransactions.getTransactions().values()) {
            try {
                // A Bitcoin row defaults to incoming. The type "Sent", or a missing type with an
                // account address among the inputs, makes it outgoing; "Received" or any other
                // type keeps "+ ".
                String amount = "+ ";
                // With no type, spending is inferred: if any input address equals the address of
                // any account in btcAccounts, the coins left the wallet. For example, inputs [A,
                // X] with an account at A give "- ". The break leaves only the inner account loop,
                // but once the sign is "- " nothing sets it back.
                if (btcTransaction.getType() == null) { // check if sent or received

                    ArrayList<String> txnInputAddrs = btcTransaction.getInputAddressList();
                    for (String txnInputAddr : txnInputAddrs) {
                        for (BtcAccount btcAccount : btcAccounts.getAccountsMapped().values()) {
                            if (txnInputAddr.equals(btcAccount.getAddress())) {
                                amount = "- ";
                                break;
                            }
                        }
                    }
                } else if (btcTransaction.getType().equals("Sent")) {
                    amount = "- ";
                } else if (btcTransaction.getType().equals("Received")) {
                    amount = "+ ";
                }

                HomeTransactionTableElement homeTransactionTableElement = new HomeTransactionTableElement(
                        btcTransaction.getDate(),
                        btcTransaction.getAddress(),
                        "BTC",
                        amount + btcTransaction.getAmount().toString(),
                        btcTransaction.getHash()
                );
                this.tableViewTransactions.getItems().add(homeTransactionTableElement);
            } catch (Exception e) {
                // Logs the message with the stack trace flattened onto one line.
                logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
            }
        }
    }

    public void updateTransactionTable(EthTransactions ethTransactions) {

        for (EthTransaction ethTransaction : ethTransactions.getTransactions().values()) {
            try {
                // Unlike the Bitcoin case, an Ethereum row whose type is neither "Sent" nor
                // "Received" gets no sign. A null type throws, the catch below logs it, and that
                // transaction is skipped.
                String amount = "";
                if (ethTransaction.getType().equals("Sent")) {
                    amount = "- ";
                } else if (ethTransaction.getType().equals("Received")) {
                    amount = "+ ";
                }

                HomeTransactionTableElement homeTransactionTableElement = new HomeTransactionTableElement(
                        ethTransaction.getDate(),
                        ethTransaction.getAddress(),
                        "ETH",
                        amount + ethTransaction.getAmount(),
                        ethTransaction.getHash()
                );
                this.tableViewTransactions.getItems().add(homeTransactionTableElement);
            } catch (Exception e) {
                logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
            }
        }
    }
}
