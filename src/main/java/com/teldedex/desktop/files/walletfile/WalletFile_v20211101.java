package com.teldedex.desktop.files.walletfile;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.teldedex.desktop.files.JSONFile;
import com.teldedex.desktop.files.SafeJSONFile;
import com.teldedex.desktop.utils.Hash;
import com.teldedex.desktop.validations.StringValidation;
import com.teldedex.desktop.validations.WalletFileValidation;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The wallet file is a JSON structured file.
 *
 * The WalletFileFactory allows the returned object to defer to a WalletFile interface to access wallet file information.
 */
public class WalletFile_v20211101 extends JSONFile implements SafeJSONFile, WalletFile {
    private static final Logger logger = LogManager.getLogger(WalletFile_v20211101.class);
    public String walletFilename;
    public String walletPath;
    JsonObject walletData;
    /**
     * The wallet file validity flag
     */
    public boolean isValid = false;

    /**
     * WalletFile constructor
     */
    public WalletFile_v20211101() {
        // data holds the parsed file contents and is what write() saves.
        data = new JsonObject();
        walletData = new JsonObject();
    }

    /**
     * Used to construct the wallet path and filename.
     * @param directory
     * @param filename
     * @throws IOException
     */
    public void setup(String directory, String filename) throws IOException {
        String fileExtension = ".owf";
        // This uses the same ".owf" rule as WalletFileFactory, so both resolve a name to the same
        // file.
        if (!filename.endsWith(fileExtension)) {
            filename = filename + fileExtension;
        } super.setup(directory, filename);

        // A missing num_accts is taken to mean a new wallet. Defaults are written with the last
        // entry of FILE_VERSION_LIST as the version.
        if (data.get("num_accts") == null) {
            // Colons are replaced so the value can serve in file names. For example, an instant
            // ending "T12:30:05Z" becomes "T12-30-05Z" after the "UTC--" prefix.
            data.addProperty("creation_date", "UTC--" + Instant.now().toString().replace(":", "-"));
            data.addProperty("version", WalletFileValidation.FILE_VERSION_LIST.get(WalletFileValidation.FILE_VERSION_LIST.size() - 1));
            data.addProperty("num_accts", Integer.toString(0));
            data.add("accts", new JsonObject());
            data.add("eula", new JsonObject());
            write();
        } else if (data.get("accts") == null) {
            data.add("accts", new JsonObject());
            write();
        } if (data.get("eula") == null) {
            data.add("eula", new JsonObject());
        }
        // walletFilename always ends in ".owf" here, and the EULA hash depends on it.
        this.walletFilename = filename;
        this.walletPath = directory;
        this.isValid = validate();
    }

    /**
     * Get wallet path
     * @return
     */
    public String getPath() {
        return path;
    }

    /**
     * Get wallet name
     * @return
     */
    public String getName() {
        return name;
    }

    /**
     * Validate wallet file
     * @return
     */
    public boolean validate() {
        // validatePreUpdate reports success with 0. Any other value marks the wallet invalid.
        this.isValid = WalletFileValidation.validatePreUpdate(this) == 0;
        return isValid;
    }

    /**
     * Reset all wallet file data to defaults.  Returns true if reset performed
     * @return
     */
    public boolean rebase() {
        boolean isReset = false;
        // The keys are copied first because removing entries while iterating the live key set
        // would throw ConcurrentModificationException.
        Set<String> keys = new HashSet<>(data.keySet());
        for (String key: keys) {
            data.remove(key);
        }
        data.addProperty("creation_date", "UTC--" + Instant.now().toString().replace(":", "-"));
        data.addProperty("version", "0.0.1");
        data.addProperty("num_accts", Integer.toString(0));
        data.add("accts", new JsonObject());
        data.add("eula", new JsonObject());
        // The in-memory reset stays even if the write fails. In that case the method returns
        // false.
        try {
            write();
            isReset = true;
        } catch (FileNotFoundException e) {
            logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
        }
        return isReset;
    }

