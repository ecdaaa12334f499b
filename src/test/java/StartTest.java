/*
 * Starts the MIDlet through Phone.start and checks the soft keys on the sound prompt. The left key
 * keeps the sound and music players enabled. The right key disables them and sets volume 0, even
 * when the music field has been emptied.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    /**
     * Reads the enabled flag of the object held in the named static RhythmCanvas field.
     */
    private static boolean enabled(Phone phone, String player) throws Exception {
        return (Boolean) Phone.get(phone.type("RhythmCanvas", player), "enabled");
    }

    @Test
    public void splashLeadsToSoundPromptWhoseLeftSoftKeyKeepsSoundOn() throws Exception {
        Phone phone = Phone.start();
        // Splash progress is checked at 70 while phone.canvas is already the current display.
        assertEquals(70, Phone.get(Phone.get(phone.midlet, "splashCanvas"), "progress"));
        assertSame(phone.canvas, phone.current());
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor(11);
        assertTrue(enabled(phone, "sound"));
        assertTrue(enabled(phone, "music"));
        phone.press(Phone.RIGHT);
        phone.waitFor(12);
    }

    @Test
    public void rightSoftKeyTurnsSoundOff() throws Exception {
        Phone phone = Phone.start();
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor(11);
        assertFalse(enabled(phone, "sound"));
        assertFalse(enabled(phone, "music"));
        assertEquals(0, phone.type("RhythmCanvas", "volume"));
    }

    @Test
    public void withoutTheMediaApiRightSoftKeyStillTurnsSoundOff() throws Exception {
        Phone phone = Phone.start();
        // Field.set with a null target only works on a static field. Emptying music this way, as
        // on a phone without the media API, checks that the right soft key copes with no music
        // player.
        phone.canvas.getClass().getField("music").set(null, null);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor(11);
        assertFalse(enabled(phone, "sound"));
    }
}
