/*
 * Spot checks of shared helpers, each using only literals or temporary files. Util converts owner
 * lists between comma strings and arrays and decides from three ints whether a trigger fires.
 * WebKeyCheck looks for its key file beside a given ini file. AsapUtils turns millisecond date
 * strings into xsd dateTime and back, and UdaNameSanitizer maps UDA names to identifiers along
 * with a reverse lookup.
 */
package com.belnonex.iflow.utilities;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.belnonex.iflow.common.AsapUtils;
import com.belnonex.iflow.common.UdaNameSanitizer;

class UtilitiesTest {

    @Test
    void ownerListsSurviveTheCommaForm() {
        // Blanks around each name are trimmed and the empty entry between two commas is dropped,
        // so four pieces give three owners.
        String[] owners = Util.convertToStringArray(" anna, ,bob ,carl");
        assertArrayEquals(new String[] { "anna", "bob", "carl" }, owners);
        assertEquals("anna,bob,carl", Util.convertToCommaString(owners));
        assertNull(Util.convertToStringArray(null));
    }

    @Test
    void enabledTriggersOfDraftAndPublishedPlansFire() {
        assertTrue(Util.isTriggerActive(1, 0, 0));
        assertTrue(Util.isTriggerActive(1, 0, 1));
        // A first argument of 0 keeps the trigger off, and so does a third argument of 3 even when
        // the first is 1. Third values of 0 and 1 both fire.
        assertFalse(Util.isTriggerActive(0, 0, 1));
        assertFalse(Util.isTriggerActive(1, 0, 3));
    }

    @Test
    void trialKeyFileThatIsPresentCountsAsExpired(@TempDir Path dir) throws Exception {
        // The ini file is empty and only fixes the folder. With no KEY_FILE_NAME file beside it,
        // webKeyFile stays null.
        Path ini = Files.writeString(dir.resolve("twf.ini"), "");
        assertNull(new WebKeyCheck(ini.toString()).webKeyFile);
        Files.writeString(dir.resolve(WebKeyCheck.KEY_FILE_NAME), "any");
        WebKeyCheck check = new WebKeyCheck(ini.toString());
        assertNotNull(check.webKeyFile);
        // The key file's content "any" is never checked here, so any file that is present reports
        // as expired.
        assertTrue(check.isKeyExpired());
    }

    @Test
    void dateValuesCrossTheAsapMessagesUnchanged() {
        String millis = "1700000000000";
        String xsd = AsapUtils.convIflowDateToXsdDate(millis);
        // The output has seconds and no fraction or zone. 1700000000000 ends in three zeros, so
        // the round trip loses nothing.
        assertTrue(xsd.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d"), xsd);
        assertEquals(millis, AsapUtils.convXsdDateToIflowDate(xsd));
        // A trailing ".000Z" is accepted on the way back and gives the same millisecond string.
        assertEquals(millis, AsapUtils.convXsdDateToIflowDate(xsd + ".000Z"));
    }

    @Test
    void udaNamesBecomeIdentifiersAndMapBack() {
        // The leading digit gets an underscore prefix, and the space and the hyphen each become an
        // underscore.
        assertEquals("_1st_order_date", UdaNameSanitizer.getSanitizedString("1st order-date"));
        assertEquals("1st order-date", UdaNameSanitizer.getReverseLookup(new String[] { "1st order-date" }).get("_1st_order_date"));
    }
}
