/*
 * One row of a file list with a check box. The file path and the checked flag are JavaFX
 * properties, so a bound check-box cell and setChecked both change the state that getChecked
 * reports.
 */
package com.teldedex.desktop.tables;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class FileExplorerIDETable {

    private StringProperty filePath;
    private BooleanProperty checked;

    /**
     * The flag is unboxed into the property, so a null checked value throws.
     */
    public FileExplorerIDETable(String filePath, Boolean checked) {
        this.filePath = new SimpleStringProperty(filePath);
        this.checked = new SimpleBooleanProperty(checked);
    }

    public void setChecked(boolean checked) { this.checked.set(checked); }

    public StringProperty filePathProperty() {
        return filePath;
    }
    public BooleanProperty checkedProperty() {
        return checked;
    }

    public String getFilePath() { return filePath.get(); }
    public boolean getChecked() { return checked.get(); }
}
