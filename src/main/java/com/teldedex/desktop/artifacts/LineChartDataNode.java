/*
 * A 12-by-12 chart point that shows a date and USD label while the mouse is over it. Entering
 * swaps in the label, hides the cursor and raises the node; leaving removes the label and shows a
 * crosshair.
 */
package com.teldedex.desktop.artifacts;

import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

public class LineChartDataNode extends StackPane {

    public LineChartDataNode(String xValue, Number yValue) {
        setPrefSize(12, 12);

        // add a label when hover over this node
        Label dataLabel = createDataLabel(xValue, yValue);

        setOnMouseEntered(mouseEvent -> {
            getChildren().setAll(dataLabel);
            setCursor(Cursor.NONE);
            // Raising the node keeps its label from being covered by neighbouring points.
            toFront();
        });

        setOnMouseExited(mouseEvent -> {
            getChildren().clear();
            setCursor(Cursor.CROSSHAIR);
        });
    }

    private Label createDataLabel(String xValue, Number yValue) {
        // add a label when hover over this node
        Label dataLabel = new Label("Date: " + xValue + "\n" + "USD: " + yValue);

        dataLabel.getStyleClass().addAll("default-color0", "chart-line-symbol", "chart-series-line");

        dataLabel.setStyle("-fx-font-size: 12; -fx-font-weight: bold;");
        // Pinning the minimum size to the preferred size stops the label shrinking to the 12-pixel
        // node and being clipped.
        dataLabel.setMinSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);

        return dataLabel;
    }

}
