package com.teldedex.desktop.files;

import com.google.gson.JsonObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Maps each wallet name to its path, next to a num_wallets counter.
 */
public class WalletDirectoryFile extends JSONFile implements SafeJSONFile {
	// Attributes
	private static final Logger logger = LogManager.getLogger(WalletDirectoryFile.class);
	/**
	 * This cache of num_wallets is what validate compares against the key count.
	 */
	private int numWallets;
	public boolean isValid = false;

	public WalletDirectoryFile() {
		// initialize a data object of type jsonObject
		data = new JsonObject();
	}

	/**
	 * The setup function for the wallet directory file
	 * @param directory is the specified path to the json-file or project
	 * @param filename is the name of the json-file
	 * @throws IOException file doesn't exist or cannot be opened
	 */
	public void setup(String directory, String filename) throws IOException {
		super.setup(directory, filename);

		// initialize a data object with all of the file path and number of wallets
		// established and user doesn't have any wallets.
		if (data.keySet().size() == 0) {
			// The counter starts as the string "0" but is later stored as a number. getAsString
			// reads both forms.
			data.addProperty("num_wallets", "0");
			write();
		}

		// A file that is present but lacks num_wallets fails here with NullPointerException.
		numWallets = Integer.parseInt(data.get("num_wallets").getAsString());

		isValid = validate();
	}

	/**
	 * Two wallets require three keys in total: num_wallets plus the two wallet names.
	 */
	@Override
	public boolean validate() {
		// every key except "num_wallets" is a wallet entry
		return (numWallets == this.data.size() - 1);
	}

	@Override
	public boolean rebase() {
		boolean isReset = false;

		// reset data to a new wallet-directory.json
		for (String key : new ArrayList<>(data.keySet())) {
			data.remove(key);
		}
		// numWallets is reset only after a successful write.
		data.addProperty("num_wallets", "0");

		try {
			write();
			numWallets = 0;

			isReset = true;
		} catch (FileNotFoundException e) {
			logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
		}

		return isReset;
	}

	public int getNumWallets()
	{
		return numWallets;
	}

	public List<String> getWallets() {
		List<String> walletList = new ArrayList<String>();
		for (Object wallet : this.data.keySet()) {
			walletList.add(wallet.toString());
		}
		// The counter key is dropped so that only wallet names remain.
		walletList.remove("num_wallets");
		return walletList;
	}

	public String getWalletPath(String walletName) {
		// An unknown walletName throws NullPointerException.
		return data.get(walletName).getAsString();
	}

	/**
	 * function to add a wallet to data object and update numWallets
	 * @param walletName is name of the wallet to be added
	 * @param walletPath is path of the wallet to be added
	 * @throws FileNotFoundException if file is not found
	 * if file cannot be opened
	 */
	public void addWallet(String walletName, String walletPath) throws FileNotFoundException {
		// The counter is incremented before its key is written, so data and numWallets stay in
		// step.
		numWallets++;
		data.addProperty("num_wallets", numWallets);
		data.addProperty(walletName, walletPath);
		write();
	}

	/**
	 * function to remove a wallet from data object and update numWallets
	 * @param walletName is the name of the wallet to be removed
	 * @throws FileNotFoundException if file is not found
	 * if file cannot be opened
	 */
	public void removeWallet(String walletName) throws FileNotFoundException {
		data.remove(walletName);
		// The counter is decremented whether or not walletName was present.
		numWallets--;
		data.addProperty("num_wallets", numWallets);
		write();
	}

}
