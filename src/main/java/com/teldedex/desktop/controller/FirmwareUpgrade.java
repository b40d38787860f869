/*
 * JavaFX controller for a hardware device firmware update. It first shows release notes, then on
 * accept starts a worker thread that can ask the running wallet app to enter update mode,
 * reconnects, and polls the device's update state, advancing screens and sending the genealogy and
 * application images as each state appears. The worker and the JavaFX thread share devicePageId,
 * uiPageId and the isPolling, isCancelled and isUpdateError flags, and the worker changes the UI
 * only through Platform.runLater. The constructor must fill releaseNoteMap before initialize reads
 * it.
 */
package com.teldedex.desktop.controller;

import com.google.gson.JsonObject;
import com.selvino.wallet.Wallet;
import com.selvino.wallet.WalletException;
import com.telrivel.vault.core.DeviceHID;
import com.telrivel.vault.tachi.TachiDFU;
import com.telrivel.vault.tachi.TachiDFUConst;
import com.telrivel.vault.tachi.TachiWLT;
import com.teldedex.desktop.files.walletfile.WalletFile_v20211101;
import com.teldedex.desktop.gui.UserInterfaceUtils;
import com.teldedex.desktop.settings.Settings;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextArea;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Button handlers and the show methods run on the JavaFX thread, while the update itself runs on
 * the separate thread started in update().
 */
public class FirmwareUpgrade extends Thread implements Initializable{
	private static final org.apache.logging.log4j.Logger logger = org.apache.logging.log4j.LogManager
			.getLogger(FirmwareUpgrade.class);
	/**
	 * Pause between device state polls: 500 ms, so about two state reads per second.
	 */
	final public static int UPDATE_POLL_MS = 500;
	



	private final String USER_PATH = System.getProperty("user.dir");
	private final String os = System.getProperty("os.name").toLowerCase();

	@FXML
    private Button buttonCommon;
	
	@FXML
	private ImageView imageViewStatus;

	@FXML
	private Label labelMessage;

	@FXML
	private Label labelStatus;
	
	@FXML
	private Label labelContent;

	@FXML
	private Button buttonUpdate;
	@FXML
	private Button buttonContinue;
    @FXML
    private VBox vboxLoginControls;

    @FXML
    private VBox vboxLoader;

    @FXML
    private ProgressIndicator progressIndLogin;

    @FXML
    private Label labelLoader;

    @FXML
    private Hyperlink hyperlinkWalletFileDeletion;
    @FXML
    private HBox hboxSteppers;

    @FXML
    private Label createPinLabel;

    @FXML
    private Label createSeedLabel;
    
    @FXML
	private ProgressIndicator progressIndicator;
    
    @FXML
    private AnchorPane anchorPaneHardware;
    
	@FXML
	private AnchorPane releaseNotes;
	@FXML
	private Label labelVersion;
	@FXML
	private Label labelReleaseNoteName;
	@FXML
	private Label labelReleaseNoteDescription;
	@FXML
	private ListView<String> listViewReleaseNote;
	@FXML
	private Button buttonReleaseNotesConfirm;
	@FXML
    private VBox vboxReleaseNoteDetails;
	@FXML
	private TextArea txtAreaReleaseInfo;

	/**
	 * Used to return to the hardware wallet search after Back or Continue, but only when
	 * isWalletSelectionEnabled is true.
	 */
	private final WalletSelection walletSelection;
	boolean isWalletSelectionEnabled;
	/**
	 * Both wrappers are built on the same device: tachiWLT asks the running app to enter update
	 * mode, and tachiDFU speaks to the device once it is in update mode.
	 */
	private final TachiWLT tachiWLT;
	private TachiDFU tachiDFU;
	private final DeviceHID device;

	Wallet wallet;
	WalletFile_v20211101 walletFile;

	/**
	 * Set by Back; the poll loop checks it before each iteration and stops early.
	 */
	private boolean isCancelled;
	/**
	 * True while the worker polls; onCommonAction waits in 100 ms steps until the worker's finally
	 * block clears it.
	 */
	private boolean isPolling;
	/**
	 * Set when the device reports SLEEP, which ends the poll loop and leads to the error screen.
	 */
	private boolean isUpdateError;
	private final Stage primaryStage;
	private final Settings settings;
	/**
	 * Last state read from the device; it stays null if the worker fails before the first read.
	 */
	TachiDFUConst.STATE devicePageId;
	/**
	 * State the UI last acted on. The loop acts only when it differs from devicePageId, so each
	 * state's action runs once. Example: if TUP is read twice, the first read shows the confirm
	 * screen and sets uiPageId to TUP, and the second read does nothing.
	 */
	TachiDFUConst.STATE uiPageId;

