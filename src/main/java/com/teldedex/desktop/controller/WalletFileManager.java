/*
 * Keeps the list of known wallets, each name mapped to the directory that holds its file, in a
 * WalletDirectoryFile set up under the app directory as "Wallets". Construction sets that file up,
 * then drops each entry whose file is no longer on disk. addExistingWalletFile reads the file's
 * version, gets a matching WalletFile from WalletFileFactory and runs its setup, and only then
 * registers the name; the other public methods pass straight through to the directory file.
 */
package com.teldedex.desktop.controller;

import com.teldedex.desktop.files.DirectoryIndex;
import com.teldedex.desktop.files.WalletDirectoryFile;
import com.teldedex.desktop.files.walletfile.WalletFile;
import com.teldedex.desktop.files.walletfile.WalletFileFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WalletFileManager {

    private static final Logger logger = LogManager.getLogger(WalletFileManager.class);

    private final WalletDirectoryFile walletDirectoryFile;

    /**
     * WalletFileManager constructor
     * - sets up walletDirectory file
     * - removes entries whose wallet file no longer exists
     */
    public WalletFileManager(){
        walletDirectoryFile = new WalletDirectoryFile();
        try{
            // A setup failure is only logged, so the object is still built and the pruning below
            // runs against whatever the directory file then holds.
            walletDirectoryFile.setup(DirectoryIndex.getAppDir(), "Wallets");
        }catch (IOException e){
            logger.error(e.getMessage()+": "+Arrays.toString(e.getStackTrace()));
        }
        List<String> walletList = getWallets();
        for(String wallet: walletList){
            // The stored value is the directory, so the name is joined onto it; e.g. directory
            // /data/w and name a.owf give /data/w/a.owf.
            Path filePath = Paths.get(getWalletPath(wallet), wallet);
            File file = filePath.toFile();
            if(!file.exists()) {
                try{
                    // A failed removal is logged and the loop goes on to the next wallet.
                    removeWallet(wallet);
                }catch (FileNotFoundException e){
                    logger.error(e.getMessage()+": "+Arrays.toString(e.getStackTrace()));
                }
            }
        }
    }

    /**
     * See {@link WalletDirectoryFile} method, getNumWallets
     */
    public int getNumWallets() {
        return walletDirectoryFile.getNumWallets();
    }

    /**
     * See {@link WalletDirectoryFile} method, getWallets
     */
    public List<String> getWallets() {
        return walletDirectoryFile.getWallets();
    }

    /**
     * See {@link WalletDirectoryFile} method, getWalletPath
     */
    public String getWalletPath(String WalletName) {
        return walletDirectoryFile.getWalletPath(WalletName);
    }

    public void addExistingWalletFile(String name, String filePath) throws IOException{
        WalletFile walletFile;
        try {
            // Any failure here, including a file with no "version" field, is wrapped in
            // IOException so callers handle one exception type.
            walletFile = WalletFileFactory.getWalletFile(WalletFileFactory.getWalletFileData(filePath, name).get("version").getAsString());
        } catch (Exception e) {
            throw new IOException(e);
        }
        walletFile.setup(filePath, name);
        // Reached only if setup returned normally, so a file whose setup throws is never
        // registered.
        addWallet(name, filePath);
    }

    private void updateSyncFileName(String directory, String oldwalletFile, String newWalletFile){
        // Renames directory/<old>--tx to the new name with every ".owf" removed plus "--tx.osf";
        // e.g. old a.owf and new b.owf turn a.owf--tx into b--tx.osf, and nothing happens if the
        // old file is absent.
        String filename = newWalletFile.replace(".owf", "");
        filename += "--tx.osf";

        String path = Paths.get(directory, oldwalletFile+"--tx").toString();

        File file = new File(path);
        if(file.exists()) {
            String updatedPath = Paths.get(directory, filename).toString();
            File updatedName = new File(updatedPath);
            file.renameTo(updatedName);
        }
    }

    /**
     * See {@link WalletDirectoryFile} method, addWallet
     */
    public void addWallet(String name, String path) throws FileNotFoundException {
        walletDirectoryFile.addWallet(name, path);
    }

    /**
     * See {@link WalletDirectoryFile} method, removeWallet
     */
    public void removeWallet(String name) throws FileNotFoundException {
        walletDirectoryFile.removeWallet(name);
    }
}
