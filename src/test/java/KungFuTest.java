/*
 * Tests how the MIDlet loads its string file and its settings record. A helper writes a string
 * file in memory in the layout loadStrings reads, so that the language chosen for a
 * microedition.locale value can be checked. Another test loads the shipped /sr.ini, and a third
 * stores a record before start and checks the flags, high score and fighter read from it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The strings of sr.ini and the settings kept in the record store. */
public class KungFuTest {

    /** An sr.ini of the given languages, each a name and its strings, written as loadStrings reads it. */
    private static DataInputStream strings(String[][] languages) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        // The head holds the language count, then for each language its name by writeUTF and an
        // int offset. A name takes two length bytes plus one byte per character for the ASCII
        // names used. The head's size is needed before any offset is written, because each offset
        // is the head size plus the blocks written so far: the start of that language's block in
        // the whole stream.
        int headSize = 4;
        for (String[] language : languages) {
            headSize += 2 + language[0].length() + 4;
        }
        DataOutputStream headOut = new DataOutputStream(head);
        DataOutputStream blockOut = new DataOutputStream(blocks);
        headOut.writeInt(languages.length);
        for (String[] language : languages) {
            headOut.writeUTF(language[0]);
            headOut.writeInt(headSize + blocks.size());
            // A block holds the number of strings, then twice that number (4 for two strings),
            // then each string after an int index 2, 4 and so on. The expected arrays show
            // loadStrings placing each string at its index and leaving the other slots null.
            blockOut.writeInt(language.length - 1);
            blockOut.writeInt(2 * (language.length - 1));
            for (int i = 1; i < language.length; i++) {
                blockOut.writeInt(2 * i);
                blockOut.writeUTF(language[i]);
            }
        }
        head.write(blocks.toByteArray());
        return new DataInputStream(new ByteArrayInputStream(head.toByteArray()));
    }

    private static String[] load(String locale) throws IOException {
        // The property is cleared in finally so that later tests run without a locale.
        System.setProperty("microedition.locale", locale);
        try {
            KungFu midlet = Phone.midlet();
            midlet.loadStrings(strings(new String[][] { { "de", "Zurueck", "Neues Spiel" }, { "en", "Back", "New game" } }));
            return midlet.strings;
        } finally {
            System.clearProperty("microedition.locale");
        }
    }

    @Test
    public void theLanguageOfTheLocaleIsTakenElseTheLastOne() throws IOException {
        // de-DE and en-GB pick the block named by the locale's first part, while fr-FR matches
        // none and gets the last language.
        assertArrayEquals(new String[] { null, null, "Zurueck", null, "Neues Spiel" }, load("de-DE"));
        assertArrayEquals(new String[] { null, null, "Back", null, "New game" }, load("en-GB"));
        assertArrayEquals(new String[] { null, null, "Back", null, "New game" }, load("fr-FR"));
    }

    @Test
    public void theGameShipsEveryStringItUses() {
        KungFu midlet = Phone.midlet();
        midlet.loadStrings(new DataInputStream(KungFu.class.getResourceAsStream("/sr.ini")));
        // The shipped file fills 55 slots, all non-empty except slot 44, which stays null.
        assertEquals(55, midlet.strings.length);
        for (int i = 0; i < midlet.strings.length; i++) {
            if (i == 44) {
                assertNull(midlet.strings[i]);
            } else {
                assertEquals("string " + i, true, midlet.strings[i].length() > 0);
            }
        }
    }

    @Test
    public void theSavedSettingsAreReadBackAndABadFighterFallsBackToTheFirst() throws Exception {
        KungFu midlet = Phone.midlet();
        // The record is stored before start so that startApp reads it. The flags, the score of
        // 0x210 and fighter 1 asserted below are what the game derives from these six bytes.
        RecordStore store = RecordStore.openRecordStore("KF3510i", true);
        store.addRecord(new byte[] { 1, 0, 1, 0x10, 0x02, 9 }, 0, 6);
        store.closeRecordStore();
        GameScreen game = Phone.start(midlet);
        Phone.stop(game);
        assertArrayEquals(new boolean[] { true, false, true }, KungFu.flags);
        assertEquals(0x210, midlet.highScore);
        assertEquals(1, midlet.highScoreFighter);
    }
}
