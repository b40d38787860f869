/*
 * Shows the balance of the token named by CacheToken.CURRENT_TOKEN for each Ethereum account in a
 * JavaFX table. The constructor binds four columns and fills the shared data list that becomes the
 * table's items. addAccount appends to the same list. updateAccountsTable refreshes a single row
 * in place and then has the wallet controller refresh its amount label. There is no unit combo box
 * and no row styling: token balances are shown as the account's erc20 data returns them.
 */
package com.teldedex.desktop.tables;

import com.selvino.wallet.WalletException;
import com.teldedex.desktop.cache.CacheToken;
import com.teldedex.desktop.controller.WalletController;
import com.teldedex.desktop.models.EthAccount;
import com.teldedex.desktop.models.EthAccounts;
import com.teldedex.desktop.models.rates.RateFiat;
import com.teldedex.desktop.utils.Constants;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Erc20AccountsTable {
  private static final Logger logger = LogManager.getLogger(Erc20AccountsTable.class);
  private final TableView<EthAccountsTableElement> table;
  private final TableColumn<EthAccountsTableElement, String> columnName;
  private final TableColumn<EthAccountsTableElement, String> columnAddress;
  private final TableColumn<EthAccountsTableElement, String> columnBalance;
  private final TableColumn<EthAccountsTableElement, String> columnUSD;
  private final EthAccounts ethAccounts;
  /**
   * Becomes the table's item list in setErc20AccountsTable, so appends here show up as rows and
   * row ids are indexes into it.
   */
  private ObservableList<EthAccountsTableElement> data = FXCollections.observableArrayList();
  private final WalletController walletController;

  // constructor
  public Erc20AccountsTable(TableView<EthAccountsTableElement> table,
                          TableColumn<EthAccountsTableElement, String> nameColumn,
                          TableColumn<EthAccountsTableElement, String> addressColumn,
                          TableColumn<EthAccountsTableElement, String> balanceColumn,
                          TableColumn<EthAccountsTableElement, String> usdColumn,
                          EthAccounts ethAccounts, WalletController walletController) {
    this.table = table;
    this.columnName = nameColumn;
    this.columnAddress = addressColumn;
    this.columnBalance = balanceColumn;
    this.columnUSD = usdColumn;
    this.ethAccounts = ethAccounts;
    this.walletController = walletController;
    initialize();
    setErc20AccountsTable();
  }

  public void initialize() {
    // bind each column to its element property
    columnName.setCellValueFactory(cellData -> cellData.getValue().nameProperty());
    columnAddress.setCellValueFactory(cellData -> cellData.getValue().addressProperty());
    columnBalance.setCellValueFactory(cellData -> cellData.getValue().balanceProperty());
    columnUSD.setCellValueFactory(cellData -> cellData.getValue().usdProperty());
  }

  /**
   * Row ids start at 0 in account order, so each rowId matches its index in data. The last element
   * argument is always "0". data is not cleared first, so a second call appends every account
   * again.
   */
  public void setErc20AccountsTable() {
    int rowId = 0;
    int numAccts = ethAccounts.getNumAccts();
    if (numAccts > 0) {
      for (EthAccount ethAccount : ethAccounts.getAccounts()) {
        EthAccountsTableElement ethAccountsTableElement = new EthAccountsTableElement(rowId, ethAccount.getID(),
            ethAccount.getName(), ethAccount.getAddress(),
            ethAccount.erc20.getUsdBalance(CacheToken.CURRENT_TOKEN),
            ethAccount.erc20.getBalance(CacheToken.CURRENT_TOKEN),
            "0");
        data.add(ethAccountsTableElement);
        rowId++;
      }
    }
    table.setItems(data);
  }

  public void updateAccountsTable(EthAccount ethAccount) {
    for (EthAccountsTableElement ethAccountsTableElement : table.getItems()) {
      // Only the first row with this address is refreshed; with no match, neither the table nor
      // the wallet label changes.
      if (ethAccountsTableElement.getAddress().equals(ethAccount.getAddress())) {
        ethAccountsTableElement.setName(ethAccount.getName());
        // Token balance and fiat amount are both read for the current token, so they must be read
        // after CURRENT_TOKEN points at the token this table shows.
        ethAccountsTableElement.setBalance(ethAccount.erc20.getBalance(CacheToken.CURRENT_TOKEN));
        ethAccountsTableElement.setUSD(ethAccount.erc20.getUsdBalance(CacheToken.CURRENT_TOKEN));
        String fiatRate = RateFiat.getRate(CacheToken.selectedFiat.getValue());
        if (fiatRate.equals(Constants.RATE_ERROR_VALUE)) {
          // An unavailable rate becomes "0", so a numeric token balance is shown as 0.00.
          fiatRate = "0";
        }
        // Here the placeholder checked is "NA", not "Syncing...". "NA" and "0" stay as text; other
        // values become amount × rate rounded half-up to 2 places, e.g. 3.005 × 1 gives 3.01.
        if (!ethAccountsTableElement.getUsd().equals("NA") &&
            !ethAccountsTableElement.getUsd().equals("0")) {
          String convertedValueFiat = new BigDecimal(ethAccount.erc20.getUsdBalance(CacheToken.CURRENT_TOKEN))
              .multiply(new BigDecimal(fiatRate)).
              setScale(2, RoundingMode.HALF_UP).toPlainString();
          ethAccountsTableElement.setUSD(convertedValueFiat);
        }
        // Clearing and reselecting the same index fires the selection listeners again, so views of
        // the selected row get the new values.
        if (table.getSelectionModel().isSelected(ethAccountsTableElement.getRowId())) {
          table.getSelectionModel().clearSelection();
          table.getSelectionModel().select(ethAccountsTableElement.getRowId());
        }
        try {
          walletController.setLabelAmount();
        } catch (WalletException | IOException e) {
          // A failed label refresh is only logged; the row changes above are kept.
          logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
        }
        break;
      }
    }
  }

  public void addAccount(EthAccount ethAccount) {
    // The current item count is the index the new element takes in data, so rowId stays equal to
    // its position.
    int rowId = table.getItems().size();
    EthAccountsTableElement ethAccountsTableElement = new EthAccountsTableElement(rowId, ethAccount.getID(),
        ethAccount.getName(), ethAccount.getAddress(), ethAccount.erc20.getUsdBalance(CacheToken.CURRENT_TOKEN),
        ethAccount.erc20.getBalance(CacheToken.CURRENT_TOKEN), "0");
    data.add(ethAccountsTableElement);
  }
}
