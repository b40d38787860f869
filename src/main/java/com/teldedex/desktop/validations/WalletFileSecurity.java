package com.teldedex.desktop.validations;

import com.google.gson.JsonObject;
import com.selvino.wallet.Wallet;
import com.selvino.wallet.WalletConst;
import com.selvino.wallet.WalletException;
import com.teldedex.desktop.utils.Hash;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 *
 *  Utility class for managing the security of the wallet file.
 *  This class handles key derivation, encryption, and decryption of the wallet data using a secure
 *  account-based key generation process.
 *
 *   Usage
 *       - {@code getChecksum(String)}   Generates a checksum for the given data using the SHA-256 hash algorithm.
 */
public class WalletFileSecurity {
    // Security parameters
    private static byte[] key;
    private static byte[] iv;

    private static boolean isKeyGenerated = false;

    Wallet wallet;

    /**
     * Initializes the WalletFileSecurity instance and generates the encryption key and IV if not generated yet.
     *
     * @param wallet The wallet from which the account is derived for key generation.
     * @throws WalletException If an error occurs while interacting with the wallet.
     * @throws NoSuchAlgorithmException If the required encryption algorithm is not available.
     * @throws InvalidKeySpecException If the provided key specification is invalid.
     */
    public WalletFileSecurity(Wallet wallet) throws WalletException, NoSuchAlgorithmException, InvalidKeySpecException {
        this.wallet = wallet;
        if (!isKeyGenerated) {
            initKeyParameters();
        }
    }

    /**
     * Resets the key generation status, clearing the existing key and IV.
     */
    public static void reset() {
        isKeyGenerated = false;
        key = new byte[32];
        iv = new byte[16];
    }

    /**
     * Checks if the key has been generated.
     *
     * @return true if the key has been generated, false otherwise.
     */
    public static boolean getIsKeyGenerated() {
        return isKeyGenerated;
    }

    /**
     * Initializes the key and IV for encryption/decryption by deriving them from a specific account in the wallet.
     *
     * @throws WalletException If an error occurs while managing the wallet or accessing the account.
     * @throws NoSuchAlgorithmException If the required algorithm for key generation is not available.
     * @throws InvalidKeySpecException If the provided key specification is invalid.
     */
    private void initKeyParameters() throws WalletException, NoSuchAlgorithmException, InvalidKeySpecException {
        wallet.setToken(WalletConst.Token.ETH);

        wallet.removeConstraint(1);
        wallet.removeConstraint(2);
        wallet.removeConstraint(3);

        // Create constraint for the special account used for wallet file security
        wallet.addConstraint(-2004318072, 1);

        // Generate this specific account to be used for the wallet file encryption/decryption
        int id = wallet.generateAccount(5, WalletConst.AddrMeta.ETH_DEFAULT);

        String pubKey = wallet.getPubKey(id);

        // Select 64-hex-chars as the password
        String x = pubKey.substring(2, 66);

        // Select the next 64-hex-chars as the salt
        byte[] y = com.teldedex.desktop.utils.Hash.hexToByteArray(pubKey.substring(66, 130));


        KeySpec spec = new PBEKeySpec(x.toCharArray(), y, 65536, 512);
        SecretKeyFactory factory = null;
        factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512");

        byte[] hash = factory.generateSecret(spec).getEncoded();

        key = Arrays.copyOfRange(hash, 0, 32); // Use the first 32 bytes of hash for key
        iv = Arrays.copyOfRange(hash, 32, 48); // Use the next 16 bytes for IV

        // Drop the constraints set for the special account
        wallet.removeConstraint(1);
        wallet.removeConstraint(0);

        isKeyGenerated = true;
    }

    private SecretKey getKey() {
        return Hash.defineAESKey(key);
    }

    private byte[] getIV() {
        return iv;
    }

    /**
     * Encrypts the provided data using AES encryption in CBC mode.
     *
     * @param data The data to be encrypted, represented as a JsonObject.
     * @return The encrypted data as a byte array.
     * @throws GeneralSecurityException If an error occurs during encryption.
     */
    public byte[] encrypt(JsonObject data) throws GeneralSecurityException {
        return Hash.cbcAESEncrypt(getKey(), getIV(), data.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Decrypts the provided encrypted data using AES decryption in CBC mode.
     *
     * @param data The encrypted data to be decrypted.
     * @return The decrypted data as a byte array.
     * @throws GeneralSecurityException If an error occurs during decryption.
     */
    public byte[] decrypt(byte[] data) throws GeneralSecurityException {
        return Hash.cbcAESDecrypt(getKey(), getIV(), data);
    }

    /**
     * Generates a checksum for the provided data using the SHA-256 hash algorithm.
     *
     * @param data The data to be hashed.
     * @return The first 8 hex characters of the SHA256 checksum as a string.
     * @throws NoSuchAlgorithmException If the SHA-256 algorithm is not available.
     */
    public static String getChecksum(String data) throws NoSuchAlgorithmException {
        String hash = Hash.getSHA256(data);
        // Get the first 8 hex characters (4 bytes) of the hash
        return hash.substring(0, 8);
    }

}
