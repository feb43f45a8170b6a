/*
 * Exercises UpdateChecker against a local HttpServer in three states. A matching version returns
 * null without a dialog. A newer version leads to a download that is accepted. A stopped site
 * shows an error and returns null. checkAnswering runs the check off the test thread and keeps
 * clicking the first button of any showing Swing window until it returns.
 */
package me.renvelix.myrichpresence;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The update site is served here on the address that MRPC_URL names (see pom.xml). */
class UpdateCheckerTest {

    /**
     * The handler reads this on every request. Changing it makes /version report a new version and
     * serves the jar under that name.
     */
    static String version = Static.VERSION;
    /**
     * Compared byte for byte after the download; nothing opens it as a jar.
     */
    static final byte[] jar = {'P', 'K', 3, 4};

    /** Runs the check and presses the first button of the dialog it shows. */
    static String checkAnswering() throws Exception {
        // Runs in the common pool, because the modal dialog blocks the checking thread until a
        // button is pressed.
        CompletableFuture<String> check = CompletableFuture.supplyAsync(UpdateChecker::getNewestVersion);
        for (int i = 0; i < 100 && !check.isDone(); i++) {
            Thread.sleep(100);
            for (Window window : Window.getWindows()) {
                // Swing components must be touched on the event thread. In the confirm dialog the
                // first button is Yes, so the download is accepted. In the error message it is OK.
                if (window.isShowing()) SwingUtilities.invokeLater(() -> press(window));
            }
        }
        // After about 10 s of polling, get waits one more second. A check that is still pending
        // fails with a TimeoutException.
        return check.get(1, TimeUnit.SECONDS);
    }

    static boolean press(Container container) {
        for (Component c : container.getComponents()) {
            if (c instanceof JButton) {
                ((JButton) c).doClick();
                return true;
            }
            if (c instanceof Container && press((Container) c)) return true;
        }
        return false;
    }

    @Test
    void sameNewerAndUnreachableSite() throws Exception {
        // The port must match the address that MRPC_URL gives Static.URL.
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 18471), 0);
        site.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Any other path gets a 404, where a length of -1 means no body. The download request
            // for an unknown version therefore fails.
            byte[] body = path.equals("/version") ? version.getBytes() : path.equals("/" + version + ".jar") ? jar : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        site.start();
        try {
            assertNull(UpdateChecker.getNewestVersion());

            version = "2.1.0";
            assertEquals("2.1.0.jar", checkAnswering());
            // The jar is written to the working directory under the name that was returned.
            assertArrayEquals(jar, Files.readAllBytes(new File("2.1.0.jar").toPath()));
        } finally {
            site.stop(0);
        }
        // With the site stopped, the request fails and the error dialog is clicked away, so the
        // result is null.
        assertNull(checkAnswering());
    }

}
