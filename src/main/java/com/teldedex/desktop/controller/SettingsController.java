/*
 * Builds the settings screen, with a tree menu in the left quarter and a stack of panes in the
 * right three quarters. Picking a tree item makes at most one pane visible. It loads the About and
 * Feedback sub-views from FXML into their panes and binds all sizes to the primary stage width
 * minus the navigation bar. The light and dark radio buttons drive the shared ThemeSettings, and
 * the color scheme buttons save the choice and reopen settings through the Navigator. initialize
 * must finish before setColor, selectAbout or selectContact, since they use objects it creates.
 */
package com.teldedex.desktop.controller;

import com.teldedex.desktop.artifacts.SolidityCommand;
import com.teldedex.desktop.files.DirectoryIndex;
import com.teldedex.desktop.files.SOLCFile;
import com.teldedex.desktop.settings.ColorSettings;
import com.teldedex.desktop.settings.Settings;
import com.teldedex.desktop.settings.ThemeSettings;

import java.io.FileNotFoundException;
import java.io.IOException;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SplitPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class SettingsController {

    private Stage primaryStage;
    private VBox navigationBar;
    private IDE ide;
    private Settings settings;

    @FXML private AnchorPane anchorPaneSettings;
    @FXML private AnchorPane anchorPaneSettingsMenu;
    @FXML private AnchorPane anchorPaneSettingsMain;
    @FXML private StackPane stackPaneSettings;
    @FXML private SplitPane splitPaneSettings;
    @FXML private TreeView treeViewSettings;
    @FXML private VBox vboxAmbiance;
    @FXML private Pane paneGeth;
    @FXML private Pane paneSolc;
    @FXML private Pane paneAbout;
    @FXML private Pane paneContact;

    /**
     * Kept as fields so selectAbout and selectContact can select them and the selection listener
     * can compare against them.
     */
    TreeItem<String> about;
    TreeItem<String> contact;
    Navigator navigator;
    SolcInstaller solcInstaller;
    ContactUsController contactUsController;
    AboutUsController aboutUsController;

    private String os = System.getProperty("os.name").toLowerCase();
    String appDirectory;

    @FXML RadioButton rbLight;
    @FXML RadioButton rbDark;
    /**
     * Putting both buttons in one group makes selecting one deselect the other.
     */
    ToggleGroup rbGroup = new ToggleGroup();

    private String light;

    public SettingsController(Stage primaryStage, Navigator navigator, VBox navigationBar, Settings settings, IDE ide) {
        this.primaryStage = primaryStage;
        this.navigationBar = navigationBar;
        this.settings = settings;
        this.ide = ide;
        this.navigator = navigator;
    }

    public void initialize() throws IOException {

        layoutManager();
        setTreeViewSettings();
        openAboutUs();
        openContactUs();

        // All panes start hidden, and nothing shows until a tree item is selected.
        vboxAmbiance.setVisible(false);
        paneGeth.setVisible(false);
        paneSolc.setVisible(false);
        paneAbout.setVisible(false);
        paneContact.setVisible(false);

        rbLight.setToggleGroup(rbGroup);
        rbDark.setToggleGroup(rbGroup);
        // The selection mirrors the theme stored in ThemeSettings, so the screen opens with the
        // active theme checked.
        rbLight.setSelected(ThemeSettings.isLightTheme());
        rbDark.setSelected(ThemeSettings.isDarkTheme());

    }

    public void setColor() {
        settings.colorSettings.setColorPane(anchorPaneSettings, ColorSettings.ColorType.PRIMARY);
        settings.colorSettings.setColorPane(vboxAmbiance, ColorSettings.ColorType.PRIMARY);
        settings.colorSettings.setColorPane(paneGeth, ColorSettings.ColorType.PRIMARY);
        settings.colorSettings.setColorPane(paneSolc, ColorSettings.ColorType.PRIMARY);
        settings.colorSettings.setColorPane(paneAbout, ColorSettings.ColorType.PRIMARY);
        settings.colorSettings.setColorPane(paneContact, ColorSettings.ColorType.PRIMARY);
        settings.colorSettings.setColorTreeView(treeViewSettings, ColorSettings.ColorType.PRIMARY, ColorSettings.ColorType.SECONDARY);

        // Needs initialize to have run, because contactUsController is created there by
        // openContactUs.
        contactUsController.setColor();
    }

    @FXML
    void selectThemeDark(ActionEvent event) {
        ThemeSettings.setTheme("DARK");
        // Reapplies the new theme to every scene ThemeSettings reports as visible, so open windows
        // change at once, then calls the navigator's dark-theme setup.
        for(Scene sc : ThemeSettings.getVisibleScenes()) {
            ThemeSettings.applyTheme(sc);
        }
        navigator.initThemeDark();
    }

    @FXML
    void selectThemeLight(ActionEvent event) {
        // Same steps as selectThemeDark, with the light theme.
        ThemeSettings.setTheme("LIGHT");
        for(Scene sc : ThemeSettings.getVisibleScenes()) {
            ThemeSettings.applyTheme(sc);
        }
        navigator.initThemeLight();
    }


    public void layoutManager() {
        // The settings area takes the stage width minus the navigation bar: with a 1280 stage and
        // an 80 bar it is 1200, split 300 to the menu and 900 to the main area by the .25 and .75
        // factors below.
        anchorPaneSettings.prefWidthProperty().bind(Bindings.subtract(primaryStage.widthProperty(), navigationBar.widthProperty()));
        splitPaneSettings.prefHeightProperty().bind(anchorPaneSettings.heightProperty());
        splitPaneSettings.prefWidthProperty().bind(anchorPaneSettings.widthProperty());
        anchorPaneSettingsMenu.prefHeightProperty().bind(splitPaneSettings.heightProperty());
        anchorPaneSettingsMenu.prefWidthProperty().bind(splitPaneSettings.widthProperty().multiply(.25));
        treeViewSettings.prefHeightProperty().bind(anchorPaneSettingsMenu.heightProperty());
        // The menu tree fills its anchor pane, and the main anchor pane takes the split pane's
        // full height.
        treeViewSettings.prefWidthProperty().bind(anchorPaneSettingsMenu.widthProperty());         anchorPaneSettingsMain.prefHeightProperty().bind(splitPaneSettings.heightProperty());
        anchorPaneSettingsMain.prefWidthProperty().bind(splitPaneSettings.widthProperty().multiply(.75));
        stackPaneSettings.prefHeightProperty().bind(anchorPaneSettingsMain.heightProperty());
        stackPaneSettings.prefWidthProperty().bind(anchorPaneSettingsMain.widthProperty());
        // Only the ambiance and geth panes are bound to the stack pane's size; the other panes are
        // not sized here.
        vboxAmbiance.prefHeightProperty().bind(stackPaneSettings.heightProperty());
        vboxAmbiance.prefWidthProperty().bind(stackPaneSettings.widthProperty());
        paneGeth.prefHeightProperty().bind(stackPaneSettings.heightProperty());
        paneGeth.prefWidthProperty().bind(stackPaneSettings.widthProperty());
    }

    private void setTreeViewSettings() {

        TreeItem<String> root = new TreeItem<String>("Settings");
        TreeItem<String> appearance = new TreeItem<String>("Appearance");
        TreeItem<String> ambiance = new TreeItem<String>("Ambiance");
        appearance.getChildren().addAll(ambiance);
        about = new TreeItem<String>("About");
        contact = new TreeItem<String>("Feedback");
        root.getChildren().addAll(appearance, about, contact);
        treeViewSettings.setRoot(root);
        // Hiding the root leaves Appearance, About and Feedback as top-level entries, with
        // Ambiance nested under Appearance.
        treeViewSettings.setShowRoot(false);

        treeViewSettings.getSelectionModel().selectedItemProperty()
                .addListener(new ChangeListener() {

                    @Override
                    public void changed(ObservableValue observable, Object oldValue, Object newValue) {
                        TreeItem<String> selectedItem = (TreeItem<String>) newValue;
                        // Items are matched against the exact TreeItem objects created above, not
                        // against their labels.
                        if(selectedItem.equals(ambiance)) {
                            vboxAmbiance.setVisible(true);
                            paneGeth.setVisible(false);
                            paneSolc.setVisible(false);
                            paneAbout.setVisible(false);
                            paneContact.setVisible(false);
                        } else if (selectedItem.equals(about))  {
                            vboxAmbiance.setVisible(false);
                            paneGeth.setVisible(false);
                            paneSolc.setVisible(false);
                            paneAbout.setVisible(true);
                            paneContact.setVisible(false);
                        } else if (selectedItem.equals(contact))  {
                            vboxAmbiance.setVisible(false);
                            paneGeth.setVisible(false);
                            paneSolc.setVisible(false);
                            paneAbout.setVisible(false);
                            paneContact.setVisible(true);
                        } else {
                            vboxAmbiance.setVisible(false);
                            paneGeth.setVisible(false);
                            paneSolc.setVisible(false);
                            paneAbout.setVisible(false);
                            paneContact.setVisible(false);
                        }
                    }
                });
    }

    public void selectAbout() {
        // Selecting through the selection model fires the listener above, which shows the About
        // pane.
        treeViewSettings.getSelectionModel().select(about);
    }

    public void selectContact() {
        // Same mechanism as selectAbout, showing the Feedback pane.
        treeViewSettings.getSelectionModel().select(contact);
    }

    private void openSolcInstaller() throws IOException {
        // Setup of the Solidity file
        SOLCFile solcFile = new SOLCFile();
        // The Solidity settings file is set up in the application directory before the installer
        // controller receives it.
        solcFile.setup(DirectoryIndex.getAppDir(), "solc.json");

        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/SolcInstaller.fxml"));
        // The installer is given paneSolc, the IDE and a new SolidityCommand, and its loaded root
        // is added to paneSolc.
        solcInstaller = new SolcInstaller(solcFile, this.ide, new SolidityCommand(), settings, paneSolc);
        loader.setController(solcInstaller);

        Pane pane = loader.load();
        paneSolc.getChildren().add(pane);
    }

    private void openAboutUs() throws IOException {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/AboutUs.fxml"));
        // As with the other sub-views, the controller gets its host pane and the settings and is
        // set on the loader before load, and the loaded root becomes the host pane's child.
        aboutUsController = new AboutUsController(paneAbout, settings);
        loader.setController(aboutUsController);
        Pane pane = loader.load();
        paneAbout.getChildren().add(pane);
    }

    private void openContactUs() throws IOException {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/ContactUs.fxml"));
        contactUsController = new ContactUsController(paneContact, settings);
        loader.setController(contactUsController);
        Pane pane = loader.load();
        paneContact.getChildren().add(pane);
    }

    @FXML
    public void btnColorTelrivel() throws FileNotFoundException {
        // Saves the chosen scheme, then reopens settings through the navigator; if saving throws
        // FileNotFoundException, the reopen is skipped.
        settings.colorSettings.saveColorScheme(ColorSettings.ColorScheme.TELRIVEL);
        navigator.openSettings();
    }

    @FXML
    public void btnColorRetro() throws FileNotFoundException {
        settings.colorSettings.saveColorScheme(ColorSettings.ColorScheme.RETRO);
        navigator.openSettings();
    }

    @FXML
    public void btnColorCalm() throws FileNotFoundException {
        settings.colorSettings.saveColorScheme(ColorSettings.ColorScheme.CALM);
        navigator.openSettings();
    }

    @FXML
    public void btnColorStarc() throws FileNotFoundException {
        settings.colorSettings.saveColorScheme(ColorSettings.ColorScheme.STARC);
        navigator.openSettings();
    }

    @FXML
    public void btnColorMono() throws FileNotFoundException {
        settings.colorSettings.saveColorScheme(ColorSettings.ColorScheme.MONO);
        navigator.openSettings();
    }
}
