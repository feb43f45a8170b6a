/*
 * Drives one live Gui, built by Main.start, through tests that run in a fixed order and depend on
 * what earlier ones leave behind. That state includes the saved profiles in Static.DIR, the
 * "Playing chess" details, the removed Second profile and the custom app id reset to the default.
 * start clears the save directory, registers a recording browser and listens on discord-ipc-0,
 * answering through serve on a daemon thread. It also tees stdout and boots JavaFX. fx runs work
 * on the FX thread and waits for it, and await polls a condition. message drains the queue that
 * serve fills, and answer fills in a modal dialog.
 */
package me.renvelix.myrichpresence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.output.TeeOutputStream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The window as Main starts it, against a Discord socket that this test listens on and a
 * recording system browser (run inside dbus-run-session, see README).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GuiTest {

    /**
     * Every payload the fake client reads, in arrival order, plus "closed" each time a connection
     * ends. Tests clear it before an action so that message sees only what that action sends.
     */
    static final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    /**
     * Collects everything printed after start, so a test can check for the ready log line.
     */
    static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    static Stage stage;
    static Gui gui;

    @BeforeAll
    static void start() throws Exception {
        // Removes all saved profiles and programs, so the first test sees the fresh-start path
        // that creates Default.
        FileUtils.deleteDirectory(Static.DIR);
        // Builds an XDG application directory in which recorder.desktop handles http and https. A
        // link the app hands to the system browser then runs browser.sh, which appends its URL to
        // browsed.txt.
        File xdg = new File("xdg/applications");
        xdg.mkdirs();
        File browser = new File("xdg/browser.sh");
        Files.writeString(browser.toPath(), "#!/bin/sh\necho \"$1\" >> " + new File("browsed.txt").getAbsolutePath() + "\n");
        browser.setExecutable(true);
        Files.writeString(new File(xdg, "recorder.desktop").toPath(),
                "[Desktop Entry]\nType=Application\nName=Recorder\nExec=" + browser.getAbsolutePath() + " %u\n");
        Files.writeString(Path.of("xdg/mimeapps.list"),
                "[Default Applications]\nx-scheme-handler/http=recorder.desktop\nx-scheme-handler/https=recorder.desktop\n");
        // Deleted so that linksOpenInTheSystemBrowser can wait for the file to reappear.
        Files.deleteIfExists(Path.of("browsed.txt"));

        // This is the first path the DiscordRPC stub tries. XDG_RUNTIME_DIR must be set, or
        // Path.of throws on the null. A leftover socket file would make bind fail, hence the
        // delete.
        Path socket = Path.of(System.getenv("XDG_RUNTIME_DIR"), "discord-ipc-0");
        Files.deleteIfExists(socket);
        ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(socket));
        // Daemon, because serve never returns and must not keep the JVM alive after the tests.
        Thread discord = new Thread(() -> serve(server));
        discord.setDaemon(true);
        discord.start();

        // Output still reaches the console and is also copied into out. The autoflush flag makes
        // each println visible at once.
        System.setOut(new PrintStream(new TeeOutputStream(System.out, out), true));
        // Starts the toolkit without an Application subclass. It can be called only once per JVM.
        // Main.start must then run on the FX thread because it builds a Stage.
        Platform.startup(() -> {});
        fx(() -> {
            stage = new Stage();
            new Main().start(stage);
            return null;
        });
        // Captured once. Later calls to new Main().start replace Main.gui but not this field, so
        // the ordered tests keep working on the first window.
        gui = Main.gui;
    }

    /** A Discord client: answers each handshake with READY and queues what it receives. */
    static void serve(ServerSocketChannel server) {
        // The outer loop accepts the next connection after each one ends, since stopping and
        // restarting the presence reconnects.
        while (true) {
            try (SocketChannel client = server.accept()) {
                DataInputStream in = new DataInputStream(Channels.newInputStream(client));
                while (true) {
                    // The header is two little-endian int32 values, while DataInputStream reads
                    // big-endian. For example, opcode 1 arrives as bytes 01 00 00 00, readInt
                    // gives 0x01000000 and reverseBytes turns it back into 1.
                    int opcode = Integer.reverseBytes(in.readInt());
                    byte[] payload = new byte[Integer.reverseBytes(in.readInt())];
                    in.readFully(payload);
                    received.add(new String(payload, StandardCharsets.UTF_8));
                    // Opcode 0 is the handshake. The reply is a frame (opcode 1) holding a READY
                    // event for user 7, tester, which the stub's Discord_RunCallbacks hands to the
                    // ready handler.
                    if (opcode == 0) {
                        byte[] ready = "{\"cmd\":\"DISPATCH\",\"evt\":\"READY\",\"data\":{\"user\":{\"id\":\"7\",\"username\":\"tester\"}}}".getBytes(StandardCharsets.UTF_8);
                        client.write(ByteBuffer.allocate(8 + ready.length).order(ByteOrder.LITTLE_ENDIAN).putInt(1).putInt(ready.length).put(ready).flip());
                    }
                }
            } catch (IOException e) {
                // When the app closes the socket, readInt hits end of stream and throws
                // EOFException. The queued "closed" lets a test wait for the disconnect.
                received.add("closed");
            }
        }
    }

    /**
     * Blocks for at most 10 s. A failure inside the task comes back as an ExecutionException, and
     * a hang as a TimeoutException. Because runLater runs tasks in order, the result also means
     * all FX work queued earlier has finished.
     */
    static <T> T fx(Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<>(task);
        Platform.runLater(future);
        return future.get(10, TimeUnit.SECONDS);
    }

    /**
     * Tries up to 100 times at 100 ms, about 10 s. The final assert checks once more, so a
     * condition that becomes true on the last wait still passes.
     */
    static void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    /** The next message that the Discord socket receives containing text. */
    static String message(String text) throws InterruptedException {
        String m;
        do {
            m = received.poll(10, TimeUnit.SECONDS);
            assertNotNull(m, "no message with " + text);
        } while (!m.contains(text));
        return m;
    }

    /** Clicks a button that opens a dialog, enters value in it and presses OK. */
    @SuppressWarnings("unchecked")
    static void answer(Button button, String value) throws Exception {
        // Fired through runLater and not fx, because the handler shows the dialog and waits for
        // it. An fx call would not return until the dialog closes, so it would time out.
        Platform.runLater(button::fire);
        DialogPane pane = null;
        // Searches for a window whose root is a DialogPane for up to about 10 s. If none appears,
        // dialog stays null and the next fx call fails with a NullPointerException inside an
        // ExecutionException.
        for (int i = 0; i < 100 && pane == null; i++) {
            Thread.sleep(100);
            pane = fx(() -> Window.getWindows().stream().map(w -> w.getScene().getRoot())
                    .filter(DialogPane.class::isInstance).map(DialogPane.class::cast).findFirst().orElse(null));
        }
        DialogPane dialog = pane;
        fx(() -> {
            // Text-input dialogs hold a TextField, and choice dialogs hold a ComboBox. The lookup
            // finds the first node with that style class.
            Node input = dialog.lookup(".text-field");
            if (input instanceof TextField) ((TextField) input).setText(value);
            else ((ComboBox<String>) dialog.lookup(".combo-box")).setValue(value);
            ((Button) dialog.lookupButton(ButtonType.OK)).fire();
            return null;
        });
        // Waits until the FX thread has finished the button handler that the closed dialog
        // returned into, so its saved files and list changes are visible to the asserts.
        fx(() -> null);
    }

    @Test
    @Order(1)
    void startsWithWindowDefaultProfileAndReady() throws Exception {
        assertEquals("My Rich Presence", stage.getTitle());
        assertFalse(stage.isResizable());
        assertEquals(500, stage.getScene().getWidth());
        assertEquals(700, stage.getScene().getHeight());
        assertFalse(stage.getIcons().isEmpty());
        // Every public field of Gui must be set once start returns, which catches a control left
        // unassigned.
        for (Field field : Gui.class.getFields()) assertNotNull(field.get(gui), field.getName());

        assertTrue(Static.getSaveFile("Default").exists());
        assertEquals(List.of("Default"), gui.cb_profile.getItems());
        assertEquals("made by exampledev", gui.tf_details.getText());
        assertEquals("Details", gui.lb_details.getText());
        assertTrue(gui.log.getText().startsWith("updating presence"));
        // The handshake carries the default application id, the same one tf_appId falls back to in
        // customAppIdAndImageKeys.
        assertTrue(message("client_id").contains("000000000000000000"));
        await(() -> out.toString().contains("ready"));
    }

    @Test
    @Order(2)
    void updatePresenceSavesAndSendsThenStopCloses() throws Exception {
        received.clear();
        fx(() -> {
            gui.tf_details.setText("Playing chess");
            gui.tf_state.setText("In a match");
            gui.tf_curPlayers.setText("2");
            gui.tf_maxPlayers.setText("4");
            // With the small image off, no small_image or small_text keys are expected, because
            // the stub writes only non-null fields.
            gui.ch_smallImage.setSelected(false);
            gui.bt_updatePresence.fire();
            return null;
        });
        // The save is read right after fx returns, so the button handler must write it
        // synchronously.
        assertTrue(Files.readString(Static.getSaveFile("Default").toPath()).contains("Playing chess"));
        String sent = message("Playing chess");
        // The timestamps object is present only when the presence has a non-zero start time.
        assertTrue(sent.contains("\"details\":\"Playing chess\",\"state\":\"In a match\",\"timestamps\":{\"start\":"), sent);
        assertTrue(sent.contains("\"assets\":{\"large_image\":\"myrpc\",\"large_text\":\"MyRichPresence\"}"), sent);
        assertTrue(sent.contains("\"party\":{\"size\":[2,4]}"), sent);
        assertTrue(gui.log.getText().contains("[Listener]"));

        fx(() -> {
            // Stopping closes the socket, so serve's next read fails and queues "closed".
            gui.bt_stopPresence.fire();
            return null;
        });
        message("closed");
    }

    @Test
    @Order(3)
    void addSwitchAndRemoveProfiles() throws Exception {
        answer(gui.bt_addProfile, "Second");
        // An empty name is ignored: the list stays at two entries, and the newly added profile
        // stays selected.
        answer(gui.bt_addProfile, "");
        assertEquals(List.of("Default", "Second"), gui.cb_profile.getItems());
        assertEquals("Second", gui.cb_profile.getValue());
        assertTrue(Static.getSaveFile("Second").exists());

        received.clear();
        // Switching away saves the profile being left, with the edited details. It then sends
        // Default's presence, which still holds the "Playing chess" text from
        // updatePresenceSavesAndSendsThenStopCloses.
        fx(() -> {
            gui.tf_details.setText("second details");
            gui.cb_profile.setValue("Default");
            return null;
        });
        assertTrue(Files.readString(Static.getSaveFile("Second").toPath()).contains("second details"));
        message("Playing chess");

        fx(() -> {
            gui.cb_profile.setValue("Second");
            return null;
        });
        // Removing the selected profile deletes its file and falls back to Default, whose details
        // load into the form.
        answer(gui.bt_rmProfile, "Second");
        assertFalse(Static.getSaveFile("Second").exists());
        assertEquals(List.of("Default"), gui.cb_profile.getItems());
        assertEquals("Playing chess", gui.tf_details.getText());

        // Removing the last remaining profile is refused: its file and list entry stay.
        answer(gui.bt_rmProfile, "Default");
        assertTrue(Static.getSaveFile("Default").exists());
        assertEquals(List.of("Default"), gui.cb_profile.getItems());
    }

    @Test
    @Order(4)
    void customAppIdAndImageKeys() throws Exception {
        fx(() -> {
            // "12a" is not accepted, so the field shows the default id afterwards.
            gui.tf_appId.setText("12a");
            return null;
        });
        assertEquals("000000000000000000", gui.tf_appId.getText());
        fx(() -> {
            // A custom id starts with no image keys. It enables adding keys and going back to the
            // default, and it hides the large preview.
            gui.tf_appId.setText("123456789012345678");
            return null;
        });
        assertTrue(gui.cb_largeImage.getItems().isEmpty());
        assertFalse(gui.bt_addImage.isDisabled() || gui.bt_defaultAppId.isDisabled());
        assertFalse(gui.iv_largeImage.isVisible());

        answer(gui.bt_addImage, "board");
        answer(gui.bt_addImage, "piece");
        // Removal uses the choice dialog. The large and small image lists stay identical, so one
        // key list feeds both.
        answer(gui.bt_rmImage, "board");
        assertEquals(List.of("piece"), gui.cb_largeImage.getItems());
        assertEquals(List.of("piece"), gui.cb_smallImage.getItems());

        fx(() -> {
            // Going back to the default id restores the 13 built-in keys and disables adding.
            gui.bt_defaultAppId.fire();
            return null;
        });
        assertEquals(13, gui.cb_largeImage.getItems().size());
        assertTrue(gui.bt_addImage.isDisabled());
        assertTrue(gui.iv_largeImage.isVisible());
    }

    @Test
    @Order(5)
    void imageToggleAndPlayerFields() throws Exception {
        fx(() -> {
            gui.ch_largeImage.setSelected(false);
            // Player fields keep only digits, drop leading zeros and show 0 when empty. "a0b7"
            // gives "7", "" gives "0" and, below, "05" gives "5".
            gui.tf_curPlayers.setText("a0b7");
            gui.tf_maxPlayers.setText("");
            return null;
        });
        // An unchecked large image keeps its picture but gets the colorAdjust effect. Its key and
        // text controls are disabled.
        assertNotNull(gui.iv_largeImage.getImage());
        assertEquals(gui.colorAdjust, gui.iv_largeImage.getEffect());
        assertTrue(gui.cb_largeImage.isDisabled() && gui.tf_largeImageText.isDisabled());
        assertEquals("7", gui.tf_curPlayers.getText());
        assertEquals("0", gui.tf_maxPlayers.getText());
        fx(() -> {
            gui.ch_largeImage.setSelected(true);
            gui.tf_maxPlayers.setText("05");
            return null;
        });
        assertEquals(null, gui.iv_largeImage.getEffect());
        assertEquals("5", gui.tf_maxPlayers.getText());
    }

    @Test
    @Order(6)
    void programListRunsAndIsSaved() throws Exception {
        // Selecting index 2 in lv_times also selects index 2 in lv_profiles, so the two lists move
        // together.
        assertEquals(2, (int) fx(() -> {
            gui.bt_addProgramProfile.fire();
            gui.bt_addProgramProfile.fire();
            gui.bt_addProgramProfile.fire();
            gui.lv_times.getSelectionModel().select(2);
            return gui.lv_profiles.getSelectionModel().getSelectedIndex();
        }));
        fx(() -> {
            // Removes the selected third entry. Each added entry starts as the current profile,
            // Default, with 5s.
            gui.bt_rmProgramProfile.fire();
            return null;
        });
        assertEquals(List.of("Default", "Default"), gui.currentProgram.profileNames);
        assertEquals(List.of("5s", "5s"), gui.currentProgram.seconds);

        received.clear();
        fx(() -> {
            gui.currentProgram.seconds.setAll("1s", "1s");
            gui.currentProgram.profileNames.set(1, "Second"); // removed in addSwitchAndRemoveProfiles
            // Entry 1 names a profile that no longer has a save file. The run still moves onto it
            // with a profile loaded, and after the last entry it wraps back to index 0.
            gui.lv_profiles.getSelectionModel().select(1);
            gui.bt_startProgram.fire();
            return null;
        });
        message("SET_ACTIVITY");
        // While the program runs, profile editing and program editing are disabled. Stopping
        // enables them again.
        assertTrue(gui.pane_general.isDisabled() && gui.bt_addProgramProfile.isDisabled());
        await(() -> gui.lv_profiles.getSelectionModel().getSelectedIndex() == 1);
        assertNotNull(fx(() -> gui.currentProfile));
        message("SET_ACTIVITY");
        await(() -> gui.lv_profiles.getSelectionModel().getSelectedIndex() == 0);
        fx(() -> {
            gui.bt_stopProgram.fire();
            return null;
        });
        assertFalse(gui.pane_general.isDisabled() || gui.bt_startProgram.isDisabled());

        // The following Main.start loads program.mrpcp from Static.DIR, so the reloaded window
        // shows the saved durations.
        gui.currentProgram.saveToJSON(new File(Static.DIR, "program.mrpcp"), true);
        Gui reloaded = fx(() -> {
            new Main().start(new Stage());
            return Main.gui;
        });
        assertEquals(List.of("1s", "1s"), reloaded.lv_times.getItems());
        fx(() -> {
            // Starting an empty program ends at once and gives the controls back.
            reloaded.bt_clrProgramProfile.fire();
            return null;
        });
        assertTrue(reloaded.lv_profiles.getItems().isEmpty());
        fx(() -> {
            reloaded.bt_startProgram.fire();
            return null;
        });
        await(() -> !reloaded.bt_startProgram.isDisabled() && !reloaded.pane_general.isDisabled());

        // An unreadable program file leaves the list empty instead of failing start.
        Files.writeString(new File(Static.DIR, "program.mrpcp").toPath(), "not json");
        assertTrue(fx(() -> {
            new Main().start(new Stage());
            return Main.gui;
        }).lv_profiles.getItems().isEmpty());
    }

    @Test
    @Order(7)
    void linksOpenInTheSystemBrowser() throws Exception {
        Path browsed = Path.of("browsed.txt");
        // The credits page must finish loading in the web view before its link can be clicked.
        await(() -> String.valueOf(gui.wv_credits.getEngine().getLocation()).endsWith("credits.html"));
        fx(() -> {
            gui.bt_donateSettings.fire();
            // Clicks the first link on the credits page. With the donate button, two URLs are
            // expected in browsed.txt.
            return gui.wv_credits.getEngine().executeScript("document.querySelector('a').click()");
        });
        await(() -> Files.exists(browsed));
        await(() -> {
            try {
                String urls = Files.readString(browsed);
                return urls.contains("https://donate.example/5eur") && urls.contains("https://github.com/");
            } catch (IOException e) {
                return false;
            }
        });
        // A result from the FX thread shows that handing links to the browser left it responsive.
        // The page location then returns to credits.html instead of following the link.
        assertEquals("answers", fx(() -> "answers"));
        await(() -> String.valueOf(gui.wv_credits.getEngine().getLocation()).endsWith("credits.html"));
    }

}
