/*
 * Validates a loaded wallet file's JSON and its account and wallet names, reporting the first
 * failed check as an int code or an ErrorCode. validatePreUpdate needs the pre-update keys and
 * checks the cipher, salt, mac and IV strings. validatePostUpdate needs exactly the post-update
 * key set, then checks version, network and EULA. It then passes the accounts to validateAccounts,
 * which checks each account's name and pedigree. Length, hex and uppercase tests come from
 * inherited StringValidation helpers.
 */
package com.teldedex.desktop.validations;

import com.google.gson.JsonObject;
import com.selvino.wallet.WalletConst;
import com.teldedex.desktop.error.AccountsErrorCodes;
import com.teldedex.desktop.error.ErrorCode;
import com.teldedex.desktop.files.walletfile.WalletFile_v20211101;
import com.teldedex.desktop.models.Pedigree;
import com.teldedex.desktop.utils.Constants;

import java.io.File;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WalletFileValidation extends StringValidation {
	
	/**
	 * Expected string lengths passed to validateLength. For cipher, salt, mac and IV, one less is
	 * also accepted: for example, a salt of 63 or 64 characters passes.
	 */
	private static final int CIPHER_LENGTH = 32;
	private static final int SALT_LENGTH = 64;
	private static final int MAC_LENGTH = 64;
	private static final int IV_LENGTH = 32;
	private static final int PEDIGREE_LENGTH = 88;
	
	/**
	 * Accepted by validateVersion through an exact, case-sensitive contains, so "V2021.10.01"
	 * fails.
	 */
	public static final ArrayList<String> FILE_VERSION_LIST = new ArrayList<String>() {{
		add("v2021.10.01");
		add("v2021.10.02");
		add("v2021.10.03");
		add("v2022.08.01");
	}};
	
	/**
	 * validateNetwork lowercases its input before the lookup, so these entries must stay
	 * lowercase; "TestNet" matches.
	 */
	public static final ArrayList<String> NETWORKS = new ArrayList<String>() {{
		add("mainnet");
		add("testnet");
	}};
	
	private static final String[] EXPECTED_PRE_KEYS = {
			"creation_date",
			"num_accts",
			"accts",
			"ciphertext",
			"salt",
			"mac",
			"IV"
	};
	
	/**
	 * validatePreUpdate uses containsAll on this set, so a file may carry extra keys beyond these
	 * seven.
	 */
	public static final Set<String> EXPECTED_PRE_KEYSET = new HashSet<>(Arrays.asList(EXPECTED_PRE_KEYS));

	private static final String[] EXPECTED_POST_KEYS = {
			"creation_date",
			"version",
			"num_accts",
			"accts",
			"ciphertext",
			"salt",
			"mac",
			"IV",
			"network",
			"eula"
	};
	
	/**
	 * validatePostUpdate compares the file's keys with equals, so any extra or missing key among
	 * these ten gives code 10.
	 */
	public static final Set<String> EXPECTED_POST_KEYSET = new HashSet<>(Arrays.asList(EXPECTED_POST_KEYS));
	
	/**
	 * Text for the int codes returned by validatePreUpdate and validateAccPedigree; built once
	 * when the class loads.
	 */
	public static final Map<Integer, String> ERROR_CODES = createErrorCodeMap();
	
	/**
	 * The name must start and end with a letter or digit, with word characters, spaces or hyphens
	 * between. The inner group is optional, so "a" matches and "my-acct 1" matches, but "acct-"
	 * and " a" do not.
	 */
	private static final String ACC_NAME_PATTERN = "^[a-zA-Z0-9]([\\w -]*[a-zA-Z0-9])?$";
	/**
	 * The name may start with underscores, spaces or hyphens but must end in a letter or digit,
	 * optionally followed by ".owf"; "_w" and "w.owf" match, "w." does not.
	 */
	private static final String WALLET_NAME_PATTERN = "^[\\w -]*[a-zA-Z0-9](\\.owf)?$";
	
	private static Map<Integer, String> createErrorCodeMap() {
		Map<Integer, String> errorCodes = new HashMap<>();
		errorCodes.put(0, "success");
		errorCodes.put(1, "invalid cipher");
		errorCodes.put(2, "invalid salt");
		errorCodes.put(3, "invalid mac");
		errorCodes.put(4, "invalid IV");
		errorCodes.put(5, "invalid version");
		errorCodes.put(6, "invalid network");
		errorCodes.put(7, "invalid account name");
		errorCodes.put(8, "invalid pedigree");
		errorCodes.put(9, "invalid token");
		errorCodes.put(10, "Missing key field(s)");
		errorCodes.put(11, "num_accounts does not match accounts size");
		errorCodes.put(12, "incorrect pedigree length");
		errorCodes.put(13, "pedigree is not hexadecimal");
		errorCodes.put(14, "pedigree is not uppercase");
		errorCodes.put(15, "pedigree cannot be parsed");
		errorCodes.put(16, "invalid EULA");
		errorCodes.put(999, "exception occurred");
		return errorCodes;
	}

	/**
	 * Validates fields for wallet file version pre-update.
	 * @param walletFile an object containing the loaded wallet file JsonObject
	 * @return Return 0 if all validations were successful. Any other value corresponds to an error code, described at ERROR_CODES map.
	 * <ul>
	 * 		<li>0: Success</li>
	 * 		<li>1: Invalid cipher</li>
	 * 		<li>2: Invalid salt</li>
	 * 		<li>3: Invalid mac</li>
	 * 		<li>4: Invalid IV</li>
	 * 		<li>10: Missing key field(s)</li>
	 * 		<li>999: Exception occurred</li>
	 * </ul>
	 */
	public static int validatePreUpdate(WalletFile_v20211101 walletFile) {
		final Set<String> walletKeySet = walletFile.data.keySet();
		int errorCode;

		// With any required key missing, no field is read and the result is 10.
		if(walletKeySet.containsAll(EXPECTED_PRE_KEYSET)) {
			try {
				// The checks run in this order and the first failure decides the code, so a file
				// with both a bad cipher and a bad IV reports 1.
				if(!validateCipher(walletFile.getCipherText()))
					errorCode = 1;
				else if(!validateSalt(walletFile.getSalt()))
					errorCode = 2;
				else if(!validateMac(walletFile.getMac()))
					errorCode = 3;
				else if(!validateIV(walletFile.getIV()))
					errorCode = 4;
				else
					errorCode = 0;
			} catch(Exception e) {
				// Any exception thrown while reading or checking a field becomes 999 instead of
				// reaching the caller.
				errorCode = 999;
			}
		}
		else
			errorCode = 10;
		
		return errorCode;
	}
	
	/**
	 * Validates fields for wallet file version post-update. 
	 * @param walletFile an object containing the loaded wallet file JsonObject
	 * @return Return 0 if all validations were successful. Any other value corresponds to an error code
	 * <ul>
	 * 		<li>5: Invalid version</li>
	 * 		<li>6: Invalid network</li>
	 * 		<li>10: Missing key field(s)</li>
	 * 		<li>16: Invalid EULA</li>
	 * 		<li>otherwise: the id of the error code returned by the accounts validation</li>
	 * </ul>
	 */
	public static int validatePostUpdate(WalletFile_v20211101 walletFile) throws NoSuchAlgorithmException {
		int errorCode;
		
		// This is an exact set match, unlike the containsAll in validatePreUpdate.
		if(walletFile.data.keySet().equals(EXPECTED_POST_KEYSET)) {			
			if(!validateVersion(walletFile.getVersion())) {
				errorCode = 5;
			}
			else if(!validateNetwork(walletFile.getNetwork())) {
				errorCode = 6;
			}
			else if(!walletFile.isEulaValid()) {
				errorCode = 16;
			}
			else {
				// The result is the id of the ErrorCode from validateAccounts, so these values
				// follow AccountsErrorCodes.
				errorCode = validateAccounts(walletFile.getNumAccts(), walletFile.getAccounts()).getId();
			}
		}
		else {
			errorCode = 10;
		}
		
		return errorCode;
	}
	
	public static boolean validateNetwork(String network) {
		// A null network throws NullPointerException, which validatePostUpdate does not catch.
		return NETWORKS.contains(network.toLowerCase());
	}
	
	public static boolean validateCipher(String cipher) {
		boolean isLengthValid = validateLength(cipher, CIPHER_LENGTH);
		// If the full length fails, length minus one is tried: a 31-character cipher passes this
		// step.
		if(!isLengthValid)
			isLengthValid = validateLength(cipher, (CIPHER_LENGTH - 1));
		// The hex and uppercase results are computed even when the length already failed; all
		// three must hold.
		final boolean isHex = validateHexadecimal(cipher);
		final boolean isUppercase = validateUppercase(cipher);
		return isLengthValid && isHex && isUppercase;
	}
	
	public static boolean validateSalt(String salt) {
		// Same rule as validateCipher: a length of 64 or 63 is accepted, and the value must also
		// be uppercase hex.
		boolean isLengthValid = validateLength(salt, SALT_LENGTH);
		if(!isLengthValid)
			isLengthValid = validateLength(salt, (SALT_LENGTH - 1));
		final boolean isHex = validateHexadecimal(salt);
		final boolean isUppercase = validateUppercase(salt);
		return isLengthValid && isHex && isUppercase;
	}
	
	public static boolean validateMac(String mac) {
		boolean isLengthValid = validateLength(mac, MAC_LENGTH);
		if(!isLengthValid)
			isLengthValid = validateLength(mac, (MAC_LENGTH - 1));
		final boolean isHex = validateHexadecimal(mac);
		final boolean isUppercase = validateUppercase(mac);
		return isLengthValid && isHex && isUppercase;
	}
	
	public static boolean validateIV(String iv) {
		boolean isLengthValid = validateLength(iv, IV_LENGTH);
		if(!isLengthValid)
			isLengthValid = validateLength(iv, (IV_LENGTH - 1));
		final boolean isHex = validateHexadecimal(iv);
		final boolean isUppercase = validateUppercase(iv);
		return isLengthValid && isHex && isUppercase;
	}
	
	public static boolean validateVersion(String walletVersion) {
		return FILE_VERSION_LIST.contains(walletVersion);
	}
	
	
	/**
	 * The given count must equal the number of entries in the JSON object, so 0 with an empty
	 * object succeeds. Otherwise the first failing account decides the result. A missing "name" or
	 * "pedigree", or an entry that is not an object, throws inside the try and gives
	 * UNHANDLED_EXCEPTION.
	 */
	public static ErrorCode validateAccounts(int numAcc, JsonObject accounts) {
		if(numAcc == accounts.size()) {
			if(numAcc > 0) {
				for(Object acctId : accounts.keySet()) {
					try {
						JsonObject account = accounts.get(acctId.toString()).getAsJsonObject();
						if(!validateAccName(account.get("name").getAsString())) {
							return AccountsErrorCodes.INVALID_ACCOUNT_NAME;
						}
						else {
							ErrorCode pedigreeCode = validateAcctPedigree(account.get("pedigree").getAsString());
							if(pedigreeCode != AccountsErrorCodes.SUCCESS)
								return pedigreeCode;
						}
					} catch(Exception e) {
						return AccountsErrorCodes.UNHANDLED_EXCEPTION;
					}
				}
			}
			return AccountsErrorCodes.SUCCESS;
		}
		else {
			return AccountsErrorCodes.INVALID_NUM_ACCOUNTS;
		}
	}
	
	/**
	 * Works like validateAccounts but also checks each account's "address". The address is
	 * rejected only when both the Ethereum check and the network-specific Bitcoin check refuse it.
	 */
	public static ErrorCode validateAccountsNew(int numAcc, JsonObject accounts, String network) {
		if(numAcc == accounts.size()) {
			if(numAcc > 0) {
				for(Object acctId : accounts.keySet()) {
					try {
						JsonObject account = accounts.get(acctId.toString()).getAsJsonObject();
						if(!validateAccName(account.get("name").getAsString())) {
							return AccountsErrorCodes.INVALID_ACCOUNT_NAME;
						}
						else if(!EthValidation.validateAddress(account.get("address").getAsString()) &&
								!BtcValidation.validateAddress(account.get("address").getAsString(), network)) {
							return AccountsErrorCodes.INVALID_ACCOUNT_ADDRESS;
						}
						else {
							ErrorCode pedigreeCode = validateAcctPedigree(account.get("pedigree").getAsString());
							if(pedigreeCode != AccountsErrorCodes.SUCCESS)
								return pedigreeCode;
						}
					} catch(Exception e) {
						return AccountsErrorCodes.UNHANDLED_EXCEPTION;
					}
				}
			}
			return AccountsErrorCodes.SUCCESS;
		}
		else {
			return AccountsErrorCodes.INVALID_NUM_ACCOUNTS;
		}
	}
	
	/**
	 * Validates account pedigree.
	 * @param pedigree String containing the wallet's pedigree.
	 * @return
	 * <ul>
	 * 		<li>0: Success</li>
	 * 		<li>9: Invalid Token</li>
	 * 		<li>12: Incorrect pedigree length</li>
	 * 		<li>13: Pedigree is not hexadecimal</li>
	 * 		<li>14: Pedigree is not uppercase</li>
	 * 		<li>15: Pedigree cannot be parsed</li>
	 * </ul>
	 */
	public static int validateAccPedigree(String pedigree) {
		// The int counterpart of validateAcctPedigree. Its codes match ERROR_CODES, and the first
		// failing check decides the result.
		int errorCode = 0;
		// The length must be exactly 88, with none of the minus-one allowance used for cipher
		// fields.
		if(!validateLength(pedigree, PEDIGREE_LENGTH)) {
			errorCode = 12;
		}
		else if(!validateHexadecimal(pedigree)) {
			errorCode = 13;
		}
		else if(!validateUppercase(pedigree)) {
			errorCode = 14;
		}
		else {
			try {
				Pedigree pedigreeParsed = new Pedigree(pedigree);
				// A pedigree that parses but names a token other than BTC or ETH gives 9.
				if(pedigreeParsed.getTokenId() != WalletConst.Token.BTC && 
				   pedigreeParsed.getTokenId() != WalletConst.Token.ETH) {
					errorCode = 9;
				}
			} catch(Error e) {
				errorCode = 15;
			}
		}
		
		return errorCode;
	}
	
	/**
	 * Runs the same checks as validateAccPedigree but maps them differently. An unsupported token
	 * returns INVALID_PEDIGREE_PARSING, and an Error while parsing returns UNHANDLED_EXCEPTION.
	 */
	public static ErrorCode validateAcctPedigree(String pedigree) {
		if(!validateLength(pedigree, PEDIGREE_LENGTH)) {
			return AccountsErrorCodes.INVALID_PEDIGREE_LENGTH;
		}
		else if(!validateHexadecimal(pedigree)) {
			return AccountsErrorCodes.PEDIGREE_NOT_HEXADECIMAL;
		}
		else if(!validateUppercase(pedigree)) {
			return AccountsErrorCodes.PEDIGREE_NOT_UPPERCASE;
		}
		else {
			try {
				Pedigree pedigreeParsed = new Pedigree(pedigree);
				if(pedigreeParsed.getTokenId() != WalletConst.Token.BTC && 
				   pedigreeParsed.getTokenId() != WalletConst.Token.ETH) {
					return AccountsErrorCodes.INVALID_PEDIGREE_PARSING;
				}
			} catch(Error e) {
				return AccountsErrorCodes.UNHANDLED_EXCEPTION;
			}
		}
		return AccountsErrorCodes.SUCCESS;
	}
	
	public static boolean validateAccName(String accName) {
        // The pattern is compiled again on every call, and matches() requires the whole name to
        // fit.
        Pattern pattern = Pattern.compile(ACC_NAME_PATTERN);
        Matcher matcher = pattern.matcher(accName);
        return matcher.matches();
    }
	
	public static boolean validateWalletName(String walletName) {
        Pattern pattern = Pattern.compile(WALLET_NAME_PATTERN);
        Matcher matcher = pattern.matcher(walletName);
        return matcher.matches();
    }
	
	public static boolean validateWalletNameUnique(String walletName) {
        // For "alpha" the path checked is WALLET_FILE_PATH/alpha/alpha.owf. A name that already
        // ends in ".owf" would be looked up as "name.owf.owf".
        String walletFileAbsolutePath = Paths.get(Constants.WALLET_FILE_PATH.toString(), 
        		walletName, walletName + ".owf").toAbsolutePath().toString();
    	File walletFile = new File(walletFileAbsolutePath);
    	// The name counts as unique when no file exists at that path.
    	return !walletFile.exists();
    }
	
}
