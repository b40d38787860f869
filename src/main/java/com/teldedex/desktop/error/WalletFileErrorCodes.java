/*
 * Error codes for loading a wallet file, covering checksum and decryption failures, missing
 * fields, version, network and EULA problems. Each constant pairs an id with a log-style message
 * and user advice, and most tell the user to re-import the seed. Ids 0 to 13 and 999 are unique
 * here but overlap those in the other error classes, so compare the constants themselves rather
 * than bare ids.
 */
package com.teldedex.desktop.error;

public class WalletFileErrorCodes {
    /**
     * The empty private constructor blocks instantiation, because the class only holds shared
     * constants.
     */
    private WalletFileErrorCodes() {
    }

    public final static ErrorCode SUCCESS = new ErrorCode(
            0, "Successful", "Success"
    );

    /**
     * 999 is kept apart from the numbered cases as the catch-all for unexpected exceptions.
     */
    public final static ErrorCode UNHANDLED_EXCEPTION = new ErrorCode(
            999,
            "Unhandled exception",
            "Exception occurred"
    );

    public final static ErrorCode INVALID_CHECKSUM = new ErrorCode(
            1,
            "Invalid checksum",
            "Wallet file data has been compromised. " +
                    "Import the seed and create wallet again."
    );

    public final static ErrorCode INVALID_DECRYPTION = new ErrorCode(
            2,
            "Invalid decryption",
            "Wallet file cannot be decrypted. " +
                    "Import the seed and create wallet again."
    );

    /**
     * Unlike most codes here, the advice only repeats the message and does not suggest
     * re-importing the seed.
     */
    public final static ErrorCode INVALID_PASSWORD = new ErrorCode(
            3,
            "Invalid password",
            "Invalid Password"
    );

    /**
     * Codes 4 through 7 share identical advice text, so only the id and message tell the salt,
     * cipher, iv and mac failures apart.
     */
    public final static ErrorCode INVALID_SALT = new ErrorCode(
            4,
            "Invalid salt",
            "Invalid credentials. " +
                    "Import the seed and create wallet again."
    );

    public final static ErrorCode INVALID_CIPHER = new ErrorCode(
            5,
            "Invalid cipher",
            "Invalid credentials. " +
                    "Import the seed and create wallet again."
    );

    public final static ErrorCode INVALID_IV = new ErrorCode(
            6,
            "Invalid iv",
            "Invalid credentials. " +
                    "Import the seed and create wallet again."
    );

    public final static ErrorCode INVALID_MAC = new ErrorCode(
            7,
            "Invalid mac",
            "Invalid credentials. " +
                    "Import the seed and create wallet again."
    );

    public final static ErrorCode MISSING_FIELDS = new ErrorCode(
            8,
            "Missing fields",
            "Key fields are missing in wallet file. " +
                    "Import the seed and create wallet again."
    );

    public final static ErrorCode INVALID_DATA = new ErrorCode(
            9,
            "Invalid data",
            "File data is corrupted. " +
                    "Import the seed and create wallet again."
    );

    public final static ErrorCode INVALID_VERSION = new ErrorCode(
            10,
            "Invalid version",
            "File data is corrupted. " +
                    "Import the seed and create wallet again."
    );

    public final static ErrorCode INVALID_NETWORK = new ErrorCode(
            11,
            "Invalid network",
            "Network is invalid. " +
                    "Import the seed and create wallet again."
    );

    /**
     * Like the password case, the EULA code gives no re-import advice.
     */
    public final static ErrorCode INVALID_EULA = new ErrorCode(
            12,
            "Invalid eula",
            "Invalid EULA"
    );

    public final static ErrorCode INVALID_WALLET_DATA = new ErrorCode(
            13,
            "Invalid wallet data",
            "Wallet data is corrupted. " +
                    "Import the seed and create wallet again."
    );
}
