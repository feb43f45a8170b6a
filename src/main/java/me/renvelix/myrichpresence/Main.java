/*
 * Starts the application, drives the Discord RPC library, and publishes profiles as rich presence.
 * main first runs any newer version that UpdateChecker reports and exits with that version's
 * status; otherwise it launches JavaFX. start loads the FXML layout and starts a thread that polls
 * the library's callbacks. createPresence maps an RPCProfile onto a DiscordRichPresence and
 * restarts the library when the app id changes. stop shuts the library down and saves the current
 * program.
 */
package me.renvelix.myrichpresence;

import club.minnced.discord.rpc.DiscordEventHandlers;
import club.minnced.discord.rpc.DiscordRPC;
import club.minnced.discord.rpc.DiscordRichPresence;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Scanner;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public class Main extends Application {

    public static DiscordEventHandlers handlers = new DiscordEventHandlers();
    public static DiscordRPC lib = DiscordRPC.INSTANCE;

    public static Gui gui;

    /**
     * isRunning and previousAppId decide together whether createPresence must start the library
     * again; only createPresence changes them.
     */
    public static boolean isRunning = false;
    public static String previousAppId;

    public static void main(String[] args) {
        String updatedVersion;
        if ((updatedVersion = UpdateChecker.getNewestVersion()) != null) {
            try {
                Process p = Runtime.getRuntime().exec("java -jar " + updatedVersion);
                Scanner s = new Scanner(p.getInputStream());
                while (s.hasNext()){
                    System.out.println(s.next());
                }
                System.exit(p.waitFor());
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }
        }
        launch(args);
    }

    @Override
    public void start(Stage primaryStage) throws Exception{
        System.out.println(getClass().getResource("/gui.fxml"));

        Parent root = FXMLLoader.load(getClass().getResource("/gui.fxml"));
        Scene scene = new Scene(root, 500, 700);

        handlers.ready = (discordUser) -> {
            System.out.println("ready");
        };
        // Runs the library's callbacks every 500 ms until the thread is interrupted. An interrupt
        // during the sleep shuts the library down and ends the loop.
        Thread callbackThread = new Thread(() -> {
            while(!Thread.currentThread().isInterrupted()){
                lib.Discord_RunCallbacks();
                try{
                    Thread.sleep(500);
                }catch (InterruptedException e){
                    lib.Discord_Shutdown();
                    break;
                }
            }
        }, "RPC-Callback-Handler");
        callbackThread.start();

        primaryStage.setTitle("My Rich Presence");
        primaryStage.setResizable(false);
        primaryStage.getIcons().add(new Image(getClass().getResourceAsStream("/icon.png")));
        primaryStage.setScene(scene);
        primaryStage.show();
    }

    public static void createPresence(RPCProfile profile){
        DiscordRichPresence presence = new DiscordRichPresence();

        if(profile.showTimer){
            // Converts milliseconds to whole seconds since the epoch. For example,
            // 1,600,000,000,123 ms gives 1,600,000,000.
            presence.startTimestamp = new Date().getTime() / 1000;
        }
        presence.details = profile.details;
        presence.state = profile.state;

        if(profile.largeImage.enabled) {
            presence.largeImageKey = profile.largeImage.imageKey;
            presence.largeImageText = profile.largeImage.imageText;
        }
        if(profile.smallImage.enabled) {
            presence.smallImageKey = profile.smallImage.imageKey;
            presence.smallImageText = profile.smallImage.imageText;
        }

        // Party size is sent only when both counts are zero or greater.
        if(profile.curPlayers > -1 && profile.maxPlayers > -1){
            presence.partySize = profile.curPlayers;
            presence.partyMax = profile.maxPlayers;
        }

        Logger.LOG("updating presence");
        Logger.LOG(profile.appId);
        Logger.LOG("presence largeKey: " + presence.largeImageKey);
        Logger.LOG("profile largeKey: " + profile.largeImage.imageKey);
        // A new app id, or the first call, shuts the library down and starts it with that id.
        // Otherwise only the presence is updated.
        if(!profile.appId.equals(previousAppId) || !isRunning){
            previousAppId = profile.appId;
            lib.Discord_Shutdown();
            lib.Discord_Initialize(profile.appId, handlers, true, "");
        }
        isRunning = true;
        lib.Discord_UpdatePresence(presence);

    }

    @Override
    public void stop(){
        lib.Discord_Shutdown();
        try {
            gui.currentProgram.saveToJSON(new File(Static.DIR, "program.mrpcp"), true);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // System.exit ends the whole process, including the callback thread, which the shown code
        // never interrupts.
        System.exit(0);
    }

}
