/*
 * Holds one presence profile and saves it as JSON through Gson, one file per profile name. A new
 * profile starts from fixed defaults: the default app id and the built-in image keys. getFromDir
 * lists the profile names in a directory and writes a default profile when it finds none.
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
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class RPCProfile implements Serializable {

    public static final String DEFAULT_APP_ID = "000000000000000000";
    public static final String[] DEFAULT_IMAGE_KEYS = { "superhot", "pubg", "fortnite", "overwatch", "chip", "csgo", "magnet", "smile", "myrpc", "computer", "xbox", "playstation", "nintendo" };

    public String appId;
    public boolean keepOpen;
    /**
     * For a profile on the default app id, this list matches DEFAULT_IMAGE_KEYS. appIdListener
     * compares the two to detect that state.
     */
    public List<String> customImages = new ArrayList<String>();
    public String details;
    public String state;
    public int curPlayers;
    public int maxPlayers;
    public boolean showTimer = true;
    public RPCImageInfo largeImage = new RPCImageInfo();
    public RPCImageInfo smallImage = new RPCImageInfo();

    public RPCProfile(){
        appId = DEFAULT_APP_ID;
        details = "made by exampledev";
        state = "https://homepage.example";
        customImages.addAll(Arrays.asList(DEFAULT_IMAGE_KEYS));
        largeImage.enabled = true;
        largeImage.imageKey = "myrpc";
        largeImage.imageText = "MyRichPresence";
        smallImage.enabled = true;
        smallImage.imageKey = "chip";
        smallImage.imageText = "v2.0.2";
    }

    /**
     * Gson builds the object through the no-argument constructor, so fields missing from the file
     * keep their constructor defaults.
     */
    public static RPCProfile loadFromJSON(File file) throws IOException {
        try(InputStream in = new FileInputStream(file)){
            Gson gson = new Gson();
            return gson.fromJson(new InputStreamReader(in), RPCProfile.class);
        }
    }

    public boolean isCustom(){
        return !appId.equals(DEFAULT_APP_ID);
    }

    public void saveToJSON(File file, boolean prettyPrint) throws IOException {
        // FileOutputStream truncates the file, so each save replaces its whole content.
        if(!file.exists())file.createNewFile();
        try(OutputStream os = new FileOutputStream(file)){
            GsonBuilder builder = new GsonBuilder();
            if(prettyPrint){
                builder.setPrettyPrinting();
            }
            IOUtils.write(builder.create().toJson(this).getBytes(), os);
        }
    }

    /**
     * Returns the names of files ending in "." plus the extension, with that suffix removed. For
     * example, "work.mrpcp" with extension "mrpcp" gives "work". A file named only ".mrpcp" is
     * skipped because it would give an empty name.
     */
    public static List<String> getFromDir(File dir, String extension) throws IOException {
        List<String> files = new ArrayList<>();
        if(!dir.exists())dir.mkdirs();
        for(String s : dir.list()){
            if(s.endsWith("." + extension) && !s.equals("." + extension)){
                files.add(s.substring(0, s.length()-extension.length()-1));
            }
        }
        // If no profile files are found, a default profile is written under Lang's default name
        // and that single name is returned, so callers always get at least one profile.
        if(files.size() == 0){
            new RPCProfile().saveToJSON(Static.getSaveFile(Lang.DEFAULT.str_default), true);
            files.add(Lang.DEFAULT.str_default);
        }
        return files;
    }

}
