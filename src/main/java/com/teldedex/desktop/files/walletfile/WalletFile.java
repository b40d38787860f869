package com.teldedex.desktop.files.walletfile;

import com.google.gson.JsonObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.NoSuchAlgorithmException;

/**
 * Interface to wallet files
 */
public interface WalletFile {

    /**
     * Delete wallet file
     * @param walletPath
     * @throws IOException
     */
    static void deleteWallet(Path walletPath) throws IOException {
        // A missing path is a no-op. Without this check the walk would fail on the missing start
        // path instead of returning quietly. Either a single file or a whole directory tree can be
        // passed.
        if (Files.exists(walletPath)) {
            // The walk does not follow symbolic links, so a link is removed as an entry and its
            // target is left alone. The first delete that fails stops the walk, and whatever was
            // not yet reached stays on disk.
            Files.walkFileTree(walletPath, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    // Every file is deleted as it is visited, before its parent directory is
                    // handled, because a directory can only be deleted once it is empty.
                    Files.delete(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    // This runs only after all entries of the directory have been visited, so by
                    // now the directory is empty and can be removed. The start directory itself is
                    // removed last.
                    Files.delete(dir);
                    return FileVisitResult.CONTINUE;
                }
            });
        }
    }

    /**
     * Get data associated with wallet file
     * @return
     */
    JsonObject getData();

    /**
     * Stamp wallet with creation date
     * @param timestamp
     * @throws FileNotFoundException
     */
    void setCreationDate(String timestamp) throws FileNotFoundException;

    /**
     * Get wallet creation date
     * @return
     */
    String getCreationDate();

    /**
     * Check if previously agreed to msg_DisclosureText is still valid
     * @return
     * @throws NoSuchAlgorithmException
     */
    boolean isEulaValid() throws NoSuchAlgorithmException;
    /**
     * Store user agreement to msg_DisclosureText
     * @throws NoSuchAlgorithmException
     * @throws FileNotFoundException
     */
    void enterEula() throws NoSuchAlgorithmException, FileNotFoundException;

    /**
     * Set wallet IV
     * @param IV
     */
    void setIV(String IV);

    /**
     * Get wallet IV
     * @return
     */
    String getIV();

    /**
     * Set wallet ciphertext
     * @param ciphertext
     */
    void setCipherText(String ciphertext);

    /**
     * Get wallet ciphertext
     * @return
     */
    String getCipherText();

    /**
     * Set wallet salt
     * @param salt
     */
    void setSalt(String salt);

    /**
     * Get wallet salt
     * @return
     */
    String getSalt();

    /**
     * Set wallet mac
     * @param mac
     */
    void setMac(String mac);

    /**
     * Get wallet mac
     * @return
     */
    String getMac();

    /**
     * Set wallet number of accounts
     * @param numAccts
     */
    void setNumAccts(int numAccts);

    /**
     * Get wallet number of accounts
     * @return
     */
    int getNumAccts();

    /**
     * Set wallet network
     * @param network
     */
    void setNetwork(String network);

    /**
     * Get wallet network
     * @return
     */
    String getNetwork();

    /**
     * Set wallet version
     * @param version
     */
    void setVersion(String version);

    /**
     * Get wallet version
     * @return
     */
    String getVersion();

    /**
     * Add account
     * @param id
     * @param name
     * @param pedigree
     * @param address
     * @throws FileNotFoundException
     */
    void addAcct(int id, String name, String pedigree, String address) throws FileNotFoundException;

    /**
     * Change account address.
     * @param id
     * @param address
     * @throws FileNotFoundException
     */
    void setAcctAddress(int id, String address) throws FileNotFoundException;

    /**
     * Get account address
     * @param id
     * @return
     */
    String getAcctAddress(int id);

    /**
     * Add Btc account
     * @param id
     * @param accName
     * @param addrName
     * @param pedigree
     * @param address
     * @throws FileNotFoundException
     */
    void addBtcAcct(int id, String accName, String addrName, String pedigree, String address) throws FileNotFoundException;

    /**
     * Change account name
     * @param id
     * @param name
     * @throws FileNotFoundException
     */
    void changeAcctName(int id, String name) throws FileNotFoundException;

    /**
     * Change Btc account or address name
     * @param id
     * @param name
     * @param isAcctNameChanged
     * @throws FileNotFoundException
     */
    void changeBtcAcctName(int id, String name, boolean isAcctNameChanged) throws FileNotFoundException;

    /**
     * Get account name
     * @param id
     * @return
     */
    String getAcctName(int id);

    /**
     * Get Btc address name
     * @param id
     * @return
     */
    String getBtcAddrName(int id);

    /**
     * Get account pedigree
     * @param id
     * @return
     */
    String getAcctPedigree(int id);

    /**
     * Get all accounts
     * @return
     */
    JsonObject getAccounts();

    /**
     * Used to construct the wallet path and filename.
     * @param directory
     * @param filename
     * @throws IOException
     */
    void setup(String directory, String filename) throws IOException;

    /**
     * Get wallet path
     * @return
     */
    String getPath();

    /**
     * Get wallet name
     * @return
     */
    String getName();
}
