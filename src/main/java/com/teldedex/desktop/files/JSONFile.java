package com.teldedex.desktop.files;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

/**
 * This files house the base class for all files utilized for data storage,
 * used across various classes
 */
public class JSONFile {
	// Attributes
	public String path; // path to json-file
	/**
	 * Subclasses set this to an empty JsonObject in their constructors, because a newly created
	 * file is never read.
	 */
	public JsonObject data; // json-object based on content from json-file
	public String name; // filename

	/**
	 * function to setup json-file and its corresponding json-object
	 * If the specified json-file is already created, it will read its contents and
	 * store it in the corresponding json-object.
	 * @param directory is the specified path to the json-file or project
	 * @param filename is the name of the json-file
	 * @throws IOException file doesn't exist or cannot be opened
	 */
	public void setup(String directory, String filename) throws IOException {
		// The directory is created with parents if absent. A new file starts empty and is not
		// parsed.
		this.name = filename;
		File saveDirectory = new File(directory);
		if (!saveDirectory.exists()) {
			new File(String.valueOf(Paths.get(directory))).mkdirs();
		}
		this.path = Paths.get(directory, filename).toString();
		File file = new File(this.path);
		if (!file.exists()) {
			Files.createFile(Paths.get(path));
		} else {
			// An existing file replaces data entirely with its parsed content.
			read();
		}
	}

	/**
	 * function to write data to json-file from its corresponding json-object
	 * @throws FileNotFoundException if file cannot be accessed
	 */
	public void write() throws FileNotFoundException {
		// PrintWriter truncates the file, so each write replaces the whole contents with compact
		// JSON.
		PrintWriter pw = new PrintWriter(path);
		pw.write(data.toString());
		pw.flush();
		pw.close();
	}

	/**
	 * function to read data from json-file and store it in Corresponding json-object
	 * @throws IOException file doesn't exist, cannot be opened, or
	 * json-object cannot be parsed.
	 */
	public void read() throws IOException {
		try {
			try (FileReader fReader = new FileReader(path)) {
				data = new Gson().fromJson(fReader, JsonObject.class);
			}
		} catch (Exception e) {
			// Any read or parse failure becomes this one IOException with a fixed message, and the
			// original cause is not kept.
			throw new IOException("Parse Exception: Selected wallet file is invalid");
		}
	}


	/**
	 * function to clear all entries of the json-object
	 */
	public void close() {
		// The key set is copied first, because removing from the live key set while iterating it
		// would throw ConcurrentModificationException.
		for (String key : new ArrayList<>(data.keySet())) {
			data.remove(key);
		}
	}
}
