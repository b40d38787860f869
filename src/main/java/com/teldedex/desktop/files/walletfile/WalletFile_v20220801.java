/*
 * Keeps a wallet as a JSON document. Its "wallet_data" field holds a nested object with the
 * creation date, network, account count and account map. After createWalletFile that field is
 * plain JSON. initFirstLoginCheck re-reads it, rebuilds walletData and stores it encrypted through
 * writeWalletData. readWalletData reverses that: it strips the trailing checksum, hex-decodes,
 * decrypts and parses. Both encrypted paths need initWalletFileSecurity to have been called first.
 * Account methods change walletData in memory, then re-encrypt and rewrite the whole file. Every
 * stored string field ends with an eight-character checksum, which the getters cut off without
 * checking.
 */
package com.teldedex.desktop.files.walletfile;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.selvino.wallet.Wallet;
import com.selvino.wallet.WalletException;
import com.teldedex.desktop.error.ErrorCode;
import com.teldedex.desktop.error.WalletFileErrorCodes;
import com.teldedex.desktop.files.JSONFile;
import com.teldedex.desktop.files.SafeJSONFile;
import com.teldedex.desktop.updater.walletfileupdater.WalletFileUpdater_v20220801;
import com.teldedex.desktop.utils.Hash;
import com.teldedex.desktop.validations.StringValidation;
import com.teldedex.desktop.validations.WalletFileSecurity;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The inherited data object is the outer file content; walletData is the decoded inner object that
 * ends up, encrypted, in data's "wallet_data".
 */
public class WalletFile_v20220801 extends JSONFile implements SafeJSONFile, WalletFile {
    private static final Logger logger = LogManager.getLogger(WalletFile_v20220801.class);

    public String walletFilename;
    public String walletPath;
    /**
     * Starts empty. createWalletFile and initFirstLoginCheck fill it, readWalletData replaces it,
     * and the account methods edit it in place.
     */
    JsonObject walletData;
    public boolean isValid = false;

    Wallet wallet;
    /**
     * Null until initWalletFileSecurity runs, so call that before readWalletData or
     * writeWalletData.
     */
    WalletFileSecurity walletFileSecurity;

    public WalletFile_v20220801(){
        super();
        this.data = new JsonObject();
        this.walletData = new JsonObject();
    }

    public void initWalletFileSecurity(Wallet w) throws WalletException, NoSuchAlgorithmException, InvalidKeySpecException {
        wallet= w;
        walletFileSecurity = new WalletFileSecurity(wallet);
    }

    public ErrorCode readWalletData(){
        String dataAndChecksum = data.get("wallet_data").getAsString();
        try {
            // Drops the last eight characters, the checksum, without verifying them; the rest must
            // be the hex text of the ciphertext.
            String encryptedData = dataAndChecksum.substring(0, dataAndChecksum.length()-8);
            byte [] decryptedDataBytes = walletFileSecurity.decrypt(Hash.hexToByteArray(encryptedData));
            String decryptedDataString = new String(decryptedDataBytes);
            this.walletData = new Gson().fromJson(decryptedDataString, JsonObject.class);
            return WalletFileErrorCodes.SUCCESS;
        }
        catch (Exception e){
            return WalletFileErrorCodes.INVALID_PASSWORD;
        }
    }

    /**
     * Expects "wallet_data" to still be the plaintext JSON written by createWalletFile. Exceptions
     * are swallowed, so if parsing fails the file is left as it was.
     */
    public void initFirstLoginCheck(){
        String dataAndChecksum = data.get("wallet_data").getAsString();
        try {
            String walletDataString = dataAndChecksum.substring(0, dataAndChecksum.length()-8);
            JsonObject parsedData = new Gson().fromJson(walletDataString, JsonObject.class);
            walletData.addProperty("creation_date", parsedData.get("creation_date").getAsString());
            // The count is kept as a decimal string; getNumAccts parses it back.
            walletData.addProperty("num_accts", Integer.toString(0));
            walletData.add("accts", new JsonObject());

            // Set before writeWalletData so the network is inside the encrypted object.
            setNetwork(parsedData.get("network").getAsString());
            writeWalletData();
        }
        catch (Exception e){}
    }

