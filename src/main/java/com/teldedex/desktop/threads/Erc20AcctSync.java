/*
 * A background thread that refreshes the ERC20 balances of the ETH accounts for the token
 * currently selected in CacheToken.CURRENT_TOKEN. A pass is skipped while the thread is disabled,
 * no token is selected, or ETH or BTC is selected. The first time a token is seen,
 * syncErc20Accounts runs once. After that, each pass asks ERC20Service for every account's balance
 * and values it in USD with that token's rate. For each account whose values changed, the thread
 * writes them back, calls setErc20Balances and notifies PieChartUpdate, and it posts the table
 * refresh to the JavaFX thread.
 */
package com.teldedex.desktop.threads;

import com.google.gson.JsonObject;
import com.teldedex.desktop.api.zazen.ERC20Service;
import com.teldedex.desktop.cache.CacheToken;
import com.teldedex.desktop.gui.PieChartUpdate;
import com.teldedex.desktop.models.EthAccount;
import com.teldedex.desktop.models.EthAccounts;
import com.teldedex.desktop.models.rates.RateCrypto;
import com.teldedex.desktop.tables.Erc20AccountsTable;
import com.teldedex.desktop.utils.Constants;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Erc20AcctSync extends Thread {

    private static final Logger logger = LogManager.getLogger(Erc20AcctSync.class);

    public static final int SYNC_PERIOD = 5;

    private volatile boolean isTerminated = false;
    private volatile boolean isEnabled = false;
    private volatile boolean isRunning = false;

    private final EthAccounts ethAccounts;
    private final Erc20AccountsTable erc20AccountsTable;
    /**
     * Maps each token to whether syncErc20Accounts has already run for it. The constructor fills
     * it with false for every token in getTokenList.
     */
    private final HashMap<String, Boolean> isSyncCalled;

    public Erc20AcctSync(EthAccounts accounts, Erc20AccountsTable erc20Table) {
        this.ethAccounts = accounts;
        this.erc20AccountsTable = erc20Table;
        isSyncCalled = new HashMap<>();

        for (String token : ERC20Service.getTokenList()) {
            isSyncCalled.put(token, false);
        }
    }

    public void disable() {
        isEnabled = false;
    }

    public void enable() {
        isEnabled = true;
    }

    public void terminate() {
        isTerminated = true;
    }

    public boolean isRunning() {
        return isRunning;
    }

    @Override
    public void run() {

        while (!isTerminated) {

            // The selection is read once per pass, so the whole pass uses one token even if the
            // user changes the selection partway through.
            String currentToken = CacheToken.CURRENT_TOKEN;

            try {

                if (isEnabled
                        && !currentToken.equals("")
                        && !currentToken.equalsIgnoreCase("ETH")
                        && !currentToken.equalsIgnoreCase("BTC")) {

                    if (!isSyncCalled.get(currentToken)) {
                        ethAccounts.syncErc20Accounts();
                        // The flag is set only after syncErc20Accounts returns, so the sync runs
                        // once per token for the lifetime of this thread.
                        isSyncCalled.put(currentToken, true);
                    }

                    String rate = RateCrypto.getToken(currentToken);

                    for (EthAccount ethAccount : ethAccounts.getAccounts()) {

                        boolean isValueChanged = false;
                        // BigDecimal.equals also compares scale, so an old "1.0" and a new 1.00
                        // count as a change and trigger an update.
                        BigDecimal oldBalance = new BigDecimal(ethAccount.erc20.getBalance(currentToken));
                        String oldUsdBalance = ethAccount.erc20.getUsdBalance(currentToken);

                        try {

                            JsonObject account = ERC20Service.getBalanceByAddress(ethAccount.getAddress());

                            if (account.get("status").getAsBoolean()) {

                                BigDecimal newBalance = account.get("data").getAsJsonObject().get("balance").getAsBigDecimal();
                                String newUsdBalance;

                                if (rate.equals(Constants.RATE_ERROR_VALUE)) {

                                    // When the rate is unavailable the USD value becomes "NA".
                                    // Because that differs from an earlier numeric value, it
                                    // counts as a change.
                                    newUsdBalance = "NA";

                                } else {
                                    // Example: a balance of 12.5 at a rate of 1.234 gives 15.425,
                                    // which rounds HALF_UP to "15.43".
                                    newUsdBalance = newBalance
                                            .multiply(new BigDecimal(rate))
                                            .setScale(2, RoundingMode.HALF_UP)
                                            .toPlainString();
                                }

                                if (!oldBalance.equals(newBalance)
                                        || !oldUsdBalance.equals(newUsdBalance)) {

                                    ethAccount.erc20.setBalance(currentToken, newBalance.toString());
                                    ethAccount.erc20.setUsdBalance(currentToken, newUsdBalance);

                                    isValueChanged = true;
                                }

                                if (isValueChanged) {

                                    // setErc20Balances is called once for each account that
                                    // changed, right after that account's new values are written.
                                    ethAccounts.setErc20Balances();

                                    PieChartUpdate.getEthAccountObservable().onNext(ethAccount);

                                    // The table refresh is posted to the JavaFX thread, while the
                                    // pie chart observable is notified directly from this thread.
                                    Platform.runLater(
                                            () -> {
                                                erc20AccountsTable.updateAccountsTable(ethAccount);
                                            });

                                }
                            }
                        } catch (Exception e) {
                            logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
                        }
                    }
                }
            } catch (NullPointerException e) {
                logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
            } finally {
                try {
                    // The sleep runs after every pass. An interrupt is only logged, so only
                    // terminate ends the loop.
                    TimeUnit.SECONDS.sleep(SYNC_PERIOD);
                } catch (InterruptedException e) {
                    logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
                }
            }
            // Becomes true only after the first full pass and sleep, and is reset to false when
            // the loop exits.
            isRunning = true;
        }

        isRunning = false;
    }
}
