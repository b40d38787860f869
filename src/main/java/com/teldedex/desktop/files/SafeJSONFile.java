package com.teldedex.desktop.files;

/**
 * This files house the base type for all files utilized for data storage,
 * used across various classes
 */
public interface SafeJSONFile {

	/**
	 * function to setup json-file and its corresponding json-object
	 * If the specified json-file is already created, it will read its contents and
	 * store it in the corresponding json-object.
	 * @param directory is the specified path to the json-file or project
	 * @param filename is the name of the json-file
	 * @throws Exception file doesn't exist, cannot be opened, cannot be created
	 * or json-object cannot be parsed.
	 */
	void setup(String directory, String filename) throws Exception;

	/**
	 * function to check data content of respective file;
	 * The function checks that the correct field names exist
	 * in the data object
	 * @return true if data object contents comply with the necessary
	 * field names and content fields or false if check fails
	 */
	boolean validate();

	/**
	 * function to rebase all data objects to initial default content
	 * @return true if files have been remapped successfully
	 * or false if file remapping fails
	 */
	boolean rebase();
}
