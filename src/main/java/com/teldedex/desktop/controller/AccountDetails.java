/*
 * Controller for the account details panel of an ETH or BTC wallet. After the FXML loader injects
 * the fields, initialize chooses a unit list by the wallet token and attaches table-selection and
 * balance-unit listeners. Selecting a table row fills the name, address, balance and token fields
 * and records that row's id. setName, copyAddress and the load methods then act on that row or
 * replace the content of the control stack pane. ETH and BTC follow parallel paths, chosen each
 * time from wallet.getToken().
 */
package com.teldedex.desktop.controller;

import com.selvino.wallet.Wallet;
import com.selvino.wallet.WalletConst;
import com.selvino.wallet.WalletException;
import com.teldedex.desktop.files.walletfile.WalletFile;
import com.teldedex.desktop.gui.UserInterfaceUtils;
import com.teldedex.desktop.models.BtcAccounts;
import com.teldedex.desktop.models.EthAccounts;
import com.teldedex.desktop.settings.Settings;
import com.teldedex.desktop.tables.BtcAccountsTable;
import com.teldedex.desktop.tables.BtcAccountsTableElement;
import com.teldedex.desktop.tables.EthAccountsTable;
import com.teldedex.desktop.tables.EthAccountsTableElement;
import com.teldedex.desktop.tokens.BtcUnitConverter;
import com.teldedex.desktop.tokens.EthUnitConverter;
import com.teldedex.desktop.utils.Constants;
import com.teldedex.desktop.validations.BtcValidation;
import com.teldedex.desktop.validations.EthValidation;
import com.teldedex.desktop.validations.WalletFileValidation;
import com.teldedex.desktop.validations.WalletValidation;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AccountDetails {

    private static final Logger logger = LogManager.getLogger(AccountDetails.class);

    private final StackPane stackPaneAccountDetails;
    /**
     * Content area for sub-views. loadTransactionHistory and loadReceive clear it before adding
     * their view, so only one sub-view shows at a time.
     */
    private final StackPane stackPaneAccountControl;

    private final EthAccounts ethAccounts;
    private final BtcAccounts btcAccounts;

    private final EthAccountsTable ethAccountsTable;
    private final BtcAccountsTable btcAccountsTable;

    private final Settings settings;

    private EthSend ethSend;
    private BtcSend btcSend;
    private Receive receive;

    private final Wallet wallet;
    private final TableView<EthAccountsTableElement> tableViewEthAccounts;

    @FXML
    private Pane paneAccountDetails;
    @FXML
    private TextField textFieldAccountName;
    @FXML
    private TextField textFieldAccountAddress;
    @FXML
    private TextField textFieldAccountBalance;
    @FXML
    private TextField textFieldAccountToken;
    @FXML
    private Label labelName;
    @FXML
    private Label labelAddress;
    @FXML
    private Label labelBalance;
    @FXML
    private Label labelToken;
    @FXML
    private Button buttonSetName;
    @FXML
    private Button buttonBalanceRefresh;
    @FXML
    private Button buttonCopy;
    @FXML
    private Button buttonDetails;
    @FXML
    private Button buttonTx;
    @FXML
    private Button buttonSend;
    @FXML
    private Button buttonReceive;

    private final TableView<BtcAccountsTableElement> tableViewBtcAccounts;

    @FXML
    private ComboBox<String> comboBoxBalance;

    /**
     * Row ids of the last selected table rows. They stay -1 until a row of that coin's table is
     * selected, so setName before any selection passes -1 to the accounts model.
     */
    private int ethRowId = -1;
    private int btcRowId = -1;
    private int btcAccountId = -1;

    /**
     * loadSend shows a send dialog only while this is null. initialize sets it to null.
     */
    private Pane sendPane;
    private final ProgressManager progressManager;
    private final WalletFile walletFile;
    private EthTransactionHistoryController ethTransactionHistoryController;
    private BtcTransactionHistoryController btcTransactionHistoryController;

    /**
     * Static send-dialog nodes shared by all instances. This class only reads them, through
     * loadEthSend and loadBtcSend.
     */
    private static Node dialogNodeETH;
    private static Node dialogNodeBTC;

    public AccountDetails(StackPane stackPaneAccDetails, StackPane stackPaneAccControl, EthAccounts ethAccts, BtcAccounts btcAccts, Wallet w, WalletFile wf, EthAccountsTable ethTable, BtcAccountsTable btcTable, TableView<EthAccountsTableElement> ethTableView, TableView<BtcAccountsTableElement> btcTableView, Settings set, ProgressManager pm) {
        stackPaneAccountDetails = stackPaneAccDetails;
        stackPaneAccountControl = stackPaneAccControl;
        ethAccounts = ethAccts;
        btcAccounts = btcAccts;
        wallet = w;
        walletFile = wf;
        ethAccountsTable = ethTable;
        btcAccountsTable = btcTable;
        tableViewEthAccounts = ethTableView;
        tableViewBtcAccounts = btcTableView;
        settings = set;
        progressManager = pm;
    }

    /**
     * FXMLLoader calls this after injection. A token that is neither ETH nor BTC gets no unit list
     * and no table listeners. selectLast runs before the unit listener is attached, so that first
     * selection converts nothing; the last list entry simply becomes the display unit.
     */
    @FXML
    private void initialize() throws WalletException {

        int token = wallet.getToken();
        if (token == WalletConst.Token.ETH.getId()) {
            comboBoxBalance.setItems(Constants.ETH_UNIT_LIST);
            accountsTableOnClickListener();
        } else if (token == WalletConst.Token.BTC.getId()) {
            comboBoxBalance.setItems(Constants.BTC_UNIT_LIST);
            accountsTableOnClickListener();
        }

        sendPane = null;
        comboBoxBalance.getSelectionModel().selectLast();
        comboBoxBalanceListener();
        setTextFieldNameListener();

    }

    private void setTextFieldNameListener() {
        textFieldAccountName.textProperty().addListener((observable, oldValue, newValue) -> {
            // An empty name field disables the set-name button, so setName is not reached with a
            // blank name from the UI.
            buttonSetName.setDisable(newValue.equals(""));
        });
    }

    /**
     * Checks run in a fixed order: format, then sameness with the old name, then uniqueness among
     * accounts. Only the first failure is reported. An invalid or duplicate name reverts the field
     * to the old name, while an unchanged name is left as typed. On success the model is renamed
     * and the table row is refreshed from the model's account.
     */
    public void setName() throws IOException, WalletException {
        int token = wallet.getToken();
        if (token == WalletConst.Token.ETH.getId()) {
            String newName = textFieldAccountName.getText();
            // ethRowId is the row id recorded by the last ETH table selection.
            String oldName = ethAccounts.getName(ethRowId);
            if (!WalletFileValidation.validateAccName(newName)) {
                //Account name is invalid.
                openErrorDialog("Account name is invalid.");
                textFieldAccountName.setText(oldName);
            } else if (oldName.equals(newName)) {
                //New name must be different
                openErrorDialog("New name must be different");
            } else if (!WalletValidation.validateEthAccName(newName, ethAccounts)) {
                //Account name must be unique
                openErrorDialog("Account name must be unique");
                textFieldAccountName.setText(oldName);
            } else {
                ethAccounts.setName(ethRowId, textFieldAccountName.getText());
                ethAccountsTable.updateAccountsTable(ethAccounts.getAccount(ethRowId));
            }
        } else if (token == WalletConst.Token.BTC.getId()) {
            String newName = textFieldAccountName.getText();
            // btcRowId is the row id recorded by the last BTC table selection.
            String oldName = btcAccounts.getName(btcRowId);
            if (!WalletFileValidation.validateAccName(newName)) {
                //Account name is invalid.
                openErrorDialog("Account name is invalid.");
                textFieldAccountName.setText(oldName);
            } else if (oldName.equals(newName)) {
                //New name must be different
                openErrorDialog("New name must be different");
            } else if (!WalletValidation.validateBtcAccName(newName, btcAccounts)) {
                //Account name must be unique
                openErrorDialog("Account name must be unique");
                textFieldAccountName.setText(oldName);
            } else {
                btcAccounts.setName(btcRowId, textFieldAccountName.getText());
                btcAccountsTable.updateAccountsTable(btcAccounts.getAccount(btcRowId));
            }
        }
    }

    /**
     * Copies the address as displayed; for ETH this includes the hex prefix added on selection.
     */
    public void copyAddress() {
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        content.putString(textFieldAccountAddress.getText());
        clipboard.setContent(content);
    }

    /**
     * Both loaders and both controllers are created on every call, but only the one matching the
     * token is loaded. Each controller gets a new combo box that is not attached to any scene
     * here.
     */
    public void loadTransactionHistory() throws IOException, WalletException {
        FXMLLoader loaderEth = new FXMLLoader(getClass().getResource("/fxml/EthTransactionHistory.fxml"));
        FXMLLoader loaderBtc = new FXMLLoader(getClass().getResource("/fxml/BtcTransactionHistory.fxml"));

        ethTransactionHistoryController = new EthTransactionHistoryController(new ComboBox<>(), settings);
        btcTransactionHistoryController = new BtcTransactionHistoryController(new ComboBox<>(), settings);

        int token = wallet.getToken();

        if (token == WalletConst.Token.ETH.getId()) {
            loaderEth.setController(ethTransactionHistoryController);
            stackPaneAccountControl.getChildren().clear();
            // load returns the root node built from the file, with the controller set above bound
            // to it.
            stackPaneAccountControl.getChildren().add(loaderEth.load());
        } else if (token == WalletConst.Token.BTC.getId()) {
            loaderBtc.setController(btcTransactionHistoryController);
            stackPaneAccountControl.getChildren().clear();
            stackPaneAccountControl.getChildren().add(loaderBtc.load());
        }
    }

    public static Node loadEthSend() {
        return dialogNodeETH;
    }

    public static Node loadBtcSend() throws IOException {
        return dialogNodeBTC;
    }

    /**
     * Shows the stored ETH or BTC send node as a dialog titled by token. Other tokens, or a
     * non-null sendPane, show nothing.
     */
    public void loadSend() throws IOException, WalletException {

        int token = wallet.getToken();

        if (sendPane == null) {
            if (token == WalletConst.Token.ETH.getId()) {
                UserInterfaceUtils.showAsDialog(loadEthSend(), "ETH Send Basic");
            } else if (token == WalletConst.Token.BTC.getId()) {
                UserInterfaceUtils.showAsDialog(loadBtcSend(), "BTC Send Basic");
            }
        }
    }

    /**
     * Loads the EthReceive layout without checking the token. The new Receive controller is given
     * the wallet and settings.
     */
    public void loadReceive() throws IOException {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/EthReceive.fxml"));

        receive = new Receive(wallet, settings);

        loader.setController(receive);

        stackPaneAccountControl.getChildren().clear();
        stackPaneAccountControl.getChildren().add(loader.load());
    }

    private void layoutManager() {
        textFieldAccountName.prefWidthProperty().bind(stackPaneAccountDetails.widthProperty().subtract(200));
        textFieldAccountAddress.prefWidthProperty().bind(stackPaneAccountDetails.widthProperty().subtract(200));
        textFieldAccountBalance.prefWidthProperty().bind(stackPaneAccountDetails.widthProperty().subtract(290));
        textFieldAccountToken.prefWidthProperty().bind(stackPaneAccountDetails.widthProperty().subtract(200));
    }

    /**
     * Attaches a listener to both tables whatever the token. Each listener checks the token again,
     * so only the active coin's table fills the fields. A null selection, as when a table is
     * cleared, leaves the fields unchanged.
     */
    private void accountsTableOnClickListener() {
        tableViewEthAccounts.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            EthAccountsTableElement newSelection = (EthAccountsTableElement) newValue;

            try {
                if (wallet.getToken() == WalletConst.Token.ETH.getId() && newSelection != null) {
                    ethRowId = tableViewEthAccounts.getSelectionModel().getSelectedItem().getRowId();
                    textFieldAccountName.setText(tableViewEthAccounts.getSelectionModel().getSelectedItem().getName());
                    // EthValidation adds the hex prefix to the table's address for display.
                    String hexAddress = EthValidation.addHexPrefix(tableViewEthAccounts.getSelectionModel().getSelectedItem().getAddress());
                    textFieldAccountAddress.setText(hexAddress);
                    // The table holds the balance in wei. It is converted to the unit selected in
                    // the combo box and printed without exponent notation.
                    textFieldAccountBalance.setText(EthUnitConverter.convertUnit(tableViewEthAccounts.getSelectionModel().getSelectedItem().getBalance(), "wei", comboBoxBalance.getValue()).toPlainString());
                    textFieldAccountToken.setText("ETH");
                }
            } catch (WalletException e) {
                // Wallet errors are only logged, with their stack trace; the user sees nothing.
                logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
            }
        });

        tableViewBtcAccounts.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            BtcAccountsTableElement newSelection = (BtcAccountsTableElement) newValue;

            try {
                if (wallet.getToken() == WalletConst.Token.BTC.getId() && newSelection != null) {
                    btcRowId = tableViewBtcAccounts.getSelectionModel().getSelectedItem().getRowId();
                    textFieldAccountName.setText(tableViewBtcAccounts.getSelectionModel().getSelectedItem().getName());
                    textFieldAccountAddress.setText(tableViewBtcAccounts.getSelectionModel().getSelectedItem().getAddress());
                    // The BTC balance is held in satoshis ("sat") and converted to the selected
                    // unit.
                    textFieldAccountBalance.setText(BtcUnitConverter.convertUnit(tableViewBtcAccounts.getSelectionModel().getSelectedItem().getBalance(), "sat", comboBoxBalance.getValue()).toPlainString());
                    textFieldAccountToken.setText("BTC");
                }
            } catch (WalletException e) {
                logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
            }
        });
    }

    /**
     * When the unit changes, the balance already shown is converted from the previous unit to the
     * new one and truncated to the decimals allowed for the new unit. Which coin's converter is
     * used is fixed by the token at the time initialize ran.
     */
    private void comboBoxBalanceListener() throws WalletException {
        int token = wallet.getToken();
        if (token == WalletConst.Token.ETH.getId()) {
            comboBoxBalance.valueProperty().addListener((observable, oldValue, newValue) -> {
                String oldItem = oldValue;
                String newItem = newValue;
                if (oldItem == null) {
                    // A null old value means no unit had been chosen yet, so the displayed text is
                    // read as base units.
                    oldItem = "Wei";
                }

                // An empty field is skipped, so the converter is never given an empty string.
                if (!textFieldAccountBalance.getText().isEmpty()) {
                    BigDecimal convertedValue = EthUnitConverter.convertUnit(textFieldAccountBalance.getText(), oldItem, newItem);
                    textFieldAccountBalance.setText(EthValidation.getTruncatedDecimal(convertedValue, newItem).toPlainString());
                }
            });
        } else if (token == WalletConst.Token.BTC.getId()) {
            comboBoxBalance.valueProperty().addListener((observable, oldValue, newValue) -> {
                String oldItem = oldValue;
                String newItem = newValue;
                if (oldItem == null) {
                    oldItem = "sat";
                }

                if (!textFieldAccountBalance.getText().isEmpty()) {
                    BigDecimal convertedValue = BtcUnitConverter.convertUnit(textFieldAccountBalance.getText(), oldItem, newItem);
                    textFieldAccountBalance.setText(BtcValidation.getTruncatedDecimal(convertedValue, newItem).toPlainString());
                }
            });
        }
    }

    /**
     * Returns the address as displayed, so an ETH address carries the hex prefix.
     */
    public String getAccountAddress() {
        return textFieldAccountAddress.getText();
    }

    /**
     * Each call opens a new error dialog with the shared settings.
     */
    private void openErrorDialog(String errorMessage) {
        ErrorDialog errorDialog = new ErrorDialog(errorMessage, settings);
        errorDialog.open();
    }
}
