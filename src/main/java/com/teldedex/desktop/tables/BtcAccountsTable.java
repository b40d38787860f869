/*
 * Shows a set of BTC accounts in a JavaFX table, one observable row element per account. The
 * constructor binds each column to an element property and then fills the shared data list, which
 * becomes the table's item list, so rows added later by addAccount appear without another setItems
 * call. updateAccountsTable refreshes one row in place after an account changes, converting the
 * satoshi balance to the unit picked in the combo box and the fiat amount to the selected
 * currency, then asks the wallet controller to refresh its amount label.
 */
package com.teldedex.desktop.tables;

import com.selvino.wallet.WalletException;
import com.teldedex.desktop.cache.CacheToken;
import com.teldedex.desktop.controller.WalletController;
import com.teldedex.desktop.models.BtcAccount;
import com.teldedex.desktop.models.BtcAccounts;
import com.teldedex.desktop.models.rates.RateFiat;
import com.teldedex.desktop.tokens.BtcUnitConverter;
import com.teldedex.desktop.utils.Constants;
import com.teldedex.desktop.validations.BtcValidation;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BtcAccountsTable {
  private static final Logger logger = LogManager.getLogger(BtcAccountsTable.class);
  private final TableView<BtcAccountsTableElement> table;
  private final TableColumn<BtcAccountsTableElement, String> columnName;
  private final TableColumn<BtcAccountsTableElement, String> columnAddress;
  private final TableColumn<BtcAccountsTableElement, String> columnNumTx;
  private final TableColumn<BtcAccountsTableElement, String> columnBalance;
  private final TableColumn<BtcAccountsTableElement, String> columnUSD;
  private final BtcAccounts btcAccounts;
  private final ComboBox<String> comboBox;
  /**
   * Becomes the table's item list in setBtcAccountsTable, so appending here adds a visible row,
   * and row ids are indexes into it.
   */
  private ObservableList<BtcAccountsTableElement> data = FXCollections.observableArrayList();
  private final WalletController walletController;

  // constructor
  public BtcAccountsTable(TableView<BtcAccountsTableElement> table,
                          TableColumn<BtcAccountsTableElement, String> nameColumn,
                          TableColumn<BtcAccountsTableElement, String> addressColumn,
                          TableColumn<BtcAccountsTableElement, String> numTxColumn,
                          TableColumn<BtcAccountsTableElement, String> balanceColumn,
                          TableColumn<BtcAccountsTableElement, String> usdColumn,
                          BtcAccounts btcAccounts, ComboBox<String> comboBox, WalletController walletController) {
    this.table = table;
    this.columnName = nameColumn;
    this.columnAddress = addressColumn;
    this.columnNumTx = numTxColumn;
    this.columnBalance = balanceColumn;
    this.columnUSD = usdColumn;
    this.btcAccounts = btcAccounts;
    this.comboBox = comboBox;
    this.walletController = walletController;
    initialize();
    setBtcAccountsTable();
  }

  public void initialize() {
    // bind each column to its element property
    columnName.setCellValueFactory(cellData -> cellData.getValue().nameProperty());
    columnAddress.setCellValueFactory(cellData -> cellData.getValue().addressProperty());
    columnNumTx.setCellValueFactory(cellData -> cellData.getValue().numTxProperty());
    columnBalance.setCellValueFactory(cellData -> cellData.getValue().balanceProperty());
    columnUSD.setCellValueFactory(cellData -> cellData.getValue().usdProperty());
  }

  /**
   * Rows are numbered from 0 in the order getAccounts returns them, so each element's rowId equals
   * its index in data. data is not cleared first, so a call after the constructor adds every
   * account again. With no accounts the table still receives the empty list, which addAccount can
   * fill later.
   */
  public void setBtcAccountsTable() {
    int rowId = 0;
    int numAccts = btcAccounts.getNumAccts();
    if (numAccts > 0) {
      for (BtcAccount btcAccount : btcAccounts.getAccounts()) {
        BtcAccountsTableElement btcAccountsTableElement = new BtcAccountsTableElement(rowId, btcAccount.getId(),
            btcAccount.getAddress(), btcAccount.getName(), btcAccount.getUsdBalance(),
            btcAccount.getBalance(), btcAccount.getNumTx());
        data.add(btcAccountsTableElement);
        rowId++;
      }
    }
    table.setItems(data);
    // set the row background color if deprecated derivation path
    table.setRowFactory(tv -> new TableRow<BtcAccountsTableElement>() {
      @Override
      public void updateItem(BtcAccountsTableElement item, boolean empty) {
        super.updateItem(item, empty);
        // Table rows are reused for other items while scrolling, so empty and non-deprecated rows
        // must reset the style, or a yellow background would stay on a row now showing another
        // account.
        if (item == null) {
          setStyle("");
        } else if (btcAccounts.getAccount(item.getAcctId()).getPedigree().isDeprecated()) {
          setStyle("-fx-background-color: yellow;");
        } else {
          setStyle("");
        }
      }
    });
  }

  /**
   * Only the first row whose address matches is refreshed, since the loop breaks after it; with no
   * match nothing changes and the wallet label is not refreshed.
   */
  public void updateAccountsTable(BtcAccount btcAccount) {
    for (BtcAccountsTableElement btcAccountsTableElement : table.getItems()) {
      if (btcAccountsTableElement.getAddress().equals(btcAccount.getAddress())) {
        btcAccountsTableElement.setName(btcAccount.getName());
        // The account balance is in satoshis and is shown in the unit selected in the combo box,
        // truncated by BtcValidation for that unit.
        BigDecimal convertedValue = BtcUnitConverter
            .convertUnit(btcAccount.getBalance(), "sat", comboBox.getValue());
        btcAccountsTableElement.setBalance(BtcValidation.getTruncatedDecimal(convertedValue,
            comboBox.getValue()).toPlainString());
        // The column first takes the account's raw fiat balance string, which the check below
        // reads back through getUSD.
        btcAccountsTableElement.setUSD(btcAccount.getUsdBalance());
        btcAccountsTableElement.setNumTx(btcAccount.getNumTx());
        String fiatRate = RateFiat.getRate(CacheToken.selectedFiat.getValue());
        // An unavailable rate becomes "0", so the multiplication below still gets a number and a
        // numeric balance shows as 0.00.
        if (fiatRate.equals(Constants.RATE_ERROR_VALUE)) {
          fiatRate = "0";
        }
        // The texts "Syncing..." and "0" are left as they are; any other balance is multiplied by
        // the rate and rounded half-up to cents, e.g. 12.345 × 0.9 = 11.1105 shown as 11.11.
        if (!btcAccountsTableElement.getUSD().equals("Syncing...") &&
            !btcAccountsTableElement.getUSD().equals("0")) {
          String convertedValueFiat = new BigDecimal(btcAccount.getUsdBalance()).multiply(new BigDecimal(fiatRate)).
              setScale(2, RoundingMode.HALF_UP).toPlainString();
          btcAccountsTableElement.setUSD(convertedValueFiat);
        }
        // Clearing and reselecting the same index fires the selection listeners again, so anything
        // bound to the selected row sees the new values.
        if (table.getSelectionModel().isSelected(btcAccountsTableElement.getRowId())) {
          table.getSelectionModel().clearSelection();
          table.getSelectionModel().select(btcAccountsTableElement.getRowId());
        }
        try {
          walletController.setLabelAmount();
        } catch (WalletException | IOException e) {
          // A failed label refresh is only logged; the row changes above stay in place.
          logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
        }
        break;
      }
    }
  }

  public void addAccount(BtcAccount btcAccount) {
    // The current item count is the index the new element takes in data, which is the table's item
    // list, so rowId stays equal to its position.
    int rowId = table.getItems().size();
    BtcAccountsTableElement btcAccountsTableElement = new BtcAccountsTableElement(rowId, btcAccount.getId(),
        btcAccount.getAddress(), btcAccount.getName(), btcAccount.getUsdBalance(),
        btcAccount.getBalance(), btcAccount.getNumTx());
    data.add(btcAccountsTableElement);
  }
}
