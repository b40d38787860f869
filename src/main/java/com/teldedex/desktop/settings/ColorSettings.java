/*
 * Holds one colour palette for the UI and applies it to JavaFX controls as inline CSS. The palette
 * is a string array indexed by ColorType ordinal, plus a separate icon colour string. The
 * constructor binds a ColorSchemeFile to the given directory and file name and loads the palette
 * from it. loadColorScheme fills the array from a built-in scheme in memory, and saveColorScheme
 * does that and then writes the array to the file. Each setColor method builds a style string from
 * the current palette at call time and passes it to setStyle, which replaces the node's whole
 * inline style. Nodes styled earlier therefore keep their old colours until they are styled again.
 */
package com.teldedex.desktop.settings;

import com.teldedex.desktop.files.ColorSchemeFile;

import java.io.FileNotFoundException;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public class ColorSettings {
  /**
   * Each constant's ordinal is its slot in the color array, so the order here decides which array
   * entry each name reads and writes.
   */
  public enum ColorType {
    PRIMARY,
    SECONDARY,
    POSITIVE,
    NEGATIVE,
    NEUTRAL,
    TEXT_POSITIVE,
    TEXT_NEGATIVE,
    TEXT_NEUTRAL,
    NAVBAR_HIGHLIGHT
  }

  /**
   * Names the built-in palettes that loadColorScheme knows; only their colours reach the file,
   * never the scheme name.
   */
  public enum ColorScheme {
    TELRIVEL,
    RETRO,
    CALM,
    STARC,
    MONO
  }

  /**
   * Nine slots, one per ColorType constant. Adding a constant needs another slot here plus lines
   * in both loaders, or getColor throws ArrayIndexOutOfBoundsException for it. The empty strings
   * remain until a load fills them.
   */
  private final String[] color = {"", "", "", "", "", "", "", "", ""};
  private String iconColor = "";
  private final ColorSchemeFile colorSchemeFile;

  public ColorSettings(String directory, String filename) throws Exception {
    colorSchemeFile = new ColorSchemeFile();
    colorSchemeFile.setup(directory, filename);
    // Any exception from the first read, such as the declared FileNotFoundException, leads to
    // writing the RETRO palette and reading it back. If that second read fails too, the exception
    // leaves the constructor.
    try {
      loadColorSchemeFromFile();
    } catch (Exception e) {
      // Saving overwrites whatever slots the failed read had already filled, and the reload then
      // reads the file just written.
      saveColorScheme(ColorScheme.RETRO);
      loadColorSchemeFromFile();
    }
  }

  /**
   * Copies each stored colour into its ordinal slot and the icon colour into iconColor. The
   * palette changes field by field, so a failure part way leaves the earlier slots updated.
   */
  public void loadColorSchemeFromFile() throws FileNotFoundException {
    color[ColorType.PRIMARY.ordinal()] = colorSchemeFile.getPrimaryColor();
    color[ColorType.SECONDARY.ordinal()] = colorSchemeFile.getSecondaryColor();
    color[ColorType.POSITIVE.ordinal()] = colorSchemeFile.getPositiveColor();
    color[ColorType.NEGATIVE.ordinal()] = colorSchemeFile.getNegativeColor();
    color[ColorType.NEUTRAL.ordinal()] = colorSchemeFile.getNeutralColor();
    color[ColorType.TEXT_POSITIVE.ordinal()] = colorSchemeFile.getTextPositiveColor();
    color[ColorType.TEXT_NEGATIVE.ordinal()] = colorSchemeFile.getTextNegativeColor();
    color[ColorType.TEXT_NEUTRAL.ordinal()] = colorSchemeFile.getTextNeutralColor();
    color[ColorType.NAVBAR_HIGHLIGHT.ordinal()] = colorSchemeFile.getNavBarHighlight();
    iconColor = colorSchemeFile.getIconColor();
  }

  public void saveColorScheme(ColorScheme colorScheme) throws FileNotFoundException {
    // The palette is replaced in memory first, so it stays changed even if writing the file fails.
    loadColorScheme(colorScheme);
    // Only the colour strings and the icon colour are handed over, not the scheme name.
    colorSchemeFile.saveColor(color, iconColor);
  }

  public void setColorLabel(Label l, ColorType c) {
    // With RETRO loaded, TEXT_NEUTRAL gives "-fx-text-fill: black;".
    l.setStyle("-fx-text-fill: " + getColor(c) + ";");
  }

  public void setColorPane(Pane p, ColorType c) {
    p.setStyle("-fx-background-color: " + getColor(c) + ";");
  }

  public void setColorAnchorPane(AnchorPane ap, ColorType c) {
    ap.setStyle("-fx-background-color: " + getColor(c) + ";");
  }

  public void setColorScrollPane(ScrollPane sp, ColorType c) {
    sp.setStyle("-fx-background-color: " + getColor(c) + ";");
  }

  public void setColorTextField(TextField t, ColorType background, ColorType text) {
    // With RETRO loaded, PRIMARY and TEXT_POSITIVE give "-fx-background-color:
    // black;-fx-text-fill: white;".
    t.setStyle(
        "-fx-background-color: "
            + getColor(background)
            + ";"
            + "-fx-text-fill: "
            + getColor(text)
            + ";");
  }

  /**
   * The text colour is used verbatim as a CSS colour value, not looked up in the palette.
   */
  public void setColorTextField(TextField t, ColorType background, String text) {
    t.setStyle("-fx-background-color: " + getColor(background) + ";" + "-fx-text-fill: " + text + ";");
  }

  public void setColorButton(Button b, ColorType c) {
    b.setStyle("-fx-background-color: " + getColor(c) + ";");
  }

  /**
   * One border colour here applies to all four sides, unlike the overload below that takes one
   * colour per side.
   */
  public void setColorButton(Button b, ColorType background, ColorType text, ColorType border) {
    b.setStyle(
        "-fx-background-color: "
            + getColor(background)
            + ";"
            + "-fx-text-fill: "
            + getColor(text)
            + ";"
            + "-fx-border-color: "
            + getColor(border)
            + ";");
  }

  /**
   * The four border colors follow CSS order: top, right, bottom, left. With the TELRIVEL palette,
   * bt=PRIMARY, br=SECONDARY, bd=PRIMARY, bl=SECONDARY gives "-fx-border-color: #333 gold #333
   * gold;".
   */
  public void setColorButton(
      Button b,
      ColorType bg,
      ColorType text,
      ColorType bt,
      ColorType br,
      ColorType bd,
      ColorType bl) {
    b.setStyle(
            "-fx-background-color: "
                    + getColor(bg)
                    + ";-fx-text-fill: "
                    + getColor(text)
                    + ";-fx-border-color: "
                    + getColor(bt)
                    + " "
                    + getColor(br)
                    + " "
                    + getColor(bd)
                    + " "
                    + getColor(bl)
                    + ";");
  }

  public void setColorComboBox(ComboBox cb, ColorType c) {
    cb.setStyle("-fx-background-color: " + getColor(c) + ";");
  }

  public void setColorTreeView(TreeView tv, ColorType background, ColorType text) {
    tv.setStyle(
        "-fx-background-color: "
            + getColor(background)
            + ";"
            + "-fx-text-fill: "
            + getColor(text)
            + ";");
  }

  public void setColorTextArea(TextArea ta, ColorType c) {
    ta.setStyle("-fx-background-color: " + getColor(c) + ";");
  }

  public void setColorHBox(HBox hb, ColorType c) {
    hb.setStyle("-fx-background-color: " + getColor(c) + ";");
  }

  /**
   * The four border ColorTypes follow CSS order: top, right, bottom, left. With RETRO, bg, bt, br
   * and bd set to NEUTRAL and bl set to SECONDARY yield "-fx-background-color:
   * #e6e6e6;-fx-border-color: #e6e6e6 #e6e6e6 #e6e6e6 #50c878;".
   */
  public void setColorHBoxBorder(
      HBox hb, ColorType bg, ColorType bt, ColorType br, ColorType bd, ColorType bl) {
    hb.setStyle(
        "-fx-background-color: "
            + getColor(bg)
            + ";"
            + "-fx-border-color: "
            + getColor(bt)
            + " "
            + getColor(br)
            + " "
            + getColor(bd)
            + " "
            + getColor(bl)
            + ";");
  }

  public void setColorVBox(VBox vb, ColorType c) {
    vb.setStyle("-fx-background-color: " + getColor(c) + ";");
  }

  /**
   * Same string layout as setColorHBoxBorder, applied to a VBox.
   */
  public void setColorVBoxBorder(
      VBox vb, ColorType bg, ColorType bt, ColorType br, ColorType bd, ColorType bl) {
    vb.setStyle(
        "-fx-background-color: "
            + getColor(bg)
            + ";"
            + "-fx-border-color: "
            + getColor(bt)
            + " "
            + getColor(br)
            + " "
            + getColor(bd)
            + " "
            + getColor(bl)
            + ";");
  }

  public void setColorBorderPane(BorderPane bp, ColorType c) {
    bp.setStyle("-fx-background-color: " + getColor(c) + ";");
  }

  public void setColorCheckBox(CheckBox cbx, ColorType c) {
    cbx.setStyle("-fx-background-color: " + getColor(c) + ";");
  }

  /**
   * Returns the icon colour string from the last load, e.g. "gold-333" under RETRO, STARC or
   * TELRIVEL; none of the style strings here use it.
   */
  public String getIconColor() {
    return iconColor;
  }

  private String getColor(ColorType c) {
    // Plain ordinal lookup with no bounds check; it relies on the array having a slot for every
    // ColorType.
    int index = c.ordinal();
    return color[index];
  }

  public void loadColorScheme(ColorScheme colorScheme) {

    // Only memory changes here; callers who want the choice kept must go through saveColorScheme.
    // Every case writes all nine slots and iconColor, so no colour from the previous scheme
    // survives a switch. Nodes already styled need their setColor calls repeated.
    switch (colorScheme) {
      case RETRO -> {
        color[ColorType.PRIMARY.ordinal()] = "black";
        color[ColorType.SECONDARY.ordinal()] = "#50c878";
        color[ColorType.POSITIVE.ordinal()] = "green";
        color[ColorType.NEGATIVE.ordinal()] = "red";
        color[ColorType.NEUTRAL.ordinal()] = "#e6e6e6";
        color[ColorType.TEXT_POSITIVE.ordinal()] = "white";
        color[ColorType.TEXT_NEGATIVE.ordinal()] = "white";
        color[ColorType.TEXT_NEUTRAL.ordinal()] = "black";
        color[ColorType.NAVBAR_HIGHLIGHT.ordinal()] = "#8c8c8c";
        iconColor = "gold-333";
      }
      case CALM -> {
        color[ColorType.PRIMARY.ordinal()] = "#f2f2f2";
        color[ColorType.SECONDARY.ordinal()] = "black";
        color[ColorType.POSITIVE.ordinal()] = "#1da1f2";
        color[ColorType.NEGATIVE.ordinal()] = "#f2f2f2";
        color[ColorType.NEUTRAL.ordinal()] = "#e6e6e6";
        color[ColorType.TEXT_POSITIVE.ordinal()] = "white";
        color[ColorType.TEXT_NEGATIVE.ordinal()] = "white";
        color[ColorType.TEXT_NEUTRAL.ordinal()] = "black";
        color[ColorType.NAVBAR_HIGHLIGHT.ordinal()] = "#d9f7f7";
        iconColor = "blue-white";
      }
      case STARC -> {
        color[ColorType.PRIMARY.ordinal()] = "gold";
        color[ColorType.SECONDARY.ordinal()] = "red";
        color[ColorType.POSITIVE.ordinal()] = "#50c878";
        color[ColorType.NEGATIVE.ordinal()] = "#ff5552";
        color[ColorType.NEUTRAL.ordinal()] = "#e6e6e6";
        color[ColorType.TEXT_POSITIVE.ordinal()] = "white";
        color[ColorType.TEXT_NEGATIVE.ordinal()] = "white";
        color[ColorType.TEXT_NEUTRAL.ordinal()] = "black";
        color[ColorType.NAVBAR_HIGHLIGHT.ordinal()] = "#8c8c8c";
        iconColor = "gold-333";
      }
      case MONO -> {
        color[ColorType.PRIMARY.ordinal()] = "white";
        color[ColorType.SECONDARY.ordinal()] = "black";
        color[ColorType.POSITIVE.ordinal()] = "#50c878";
        color[ColorType.NEGATIVE.ordinal()] = "#ff5552";
        color[ColorType.NEUTRAL.ordinal()] = "#e6e6e6";
        color[ColorType.TEXT_POSITIVE.ordinal()] = "white";
        color[ColorType.TEXT_NEGATIVE.ordinal()] = "white";
        color[ColorType.TEXT_NEUTRAL.ordinal()] = "black";
        color[ColorType.NAVBAR_HIGHLIGHT.ordinal()] = "#b3b3b3";
        iconColor = "black-white";
      }
      // TELRIVEL falls through to default, so any ColorScheme constant without its own case also gets
      // this palette.
      default -> { // TELRIVEL
        color[ColorType.PRIMARY.ordinal()] = "#333";
        color[ColorType.SECONDARY.ordinal()] = "gold";
        color[ColorType.POSITIVE.ordinal()] = "#3179c0";
        color[ColorType.NEGATIVE.ordinal()] = "grey";
        color[ColorType.NEUTRAL.ordinal()] = "#e6e6e6";
        color[ColorType.TEXT_POSITIVE.ordinal()] = "white";
        color[ColorType.TEXT_NEGATIVE.ordinal()] = "white";
        color[ColorType.TEXT_NEUTRAL.ordinal()] = "black";
        color[ColorType.NAVBAR_HIGHLIGHT.ordinal()] = "black";
        iconColor = "gold-333";
      }
    }
  }
}
