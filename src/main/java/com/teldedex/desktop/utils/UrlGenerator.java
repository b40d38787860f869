package com.teldedex.desktop.utils;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Utility class for generating various types of URLs related to blockchain transactions and addresses.
 * Also handles opening links in the default web browser.
 */
public class UrlGenerator {

    // Constants for transaction URLs on Testnet
    private static final String BTC_TRANSACTION_URL_TESTNET = "https://live.blockcypher.com/bcy/tx/";
    private static final String ETH_TRANSACTION_URL_TESTNET = "https://sepolia.etherscan.io/tx/";

    // Constants for transaction URLs on Mainnet
    private static final String BTC_TRANSACTION_URL_MAINNET = "https://live.blockcypher.com/btc/tx/";
    private static final String ETH_TRANSACTION_URL_MAINNET = "https://etherscan.io/tx/";

    // Constants for address URLs on Testnet
    private static final String BTC_ADDRESS_URL_TESTNET = "https://live.blockcypher.com/bcy/address/";
    private static final String ETH_ADDRESS_URL_TESTNET = "https://sepolia.etherscan.io/address/";

    // Constants for address URLs on Mainnet
    private static final String BTC_ADDRESS_URL_MAINNET = "https://live.blockcypher.com/btc/address/";
    private static final String ETH_ADDRESS_URL_MAINNET = "https://etherscan.io/address/";

    // Constants for legal document URLs
    private static final String TERMS_OF_USE = "https://app.example/terms-of-use/";
    private static final String PRIVACY_POLICY = "https://app.example/privacy-policy/";

    /**
     * Generates a URL for a given blockchain transaction based on the provided network (testnet/mainnet)
     * and token type (Bitcoin or Ethereum).
     *
     * @param isTestnet   boolean flag indicating whether the transaction is on testnet (true) or mainnet (false).
     * @param token       the token type (BTC for Bitcoin or ETH for Ethereum).
     * @param transactionHash the hash of the transaction to generate the URL for.
     * @return the constructed URL for viewing the transaction.
     */
    public static String generateUrlTx(boolean isTestnet, String token, String transactionHash) {
        if (isTestnet) {
            if (token.equals("ETH")) {
                return ETH_TRANSACTION_URL_TESTNET + transactionHash;
            } else {
                // By default, use Bitcoin testnet URL
                return BTC_TRANSACTION_URL_TESTNET + transactionHash;
            }
        } else {
            if (token.equals("ETH")) {
                return ETH_TRANSACTION_URL_MAINNET + transactionHash;
            } else {
                // By default, use Bitcoin mainnet URL
                return BTC_TRANSACTION_URL_MAINNET + transactionHash;
            }
        }
    }

    /**
     * Opens the given link in the default browser.
     * It checks whether the platform supports desktop integration and if the "BROWSE" action is supported.
     *
     * @param link the URL to be opened in the browser.
     */
    public static void openLinkInBrowser(String link) {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            try {
                // Open the link in the default web browser
                Desktop.getDesktop().browse(new URI(link));
            } catch (IOException | URISyntaxException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Generates a URL for a given address based on the provided network (testnet/mainnet) and token type (Bitcoin or Ethereum).
     *
     * @param isTestnet   boolean flag indicating whether the address is on testnet (true) or mainnet (false).
     * @param token       the token type (BTC for Bitcoin or ETH for Ethereum).
     * @param address     the address for which the URL is generated.
     * @return the constructed URL for viewing the address.
     */

    public static String generateUrlAddr(boolean isTestnet, String token, String address) {
        if (isTestnet) {
            if (token.equals("ETH")) {
                return ETH_ADDRESS_URL_TESTNET + address;
            } else {
                // By default, use Bitcoin testnet URL
                return BTC_ADDRESS_URL_TESTNET + address;
            }
        } else {
            if (token.equals("ETH")) {
                return ETH_ADDRESS_URL_MAINNET + address;
            } else {
                // By default, use Bitcoin mainnet URL
                return BTC_ADDRESS_URL_MAINNET + address;
            }
        }
    }

    /**
     * Returns the URL for the Terms of Use page.
     *
     * @return the URL for the Terms of Use page.
     */
    public static String getTermsOfUse() {
        return TERMS_OF_USE;
    }

    /**
     * Returns the URL for the Privacy Policy page.
     *
     * @return the URL for the Privacy Policy page.
     */
    public static String getPrivacyPolicy() {
        return PRIVACY_POLICY;
    }
}
