package com.teldedex.desktop.validations;

import com.teldedex.desktop.models.BtcAccounts;
import com.teldedex.desktop.models.EthAccounts;

public class WalletValidation extends StringValidation {
	
	private static final int MAX_ACCOUNTS = 10000;
	private static final int KEY_LENGTH = 64;
	
	/**
	 * Returns false when an existing account already has this exact name. The comparison is
	 * case-sensitive.
	 */
	public static boolean validateEthAccName(String accName, EthAccounts ethAccounts) {
		
		/*
		* This method checks if a desired acc name matches an existing one.
		* If it does, then this name is not allowed.
		*/
		
		boolean isAccNameValid = true;
		
		for(int index : ethAccounts.getAccountsMapped().keySet()) {
			
			if(ethAccounts.getName(index).equals(accName)) {
				isAccNameValid = false;
				break;
			}
		}
		return isAccNameValid;
		
	}
	
	public static boolean validateBtcAccName(String accName, BtcAccounts btcAccounts) {
		
		/*
		* This method checks if a desired acc name matches an existing one.
		* If it does, then this name is not allowed.
		*/
		
		boolean isAccNameValid = true;
		
		for(int index : btcAccounts.getAccountsMapped().keySet()) {
			
			if(btcAccounts.getName(index).equals(accName)) {
				isAccNameValid = false;
				break;
			}
		}
		return isAccNameValid;
		
	}

	public static boolean validateNumAccounts(int numAcc) {
		boolean isVal = false;
		
			// Inclusive cap: 10000 passes and 10001 fails.
			if(numAcc <= MAX_ACCOUNTS) {
				isVal = true;
			}
		
		return isVal;
	}
	
	public static boolean validatePrivateKey(String priKey) {
		// 64 hex characters encode 32 bytes. Letter case is not checked here.
		return validateLength(priKey, KEY_LENGTH) && validateHexadecimal(priKey);
	}

}
