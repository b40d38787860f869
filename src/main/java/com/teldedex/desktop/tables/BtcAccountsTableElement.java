/*
 * Holds one row of the BTC accounts table: the row index and account id as plain ints, and the
 * shown texts as JavaFX string properties that the table columns observe, so each setter redraws
 * its cell at once.
 */
package com.teldedex.desktop.tables;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class BtcAccountsTableElement {
  // properties
  private int rowId;
  /**
   * The row factory uses this id to look up the account for its deprecation check.
   */
  private final int acctId;
  private final StringProperty address;
  private final StringProperty name;
  private final StringProperty balance;
  private final StringProperty usd;
  private StringProperty numTx;

  /**
   * Mind the argument order: the fiat amount comes before the balance.
   */
  public BtcAccountsTableElement(int rowId, int acctId, String address, String name,
                                 String usd, String balance, String numTx) {
    this.rowId = rowId;
    this.acctId = acctId;
    this.address = new SimpleStringProperty(address);
    this.name = new SimpleStringProperty(name);
    this.balance = new SimpleStringProperty(balance);
    this.usd = new SimpleStringProperty(usd);
    this.numTx = new SimpleStringProperty(numTx);
  }

  /**
   * This is the index updateAccountsTable passes to the selection model; it is fixed when the
   * element is created.
   */
  public int getRowId() {return rowId;}
  public int getAcctId() {return acctId;}

  /**
   * The address is the key updateAccountsTable matches rows on.
   */
  public String getAddress() {return address.get();}
  public StringProperty addressProperty() {return address;}
  public void setAddress(String address) {this.address.set(address);}

  public String getName() {return name.get();}
  public StringProperty nameProperty() {return name;}
  public void setName(String name) {this.name.set(name);}

  public String getBalance() {return balance.get();}
  public StringProperty balanceProperty() {return balance;}
  public void setBalance(String balance) {this.balance.set(balance);}

  public String getUSD() {return usd.get();}
  public StringProperty usdProperty() {return usd;}
  public void setUSD(String usdAmount) {usd.set(usdAmount);}

  public void setNumTx(String numTx) {this.numTx.set(numTx);}
  public StringProperty numTxProperty() {return numTx;}
  public String getNumTx() {return this.numTx.get();}

}
