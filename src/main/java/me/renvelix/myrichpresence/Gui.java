/*
 * Acts as the FXML controller of the main JavaFX window. initialize registers the controller in
 * Main.gui, loads the saved program from program.mrpcp, applies the default language texts, fills
 * the profile choice box and loads the first profile, then wires the controls to handlers of a
 * Listeners instance bound to this controller. loadRPCProfile copies a profile's values into the
 * form, makes it currentProfile and passes it to Main.createPresence. The two program list views
 * show currentProgram's profile names and second values side by side, and their selections are
 * kept in step. Links followed in the credits view open in the desktop browser instead.
 */
package me.renvelix.myrichpresence;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.ChoiceBoxListCell;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.web.WebView;

public class Gui implements Initializable {

    public AnchorPane pane_general;
    public Label lb_connectionInfo;
    public Label lb_profile;
    public Label lb_details;
    public Label lb_state;
    public Label lb_group;
    public Label lb_curPlayers;
    public Label lb_maxPlayers;
    public Label lb_largeImage;
    public Label lb_largeImageText;
    public Label lb_smallImage;
    public Label lb_smallImageText;
    public Label lb_appId;
    public Label lb_images;
    public Label lb_version;

    public TextArea log;
    public ChoiceBox<String> cb_profile;
    public ChoiceBox<String> cb_largeImage;
    public ChoiceBox<String> cb_smallImage;
    public CheckBox ch_largeImage;
    public CheckBox ch_smallImage;
    public CheckBox ch_timer;
    public TextField tf_details;
    public TextField tf_state;
    public TextField tf_curPlayers;
    public TextField tf_maxPlayers;
    public TextField tf_largeImageText;
    public TextField tf_smallImageText;
    public TextField tf_appId;
    public Button bt_stopPresence;
    public Button bt_updatePresence;
    public Button bt_donateCredits;
    public Button bt_donateSettings;
    public Button bt_howTo;
    public Button bt_defaultAppId;
    public Button bt_addImage;
    public Button bt_rmImage;
    public Button bt_checkUpdates;
    public Button bt_addProfile;
    public Button bt_rmProfile;
    public Button bt_addProgramProfile;
    public Button bt_rmProgramProfile;
    public Button bt_clrProgramProfile;
    public Button bt_startProgram;
    public Button bt_stopProgram;
    public Button bt_programHowTo;

    public ImageView iv_largeImage;
    public ImageView iv_smallImage;
    public WebView wv_credits;
    public WebView wv_donators;

    public ListView<String> lv_profiles;
    public ListView<String> lv_times;

    /**
     * Replaced on each loadRPCProfile call, so it is the profile whose values the form was last
     * filled from.
     */
    public RPCProfile currentProfile;
    /**
     * After initialize this is not null, since a missing or unreadable program file yields an
     * empty RPCProgram.
     */
    public RPCProgram currentProgram;
    public RPCProgram.Manager programManager;

    public ColorAdjust colorAdjust;

    /**
     * Built during field initialization, before initialize runs. setListeners attaches its methods
     * as handlers, and loadRPCProfile also calls two of them directly.
     */
    private Listeners listeners = new Listeners(this);

    /**
     * Names of the saved profiles. The same list backs cb_profile and the choice cells of
     * lv_profiles, so a change to it shows in both.
     */
    ObservableList<String> profiles;

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // Set first, so Main.gui points at this controller before any later step runs.
        Main.gui = this;

        colorAdjust = new ColorAdjust();
        // A brightness of 0.5 lightens whatever node this effect is later applied to. Only the
        // object is made here.
        colorAdjust.setBrightness(.5);

        //read RPCProgram
        File rpcProgFile = new File(Static.DIR, "program.mrpcp");
        // A missing file starts an empty program. So does a file that can't be read or parsed,
        // whose error is only printed and does not stop initialize.
        if(rpcProgFile.exists()) {
            try {
                currentProgram = RPCProgram.loadFromJSON(rpcProgFile);
            } catch (Exception e) {
                e.printStackTrace();
                currentProgram = new RPCProgram();
            }
        } else currentProgram = new RPCProgram();

