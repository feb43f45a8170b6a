/*
 * Checks the update site at Static.URL for a version file and, if the user agrees, fetches the jar
 * with the same name next to the program. Both requests are plain HTTP reads.
 */
package me.renvelix.myrichpresence;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class UpdateChecker {

    /**
     * Asks the update site for its newest version. When it differs from this one and the user
     * wants it, the jar is downloaded into the working directory and its file name returned;
     * otherwise null. Swing dialogs, since Main.main calls this before JavaFX starts.
     */
    public static String getNewestVersion() {
        try {
            String newest = IOUtils.toString(new URL(Static.URL + "version"), StandardCharsets.UTF_8).trim();
            // Only exact string equality counts as current, so any other text, older or newer,
            // leads to the offer. The trim drops a trailing newline in the served file.
            if (newest.equals(Static.VERSION)) return null;
            int answer = JOptionPane.showConfirmDialog(null, Lang.DEFAULT.str_wantDownloadUpdateQuestion,
                    Lang.DEFAULT.str_updateAvailable, JOptionPane.YES_NO_OPTION);
            if (answer != JOptionPane.YES_OPTION) return null;
            String jar = newest + ".jar";
            Logger.LOG(Lang.DEFAULT.str_downloading, Static.URL + jar);
            // A failure in either request ends in the catch, which shows the error and returns
            // null. A bad URL also lands there, because MalformedURLException is an IOException.
            FileUtils.copyURLToFile(new URL(Static.URL + jar), new File(jar));
            return jar;
        } catch (IOException e) {
            JOptionPane.showMessageDialog(null, Lang.DEFAULT.str_updateFetchError + "\n" + e);
            return null;
        }
    }

}
