package com.teldedex.desktop.files;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;

import javafx.scene.control.TabPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Tracks open Solidity tabs. The key openTabs holds the path list, and each path is also its own
 * key mapped to a tab pane id.
 */
public class SolidityFileCache extends JSONFile implements SafeJSONFile {
	// Attributes
	private static final Logger logger = LogManager.getLogger(SolidityFileCache.class);
	ArrayList<String> filePathList;
	public boolean isValid = false;
	Gson gson;
	Type listType;

	public SolidityFileCache() {

		// initialize data object
		data = new JsonObject();

		// Initializing Gson and ArrayList to store file paths.
		gson = new Gson();
		// This TypeToken lets Gson rebuild the generic ArrayList<String> from openTabs.
		listType = new TypeToken<ArrayList<String>>() {}.getType();
		filePathList = new ArrayList<>();
	}

	public void setup(String directory, String filename) throws IOException {
		super.setup(directory, filename);

		// initialize a jsonObject to keep track of the file names and the
		// location of the data in the main window, at boot.
		if (data.get("openTabs") == null) {
			// The list is double-encoded: ["a.sol"] is stored as the string "[\"a.sol\"]", not as
			// a JSON array.
			data.addProperty("openTabs", gson.toJson(filePathList,listType));
			write();

		} else {
			// copy list of filepaths from file into an ArrayList;
			// the list is stored as a JSON string
			filePathList = gson.fromJson(data.get("openTabs").getAsString(), listType);
		}
		// copy `filePathList` into dummy ArrayList
		ArrayList<String> filePathListDelete = (ArrayList<String>) filePathList.clone();

		// scan for nonexistent filepaths
		for (String path : filePathList) {
			// Removals go to the clone, because removing from filePathList while this loop
			// iterates it would throw ConcurrentModificationException.
			File file = new File(path);
			if (!file.exists()) {
				// remove from list of paths to be saved
				filePathListDelete.remove(path);

				// remove as key in data-object
				data.remove(path);
			}
		}

		// copy dummy ArrayList over to `filePathList`
		filePathList = filePathListDelete;
		// The pruned list is always written back, even when no path was removed.
		data.addProperty("openTabs", gson.toJson(filePathList,listType));
		write();

		isValid = validate();
	}

	@Override
	public boolean validate() {
		// This checks only for openTabs. Per-file keys and the list contents are not verified.
		return data.has("openTabs");
	}

	@Override
	public boolean rebase() {
		boolean isReset = false;

		// reset the list of open tabs
		filePathList.clear(); // reset the list of paths to empty
		// Only the list is emptied. Per-file tab pane keys stay in data.
		data.addProperty("openTabs",gson.toJson(filePathList, listType)); // save that update

		try {

			write();

			isReset = true;
		} catch (FileNotFoundException e) {
			logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
		}

		return isReset;
	}


	public ArrayList<String> getFilePathList() {
		// This returns the live list, so changes made by callers bypass data and the file.
		return filePathList;
	}

	/**
	 *  function to add a file to the list of open tabs to be saved
	 * @param filePath is the complete filepath for the file to add
	 * @param tabPane tab pane corresponding to the file
	 * @throws FileNotFoundException file could not be opened
	 */
	public void addFile(String filePath, TabPane tabPane) throws FileNotFoundException {
		
		// add file to arraylist
		filePathList.add(filePath);
		// openTabs is re-serialized on every add. Adding a path twice lists it twice but keeps
		// only one pane id.
		data.addProperty("openTabs", gson.toJson(filePathList, listType));
		
		// log the newly stored filePath and the associated tabPane Id
		data.addProperty(filePath, tabPane.getId());
		
		write();
	}
	/**
	 * function to remove a file from the list of open tabs to be saved
	 * @param index is the index of the tab to be removed
	 * @throws FileNotFoundException file could not be opened
	 */
	public void removeFile(int index) throws FileNotFoundException {

		// remove file from arraylist
		String path = filePathList.get(index);
		// index must be valid. The -1 that getIndex returns for an unknown path throws
		// IndexOutOfBoundsException.
		filePathList.remove(index);
		data.addProperty("openTabs", gson.toJson(filePathList, listType));

		// remove file from data
		data.remove(path);
		write();
	}

	/**
	 * function to get the index of a file to be closed
	 * @param filePath is the complete filepath for the file to find
	 * @return index of the file to be closed
	 */
	public int getIndex(String filePath) {

		// look up file in arraylist
		int index = filePathList.indexOf(filePath);
		return index;
	}


	/**
	 * function to get the tab pane id stored for a file
	 * @param filePath is the filepath to the desired solidity file
	 * @return the stored tab pane id
	 */
	public String getTabPaneId(String filePath) {
		// A missing path throws NullPointerException.
		String tabPaneId = data.get(filePath).getAsString();
		return tabPaneId;
	}

	/**
	 * function to store the tab pane id for a file
	 * @param filePath is the filepath to the desired solidity file
	 * @param tabPane the tab pane containing the editor
	 * @throws FileNotFoundException file to be updated at path location 
	 * doesn't exist or cannot be opened
	 */
	public void setTabPane(String filePath, TabPane tabPane) throws FileNotFoundException{
		data.addProperty(filePath, tabPane.getId());
		write();
	}


}
