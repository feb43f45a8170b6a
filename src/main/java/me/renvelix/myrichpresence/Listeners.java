/*
 * Handles the GUI's events by reading and writing the shared Gui's controls, its currentProfile
 * and its currentProgram. Values move from the controls into currentProfile through storeData, are
 * saved to the selected profile's file, and are sent to Discord through Main.createPresence.
 * Change listeners keep the numeric fields digits-only, grey out the image controls when an image
 * is turned off, and swap the image-key choices between the built-in keys and a profile's own list
 * when the app id changes. Profile switching saves the outgoing profile before loading the
 * incoming one, so storeData must run while currentProfile still holds the old profile.
 */
package me.renvelix.myrichpresence;

import java.awt.Desktop;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Scanner;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.TextInputDialog;
import javafx.scene.image.Image;

public class Listeners {

    /**
     * Every listener works on this one Gui and its current profile and program; the class keeps no
     * state of its own.
     */
    private Gui gui;

    public Listeners(Gui gui){
        this.gui = gui;
    }

    /**
     * Overwrites every field of currentProfile with the controls' current values. The two parseInt
     * calls need digits-only text, which curPlayerListener and maxPlayerListener keep to at most
     * nine digits, so the values fit in an int.
     */
    void storeData(){
        gui.currentProfile.appId = gui.tf_appId.getText();
        gui.currentProfile.details = gui.tf_details.getText();
        gui.currentProfile.state = gui.tf_state.getText();
        gui.currentProfile.showTimer = gui.ch_timer.isSelected();
        gui.currentProfile.curPlayers = Integer.parseInt(gui.tf_curPlayers.getText());
        gui.currentProfile.maxPlayers = Integer.parseInt(gui.tf_maxPlayers.getText());
        gui.currentProfile.largeImage.enabled = gui.ch_largeImage.isSelected();
        gui.currentProfile.largeImage.imageKey = gui.cb_largeImage.getValue();
        gui.currentProfile.largeImage.imageText = gui.tf_largeImageText.getText();
        gui.currentProfile.smallImage.enabled = gui.ch_smallImage.isSelected();
        gui.currentProfile.smallImage.imageKey = gui.cb_smallImage.getValue();
        gui.currentProfile.smallImage.imageText = gui.tf_smallImageText.getText();
    }

    /**
     * Only sets the text field; currentProfile.appId stays unchanged until storeData or
     * appIdListener runs.
     */
    public void useDefaultAppId(ActionEvent event){
        Logger.LOG("Listener", event.toString());
        gui.tf_appId.setText(RPCProfile.DEFAULT_APP_ID);
    }

