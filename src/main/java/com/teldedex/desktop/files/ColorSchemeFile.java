package com.teldedex.desktop.files;

import com.google.gson.JsonObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Persists the UI colour scheme as exactly ten string keys.
 */
public class ColorSchemeFile extends JSONFile implements SafeJSONFile {

	private static final Logger logger = LogManager.getLogger(ColorSchemeFile.class);
	/**
	 * This is set only by setup, so later edits through data do not refresh it.
	 */
	private boolean isValid = false;

    public ColorSchemeFile() {
        // initialize a data object of type jsonObject
        data = new JsonObject();

    }
	public void setup(String directory, String filename) throws IOException {
		// After reading, fewer than 10 keys means the file is new or partial. The defaults then
		// overwrite those keys and the file is rewritten. A file with 10 or more keys is kept as
		// it is, even if the keys are wrong, and only fails validate.
		super.setup(directory, filename);

		// initialize data object with preset colors.
		if (data.keySet().size() < 10) {
			// change values copied over for each color
			data.addProperty("primary", "#333"); // primary color
			data.addProperty("secondary", "gold"); // secondary color
			data.addProperty("positive", "#3179c0"); // positive color for buttons
												   // - on hover
			data.addProperty("negative", "grey"); // negative color for buttons
			data.addProperty("neutral", "white"); // neutral color for buttons
			data.addProperty("text_positive", "white"); // text color for positive
													  // buttons
			data.addProperty("text_negative", "white"); // text color for negative
													  // buttons
			data.addProperty("text_neutral", "black"); // text color for neutral
													 // buttons
			data.addProperty("navbar_highlight", "#8c8c8c"); // navbar icon color
														   // on hover
			data.addProperty("icon_color", "gold-333"); // icon color - active-
													  // inactive
			write();
		}
		// This is false when the file held 10 or more keys that are not exactly the expected set.
		isValid = validate();
	}

	@Override
	public boolean validate() {
		// The key set must match exactly. A missing key or an extra key makes this false.
		Set<String> expectedKeys = new HashSet<>();
		expectedKeys.add("primary");
		expectedKeys.add("secondary");
		expectedKeys.add("positive");
		expectedKeys.add("negative");
		expectedKeys.add("neutral");
		expectedKeys.add("text_positive");
		expectedKeys.add("text_negative");
		expectedKeys.add("text_neutral");
		expectedKeys.add("navbar_highlight");
		expectedKeys.add("icon_color");
		Set<String> keys = data.keySet();
		return keys.equals(expectedKeys);
	}

	@Override
	public boolean rebase() {
		// The key set is copied before removal, because removing from the live key set while
		// iterating it would throw ConcurrentModificationException.
		boolean isReset = false;

		// reset data to the default color scheme
		for (String key : new HashSet<>(data.keySet())) {
			data.remove(key);
		}
		// These defaults must stay identical to the ones in setup.
		data.addProperty("primary", "#333"); // primary color
		data.addProperty("secondary", "gold"); // secondary color
		data.addProperty("positive", "#3179c0"); // positive color for buttons - on
											   // hover
		data.addProperty("negative", "grey"); // negative color for buttons
		data.addProperty("neutral", "white"); // neutral color for buttons
		data.addProperty("text_positive", "white"); // text color for positive
												  // buttons
		data.addProperty("text_negative", "white"); // text color for negative
												  // buttons
		data.addProperty("text_neutral", "black"); // text color for neutral buttons
		data.addProperty("navbar_highlight", "#8c8c8c"); // navbar icon color on hover
		data.addProperty("icon_color", "gold-333"); // icon color - active-inactive
		try {
			// isReset becomes true only if the write succeeds. The in-memory defaults stay in
			// place either way.
			write();
			isReset = true;
		} catch (FileNotFoundException e) {
			logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
		}

		return isReset;
	}

    public String getPrimaryColor(){
        // Every getter needs its key to be present, because getAsString on a missing key fails
        // with NullPointerException.
        return data.get("primary").getAsString();
    }

	public String getSecondaryColor() {
		return data.get("secondary").getAsString();
	}

	public String getPositiveColor() {
		return data.get("positive").getAsString();
	}

	public String getNegativeColor() {
		return data.get("negative").getAsString();
	}

	public String getNeutralColor() {
		return data.get("neutral").getAsString();
	}

	public String getTextPositiveColor() {
		return data.get("text_positive").getAsString();
	}

	public String getTextNegativeColor() {
		return data.get("text_negative").getAsString();
	}

	public String getTextNeutralColor() {
		return data.get("text_neutral").getAsString();
	}

	public String getNavBarHighlight() {
		return data.get("navbar_highlight").getAsString();
	}

	public String getIconColor() {
		return data.get("icon_color").getAsString();
	}

	/**
	 * colors needs at least 9 entries in the order primary through navbar_highlight. Entries past
	 * index 8 are ignored, and fewer entries throw ArrayIndexOutOfBoundsException.
	 */
	public void saveColor(String[] colors, String iconColor) throws FileNotFoundException {
		data.addProperty("primary", colors[0]);
		data.addProperty("secondary", colors[1]);
		data.addProperty("positive", colors[2]);
		data.addProperty("negative", colors[3]);
		data.addProperty("neutral", colors[4]);
		data.addProperty("text_positive", colors[5]);
		data.addProperty("text_negative", colors[6]);
		data.addProperty("text_neutral", colors[7]);
		data.addProperty("navbar_highlight", colors[8]);
		data.addProperty("icon_color", iconColor);
		write();
	}

}
