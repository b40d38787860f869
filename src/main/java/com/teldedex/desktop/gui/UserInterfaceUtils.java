/*
 * Static JavaFX helpers for loading images and FXML roots, making an undecorated primary window
 * fill the primary screen with drag-to-move, attaching a shared Copy menu to labels, and showing
 * modal dialogs. The static state is the press offset x/y used by the drag handlers and one stored
 * dialog set through setDialog. showAsDialog reuses that dialog, and showTupDialog checks whether
 * it is showing to decide what to blur. Dialogs end up owned by Navigator's primary stage, and
 * showAndWait blocks until closed, after which the blur is removed.
 */
package com.teldedex.desktop.gui;

import com.teldedex.desktop.controller.Navigator;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Arrays;

import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.effect.BoxBlur;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.paint.Color;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserInterfaceUtils {

    private static final Logger logger = LogManager.getLogger(UserInterfaceUtils.class);

    /**
     * Press position inside the scene, written on press and read on drag; x also starts at 0 as
     * the double default.
     */
    private static double x, y = 0;
    public static Color componentBGCDark = Color.web("#1A51A5");
    public static Color componentBGCLight = Color.web("#dfdfdf");
    /**
     * One menu is shared by all labels. Each right-click sets it to the Copy item of the clicked label's group.
     */
    private static final ContextMenu contextMenu = new ContextMenu();

    public static Image getImageFromPath(String path) {
        return new Image(path);
    }

    // A JDWP agent argument means the JVM was started for debugging
    public static boolean isDebug() {
        // The whole argument list becomes one string, so "jdwp" anywhere inside any argument
        // matches.
        return ManagementFactory.getRuntimeMXBean().getInputArguments().toString().contains("jdwp");
    }

    public static void showUndecoratedStage(Stage primaryStage) {
        // Recording the offset inside the scene keeps the grabbed point under the cursor while
        // dragging.
        primaryStage.getScene().setOnMousePressed(evt -> {
            x = evt.getSceneX();
            y = evt.getSceneY();
        });

        primaryStage.getScene().setOnMouseDragged(evt -> {
            // Example: a press at scene (40, 10) and a drag to screen (500, 300) put the window's
            // top-left at (460, 290).
            primaryStage.setX(evt.getScreenX() - x);
            primaryStage.setY(evt.getScreenY() - y);
        });

        primaryStage.setResizable(true);
        primaryStage.getScene().getRoot().setStyle("-fx-font-size: 10pt");

        // Visual bounds leave out areas such as a taskbar, so the window fills the usable screen
        // area.
        Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();
        primaryStage.setX(primaryScreenBounds.getMinX());
        primaryStage.setY(primaryScreenBounds.getMinY());
        primaryStage.setWidth(primaryScreenBounds.getWidth());
        primaryStage.setHeight(primaryScreenBounds.getHeight());
        primaryStage.show();
    }

    public static Node getTNode(String fxmlUrl) {
        Scene scene = null;
        // getResource resolves a path without a leading "/" relative to this class's package.
        FXMLLoader loader = new FXMLLoader(UserInterfaceUtils.class.getResource(fxmlUrl));
        try {
            scene = new Scene(loader.load());
        } catch (IOException e) {
            logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
        }
        return scene.getRoot();
    }

    /**
     * The menu item, clipboard and content object are created once per call and shared by every
     * label passed in that call.
     */
    public static void copyToClipboard(Label...labels) {

        final MenuItem item = new MenuItem("Copy");
        final Clipboard clipboard = Clipboard.getSystemClipboard();
        final ClipboardContent content = new ClipboardContent();
        for (Label lbl : labels) {
            lbl.setOnContextMenuRequested((ContextMenuEvent event) -> {
                // setAll replaces an item put there by another group, so the menu shows only this
                // group's Copy item.
                contextMenu.getItems().setAll(item);
                contextMenu.show(lbl, event.getScreenX(), event.getScreenY());
                // The action is rebound on each right-click, so Copy takes the clicked label's
                // text as it is when Copy is chosen.
                item.setOnAction((ActionEvent evt) -> {
                    content.putString(lbl.getText());
                    clipboard.setContent(content);
                });
            });
        }
        contextMenu.getItems().add(item);
    }

    private static Dialog<ButtonType> dialog;

    public static void showAsDialog(Node node, String title) {
        DialogPane pane = new DialogPane();
        pane.setContent(node);

        // Closing first hides earlier content before the new title and pane are installed.
        getDialog().close();
        getDialog().setTitle(title);
        getDialog().setDialogPane(pane);

        // On first use the window still has the default DECORATED style or no owner; once this
        // block sets UNDECORATED and the owner, later calls skip it.
        if (((Stage) getDialog().getDialogPane().getScene().getWindow()).getStyle() == StageStyle.DECORATED || getDialog().getOwner() == null) {
            getDialog().initStyle(StageStyle.UNDECORATED);
            getDialog().setResizable(false);
            getDialog().initOwner(Navigator.getPrimaryStage());
        }

        ((Stage) getDialog().getDialogPane().getScene().getWindow()).setMaxHeight(700);
        ((Stage) getDialog().getDialogPane().getScene().getWindow()).setMaxWidth(630);
        Stage s = (Stage) getDialog().getOwner();
        getDialog().setOnCloseRequest((event) -> {
            getDialog().close();
        });
        s.getScene().getRoot().setEffect(new BoxBlur());
        if (getDialog().isShowing()) {
            getDialog().close();
        }
        // Blocks until the dialog closes, so the blur is removed only afterwards.
        getDialog().showAndWait();
        s.getScene().getRoot().setEffect(null);
    }

    /**
     * Builds a fresh dialog per call, so it has no owner yet and the setup block runs each time;
     * the primary stage is set always-on-top before showing.
     */
    public static void showTupDialog(Node node, String title) {
        DialogPane pane = new DialogPane();
        pane.setContent(node);

        final Dialog<ButtonType> tupDialog = new Dialog<>();

        tupDialog.close();
        tupDialog.setTitle(title);
        tupDialog.setDialogPane(pane);

        if (((Stage) tupDialog.getDialogPane().getScene().getWindow()).getStyle() == StageStyle.DECORATED || tupDialog.getOwner() == null) {
            tupDialog.initStyle(StageStyle.UNDECORATED);
            tupDialog.setResizable(false);
            tupDialog.initOwner(Navigator.getPrimaryStage());
        }

        ((Stage) tupDialog.getDialogPane().getScene().getWindow()).setMaxHeight(700);
        ((Stage) tupDialog.getDialogPane().getScene().getWindow()).setMaxWidth(630);
        final Stage s = (Stage) tupDialog.getOwner();

        // Blur the send dialog instead of the main window when it is open
        boolean isSendDialogShowing = false;
        final Dialog<ButtonType> sendDialog = getDialog();
        // No dialog may have been registered yet; a null stored dialog counts as not showing.
        if (null != sendDialog) {
            isSendDialogShowing = sendDialog.isShowing();
        }

        if (isSendDialogShowing) {
            sendDialog.getDialogPane().setEffect(new BoxBlur());
        } else {
            s.getScene().getRoot().setEffect(new BoxBlur());
        }

        if (tupDialog.isShowing()) {
            Navigator.getPrimaryStage().setAlwaysOnTop(false);
            tupDialog.close();
        } else {
            Navigator.getPrimaryStage().setAlwaysOnTop(true);
            tupDialog.showAndWait();
        }

        // The blur is removed from the same target chosen before showing.
        if (isSendDialogShowing) {
            sendDialog.getDialogPane().setEffect(null);
        } else {
            s.getScene().getRoot().setEffect(null);
        }
    }

    public static Dialog<ButtonType> getDialog() {
        return dialog;
    }

    public static void setDialog(Dialog<ButtonType> dialog) {
        UserInterfaceUtils.dialog = dialog;
    }

    /**
     * Image treats a path without a scheme as a classpath resource.
     */
    public static void showValidated(boolean isValid, ImageView imageView) {
        if (isValid) {
            imageView.setImage(getImageFromPath("theming/icons/colored/completed.png"));
        } else {
            imageView.setImage(getImageFromPath("theming/icons/colored/error3.png"));
        }

    }

    /**
     * Uses a new ownerless dialog with one Ok button and leaves the stored dialog and any blur
     * untouched.
     */
    public static void showDefaultDialog(String title, String message) {
        Dialog<String> dialog = new Dialog<>();
        dialog.setTitle(title);
        ButtonType type = new ButtonType("Ok", ButtonBar.ButtonData.OK_DONE);
        dialog.setContentText(message);
        dialog.getDialogPane().getButtonTypes().add(type);
        dialog.showAndWait();
    }
}