    public void writeWalletData(){
            try {
                String encryptedData = Hash.toHexString(walletFileSecurity.encrypt(walletData));
                // The checksum is taken over the hex ciphertext and appended, matching the suffix
                // readWalletData cuts off.
                String checksum = WalletFileSecurity.getChecksum(encryptedData);
                data.addProperty("wallet_data", encryptedData+checksum);
                // Writes the whole outer object, including the EULA, IV, salt and mac fields, not
                // just wallet_data.
                write();
            } catch (FileNotFoundException | GeneralSecurityException e) {
                logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
            }
    }

    @Override
    public void setup(String directory, String filename) throws IOException {
        // Adds the extension only when it is missing, so "main" becomes "main.owf" and "main.owf"
        // stays as is; walletFilename keeps the extension.
        if(!filename.endsWith(".owf")) filename+=".owf";
        //parent func
        super.setup(directory, filename);
        this.walletFilename = filename;
        this.walletPath = directory;
        // Runs the updater's pre-login check against this object, so it must come after the path
        // and name fields are set.
        this.isValid = validate();
    }

    @Override
    public String getPath() {
        return this.path;
    }

    @Override
    public String getName() {
        return this.name;
    }

    public void createWalletFile(String network) throws FileNotFoundException {
        // Colons in the ISO instant become hyphens, so the value has no colons, with a "UTC--"
        // prefix.
        walletData.addProperty("creation_date", "UTC--" + Instant.now().toString().replace(":", "-"));
        setNetwork(network);
        String walletDataString = walletData.toString();
        try {
            // Plaintext JSON followed by the first eight characters of its SHA-256 string; it
            // stays unencrypted until initFirstLoginCheck.
            String checksum = Hash.getSHA256(walletDataString).substring(0, 8);
            data.addProperty("wallet_data", walletDataString+checksum);
        } catch (NoSuchAlgorithmException e) {
            logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
        }
        write();
    }

    @Override
    public boolean validate() {
        // A new updater is built on each call; the outcome also goes into isValid.
        WalletFileUpdater_v20220801 updater = new WalletFileUpdater_v20220801(this);
        this.isValid = updater.validatePreLogin() == WalletFileErrorCodes.SUCCESS;
        return this.isValid;
    }
    @Override
    public boolean rebase() {
        try {
            // The keys are copied into a list first, because removing from the live key set while
            // iterating it throws ConcurrentModificationException.
            for (String key : new ArrayList<>(walletData.keySet())) {
                walletData.remove(key);
            }
            // Only the creation date, a zero count and an empty account map are re-added; the loop
            // above also removes any network entry.
            walletData.addProperty("creation_date", "UTC--" + Instant.now().toString().replace(":", "-"));
            this.data.addProperty("version", "0.0.1");
            walletData.addProperty("num_accts", Integer.toString(0));
            walletData.add("accts", new JsonObject());
            writeWalletData();
            return true;
        } catch (Exception e) { return false; }
    }

    @Override
    public JsonObject getData() {
        return this.data;
    }
    public JsonObject getWalletData() {
        return this.walletData;
    }

    public String getWalletDataRaw(){
        return this.data.get("wallet_data").getAsString();
    }

    @Override
    public void setCreationDate(String timestamp){
        walletData.addProperty("creation_date", timestamp);
    }

    @Override
    public String getCreationDate(){
        if(walletData.has("creation_date"))
            return walletData. get("creation_date").getAsString();
        else
            return  "";
    }

