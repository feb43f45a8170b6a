/*
 * Holds the interface texts as public string fields with English defaults and maps them to and
 * from JSON with Gson. DEFAULT is read from the bundled /language.json when the class is first
 * used. init writes the label and button texts into a Gui's controls. saveToJSON writes an
 * instance's fields as JSON of the same shape that getLang reads.
 */
package me.renvelix.myrichpresence;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public class Lang {

    /**
     * Null when reading the resource throws an IOException, which is only printed, or when the
     * resource is empty. Gui.initialize calls init on it.
     */
    public static Lang DEFAULT;

    static {
        try {
            // Prints the stream object, which is null when the resource is missing. The resource
            // is then opened a second time for parsing, and neither stream is closed here.
            System.out.println(Main.class.getResourceAsStream("/language.json"));
            DEFAULT = getLang(Main.class.getResourceAsStream("/language.json"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    //labels
    public String lb_profile = "Profile";
    public String lb_details = "Details";
    public String lb_state = "State";
    public String lb_group = "Group";
    public String lb_curPlayers = "Current Players";
    public String lb_maxPlayers = "Max Players";
    public String lb_largeImage = "Large Image";
    public String lb_largeImageText = "Large Image Text";
    public String lb_smallImage = "Small Image";
    public String lb_smallImageText = "Small Image Text";
    public String lb_appId = "App ID";
    public String lb_images = "Images";
    /**
     * Keeps a %s placeholder that init fills with Static.VERSION. A translation without the
     * placeholder shows no version number, since String.format ignores the extra argument.
     */
    public String lb_version = "Version %s";

    //buttons
    public String bt_stopPresence = "Stop";
    public String bt_updatePresence = "Update Presence";
    public String bt_donateCredits = "Support the creator";
    public String bt_donateSettings = "Support the creator";
    public String bt_howTo = "How to make your own Rich Presence App";
    public String bt_defaultAppId = "Use Default";
    public String bt_addImage = "Add Image";
    public String bt_rmImage = "Remove Image";
    public String bt_checkUpdates = "Check Updates";
    public String bt_addProgramProfile = "Add";
    public String bt_rmProgramProfile = "Remove selected";
    public String bt_clrProgramProfile = "Clear all";
    public String bt_startProgram = "Start";
    public String bt_stopProgram = "Stop";

    //strings
    public String str_notConnected = "Not connected";
    /**
     * Has a %s placeholder for the name, like lb_version.
     */
    public String str_loggedInAs = "Logged in as: %s";
    public String str_default = "Default";
    public String str_addProfile = "Add a Profile";
    public String str_removeProfile = "Remove a Profile";
    public String str_newProfileText = "Please type a name for the new profile";
    public String str_newProfileTitle = "Create a new Profile";
    public String str_newImageText = "Please type a name for the image key";
    public String str_newImageTitle = "Add an image key";
    public String str_removeProfileText = "Please select a profile you want to remove";
    public String str_removeProfileTitle = "Delete a Profile";
    public String str_removeImageText = "Please select an image key you want do remove";
    public String str_removeImageTitle = "Delete an image key";
    public String str_downloading = "Downloading";
    public String str_updateAvailable = "Update available";
    public String str_wantDownloadUpdateQuestion = "A new Update is available. Do you want to download it?";
    public String str_updateFetchError = "An error ocurred while trying to fetch the latest version";
    public String str_newestVersion = "No update was found. You have the newest version!";


    /**
     * Opens the file, parses it through the stream overload and closes it on return or on any
     * exception.
     */
    public static Lang getLang(File file) throws IOException {
        try(InputStream in = new FileInputStream(file)) {
            return getLang(in);
        }
    }

    /**
     * The caller keeps ownership of the stream, which is not closed here. Bytes are decoded as
     * UTF-8. An empty stream makes Gson return null.
     */
    public static Lang getLang(InputStream inputStream) throws IOException {
        // Lang has only its implicit no-argument constructor, which Gson uses. So the field
        // initializers run first, and any key missing from the JSON keeps its English default. For
        // example, a file holding only lb_state still yields "Details" for lb_details.
        Gson gson = new Gson();
        return gson.fromJson(new InputStreamReader(inputStream, StandardCharsets.UTF_8), Lang.class);
    }

    /**
     * Overwrites any existing content. The bytes are UTF-8.
     */
    public void saveToJSON(File file, boolean prettyPrint) throws IOException {
        if(!file.exists()) file.createNewFile();
        try(OutputStream os = new FileOutputStream(file)) {
            // Pretty printing only adds line breaks and indentation, and getLang reads either
            // form.
            GsonBuilder builder = new GsonBuilder();
            if(prettyPrint) builder.setPrettyPrinting();
            // The JSON text is encoded as UTF-8 bytes, which matches the decoding in getLang.
            IOUtils.write(builder.create().toJson(this).getBytes(StandardCharsets.UTF_8), os);
        }
    }

    /**
     * Copies every label and button text into the matching control of the given window. Of the
     * str_ texts, only str_notConnected is used here, as the starting connection status. The
     * controls must already be injected, which is why Gui.initialize calls this.
     */
    public void init(Gui gui) {

        gui.lb_connectionInfo.setText(str_notConnected);

        gui.lb_profile.setText(lb_profile);
        gui.lb_details.setText(lb_details);
        gui.lb_state.setText(lb_state);
        gui.lb_group.setText(lb_group);
        gui.lb_curPlayers.setText(lb_curPlayers);
        gui.lb_maxPlayers.setText(lb_maxPlayers);
        gui.lb_largeImage.setText(lb_largeImage);
        gui.lb_largeImageText.setText(lb_largeImageText);
        gui.lb_smallImage.setText(lb_smallImage);
        gui.lb_smallImageText.setText(lb_smallImageText);
        gui.lb_appId.setText(lb_appId);
        gui.lb_images.setText(lb_images);
        // For example, with lb_version "Version %s" and VERSION 1.2, the label reads "Version
        // 1.2".
        gui.lb_version.setText(String.format(lb_version, Static.VERSION));

        gui.bt_stopPresence.setText(bt_stopPresence);
        gui.bt_updatePresence.setText(bt_updatePresence);
        gui.bt_donateCredits.setText(bt_donateCredits);
        gui.bt_donateSettings.setText(bt_donateSettings);
        gui.bt_howTo.setText(bt_howTo);
        gui.bt_defaultAppId.setText(bt_defaultAppId);
        gui.bt_addImage.setText(bt_addImage);
        gui.bt_rmImage.setText(bt_rmImage);
        gui.bt_checkUpdates.setText(bt_checkUpdates);
        gui.bt_addProgramProfile.setText(bt_addProgramProfile);
        gui.bt_rmProgramProfile.setText(bt_rmProgramProfile);
        gui.bt_clrProgramProfile.setText(bt_clrProgramProfile);
        gui.bt_startProgram.setText(bt_startProgram);
        gui.bt_stopProgram.setText(bt_stopProgram);
    }
}
