/*
 * Checks the pause menu of a running round, reached by the left soft key or by another screen
 * taking the display, with its resume item and its main menu and exit items, the last two behind a
 * prompt.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {

    /** Starts a round from the menu, pauses it and waits for the curtain to close. */
    static Phone pausedRound() throws Exception {
        Phone phone = Phone.toMenu();
        phone.startRound();
        phone.tick(25);
        phone.press(Phone.LEFT_SOFT);
        assertEquals(1, phone.num("pauseFlag"));
        long end = System.currentTimeMillis() + 5000;
        // type gives a boxed value, so it is compared with an Integer; 88 is the width the curtain
        // reaches once closed, and the loop fails after five seconds.
        while (!Integer.valueOf(88).equals(phone.type("RhythmCanvas", "fadeWidth"))) {
            assertTrue("the curtain did not close", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        return phone;
    }

    @Test
    public void leftSoftKeyPausesAndRightSoftKeyResumes() throws Exception {
        Phone phone = pausedRound();
        // items is read once before the presses, so the Sound Off check passes only if the canvas
        // rewrites this same array.
        String[] items = (String[]) phone.field("pauseItems");
        assertEquals("Sound On", items[2]);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals("Sound Off", items[2]);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, phone.num("pauseFlag"));
        // A frame count that moves after the resume shows the round runs again.
        int frame = (Integer) phone.type("RhythmCanvas", "frame");
        phone.tick(3);
        assertNotEquals(frame, phone.type("RhythmCanvas", "frame"));
    }

    @Test
    public void mainMenuAsksFirst() throws Exception {
        Phone phone = pausedRound();
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        // subState 1 is the main menu prompt: the right soft key drops it and leaves the round
        // paused, while fire and then the left soft key go to the menu.
        assertEquals(1, phone.num("subState"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, phone.num("subState"));
        assertEquals(1, phone.num("pauseFlag"));
        phone.press(Phone.FIRE);
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor(12);
    }

    @Test
    public void exitAsksFirstAndEndsInTheCredits() throws Exception {
        Phone phone = pausedRound();
        // Up from the first item reaches exit, whose prompt the left soft key confirms.
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertEquals(2, phone.num("subState"));
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor(20);
        phone.tick(45);
        assertNotEquals(phone.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void losingTheDisplayPauses() throws Exception {
        Phone phone = Phone.toMenu();
        phone.startRound();
        phone.tick(25);
        phone.display().setCurrent(new Form("call"));
        phone.tick(2);
        assertEquals(1, phone.num("pauseFlag"));
        assertEquals(true, phone.field("fadeOut"));
        phone.display().setCurrent((javax.microedition.lcdui.Displayable) phone.canvas);
        phone.tick(14);
        assertEquals(88, phone.type("RhythmCanvas", "fadeWidth"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, phone.num("pauseFlag"));
    }
}