    @Override
    public boolean isEulaValid() throws NoSuchAlgorithmException {
        if(!data.has("eula")){
            return false;
        }
        try{
            String eulaRaw = data.get("eula").getAsString();
            if(eulaRaw == null){
                return false;
            }
            String eulaString = eulaRaw.substring(0, eulaRaw.length()-8);
            JsonObject eula = new Gson().fromJson(eulaString, JsonObject.class);
            if(!eula.has("timestamp") || !eula.has("hash"))
                return false;

            String timestamp = eula.get("timestamp").getAsString();
            String hash = eula.get("hash").getAsString();

            //if not valid, retake EULA
            if(!StringValidation.isTimeStampValid(timestamp)){
                return false;
            }

            //if the hash is not valid, retake EULA
            String calculatedHash = Hash.getSHA256(timestamp+walletFilename);
            return calculatedHash.equals(hash);
        }
        catch (Exception e){
            return false;
        }
    }

    public String getEulaRaw(){
        return data.get("eula").getAsString();
    }

    @Override
    public void enterEula() throws NoSuchAlgorithmException, FileNotFoundException {
        JsonObject eula = new JsonObject();
        // The timestamp uses the default time zone and includes milliseconds; the same string goes
        // into the hash below.
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());

        eula.addProperty("timestamp", timestamp);
        eula.addProperty("hash", Hash.getSHA256(timestamp+walletFilename));

