package com.selvino.zazen.storage;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps track of external API calls in local storage.
 */
public class ApiDB {
    private static final Logger logger = LogManager.getLogger(ApiDB.class);
    /**
     * At most 200 calls may be recorded within a 7200-second (2 hour) window.
     */
    private static final int API_CALL_LIMIT_BCY = 200;
    public static final int API_CALL_LIMIT_PERIOD_BCY = 60 * 60 * 2;


    /**
     * At most 100 calls may be recorded within an 86400-second (24 hour) window.
     */
    private static final int API_CALL_LIMIT_COIN = 100;
    public static final int API_CALL_LIMIT_PERIOD_COINAPI = 60 * 60 * 24;


    private final Logger log = LogManager.getLogger();
    private final SQLiteDB db;

    /**
     * Constructor
     *
     * @param path location of db
     * @param name name of db
     */
    public ApiDB(String path, String name) {
        File testDir = new File(path);
        if (!testDir.exists()) {
            testDir.mkdirs();
        }
        db = new SQLiteDB(path, name);
        constructTables();
    }

    /**
     * Escapes single quotes for use inside an SQL string literal
     */
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Close all db connections
     */
    public void closeDatabase() {
        try {
            db.closeDatabase();
        } catch (SQLException throwable) {
            // Close failures are only logged at trace level and never reach the caller.
            logger.trace("Connection close failed | " + throwable.getClass().getName()
                    + ": " + throwable.getMessage());
        }
    }

    /**
     * Generates database
     */
    private void constructTables() {
        // BCY table
        String queryCreateApiCacheBCY = "CREATE TABLE IF NOT EXISTS API_CACHE_BCY " +
                "(id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                " command TEXT NOT NULL, " +
                " timestamp TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP);";
        // CoinAPI Table
        String queryCreateApiCacheCoinAPI = "CREATE TABLE IF NOT EXISTS API_CACHE_COINAPI " +
                "(id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                " command TEXT NOT NULL, " +
                " timestamp TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP);";

        try {
            // IF NOT EXISTS keeps the rows of an existing database when it is reopened.
            db.update(queryCreateApiCacheBCY);
            db.update(queryCreateApiCacheCoinAPI);
        } catch (SQLException | ClassNotFoundException throwable) {
            logger.error("Database construction failed | " + throwable.getClass().getName()
                    + " : " + throwable.getMessage());
        }
    }


//////////////////////
//         BCY      //
//////////////////////

    /**
     * Add new API call
     *
     * @param command the command associated with the API call
     * @return true if execution was successful and false otherwise
     */
    public boolean addApiCallBcy(String command) {
        // Each call is one row. Its timestamp comes from the column default, in UTC.
        String queryInsertCommand = "INSERT INTO API_CACHE_BCY (command) " +
                "VALUES " +
                "('" + escapeSql(command) + "');";
        boolean isSuccess = false;
        try {
            isSuccess = db.update(queryInsertCommand) > 0;
        } catch (SQLException | ClassNotFoundException throwable) {
            logger.error("Error adding command | " + throwable.getClass().getName()
                    + ": " + throwable.getMessage());
        }
        return isSuccess;
    }

    /**
     * Get the number of recorded API calls
     *
     * @return the number of recorded calls
     */
    public int getNumApiCallsBcy() {
        // Starts at the limit, so a failed query reports the limit as already reached.
        int numApiCall = API_CALL_LIMIT_BCY;
        try {
            // Counts every row. Old rows stay until dropApiCallsBcy removes them, so drop first to
            // get a count for the current window.
            String countQuery = "SELECT COUNT(*) AS TOTAL FROM API_CACHE_BCY;";
            ResultSet rs = db.select(countQuery);
            if (rs.next()) {
                numApiCall = rs.getInt("total");
            } else {
                numApiCall = 0;
            }
            db.closeDatabase();
        } catch (SQLException | ClassNotFoundException throwable) {
            logger.error("Error getting total API calls | " + throwable.getClass().getName()
                    + ": " + throwable.getMessage());
        }
        return numApiCall;
    }