	/**
	 * When true, the worker first asks the app to switch to update mode and waits for the device
	 * to reappear.
	 */
	private boolean isAppPresent;
	/**
	 * Keyed by the title shown in the list; each value holds the "name" and "description" shown
	 * for it.
	 */
	HashMap<String, JsonObject> releaseNoteMap;

	public FirmwareUpgrade(WalletSelection walletSelection, boolean isWalletSelectionEnabled, Stage primaryStage,
			Settings settings, DeviceHID device, boolean isAppPresent) {

		this.walletSelection = walletSelection;
		this.primaryStage = primaryStage;
		this.settings = settings;
		this.isAppPresent = isAppPresent;
		this.device = device;
		this.tachiWLT = new TachiWLT(device);
		this.tachiDFU = new TachiDFU(device);
		this.isWalletSelectionEnabled = isWalletSelectionEnabled;
		this.isCancelled = false;
		this.isPolling = false;
		this.releaseNoteMap = new HashMap<>();
		setReleaseNotes();
	}

	/**
	 * Adds two entries. List order in initialize follows HashMap key order, not the order entries
	 * are added here.
	 */
	private void setReleaseNotes() {
		JsonObject releaseNoteJson = new JsonObject();
		String name = "Key Cache Algorithm";
		String description = "Speed: Faster key generation during wallet loading \n\n" +
						"Security: Keys are only loaded during transactions. This reduces amount of time keys are in existence and subsequently reduces the available attack vectors. \n\n" +
						"Size: Increased total key count. In a single wallet, 300 BTC and ETH address can be generated." +
						"\n\n";
		releaseNoteJson.addProperty("name", name);
		releaseNoteJson.addProperty("description", description);
		releaseNoteMap.put("Feature: Key Cache", releaseNoteJson);

		releaseNoteJson = new JsonObject();
		name = "Bug Fixes";
		description = "Removed intermittent failure during repeated imports";
		releaseNoteJson.addProperty("name", name);
		releaseNoteJson.addProperty("description", description);
		releaseNoteMap.put("Bug Fixes", releaseNoteJson);
	}

	/**
	 * Requires the FXML fields to be injected. The click handler and the first selection both look
	 * up the selected title in releaseNoteMap to fill the two labels.
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		hyperlinkWalletFileDeletion.setVisible(false);
		vboxLoginControls.toFront();
		vboxLoader.setVisible(false);
		buttonCommon.toFront();
		buttonCommon.setVisible(true);
		buttonContinue.setVisible(false);
		buttonUpdate.setVisible(false);
		showReleaseNotes();

		// Closing the window ends the whole JVM, including a worker that is still running.
		primaryStage.setOnCloseRequest(event -> System.exit(0));
		// -1 makes the indicator indeterminate.
		progressIndicator.setProgress(-1.0);


		for(String name : this.releaseNoteMap.keySet()) {
			listViewReleaseNote.getItems().add(name);
		}

		listViewReleaseNote.setOnMouseClicked(event -> {
			JsonObject rn = releaseNoteMap.get(listViewReleaseNote.getSelectionModel().getSelectedItem());
			labelReleaseNoteName.setText(rn.get("name").getAsString());
			labelReleaseNoteDescription.setText(rn.get("description").getAsString());
		});

		// releaseNoteMap always holds two entries, so selectFirst picks a title and the lookup
		// below finds it.
		listViewReleaseNote.getSelectionModel().selectFirst();
		JsonObject rn = releaseNoteMap.get(listViewReleaseNote.getSelectionModel().getSelectedItem());
		labelReleaseNoteName.setText(rn.get("name").getAsString());
		labelReleaseNoteDescription.setText(rn.get("description").getAsString());
	}

	private void showReleaseNotes() {
		releaseNotes.setVisible(true);
		anchorPaneHardware.setVisible(false);
		imageViewStatus.setVisible(false);
		labelContent.setVisible(true);
		labelStatus.setText("");
		hboxSteppers.setVisible(false);
		createPinLabel.setVisible(false);
		createSeedLabel.setVisible(false);
		buttonCommon.setVisible(true);
		// onCommonAction dispatches on this text, so "Accept" here starts the update.
		buttonCommon.setText("Accept");
		buttonCommon.setDisable(false);

		// Shows the same version string the worker later sends to the device.
		labelVersion.setText(TachiDFUConst.LATEST_FW_VER);
	}
	
	/**
	 * Screen for the GENEALOGY_RECV state.
	 */
	private void showDFUInitializing() {
		releaseNotes.setVisible(false);
		anchorPaneHardware.setVisible(true);
		progressIndicator.setVisible(true);
		labelContent.setVisible(false);
		labelMessage.setText("Initializing update...");
		labelStatus.setText("");
		buttonCommon.setVisible(false);
		buttonCommon.setText("");
	}

