package com.teldedex.desktop.files.walletfile;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.teldedex.desktop.error.WalletFileErrorCodes;

import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Paths;

/**
 * Factory to instantiate WalletFile objects via version. "version" refers to the wallet's File format version.
 */
public class WalletFileFactory {

    /**
     * Return WalletFile object based on File format version.
     * @param version
     * @return
     * @throws Exception
     */
    public static WalletFile getWalletFile(String version) throws Exception {
        // A null version throws, while an unrecognised version falls through and returns null, so
        // callers must handle both. Matching ignores case.
        if (version == null) {
            throw new Exception(WalletFileErrorCodes.INVALID_VERSION.getMsg());
       } else if (version.equalsIgnoreCase("v2021.10.01")) {
           // The three v2021.10.x strings all map to the same v20211101 format class.
           return new WalletFile_v20211101();
       } else if (version.equalsIgnoreCase("v2021.10.02")) {
           return new WalletFile_v20211101();
       } else if (version.equalsIgnoreCase("v2021.10.03")) {
           return new WalletFile_v20211101();
       } else if (version.equalsIgnoreCase("v2022.08.01")) {
            return new WalletFile_v20220801();
       }
        return null;
    }

    /**
     * Return all wallet data
     * @param walletPath
     * @param walletFileName
     * @return
     * @throws IOException
     */
    public static JsonObject getWalletFileData(String walletPath, String walletFileName) throws IOException {
        // The extension is appended only when it is missing, so "w" and "w.owf" open the same
        // file.
        if (!walletFileName.endsWith(".owf")) {
            walletFileName = walletFileName + ".owf";
        }
        String path = Paths.get(walletPath, walletFileName).toString();
        FileReader fReader = new FileReader(path);
        try {
            Gson gson = new Gson();
            // Gson returns null for an empty file, so callers of this method can receive null.
            JsonObject data = gson.fromJson(fReader, JsonObject.class);
            return data;
        } finally {
            fReader.close();
        }
    }

    /**
     * Return the version field from a wallet file
     * @param walletPath
     * @param walletFileName
     * @return
     * @throws IOException
     */
    public static String getWalletFileVersion(String walletPath, String walletFileName) throws IOException {
        if (!walletFileName.endsWith(".owf")) {
            walletFileName = walletFileName + ".owf";
        }
        String path = Paths.get(walletPath, walletFileName).toString();
        try {
            FileReader fReader = new FileReader(path);
            JsonObject data;
            try {
                Gson gson = new Gson();
                data = gson.fromJson(fReader, JsonObject.class);
            } finally {
                fReader.close();
            }
            // Any failure here becomes the same IOException with a fixed message: a missing file,
            // malformed JSON, an empty file or a missing "version" key. The original cause is
            // dropped.
            return data.get("version").getAsString();
        } catch (Exception e) {
            throw new IOException("Parse Exception: Selected wallet file is invalid");
        }
    }
}