    /**
     * Clear API calls beyond the allotted time limit
     *
     * @param threshold number of seconds where we definitely encounter rate-limited API calls from BCY
     * @return true if execution was successful and false otherwise
     */
    public boolean dropApiCallsBcy(int threshold) {
        // Caps the window at 7200 seconds. A threshold of 9000 becomes 7200 and deletes rows at
        // least 2 hours old.
        int thresholdInternal = Math.min(threshold, ApiDB.API_CALL_LIMIT_PERIOD_BCY);
        String deleteCommandQuery = "DELETE FROM API_CACHE_BCY WHERE timestamp <= datetime('now','-" + thresholdInternal + " seconds')";
        boolean isSuccess = false;
        try {
            // Returns true only if at least one row was deleted, so having nothing old to drop
            // also returns false.
            isSuccess = db.update(deleteCommandQuery) > 0;
        } catch (SQLException | ClassNotFoundException throwable) {
            logger.error("API call delete failed | " + throwable.getClass().getName()
                    + ": " + throwable.getMessage());
        }

        return isSuccess;

    }

//////////////////////
//       Coin API   //
//////////////////////

    /**
     * Add new API call
     *
     * @param command the command associated with the API call
     * @return true if execution was successful and false otherwise
     */
    public boolean addApiCallCoinAPI(String command) {
        String queryInsertCommand = "INSERT INTO API_CACHE_COINAPI (command) " +
                "VALUES " +
                "('" + escapeSql(command) + "');";
        boolean isSuccess = false;
        try {
            isSuccess = db.update(queryInsertCommand) > 0;
        } catch (SQLException | ClassNotFoundException throwable) {
            logger.error("Error adding command | " + throwable.getClass().getName()
                    + ": " + throwable.getMessage());
        }
        return isSuccess;
    }

    /**
     * Get the number of recorded API calls
     *
     * @return the number of recorded calls
     */
    public int getNumApiCallsCoinAPI() {
        // This initial value is returned when the query throws.
        int numApiCall = API_CALL_LIMIT_BCY;
        try {
            // Counts every row. Old rows stay until dropApiCallsCoinAPI removes them.
            String countQuery = "SELECT COUNT(*) AS TOTAL FROM API_CACHE_COINAPI;";
            ResultSet rs = db.select(countQuery);
            if (rs.next()) {
                numApiCall = rs.getInt("total");
            } else {
                numApiCall = 0;
            }
            db.closeDatabase();
        } catch (SQLException | ClassNotFoundException throwable) {
            logger.error("Error getting total API calls | " + throwable.getClass().getName()
                    + ": " + throwable.getMessage());
        }
        return numApiCall;
    }


    /**
     * Clear API calls beyond the allotted time limit
     *
     * @param threshold number of seconds where we definitely encounter rate-limited API calls from CoinAPI
     * @return true if execution was successful and false otherwise
     */
    public boolean dropApiCallsCoinAPI(int threshold) {
        // Caps the window at 86400 seconds, so a threshold of 100000 becomes 86400.
        int thresholdInternal = Math.min(threshold, ApiDB.API_CALL_LIMIT_PERIOD_COINAPI);
        String deleteCommandQuery = "DELETE FROM API_CACHE_COINAPI WHERE timestamp <= datetime('now','-" + thresholdInternal + " seconds')";
        boolean isSuccess = false;
        try {
            // Returns true only if at least one row was deleted.
            isSuccess = db.update(deleteCommandQuery) > 0;
        } catch (SQLException | ClassNotFoundException throwable) {
            logger.error("API call delete failed | " + throwable.getClass().getName()
                    + ": " + throwable.getMessage());
        }

        return isSuccess;

    }

//////////////////////////
//       Misc           //
//////////////////////////


    /**
     * Delete the database
     *
     * @return true if execution was successful and false otherwise
     */
    public boolean delete() {
        String tableDeleteQuery = "DROP TABLE API_CACHE_BCY;";
        String tableDeleteQueryCoinAPI = "DROP TABLE API_CACHE_COINAPI;";
        boolean isSuccess = false;
        try {
            db.update(tableDeleteQuery);
            db.update(tableDeleteQueryCoinAPI);
            isSuccess = true;
        } catch (SQLException | ClassNotFoundException throwable) {
            logger.error("Database construction failed | " + throwable.getClass().getName()
                    + " : " + throwable.getMessage());
        }
        return isSuccess;
    }
}
