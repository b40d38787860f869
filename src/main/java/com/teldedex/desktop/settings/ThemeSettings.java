/*
 * Keeps the UI theme name in the user Preferences node for this package under the key "THEME" and
 * swaps a scene's stylesheet to match it. getTheme reads the node on every call and defaults to
 * "LIGHT", so the is-checks and applyTheme see the last setTheme value, including one saved in an
 * earlier run. getVisibleScenes gathers scenes from JavaFX's window list for callers that want to
 * restyle every window.
 */
package com.teldedex.desktop.settings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

import javafx.scene.Scene;
import javafx.stage.Window;

public class ThemeSettings implements PreferenceChangeListener {

    @Override
    public void preferenceChange(PreferenceChangeEvent evt) {
    }

    private static String theme;
    static Preferences preferences = Preferences.userNodeForPackage(ThemeSettings.class);

    public static String getTheme() {
        return preferences.get("THEME", "LIGHT");
    }

    public static void setTheme(String theme) {
        preferences.put("THEME", theme);
        ThemeSettings.theme = theme;
    }

    public static boolean isDarkTheme() {
        // The comparison is exact and case sensitive, so "dark" counts as neither dark nor light.
        return "DARK".equals(getTheme());
    }

    public static boolean isLightTheme() {
        return "LIGHT".equals(getTheme());
    }

    /**
     * <p style="color:yellow;">use this to switch your css theme at runtime by calling</p>
     * <pre><code>ThemeSettings.applyTheme(getScene());</code></pre>
     *
     * */
    public static void applyTheme(Scene scene) {
        String darkPath = "theming/css/dark-theme.css";
        String lightPath = "theming/css/light-theme.css";

        // A stored value other than "LIGHT" or "DARK" leaves the scene's stylesheets untouched.
        // Clearing first drops every stylesheet added earlier, not just the other theme's. The
        // paths carry no scheme, so JavaFX resolves them against the classpath.
        if (isLightTheme()) {
            scene.getStylesheets().clear();
            scene.getStylesheets().add(lightPath);
        }

        if (isDarkTheme()) {
            scene.getStylesheets().clear();
            scene.getStylesheets().add(darkPath);
        }

    }

    public static List<Scene> getVisibleScenes() {
        List<Scene> scenes = new ArrayList<>();

        // Window.getWindows lists the windows currently showing; a window without a scene adds a
        // null entry.
        Iterator<Window> itr =  Window.getWindows().iterator();
        itr.forEachRemaining(window -> {
            scenes.add(window.getScene());
        });

        return scenes;

    }

}
