package com.selvino.zazen.storage;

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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds one JSON object in memory and mirrors it to a single file. Changes reach disk only through
 * write().
 */
public class JSONFile {
    private static final Logger logger = LogManager.getLogger(JSONFile.class);
    private String path;
    private String name;
    private JsonObject data;

    /**
     * Set up json file
     *
     * @param directory directory where json file is found
     * @param filename  name of json file
     * @throws IOException exception if the directory or file can't be created or read
     */
    public void setup(String directory, String filename) throws IOException {
        name = filename;
        File saveDirectory = new File(directory);
        if (!saveDirectory.exists()) {
            Files.createDirectories(Paths.get(directory));
        }
        this.path = Paths.get(directory, filename).toString();
        logger.trace("Path: " + this.path);
        File file = new File(this.path);
        // A new file is created empty and data stays null. The caches take that as the signal to
        // write their defaults.
        if (!file.exists()) {
            Files.createFile(Paths.get(this.path));
        } else {
            read();
        }
    }


//***************************
//         Getters
//***************************
    public final String getName() {
        return name;
    }

    public final JsonObject getData() {
        return data;
    }


//***************************
//         Setters
//***************************
    public final void setData(JsonObject data) {
        this.data = data;
    }

//***************************
//         Json File
//***************************

    /**
     * Save the file
     *
     * @throws FileNotFoundException exception if file is not found
     */
    public final void write() throws FileNotFoundException {
        // Overwrites the whole file with data, so data must be set first.
        PrintWriter pw = new PrintWriter(path);
        pw.write(data.toString());
        pw.flush();
        pw.close();
    }


    /**
     * Read from the file.
     *
     * @throws IOException exception if something goes wrong with loading the file
     */
    public void read() throws IOException {
        try {
            // Gson returns null for an empty file, leaving data null. Content that cannot be
            // parsed loads as an empty object instead.
            try (FileReader reader = new FileReader(path)) {
                data = new Gson().fromJson(reader, JsonObject.class);
            }
        } catch (Exception e) {
            data = new JsonObject();
        }
    }

    /**
     * Clear the loaded data
     */
    public void close() {
        // iterate over a copy so keys can be removed while looping
        for (String key : new ArrayList<>(data.keySet())) {
            // Afterwards data is empty but not null. The file keeps its contents until write() is
            // called.
            data.remove(key);
        }

    }
}