	/**
	 * Screen for the TUP state, where the user confirms on the device.
	 */
	private void showDFUConfirm() {
		releaseNotes.setVisible(false);
		anchorPaneHardware.setVisible(true);
		hboxSteppers.setVisible(false);
		createPinLabel.setVisible(false);
		createSeedLabel.setVisible(false);
		progressIndicator.setVisible(true);
		labelContent.setVisible(false);
		labelMessage.setText("Confirm update on the display.");
		labelStatus.setText("");
		buttonCommon.setVisible(false);
		buttonCommon.setText("");
	}
	
	/**
	 * Screen for the APP_RECV state, while the application image is sent.
	 */
	private void showDFUInProgress() {
		releaseNotes.setVisible(false);
		anchorPaneHardware.setVisible(true);
		progressIndicator.setVisible(true);
		labelContent.setVisible(false);
		labelMessage.setText("Firmware update in progress...");
		labelStatus.setText("Do not disconnect device during this time.");
		buttonCommon.setVisible(false);
		buttonCommon.setText("");
	}
	
	private void showDFUComplete() {
		releaseNotes.setVisible(false);
		anchorPaneHardware.setVisible(true);
		imageViewStatus.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/colored/check.png"));
		imageViewStatus.setVisible(true);
		labelContent.setVisible(false);
		labelMessage.setText("Firmware update complete.");
		labelStatus.setText("Reconnect your device and click continue.");
		buttonCommon.setVisible(true);
		// "Continue" routes onCommonAction back to the wallet search.
		buttonCommon.setText("Continue");
		buttonCommon.setDisable(false);
		progressIndicator.setVisible(false);
		
	}
	
	private void showDFUError() {
		releaseNotes.setVisible(false);
		anchorPaneHardware.setVisible(true);
		imageViewStatus.setImage(UserInterfaceUtils.getImageFromPath("theming/icons/colored/close.png"));
		imageViewStatus.setVisible(true);
		labelContent.setVisible(false);
		labelMessage.setText("Firmware update failed.");
		labelStatus.setText("Reconnect device and try again.");
		buttonCommon.setVisible(true);
		// "Back" makes onCommonAction set isCancelled and return to the wallet search.
		buttonCommon.setText("Back");
		progressIndicator.setVisible(false);	
	}

	public TachiDFUConst.STATE getUiPageId() {
		return uiPageId;
	}

	@FXML
    public void openWalletFileDeletion(){

	}

    @FXML
    private void showHelp(ActionEvent event) {

    }

	/**
	 * The branch is chosen by the button's current text, which the show methods set, so renaming a
	 * label changes which branch runs.
	 */
	@FXML
	private void onCommonAction(ActionEvent event) throws IOException, InterruptedException, WalletException {
		Button btn = (Button) event.getSource();

		if ("Back".equalsIgnoreCase(btn.getText())) {
			isCancelled = true;
			while (isPolling) {
				TimeUnit.MILLISECONDS.sleep(100);
			}
			
			if(isWalletSelectionEnabled) {
				walletSelection.openHardwareWalletSearch();
			}
		} else if ("Accept".equalsIgnoreCase(btn.getText())) {
			// Disabling the button stops a second click from starting another worker.
			btn.setDisable(true);
			update();
		} else if ("Continue".equalsIgnoreCase(btn.getText())) {
			while (isPolling) {
				TimeUnit.MILLISECONDS.sleep(100);
			}
			
			if(isWalletSelectionEnabled) {
			walletSelection.openHardwareWalletSearch();
			}
		}
	}

	@FXML
	private void onConfirmUpdate() {
		this.buttonReleaseNotesConfirm.setDisable(true);
		this.update();
	}

