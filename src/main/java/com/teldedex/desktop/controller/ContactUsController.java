/*
 * Controls the settings' feedback pane: the constructor receives the host pane and the settings,
 * the FXML loader injects the anchor pane and calls initialize, and setColor later paints it.
 */
package com.teldedex.desktop.controller;

import com.teldedex.desktop.settings.ColorSettings;
import com.teldedex.desktop.settings.Settings;

import javafx.fxml.FXML;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;

/**
 * The Feedback page of the settings.
 */
public class ContactUsController {

    @FXML
    private AnchorPane anchorPaneContactUs;

    private Pane paneContactUs;
    private Settings settings;

    public ContactUsController(Pane p, Settings set) {
        paneContactUs = p;
        settings = set;
    }

    @FXML
    public final void initialize() {
        // Binding keeps the page 55 pixels smaller than the host in each direction, tracking every
        // resize.
        anchorPaneContactUs.prefHeightProperty().bind(paneContactUs.heightProperty().subtract(55));
        anchorPaneContactUs.prefWidthProperty().bind(paneContactUs.widthProperty().subtract(55));
    }

    public void setColor() {
        settings.colorSettings.setColorPane(anchorPaneContactUs, ColorSettings.ColorType.PRIMARY);
    }
}
