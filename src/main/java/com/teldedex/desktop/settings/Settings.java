package com.teldedex.desktop.settings;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds the user's display settings: the colour scheme read from its file and the layout values.
 */
public class Settings {
    private static final Logger logger = LogManager.getLogger(Settings.class);

    public ColorSettings colorSettings;
    private final LayoutSettings layoutSettings = new LayoutSettings();

    public Settings(String directory, String filename) {
        try {
            colorSettings = new ColorSettings(directory, filename);
        } catch (Exception e) {
            logger.error("Color settings could not be read: " + e.getMessage());
        }
    }

    public LayoutSettings getLayoutSettings() {
        return layoutSettings;
    }

    /**
     * Sizes of the window layout. The menu bar margin is the height kept for the in-window menu bar.
     */
    public static class LayoutSettings {
        private final double menuBarMargin = 25;

        public double getMenuBarMargin() {
            return menuBarMargin;
        }
    }
}