        String eulaString = eula.toString();
        try {
            String checksum = Hash.getSHA256(eulaString).substring(0, 8);
            data.addProperty("eula", eulaString+checksum);
        } catch (NoSuchAlgorithmException e) {
            logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
        }
        write();
    }

    /**
     * Stores the given object as is; its hash is not recomputed, so it must have been made for
     * this walletFilename to pass isEulaValid.
     */
    public void setEula(JsonObject eula) throws FileNotFoundException {
        String eulaString = eula.toString();
        try {
            String checksum = Hash.getSHA256(eulaString).substring(0, 8);
            data.addProperty("eula", eulaString+checksum);
        } catch (NoSuchAlgorithmException e) {
            logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
        }
        write();
    }

    @Override
    public void setIV(String IV){
        try {
            String checksum = Hash.getSHA256(IV).substring(0, 8);
            data.addProperty("IV", IV+checksum);
        } catch (NoSuchAlgorithmException e) {
            logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
        }
    }

    @Override
    public String getIV(){
        String IV = getIVRaw();
        // Assumes the stored value has at least eight characters; a shorter one makes substring
        // throw StringIndexOutOfBoundsException.
        return IV.substring(0, IV.length()-8);
    }

    @Override
    public void setCipherText(String ciphertext){
        try {
            String checksum = Hash.getSHA256(ciphertext).substring(0, 8);
            data.addProperty("ciphertext", ciphertext+checksum);
        } catch (NoSuchAlgorithmException e) {
            logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
        }
    }

    @Override
    public String getCipherText(){
        String ciphertext = getCiphertextRaw();
        return ciphertext.substring(0, ciphertext.length()-8);
    }

    @Override
    public void setSalt(String salt){
        try {
            String checksum = Hash.getSHA256(salt).substring(0, 8);
            data.addProperty("salt", salt+checksum);
        } catch (NoSuchAlgorithmException e) {
            logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
        }
    }

    @Override
    public String getSalt(){
        String salt = getSaltRaw();
        return salt.substring(0, salt.length()-8);
    }

    @Override
    public void setMac(String mac){
        try {
            String checksum = Hash.getSHA256(mac).substring(0, 8);
            data.addProperty("mac", mac+checksum);
        } catch (NoSuchAlgorithmException e) {
            logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
        }
    }

    @Override
    public String getMac(){
        String mac = getMacRaw();
        return mac.substring(0, mac.length()-8);
    }

    public String getIVRaw(){
        return data.get("IV").getAsString();
    }

    public String getSaltRaw(){
        return data.get("salt").getAsString();
    }

    public String getMacRaw(){
        return data.get("mac").getAsString();
    }

    public String getCiphertextRaw(){
        return data.get("ciphertext").getAsString();
    }

    /**
     * Replaces the map without updating num_accts or writing the file.
     */
    public void setAccounts(JsonObject accts){
        walletData.add("accts", accts);
    }
    @Override
    public void setNumAccts(int numAccts){
        walletData.addProperty("num_accts", Integer.toString(numAccts));
    }
    @Override
    public int getNumAccts(){
        return Integer.parseInt(walletData.get("num_accts").getAsString());
    }
    @Override
    public void setNetwork(String network){ walletData.addProperty("network", network); }
    @Override
    public String getNetwork(){ return walletData.get("network").getAsString(); }
    @Override
    public void setVersion(String version){ data.addProperty("version", version); }
    @Override
    public String getVersion(){
        return data.get("version").getAsString();
    }


    @Override
    public void addAcct(int id, String name, String pedigree, String address) throws FileNotFoundException {
        JsonObject accts = walletData.get("accts").getAsJsonObject();
        accts.add(Integer.toString(id), new JsonObject());
        JsonObject acct = accts.get(Integer.toString(id)).getAsJsonObject();
        acct.addProperty("name", name);
        acct.addProperty("pedigree", pedigree);
        acct.addProperty("address", address);
        // The count is updated before the single encrypted write, so both changes land together.
        setNumAccts(getNumAccts()+1);
        writeWalletData();
    }

    @Override
    public void setAcctAddress(int id, String address){
        JsonObject accts = walletData.get("accts").getAsJsonObject();
        JsonObject acct = accts.get(Integer.toString(id)).getAsJsonObject();
        acct.addProperty("address", address);
        writeWalletData();
    }

    @Override
    public String getAcctAddress(int id){
        JsonObject accts = walletData.get("accts").getAsJsonObject();
        JsonObject acct = accts.get(Integer.toString(id)).getAsJsonObject();
        // A missing or JSON-null address gives a Java null rather than an exception.
        if(acct.get("address") != null && !acct.get("address").isJsonNull())
            return acct.get("address").getAsString();
        return null;
    }

    @Override
    public void addBtcAcct(int id, String accName, String addrName, String pedigree, String address) throws FileNotFoundException {
        JsonObject accts = walletData.get("accts").getAsJsonObject();
        accts.add(Integer.toString(id), new JsonObject());
        JsonObject acct = accts.get(Integer.toString(id)).getAsJsonObject();
        acct.addProperty("name", accName);
        acct.addProperty("addr_name", addrName);
        acct.addProperty("pedigree", pedigree);
        acct.addProperty("address", address);
        setNumAccts(getNumAccts()+1);
        writeWalletData();
    }

    @Override
    public void changeAcctName(int id, String name) {
        JsonObject accts = walletData.get("accts").getAsJsonObject();
        JsonObject acct = accts.get(Integer.toString(id)).getAsJsonObject();
        acct.addProperty("name", name);
        writeWalletData();
    }

    @Override
    public void changeBtcAcctName(int id, String name, boolean isAcctNameChanged){
        JsonObject accts = walletData.get("accts").getAsJsonObject();
        JsonObject acct = accts.get(Integer.toString(id)).getAsJsonObject();
        // The flag selects the field: true renames the account, false renames the address.
        if(isAcctNameChanged)
            acct.addProperty("name", name);
        else
            acct.addProperty("addr_name", name);
        writeWalletData();
    }

    @Override
    public String getAcctName(int id){
        JsonObject accts = walletData.get("accts").getAsJsonObject();
        JsonObject acct = accts.get(Integer.toString(id)).getAsJsonObject();
        return acct.get("name").getAsString();
    }

    @Override
    public String getBtcAddrName(int id){
        JsonObject accts = walletData.get("accts").getAsJsonObject();
        JsonObject acct = accts.get(Integer.toString(id)).getAsJsonObject();
        // Accounts added with addAcct have no "addr_name", so get returns null and getAsString
        // throws NullPointerException.
        return acct.get("addr_name").getAsString();
    }

    @Override
    public String getAcctPedigree(int id){ //creation path
        JsonObject accts = walletData.get("accts").getAsJsonObject();
        JsonObject acct = accts.get(Integer.toString(id)).getAsJsonObject();
        return acct.get("pedigree").getAsString();
    }

    @Override
    public JsonObject getAccounts(){ return walletData.get("accts").getAsJsonObject(); }
}
