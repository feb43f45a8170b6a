/*
 * Checks Lang's JSON round trip: a saved table reads back through getLang. A file naming only some
 * keys overrides just those, and every other field keeps the value a new Lang has.
 */
package me.renvelix.myrichpresence;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class LangTest {

    @Test
    void savedTableReadsBackAndMissingKeysKeepDefaults() throws Exception {
        File file = new File("lang-test.json");
        Lang lang = new Lang();
        lang.lb_profile = "Profil";
        lang.saveToJSON(file, true);
        assertEquals("Profil", Lang.getLang(file).lb_profile);

        Files.writeString(file.toPath(), "{\"lb_state\": \"Status\"}");
        Lang partial = Lang.getLang(file);
        assertEquals("Status", partial.lb_state);
        assertEquals("Details", partial.lb_details);
    }

}
