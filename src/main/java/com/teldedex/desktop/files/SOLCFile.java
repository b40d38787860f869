package com.teldedex.desktop.files;

import com.google.gson.JsonObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stores exactly two keys: solc_path, and the solc_installed flag kept as a string.
 */
public class SOLCFile extends JSONFile implements SafeJSONFile {
	// Attributes
	private static final Logger logger = LogManager.getLogger(SOLCFile.class);
	private boolean isValid = false;
	public SOLCFile() {
		data = new JsonObject();

	}

	/**
	 * The setup function for the file housing the path of the  
	 * bin file of Solc compiler and the installation flag for 
	 * that bin file
	 * @param directory is the specified path to the json-file
	 * @param filename is the name of the json-file
	 * @throws IOException file doesn't exist or cannot be opened
	 */
	public void setup(String directory, String filename) throws IOException {
		// The defaults are written only when either key is missing. Existing values for both keys
		// are kept.
		super.setup(directory, filename);

		// initialize data object with path to solc binary file 
		// and the installation flag for that file.
		if ((!data.has("solc_path")) || (!data.has("solc_installed"))) {
			data.addProperty("solc_path", "");
			// The flag is stored as the string "false", not as a JSON boolean.
			data.addProperty("solc_installed", "false");
			write();
		}
		isValid = validate();
	}

	@Override
	public boolean validate() {
		// Any extra key makes the file invalid, even when both required keys are present.
		return (data.size() == 2 && (data.has("solc_path")) && (data.has("solc_installed")));
	}

	@Override
	public boolean rebase() {
		boolean isReset = false;

		// reset data to a new Solc File
		for (String key : new ArrayList<>(data.keySet())) {
			data.remove(key);
		}

		data.addProperty("solc_path", "");
		data.addProperty("solc_installed", "false");

		try {
			write();

			isReset = true;
		} catch (FileNotFoundException e) {
			logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
		}

		return isReset;
	}

	/**
	 * method that writes the path of the Solc compiler bin 
	 * file to the corresponding file
	 * @param solcPath is the path of the specified solc bin
	 * @throws FileNotFoundException if file cannot be accessed
	 */
	public void writeSolcPath(String solcPath) throws FileNotFoundException {
		data.addProperty("solc_path", solcPath);
		write();
	}
	/**
	 * method that writes the installation flag of the Solc compiler bin 
	 * file to the corresponding file
	 * @param value is the flag that specifies whether the Solc bin file
	 * is installed in the specified project directory
	 * @throws FileNotFoundException if file cannot be accessed
	 */
	public void writeSolcFlag(String value) throws FileNotFoundException {
		data.addProperty("solc_installed", value);
		write();
	}

	/**
	 * @param solcKey either "solc_path" or "solc_installed" 
	 * @return the solc path or the solc flag stored in the file.
	 */
	public String getData(String solcKey) {
		// getAsString() returns the plain value. A stored false comes back as "false",
		// without JSON quotes, and a missing key throws NullPointerException.
		return data.get(solcKey).getAsString();
	}
}