    /**
     * storeData runs first, so the JSON saved under the selected profile name and the presence
     * that is sent both match the controls. A failed save is only printed, and the presence is
     * still updated.
     */
    public void updatePresence(ActionEvent event){
        Logger.LOG("Listener", event.toString());
        storeData();
        try {
            gui.currentProfile.saveToJSON(Static.getSaveFile(gui.cb_profile.getValue()), true);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Main.createPresence(gui.currentProfile);
    }

    /**
     * Turning the large image on enables its key and text controls and removes the dimming effect;
     * turning it off disables them and dims the preview with the shared colorAdjust.
     */
    void largeImageListener(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue){
        gui.cb_largeImage.setDisable(!newValue);
        gui.lb_largeImageText.setDisable(!newValue);
        gui.tf_largeImageText.setDisable(!newValue);
        if(!newValue)gui.iv_largeImage.setEffect(gui.colorAdjust);
        else gui.iv_largeImage.setEffect(null);
    }

    /**
     * Does the same as largeImageListener for the small-image controls.
     */
    void smallImageListener(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue){
        gui.cb_smallImage.setDisable(!newValue);
        gui.lb_smallImageText.setDisable(!newValue);
        gui.tf_smallImageText.setDisable(!newValue);
        if(!newValue)gui.iv_smallImage.setEffect(gui.colorAdjust);
        else gui.iv_smallImage.setEffect(null);
    }

    /**
     * Previews a bundled image only for profiles on the default app id. It looks for the classpath
     * resource /images/<key> with .png, then .jpg, then .jpeg, and uses the first one found. For
     * the key "chip" it tries /images/chip.png first. If no file is found, the previous preview
     * stays.
     */
    void largeImageKeyListener(ObservableValue<? extends String> observable, String oldValue, String newValue){
        if(!gui.currentProfile.isCustom()){
            String imagePath = "/images/" + newValue + ".";
            InputStream in = getClass().getResourceAsStream(imagePath + "png");
            in = in == null ? getClass().getResourceAsStream(imagePath + "jpg") : in;
            in = in == null ? getClass().getResourceAsStream(imagePath + "jpeg") : in;
            if(in != null) gui.iv_largeImage.setImage(new Image(in));
        }
    }

    /**
     * Does the same as largeImageKeyListener for the small preview.
     */
    void smallImageKeyListener(ObservableValue<? extends String> observable, String oldValue, String newValue){
        if(!gui.currentProfile.isCustom()){
            String imagePath = "/images/" + newValue + ".";
            InputStream in = getClass().getResourceAsStream(imagePath + "png");
            in = in == null ? getClass().getResourceAsStream(imagePath + "jpg") : in;
            in = in == null ? getClass().getResourceAsStream(imagePath + "jpeg") : in;
            if(in != null) gui.iv_smallImage.setImage(new Image(in));
        }
    }

    /**
     * Keeps the text a plain number of at most nine digits. Each setText fires this listener
     * again, so the rules apply in turns. "a1b2" becomes "12". Empty text becomes "0". "007" drops
     * one leading zero per pass, becoming "07" and then "7". A ten-digit entry is cut to its first
     * nine digits. A lone "0" is left as it is.
     */
    public void curPlayerListener(ObservableValue<? extends String> observable, String oldValue, String newValue){
        if(!newValue.matches("\\d+")){
            gui.tf_curPlayers.setText(newValue.replaceAll("[^\\d]", ""));
            if(newValue.isEmpty()){
                gui.tf_curPlayers.setText("0");
            }
        }else if(newValue.matches("0\\d+")){
            gui.tf_curPlayers.setText(newValue.replaceFirst("0", ""));
        }else if(newValue.length() > 9){
            gui.tf_curPlayers.setText(newValue.substring(0, 9));
        }
    }

    /**
     * Applies the same normalization as curPlayerListener to the max-player field.
     */
    public void maxPlayerListener(ObservableValue<? extends String> observable, String oldValue, String newValue){
        if(!newValue.matches("\\d+")){
            gui.tf_maxPlayers.setText(newValue.replaceAll("[^\\d]", ""));
            if(newValue.isEmpty()){
                gui.tf_maxPlayers.setText("0");
            }
        }else if(newValue.matches("0\\d+")){
            gui.tf_maxPlayers.setText(newValue.replaceFirst("0", ""));
        }else if(newValue.length() > 9){
            gui.tf_maxPlayers.setText(newValue.substring(0, 9));
        }
    }

    /**
     * Only an 18-character id leads to a switch. Each branch runs only when the image list is not
     * already in its target state, so repeated events with the same id change nothing.
     */
    void appIdListener(ObservableValue<? extends String> observable, String oldValue, String newValue){
        // A rejected character restores the old text, which fires this listener again with a
        // digits-only value. If the old text was also non-numeric, restoring it would flip back
        // and forth between two values, so that case is left alone.
        if(!newValue.matches("\\d*") && oldValue.matches("\\d*")){
            gui.tf_appId.setText(oldValue);
            return;
        }
        // a complete id switches between the built-in image keys and the profile's own ones
        if(newValue.length() == 18){
            if(!newValue.equals(RPCProfile.DEFAULT_APP_ID)) {
                // If the list still equals DEFAULT_IMAGE_KEYS, the profile is still in its
                // built-in state. It gets a fresh empty list for the user to fill, and the
                // previews are hidden because custom keys have no bundled image.
                if(Arrays.equals(gui.currentProfile.customImages.toArray(), RPCProfile.DEFAULT_IMAGE_KEYS)) {
                    Logger.LOG("now using custom app id: " + newValue);
                    gui.currentProfile.appId = newValue;
                    gui.currentProfile.customImages = new ArrayList<>();
                    gui.bt_addImage.setDisable(false);
                    gui.bt_rmImage.setDisable(false);
                    // observableArrayList copies the list. From then on, additions must go to the
                    // profile list and to each combo box separately, as addImageListener does.
                    gui.cb_largeImage.setItems(FXCollections.observableArrayList(gui.currentProfile.customImages));
                    gui.cb_smallImage.setItems(FXCollections.observableArrayList(gui.currentProfile.customImages));
                    gui.bt_defaultAppId.setDisable(false);
                    gui.iv_largeImage.setVisible(false);
                    gui.iv_smallImage.setVisible(false);
                }
            }else{
                if(!Arrays.equals(gui.currentProfile.customImages.toArray(), RPCProfile.DEFAULT_IMAGE_KEYS)){
                    Logger.LOG("now using default app id: " + newValue);
                    gui.currentProfile.appId = newValue;
                    // Arrays.asList gives a fixed-size list, and observableList wraps it rather
                    // than copying it. The add and remove buttons are disabled in this state.
                    gui.currentProfile.customImages = Arrays.asList(RPCProfile.DEFAULT_IMAGE_KEYS);
                    gui.bt_addImage.setDisable(true);
                    gui.bt_rmImage.setDisable(true);
                    gui.cb_largeImage.setItems(FXCollections.observableList(gui.currentProfile.customImages));
                    gui.cb_smallImage.setItems(FXCollections.observableList(gui.currentProfile.customImages));
                    gui.bt_defaultAppId.setDisable(true);
                    gui.iv_largeImage.setVisible(true);
                    gui.iv_smallImage.setVisible(true);
                }
            }
        }
    }

    /**
     * When the selection changes, the controls still show the outgoing profile. So storeData and
     * the save to oldValue's file must come before newValue's file is loaded into currentProfile
     * and the controls. An IOException stops the sequence partway through and is only printed.
     */
    void profileChangeListener(ObservableValue<? extends String> observable, String oldValue, String newValue){
        try {
            storeData();
            gui.currentProfile.saveToJSON(Static.getSaveFile(oldValue), true);
            gui.currentProfile = RPCProfile.loadFromJSON(Static.getSaveFile(newValue));
            gui.loadRPCProfile(gui.currentProfile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A name is added only when the dialog is confirmed with a non-empty name that is not already
     * listed. The file is written with RPCProfile defaults before the name is selected, because
     * the selection change loads that file.
     */
    void profileAddListener(ActionEvent event){
        Logger.LOG("Listener", event.toString());
        TextInputDialog tin = new TextInputDialog();
        tin.setContentText(Lang.DEFAULT.str_newProfileText);
        tin.setHeaderText(Lang.DEFAULT.str_newProfileTitle);
        Optional<String> pName = tin.showAndWait();
        if(pName.isPresent()
                && !pName.get().isEmpty()
                && !gui.cb_profile.getItems().contains(pName.get())){
            gui.cb_profile.getItems().add(pName.get());
            try {
                new RPCProfile().saveToJSON(Static.getSaveFile(pName.get()), true);
                gui.cb_profile.setValue(pName.get());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The dialog preselects the first profile and lists them all. Nothing is removed unless more
     * than one profile exists, so at least one always remains.
     */
    void profileRemoveListener(ActionEvent event){
        Logger.LOG("Listener", event.toString());
        List<String> list = gui.cb_profile.getItems();
        ChoiceDialog<String> cd = new ChoiceDialog<>(list.get(0), list.toArray(new String[0]));
        cd.setContentText(Lang.DEFAULT.str_removeProfileText);
        cd.setTitle(Lang.DEFAULT.str_removeProfileTitle);
        Optional<String> pName = cd.showAndWait();
        if(pName.isPresent() && list.size() > 1){
            try {
                gui.cb_profile.getItems().remove(pName.get());
                gui.cb_profile.setValue(gui.cb_profile.getItems().get(0));
                // deleted after the switch, which saves the old profile's fields to its file
                Static.getSaveFile(pName.get()).delete();
                // Loads the first profile directly. This covers the case where it was already
                // selected, because then setValue fires no change.
                gui.currentProfile = RPCProfile.loadFromJSON(Static.getSaveFile(gui.cb_profile.getItems().get(0)));
                gui.loadRPCProfile(gui.currentProfile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * An empty, cancelled or already-listed name is ignored; only the large box's items are
     * checked for duplicates. The key is added to the profile list and to each combo box
     * separately, because the boxes hold their own copies.
     */
    void addImageListener(ActionEvent event){
        Logger.LOG("Listener", event.toString());
        Logger.LOG("Listener", event.toString());
        TextInputDialog tin = new TextInputDialog();
        tin.setContentText(Lang.DEFAULT.str_newImageText);
        tin.setHeaderText(Lang.DEFAULT.str_newImageTitle);
        Optional<String> iName = tin.showAndWait();
        if(iName.isPresent()
                && !iName.get().isEmpty()
                && !gui.cb_largeImage.getItems().contains(iName.get())){
            gui.currentProfile.customImages.add(iName.get());
            System.out.println(gui.currentProfile.customImages.size());
            System.out.println(gui.cb_largeImage.getItems().size());
            gui.cb_largeImage.getItems().add(iName.get());
            gui.cb_smallImage.getItems().add(iName.get());
        }
    }

    /**
     * An empty list is skipped because the dialog needs a first entry to preselect. The chosen key
     * is removed from the profile list and from both boxes.
     */
    void removeImageListener(ActionEvent event){
        Logger.LOG("Listener", event.toString());
        if(gui.currentProfile.customImages.size() >= 1){
            ChoiceDialog<String> cd = new ChoiceDialog<>(gui.currentProfile.customImages.get(0), gui.currentProfile.customImages.toArray(new String[0]));
            cd.setContentText(Lang.DEFAULT.str_removeImageText);
            cd.setTitle(Lang.DEFAULT.str_removeImageTitle);
            Optional<String> iName = cd.showAndWait();
            if(iName.isPresent()){
                gui.currentProfile.customImages.remove(iName.get());
                gui.cb_largeImage.getItems().remove(iName.get());
                gui.cb_smallImage.getItems().remove(iName.get());
            }
        }
    }

    void bt_donate(ActionEvent event){
        Logger.LOG("Listener", event.toString());
        // off the JavaFX thread: the native browser call can block it for good
        new Thread(() -> {
            try {
                Desktop.getDesktop().browse(new URL("https://donate.example/5eur").toURI());
            } catch (IOException | URISyntaxException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Opens the tutorial video in the system browser; any failure is only printed.
     */
    void bt_howTo(ActionEvent event){
        Logger.LOG("Listener", event.toString());
        try {
            Desktop.getDesktop().browse(new URL("https://www.youtube.com/watch?v=LcL5GrcNisI").toURI());
        } catch (IOException | URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * profileNames and seconds are parallel lists, so every change must add or remove at the same
     * index in both. A new entry uses the first known profile with "5s". Adding the first entry
     * selects the list view's first row.
     */
    void addProgramProfileListener(ActionEvent event){
        Logger.LOG("Listener", event.toString());
        gui.currentProgram.profileNames.add(gui.profiles.get(0));
        gui.currentProgram.seconds.add("5s");
        if(gui.currentProgram.seconds.size() == 1){
            gui.lv_profiles.getSelectionModel().select(0);
        }
    }

    void rmProgramProfileListener(ActionEvent event){
        Logger.LOG("Listener", event.toString());
        // A negative index means no row is selected, so nothing is removed.
        int selected = gui.lv_profiles.getSelectionModel().selectedIndexProperty().get();
        if(selected < 0) return;
        gui.currentProgram.seconds.remove(selected);
        gui.currentProgram.profileNames.remove(selected);
    }

    /**
     * Clears both parallel lists together so they keep the same length.
     */
    void clrProgramProfileListener(ActionEvent event){
        Logger.LOG("Listener", event.toString());
        gui.currentProgram.seconds.clear();
        gui.currentProgram.profileNames.clear();
    }

    void startProgramListener(ActionEvent event){
        Logger.LOG("Listener", event.toString());
        gui.programManager.start();
    }

    void stopProgramListener(ActionEvent event){
        Logger.LOG("Listener", event.toString());
        gui.programManager.stop();
    }

    void programHowToListener(ActionEvent event){
        Logger.LOG("Listener", event.toString());
        // off the JavaFX thread: the native browser call can block it for good
        new Thread(() -> {
            try {
                Desktop.getDesktop().browse(new URL("https://files.example/ApplicationFrameHost_2018-08-07_22-43-35.png").toURI());
            } catch (IOException | URISyntaxException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * If UpdateChecker reports a newer version, that value is run as "java -jar" on a separate
     * thread. Otherwise an information alert says this is the newest version.
     */
    void updateCheckListener(ActionEvent event){
        Logger.LOG("Listener", event.toString());
        String updatedVersion;
        if ((updatedVersion = UpdateChecker.getNewestVersion()) != null) {
            // off the JavaFX thread, which would otherwise hang until the new version closes
            new Thread(() -> {
                try {
                    Process p = Runtime.getRuntime().exec("java -jar " + updatedVersion);
                    Scanner s = new Scanner(p.getInputStream());
                    while (s.hasNext()){
                        // Scanner.next splits on whitespace, so the child's output is echoed one
                        // word per line.
                        System.out.println(s.next());
                    }
                    // Exits with the child's exit status once the child has ended.
                    System.exit(p.waitFor());
                } catch (IOException | InterruptedException e) {
                    e.printStackTrace();
                }
            }).start();
        }else{
            Alert alert = new Alert(Alert.AlertType.INFORMATION, Lang.DEFAULT.str_newestVersion, ButtonType.OK);
            alert.show();
        }
    }

}
