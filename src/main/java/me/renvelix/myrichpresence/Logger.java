/*
 * Collects log lines in a static queue until init supplies a TextArea, then writes them to it one
 * per line, appending each later line to the existing text.
 */
package me.renvelix.myrichpresence;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.TextArea;

public class Logger {

    private static List<String> queue = new ArrayList<>();
    private static TextArea log = null;

    public static void LOG(String text){
        if(log != null){
            log.setText(log.getText() + "\n" + text);
        }else {
            queue.add(text);
        }
    }

    public static void LOG(String tag, String text){
        LOG(String.format("[%s] %s", tag, text));
    }

    /**
     * Writes the queued lines first, in order, so earlier messages appear above later ones.
     */
    public static void init(TextArea log){
        Logger.log = log;
        if(queue.size() > 0){
            log.setText(String.join("\n", queue));
            queue.clear();
        }
    }

}
