package com.selvino.zazen.storage;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Tracks wallet addresses in an SQLite table, recording how many times and when each was last
 * synced.
 */
public class AddrDB {
    private static final Logger logger = LogManager.getLogger(AddrDB.class);
    private final Logger log = LogManager.getLogger();
    private final SQLiteDB db;

    /**
     * Constructor
     *
     * @param path location of db
     * @param name name of db
     */
    public AddrDB(String path, String name) {
        // Creates the directory before SQLiteDB opens its file inside it.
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
        // Doubling single quotes keeps a quote inside the SQL literal. A null value passes through
        // and is concatenated as the text null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Generates database
     */
    private void constructTables() {
        // last_synced defaults to CURRENT_TIMESTAMP, which SQLite stores in UTC and so matches the
        // datetime('now') comparisons below. address has no UNIQUE constraint.
        String createTableQuery = "CREATE TABLE IF NOT EXISTS ADDR_CACHE " +
                "(id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                " address TEXT NOT NULL, " +
                " num_synced INT, " +
                " last_synced TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP);";

        try {
            db.update(createTableQuery);
        } catch (SQLException | ClassNotFoundException throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * close database
     */
    public void closeDatabase() {
        try {
            db.closeDatabase();
        } catch (SQLException throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Does this address exist?
     *
     * @param addr address to look up
     * @return true if the address is in the table
     */
    public boolean addrExists(String addr) {
        // COUNT(*) > 0 yields 0 or 1, which is read back as a boolean. The result is false when
        // the query throws.
        String addrExistsQuery = "SELECT (COUNT(*) > 0) AS FOUND FROM ADDR_CACHE " +
                "WHERE  address = '" + escapeSql(addr) + "';";
        boolean addrExists = false;
        try {
            ResultSet rs = db.select(addrExistsQuery);
            addrExists = rs.getBoolean("found");
            db.closeDatabase();
        } catch (SQLException | ClassNotFoundException throwable) {
            throwable.printStackTrace();
        }
        return addrExists;
    }


    /**
     * Add new address to table
     *
     * @param addr address to add
     * @return true if the address was inserted
     */
    public boolean addAddr(String addr) {
        // New rows start with num_synced 0, and last_synced comes from the column default.
        String insertAddrQuery = "INSERT INTO ADDR_CACHE (address, num_synced) " +
                "VALUES " +
                "('" + escapeSql(addr) + "', " + "0" + ");";
        boolean isSuccess = false;
        try {
            // Duplicates are rejected only by this check, since the schema allows repeated
            // addresses.
            if (!addrExists(addr)) {
                isSuccess = db.update(insertAddrQuery) > 0;
            } else {
                logger.error("Address " + addr + " already exists in the table", "ERROR");
            }
        } catch (SQLException | ClassNotFoundException throwable) {
            throwable.printStackTrace();
        }
        return isSuccess;
    }


    /**
     * Update new address last updated time
     *
     * @param addr address to update
     * @return true if the address was updated
     */
    public boolean updateAddr(String addr) {
        // Increments the counter and stamps the current UTC time. An unknown address is logged and
        // returns false.
        String updateAddrQuery = "UPDATE ADDR_CACHE " +
                "SET num_synced = num_synced + 1, " +
                "last_synced = datetime('now') " +
                "WHERE address = '" + escapeSql(addr) + "';";
        boolean isSuccess = false;
        try {
            if (addrExists(addr)) {
                isSuccess = db.update(updateAddrQuery) > 0;
            } else {
                logger.error("Addr update failed | Addr does not exist");
            }
        } catch (SQLException | ClassNotFoundException throwable) {
            throwable.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * Get the last synced timestamp listed in the database
     *
     * @param addr address to get the timestamp from
     * @return the timestamp
     */
    public String getLastSyncedTimestamp(String addr) {
        String addrSelectQuery = "SELECT * FROM ADDR_CACHE " +
                "WHERE address='" + escapeSql(addr) + "';";
        // Stays null when the address is absent or the query throws.
        String timestamp = null;
        if (addrExists(addr)) {
            try {
                ResultSet selected = db.select(addrSelectQuery);
                timestamp = selected.getString("LAST_SYNCED");
            } catch (SQLException | ClassNotFoundException throwable) {
                throwable.printStackTrace();
            } finally {
                closeDatabase();
            }
        } else {
            logger.error("Addr does not exist.");
        }
        return timestamp;
    }


    /**
     * Determine if a passive sync of addressees are possible
     *
     * @param threshold number of seconds where we can call an "active" sync
     * @return the oldest address that meets the threshold requirements
     */
    public String getPassiveSyncAddr(int threshold) {

        // Caps the window at API_CALL_LIMIT_PERIOD_BCY (7200 seconds), so a threshold of 10000
        // becomes 7200.
        int thresholdInternal = Math.min(threshold, ApiDB.API_CALL_LIMIT_PERIOD_BCY);
        // SQLite takes the bare address column from the row holding MIN(last_synced), so this is
        // the least recently synced address. With no matching rows, the one result row holds
        // nulls.
        String addrSelectQuery = "SELECT MIN(last_synced), address FROM ADDR_CACHE WHERE last_synced <= datetime('now','-" + thresholdInternal + " seconds')";
        String addr = null;
        try {
            ResultSet selected = db.select(addrSelectQuery);
            addr = selected.getString("address");
            db.closeDatabase();
        } catch (SQLException | ClassNotFoundException throwable) {
            throwable.printStackTrace();
        }

        return addr;
    }

    /**
     * Get the oldest timestamp allowed for passive syncing
     *
     * @param threshold number of seconds where we can call an "active" sync
     * @return the oldest timestamp that meets the threshold requirements
     */
    public String getPassiveSyncTimestamp(int threshold) {

        int thresholdInternal = Math.min(threshold, ApiDB.API_CALL_LIMIT_PERIOD_BCY);
        // Returns null when no address was synced at least thresholdInternal seconds ago.
        String addrSelectQuery = "SELECT MIN(last_synced) FROM ADDR_CACHE WHERE last_synced <= datetime('now','-" + thresholdInternal + " seconds')";
        String timestamp = null;
        try {
            ResultSet selected = db.select(addrSelectQuery);
            timestamp = selected.getString("MIN(last_synced)");
            db.closeDatabase();
        } catch (SQLException | ClassNotFoundException throwable) {
            throwable.printStackTrace();
        }

        return timestamp;
    }

    /**
     * Determine if we can use a "passive" sync (only using db data)
     *
     * @param threshold number of seconds where we can call an "active" sync
     * @return true if at least one address was last synced before the threshold
     */
    public boolean isPassiveSyncAvailable(int threshold) {
        int thresholdInternal = Math.min(threshold, ApiDB.API_CALL_LIMIT_PERIOD_BCY);
        // Counts addresses last synced at least thresholdInternal seconds ago. For example, a
        // threshold of 60 matches rows synced a minute or more ago.
        String addrSelectQuery = "SELECT COUNT(*) AS TOTAL FROM ADDR_CACHE WHERE last_synced <= datetime('now','-" + thresholdInternal + " seconds')";
        int size = 0;
        try {
            ResultSet selected = db.select(addrSelectQuery);
            if (selected.next()) {
                size = selected.getInt("total");
            } else {
                size = 0;
            }
            db.closeDatabase();
        } catch (SQLException | ClassNotFoundException throwable) {
            throwable.printStackTrace();
        }
        return size > 0;
    }

    /**
     * Get addresses from the table
     *
     * @return a list of addresses
     */
    public ArrayList<String> getAddrs() {
        // Yields an empty list when the table is empty or the query throws.
        String addrSelectQuery = "SELECT * FROM ADDR_CACHE;";
        ArrayList<String> addrs = new ArrayList<>();
        try {
            ResultSet addrsResultSet = db.select(addrSelectQuery);
            while (addrsResultSet.next()) {
                addrs.add(addrsResultSet.getString("address"));
            }
            db.closeDatabase();
        } catch (SQLException | ClassNotFoundException throwable) {
            throwable.printStackTrace();
        }
        return addrs;
    }


    /**
     * Delete the database
     *
     * @return true if the table was dropped
     */
    public boolean delete() {
        String tableDeleteQuery = "DROP TABLE ADDR_CACHE;";
        boolean isSuccess = false;
        try {
            db.update(tableDeleteQuery);
            isSuccess = true;
        } catch (SQLException | ClassNotFoundException throwable) {
            throwable.printStackTrace();
        }
        return isSuccess;
    }
}