	/**
	 * Starts the worker that drives the whole update; results reach the UI only through
	 * Platform.runLater.
	 */
	private void update() {
		new Thread(() -> {
			
			long ts = System.nanoTime();

			if (isAppPresent) {
				try {
					// Errors are only logged, so the flow still waits for a disconnect and
					// rediscovery.
					tachiWLT.reqDFU();
				} catch (WalletException | InterruptedException e) {
					logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
				}
				
				
				try {
					device.waitForDisconnect(3000);
				} catch (InterruptedException e) {
					logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
				}
				
				// Rediscovers once a second with no upper limit until the device is back.
				while(!device.isDeviceAvailable()) {
					try {
						TimeUnit.SECONDS.sleep(1);
						device.discover();
					} catch (InterruptedException e) {
						logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
					}
				}
			}
			// Reconnects on both paths, so tachiDFU talks to a fresh connection.
			if(device.isConnected()) {
				device.disconnect();
			}
			device.connect();
			
			// Clearing devicePageId makes the final block show the error screen if anything fails
			// before the first state read. Starting uiPageId at INIT means a device reporting INIT
			// triggers no action.
			this.devicePageId = null;
			this.uiPageId = TachiDFUConst.STATE.INIT;
			isPolling = true;
			try {
				try {
				// Waits 5000 ms before first contact. sendTSP is called before each getState, with
				// 1000 here and 5000 inside the loop.
				TimeUnit.MILLISECONDS.sleep(5000);
				tachiDFU.sendTSP(1000);
				this.devicePageId = tachiDFU.getState();
				// Poll the device state and advance the UI until the update completes, is cancelled or fails
				while (this.devicePageId.ordinal() != TachiDFUConst.STATE.APP_COMPLETE.ordinal() && !isCancelled && !isUpdateError) {

					// Only GENEALOGY_RECV, TUP, APP_RECV and SLEEP trigger actions; any other
					// state is simply polled again.
					if(this.uiPageId.ordinal() != this.devicePageId.ordinal()) {
						if (this.devicePageId.ordinal() == TachiDFUConst.STATE.GENEALOGY_RECV.ordinal()) {
							Platform.runLater(new Runnable() {
								@Override
								public void run() {
									showDFUInitializing();
								}
							});
							// If the device refuses the genealogy, the loop ends without
							// APP_COMPLETE, which produces the error screen.
							if(!tachiDFU.sendGenealogy("prod", TachiDFUConst.LATEST_FW_VER)) {
								break;
							}
							this.uiPageId = TachiDFUConst.STATE.GENEALOGY_RECV;
						} else if(this.devicePageId.ordinal() == TachiDFUConst.STATE.TUP.ordinal()) {
							Platform.runLater(new Runnable() {
								@Override
								public void run() {
									showDFUConfirm();
								}
							});
							this.uiPageId = TachiDFUConst.STATE.TUP;
						} else if(this.devicePageId.ordinal() == TachiDFUConst.STATE.APP_RECV.ordinal()) {
							Platform.runLater(new Runnable() {
								@Override
								public void run() {
									showDFUInProgress();
								}
							});
							this.uiPageId = TachiDFUConst.STATE.APP_RECV;
							// Sent only once, because uiPageId is set to APP_RECV before this
							// call.
							tachiDFU.sendApplication("prod", TachiDFUConst.LATEST_FW_VER);
						}
						else if(this.devicePageId.ordinal() == TachiDFUConst.STATE.SLEEP.ordinal()) {
							// SLEEP counts as failure: the loop condition fails next, and
							// devicePageId is not APP_COMPLETE, so the error screen follows.
							this.isUpdateError = true;
							this.uiPageId = TachiDFUConst.STATE.SLEEP;
						}
					}
					// The state read here becomes the next loop check and the next comparison with
					// uiPageId.
					TimeUnit.MILLISECONDS.sleep(UPDATE_POLL_MS);
					tachiDFU.sendTSP(5000);
					this.devicePageId = tachiDFU.getState();	
				}
				} finally {
				// This is reached whether or not the loop exits with an exception.
				tachiDFU.destroy();
				}
				
			} catch (InterruptedException | IOException e) {
				// Only logged; the finally block below still picks the final screen.
				logger.error(e.getMessage() + ": " + Arrays.toString(e.getStackTrace()));
			} finally {
				// Picks the result screen. Null means the first read never happened, and
				// APP_COMPLETE means success. Any other value (cancel, SLEEP, a refused genealogy
				// or an exception mid-loop) shows the error screen.
				if(this.devicePageId == null) {
					Platform.runLater(new Runnable() {
					    @Override
					    public void run() {
					    	showDFUError();
					    }
					});
				} else if(this.devicePageId.ordinal() == TachiDFUConst.STATE.APP_COMPLETE.ordinal()){
					Platform.runLater(new Runnable() {
					    @Override
					    public void run() {
					    	showDFUComplete();
					    }
					});
					this.uiPageId = TachiDFUConst.STATE.APP_COMPLETE;
				} else {
					Platform.runLater(new Runnable() {
					    @Override
					    public void run() {
					    	showDFUError();
					    }
					});
				}
				// Cleared last, after the result screen is queued, so handlers waiting on it run
				// only after the worker has finished with the device.
				isPolling = false;
			}




		}).start();
	}

}