    /**
     * Return wallet data
     * @return
     */
    public JsonObject getData() {
        return data;
    }

    /**
     * Reset the version to the first file format version and save
     * @throws FileNotFoundException
     */
    public void resetVersion() throws FileNotFoundException {
        // This uses the first entry of FILE_VERSION_LIST, whereas setup() stamps new files with
        // the last entry.
        data.addProperty("version", WalletFileValidation.FILE_VERSION_LIST.get(0));
        write();
    }

    /**
     * Stamp wallet with creation date
     * @param timestamp
     * @throws FileNotFoundException
     */
    public void setCreationDate(String timestamp) throws FileNotFoundException {
        data.addProperty("creation_date", timestamp);
        write();
    }

    /**
     * Get wallet creation date
     * @return
     */
    public String getCreationDate() {
        // A missing creation date yields "" rather than an exception.
        if (data.has("creation_date")) {
            return data.get("creation_date").getAsString();
        } else {
            return "";
        }
    }

    /**
     * Get eula JsonObject
     * @return
     */
    public JsonObject getEula(){
        return data.get("eula").getAsJsonObject();
    }

    /**
     * Check if previously agreed to msg_DisclosureText is still valid
     * @return
     * @throws NoSuchAlgorithmException
     */
    public boolean isEulaValid() throws NoSuchAlgorithmException {
        // This requires the "eula" key, which setup() guarantees. A missing key throws before the
        // null check is reached.
        JsonObject eula = data.get("eula").getAsJsonObject();
        if (eula == null) {
            return false;
        } else if (!eula.has("timestamp") || !eula.has("hash")) {
            return false;
        } else {
            String timestamp = eula.get("timestamp").getAsString();
            String hash = eula.get("hash").getAsString();
            if (StringValidation.isTimeStampValid(timestamp)) {
                // The stored hash is SHA-256 of timestamp + walletFilename, for example timestamp
                // + "w.owf". Renaming the file therefore invalidates an earlier agreement.
                String calculatedHash = Hash.getSHA256(timestamp + walletFilename);
                return calculatedHash.equals(hash);
            } else {
                return false;
            }
        }
    }

    /**
     * Store user agreement to msg_DisclosureText
     * @throws NoSuchAlgorithmException
     * @throws FileNotFoundException
     */
    public void enterEula() throws NoSuchAlgorithmException, FileNotFoundException {
        JsonObject eula = data.get("eula").getAsJsonObject();
        // This is local time with milliseconds and no zone. Calling the method again replaces the
        // previous agreement.
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        eula.addProperty("timestamp", timestamp);
        eula.addProperty("hash", Hash.getSHA256(timestamp + walletFilename));
        write();
    }

    /**
     * Set wallet IV
     * @param IV
     */
    public void setIV(String IV) {
        // This setter, and the other plain setters below, change memory only. Nothing is saved
        // until a later write().
        data.addProperty("IV", IV);
    }

    /**
     * Get wallet IV
     * @return
     */
    public String getIV() {
        // This getter, like the ones below, throws if the key is absent. Use isCipherTextPresent
        // or isNetworkPresent to check first where available.
        return data.get("IV").getAsString();
    }

    /**
     * Set wallet ciphertext
     * @param ciphertext
     */
    public void setCipherText(String ciphertext) {
        data.addProperty("ciphertext", ciphertext);
    }

    /**
     * Get wallet ciphertext
     * @return
     */
    public String getCipherText() {
        return data.get("ciphertext").getAsString();
    }

    public boolean isCipherTextPresent() {
        return data.has("ciphertext");
    }

    /**
     * Set wallet salt
     * @param salt
     */
    public void setSalt(String salt) {
        data.addProperty("salt", salt);
    }

    /**
     * Get wallet salt
     * @return
     */
    public String getSalt() {
        return data.get("salt").getAsString();
    }

