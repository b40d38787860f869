/*
 * Controller for the About Us view. The FXML loader injects the anchor pane, box and version
 * label, then calls initialize. It sizes the view to follow the host pane and shows the version
 * constant.
 */
package com.teldedex.desktop.controller;

import com.teldedex.desktop.settings.Settings;
import com.teldedex.desktop.utils.Constants;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public class AboutUsController {

    @FXML
    private AnchorPane anchorPaneAboutUs;
    @FXML
    private VBox vboxAboutUs;
    @FXML
    private Label labelVersion;

    private Pane paneAboutUs;
    private Settings settings;

    public AboutUsController(Pane p, Settings set) {
        paneAboutUs = p;
        settings = set;
    }

    @FXML
    public final void initialize() {
        layoutManager();
        labelVersion.setText("Version: " + Constants.VERSION);
    }

    public final void layoutManager() {
        // These bindings keep the view 55 pixels smaller than the host pane in each direction. For
        // example, an 800-pixel-high host gives 745.
        anchorPaneAboutUs.prefHeightProperty().bind(paneAboutUs.heightProperty().subtract(55));
        anchorPaneAboutUs.prefWidthProperty().bind(paneAboutUs.widthProperty().subtract(55));
        // The inner box's height follows the anchor pane, so it tracks the host less 55.
        vboxAboutUs.prefHeightProperty().bind(anchorPaneAboutUs.heightProperty());
    }

}