        //load language
        try {
            // A single try guards the whole chain, so a throw in any step skips the ones after it.
            // For example, an empty profile directory makes loadProfiles throw, and then no
            // listeners are attached and Logger is never bound to the log area.
            Lang.DEFAULT.init(this);
            // Runs before setListeners, so filling the form with the first profile fires none of
            // the change handlers.
            loadProfiles();
            setListeners();
            Logger.init(log);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        //rpc program
        lv_profiles.setItems(currentProgram.profileNames);
        // When edited, a row offers the loaded profile names as choices.
        lv_profiles.setCellFactory(ChoiceBoxListCell.forListView(profiles));
        lv_profiles.setEditable(true);

        lv_times.setItems(currentProgram.seconds);
        // When edited, a time row is limited to these five fixed choices.
        lv_times.setCellFactory(ChoiceBoxListCell.forListView("1s", "2s", "3s", "4s", "5s"));
        lv_times.setEditable(true);

        // Selecting row 0 of an empty list selects nothing. On filled lists both views start on
        // their first row.
        lv_profiles.getSelectionModel().select(0);
        lv_times.getSelectionModel().select(0);

        // Created only after currentProgram is loaded and both list views are set up.
        programManager = new RPCProgram.Manager(this);

        //credits & supporters webview
        String creditsHtml = getClass().getResource("/credits.html").toString();
        System.out.println(creditsHtml);
        wv_donators.getEngine().load("https://creator-site.example/projects/myrichpresence/credits.html");
        wv_credits.getEngine().load(creditsHtml);
        wv_credits.getEngine().locationProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // off the JavaFX thread: the native browser call can block it for good
                new Thread(() -> {
                    Desktop d = Desktop.getDesktop();
                    try {
                        URI address = new URI(newValue);
                        if (!address.toString().contains("file:///")) {
                            // A WebEngine may only be used on the JavaFX thread, so the reload is
                            // queued there from the worker thread.
                            Platform.runLater(new Runnable() {
                                @Override
                                public void run() {
                                    wv_credits.getEngine().load(oldValue);
                                }
                            });
                            d.browse(address);
                        }
                    } catch (IOException | URISyntaxException e) {
                        // A malformed address or a failed browser launch is only printed, and the
                        // view stays on the previous page.
                        e.printStackTrace();
                    }
                }).start();
            }
        });

    }


    /**
     * Fills cb_profile with the names that RPCProfile.getFromDir finds in Static.DIR with
     * extension Static.EXT, then loads the first profile from its save file. An empty result makes
     * get(0) throw IndexOutOfBoundsException, and a read failure passes an IOException up to
     * initialize.
     */
    private void loadProfiles() throws IOException {
        profiles = FXCollections.observableArrayList(RPCProfile.getFromDir(Static.DIR, Static.EXT));
        cb_profile.setItems(profiles);
        // Set before profileChangeListener is attached, so the first profile is loaded only by the
        // explicit call below.
        cb_profile.setValue(cb_profile.getItems().get(0));
        loadRPCProfile(RPCProfile.loadFromJSON(Static.getSaveFile(profiles.get(0))));
    }

    /**
     * Package-private so that code in the package can switch profiles through it. It runs once at
     * startup from loadProfiles.
     */
    void loadRPCProfile(RPCProfile loadProfile) {
        currentProfile = loadProfile;

        tf_appId.textProperty().removeListener(listeners::appIdListener);

        tf_details.setText(loadProfile.details);
        tf_state.setText(loadProfile.state);
        // Numbers are turned into text by concatenation, so 4 becomes "4".
        tf_curPlayers.setText(loadProfile.curPlayers + "");
        tf_maxPlayers.setText(loadProfile.maxPlayers + "");
        ch_timer.setSelected(loadProfile.showTimer);

        // Items are set before the value, so the key is chosen from this profile's image list.
        // Each box gets its own list built from customImages.
        cb_largeImage.setItems(FXCollections.observableArrayList(loadProfile.customImages));
        ch_largeImage.setSelected(loadProfile.largeImage.enabled);
        cb_largeImage.setValue(loadProfile.largeImage.imageKey);
        System.out.println(cb_largeImage.getValue());
        tf_largeImageText.setText(loadProfile.largeImage.imageText);

        cb_smallImage.setItems(FXCollections.observableArrayList(loadProfile.customImages));
        ch_smallImage.setSelected(loadProfile.smallImage.enabled);
        cb_smallImage.setValue(loadProfile.smallImage.imageKey);
        tf_smallImageText.setText(loadProfile.smallImage.imageText);

        tf_appId.setText(loadProfile.appId);

        // A custom profile enables the app ID button and both image buttons and hides the preview
        // images. A profile that is not custom does the reverse.
        bt_defaultAppId.setDisable(!loadProfile.isCustom());
        bt_addImage.setDisable(!loadProfile.isCustom());
        bt_rmImage.setDisable(!loadProfile.isCustom());
        iv_largeImage.setVisible(!loadProfile.isCustom());
        iv_smallImage.setVisible(!loadProfile.isCustom());


        // Called directly because the value listener stays silent when the new key equals the old
        // one, and at the first load it is not attached yet. No observable and no old value exist
        // here, so both are passed as null.
        listeners.largeImageKeyListener(null, null, loadProfile.largeImage.imageKey);
        listeners.smallImageKeyListener(null, null, loadProfile.smallImage.imageKey);

        Main.createPresence(loadProfile);
    }

    /**
     * Must run after the first profile is loaded, because text and value listeners attached
     * earlier would fire while the form is filled.
     */
    private void setListeners() {
        cb_largeImage.valueProperty().addListener(listeners::largeImageKeyListener);
        cb_smallImage.valueProperty().addListener(listeners::smallImageKeyListener);

        ch_largeImage.selectedProperty().addListener(listeners::largeImageListener);
        ch_smallImage.selectedProperty().addListener(listeners::smallImageListener);

        tf_appId.textProperty().addListener(listeners::appIdListener);
        tf_curPlayers.textProperty().addListener(listeners::curPlayerListener);
        tf_maxPlayers.textProperty().addListener(listeners::maxPlayerListener);

        bt_defaultAppId.setOnAction(listeners::useDefaultAppId);
        bt_updatePresence.setOnAction(listeners::updatePresence);
        // Shuts down the Discord library and clears Main.isRunning. The form keeps its values.
        bt_stopPresence.setOnAction(event -> {
            Main.lib.Discord_Shutdown();
            Main.isRunning = false;
        });

        cb_profile.valueProperty().addListener(listeners::profileChangeListener);

        bt_addImage.setOnAction(listeners::addImageListener);
        bt_rmImage.setOnAction(listeners::removeImageListener);

        // Both donate buttons share one handler.
        bt_donateCredits.setOnAction(listeners::bt_donate);
        bt_donateSettings.setOnAction(listeners::bt_donate);

        bt_addProfile.setOnAction(listeners::profileAddListener);
        bt_rmProfile.setOnAction(listeners::profileRemoveListener);

        // Each of the two selection listeners copies its index to the other view, and the equals
        // check ends the echo. For example, picking row 2 in lv_profiles selects row 2 in
        // lv_times, whose listener then finds lv_profiles already at 2 and stops.
        lv_profiles.getSelectionModel().selectedIndexProperty().addListener((observable, oldValue, newValue) -> {
            if(!newValue.equals(lv_times.getSelectionModel().getSelectedIndex()))
                lv_times.getSelectionModel().select(newValue.intValue());
        });
        lv_times.getSelectionModel().selectedIndexProperty().addListener((observable, oldValue, newValue) -> {
            if(!newValue.equals(lv_profiles.getSelectionModel().getSelectedIndex()))
                lv_profiles.getSelectionModel().select(newValue.intValue());
        });

        bt_addProgramProfile.setOnAction(listeners::addProgramProfileListener);
        bt_rmProgramProfile.setOnAction(listeners::rmProgramProfileListener);
        bt_clrProgramProfile.setOnAction(listeners::clrProgramProfileListener);
        bt_startProgram.setOnAction(listeners::startProgramListener);
        bt_stopProgram.setOnAction(listeners::stopProgramListener);
        bt_programHowTo.setOnAction(listeners::programHowToListener);

        bt_checkUpdates.setOnAction(listeners::updateCheckListener);

        // Opens the browser on a new thread so the JavaFX thread stays free. A malformed address
        // or a failed launch is only printed.
        bt_howTo.setOnAction(event -> new Thread(() -> {
            try {
                Desktop.getDesktop().browse(new URL("https://www.youtube.com/watch?v=LcL5GrcNisI").toURI());

            } catch (IOException e) {
                e.printStackTrace();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }).start());
    }
}