    /**
     * Set wallet mac
     * @param mac
     */
    public void setMac(String mac) {
        data.addProperty("mac", mac);
    }

    /**
     * Get wallet mac
     * @return
     */
    public String getMac() {
        return data.get("mac").getAsString();
    }

    /**
     * Set wallet number of accounts
     * @param numAccts
     */
    public void setNumAccts(int numAccts) {
        // The count is stored as a string, so 3 is saved as "3". getNumAccts parses it back and
        // throws on a non-numeric value.
        data.addProperty("num_accts", Integer.toString(numAccts));
    }

    /**
     * Get wallet number of accounts
     * @return
     */
    public int getNumAccts() {
        return Integer.parseInt(data.get("num_accts").getAsString());
    }

    /**
     * Set wallet network
     * @param network
     */
    public void setNetwork(String network) {
        data.addProperty("network", network);
    }

    /**
     * Get wallet network
     * @return
     */
    public String getNetwork() {
        return data.get("network").getAsString();
    }

    public boolean isNetworkPresent() {
        return data.has("network");
    }


    /**
     * Set wallet version
     * @param version
     */
    public void setVersion(String version) {
        data.addProperty("version", version);
    }

    /**
     * Get wallet version
     * @return
     */
    public String getVersion() {
        return data.get("version").getAsString();
    }

    /**
     * Add account
     * @param id
     * @param name
     * @param pedigree
     * @param address
     * @throws FileNotFoundException
     */
    public void addAcct(int id, String name, String pedigree, String address) throws FileNotFoundException {
        JsonObject accts = data.get("accts").getAsJsonObject();
        // The id is keyed as its decimal string. An existing entry with the same id is replaced.
        accts.add(Integer.toString(id), new JsonObject());
        JsonObject acct = accts.get(Integer.toString(id)).getAsJsonObject();
        acct.addProperty("name", name);
        acct.addProperty("pedigree", pedigree);
        acct.addProperty("address", address);
        // The count is updated before write() so the saved file includes it.
        setNumAccts(getNumAccts() + 1);
        write();
    }

    /**
     * Change account address.
     * @param id
     * @param address
     * @throws FileNotFoundException
     */
    public void setAcctAddress(int id, String address) throws FileNotFoundException {
        JsonObject accts = data.get("accts").getAsJsonObject();
        // The id must exist. An unknown id makes accts.get return null, and this line throws.
        JsonObject acct = accts.get(Integer.toString(id)).getAsJsonObject();
        acct.addProperty("address", address);
        write();
    }

    /**
     * Get account address
     * @param id
     * @return
     */
    public String getAcctAddress(int id) {
        JsonObject accts = data.get("accts").getAsJsonObject();
        JsonObject acct = accts.get(Integer.toString(id)).getAsJsonObject();
        // A missing address yields null instead of throwing.
        if (acct.get("address") != null && !acct.get("address").isJsonNull()) {
            return acct.get("address").getAsString();
        }
        else return null;
    }

    /**
     * Delete account
     * @param id
     * @return
     */
    public boolean deleteAcct(int id) {
        boolean isAcctDeleted = false;
        JsonObject accts = data.get("accts").getAsJsonObject();
        // This returns false both for an unknown id and for a failed write.
        if (accts.remove(Integer.toString(id)) != null) {
            setNumAccts(getNumAccts() - 1);
            try {
                write();
                isAcctDeleted = true;
            } catch (Exception e) {
                logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
            }
        }
        return isAcctDeleted;
    }

    /**
     * Delete key
     * @param key
     * @return
     */
    public boolean deleteKey(String key) {
        // This returns false when the key is absent or the write fails.
        JsonElement jsonElement = data.remove(key);
        if (jsonElement != null) {
            try {
                write();
                return true;
            } catch (Exception e) {
                return false;
            }
        } else return false;
    }

