/*
 * Checks from the tone sizes printed to standard output that sound 2 does not cut in while the
 * earlier tones play, and is heard once they have ended.
 */
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Which of the game's sounds may cut in over the one playing. */
public class SoundPlayerTest {

    @Test
    public void aSoundCutsInOnlyOverOneOfLowerPriorityUntilTheToneIsOver() {
        Phone.midlet();
        SoundPlayer sounds = new SoundPlayer();
        Phone.printed();
        sounds.play(0);
        sounds.play(2);
        sounds.play(1);
        String printed = Phone.printed();
        assertTrue(printed, printed.contains("tone of 57 bytes") && printed.contains("tone of 43 bytes"));
        assertFalse("round lost waits for the intro", printed.contains("tone of 40 bytes"));
        // The Sound class reports a tone stopped 50 ms after play, so 200 ms lets both earlier
        // tones end before sound 2 is tried again.
        Phone.sleep(200);
        sounds.play(2);
        assertTrue(Phone.printed().contains("tone of 40 bytes"));
    }
}