    /**
     * Add or replace a field in the wallet file data
     * @param name
     * @param value
     */
    public void updateVersionFields(String name, String value) {
        // The change is in memory only and needs a later write() to persist.
        data.addProperty(name, value);
    }

    /**
     * Add Btc account
     * @param id
     * @param accName
     * @param addrName
     * @param pedigree
     * @param address
     * @throws FileNotFoundException
     */
    public void addBtcAcct(int id, String accName, String addrName, String pedigree, String address) throws FileNotFoundException {
        JsonObject accts = data.get("accts").getAsJsonObject();
        accts.add(Integer.toString(id), new JsonObject());
        JsonObject acct = accts.get(Integer.toString(id)).getAsJsonObject();
        acct.addProperty("name", accName);
        acct.addProperty("addr_name", addrName);
        acct.addProperty("pedigree", pedigree);
        acct.addProperty("address", address);
        setNumAccts(getNumAccts() + 1);
        write();
    }

    /**
     * Change account name
     * @param id
     * @param name
     * @throws FileNotFoundException
     */
    public void changeAcctName(int id, String name) throws FileNotFoundException {
        JsonObject accts = data.get("accts").getAsJsonObject();
        JsonObject acct = accts.get(Integer.toString(id)).getAsJsonObject();
        acct.addProperty("name", name);
        write();
    }

    /**
     * Change Btc account or address name
     * @param id
     * @param name
     * @param isAcctNameChanged
     * @throws FileNotFoundException
     */
    public void changeBtcAcctName(int id, String name, boolean isAcctNameChanged) throws FileNotFoundException {
        JsonObject accts = data.get("accts").getAsJsonObject();
        JsonObject acct = accts.get(Integer.toString(id)).getAsJsonObject();
        // The flag selects which field is renamed: true sets "name", false sets "addr_name".
        if (isAcctNameChanged) acct.addProperty("name", name);
        else acct.addProperty("addr_name", name);
        write();
    }

    /**
     * Get account name
     * @param id
     * @return
     */
    public String getAcctName(int id) {
        JsonObject accts = data.get("accts").getAsJsonObject();
        JsonObject acct = accts.get(Integer.toString(id)).getAsJsonObject();
        return acct.get("name").getAsString();
    }

    /**
     * Get Btc address name
     * @param id
     * @return
     */
    public String getBtcAddrName(int id) {
        JsonObject accts = data.get("accts").getAsJsonObject();
        JsonObject acct = accts.get(Integer.toString(id)).getAsJsonObject();
        return acct.get("addr_name").getAsString();
    }

    /**
     * Get account pedigree
     * @param id
     * @return
     */
    public String getAcctPedigree(int id) {
        JsonObject accts = data.get("accts").getAsJsonObject();
        JsonObject acct = accts.get(Integer.toString(id)).getAsJsonObject();
        return acct.get("pedigree").getAsString();
    }

    /**
     * Get all accounts
     * @return
     */
    public JsonObject getAccounts() {
        return data.get("accts").getAsJsonObject();
    }

    /**
     * Increment every account id by one and save.
     * @throws FileNotFoundException
     */
    public void incrementAcctId() throws FileNotFoundException {

        JsonObject accounts = getAccounts();
        JsonObject newAccounts = new JsonObject();

        // A new object is built instead of renaming in place. Shifting "1" to "2" in place would
        // overwrite an existing "2". For example, {"0","1"} becomes {"1","2"}. A non-numeric key
        // throws before anything is written, and num_accts is left unchanged.
        Set<String> accountsKeys = new HashSet<>(accounts.keySet());

        for (String id: accountsKeys) {
            JsonObject account = accounts.get(id).getAsJsonObject();
            int acctId = Integer.parseInt(id);
            newAccounts.add(Integer.toString(acctId + 1), account);
        }

        // The account objects are moved by reference under their new keys, not copied.
        data.add("accts", newAccounts);
        write();

    }
}
