/*
 * Drives the about and exit items of the menu: about shows credit lines and the right soft key
 * goes back, and exit opens a prompt on the menu screen itself that the left soft key confirms.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class AboutExitTest {

    @Test
    public void aboutShowsTheCredits() throws Exception {
        Phone phone = Phone.toMenu();
        phone.open(5, 42);
        String[] lines = (String[]) phone.field("helpText");
        assertEquals("Northwind Games", lines[2]);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor(12);
    }

    @Test
    public void exitAsksRightSoftStaysLeftSoftShowsCreditsAndEnds() throws Exception {
        Phone phone = Phone.toMenu();
        phone.open(6, 12);
        assertEquals(true, phone.field("exitPromptOpen"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(false, phone.field("exitPromptOpen"));
        phone.press(Phone.FIRE);
        assertEquals(true, phone.field("exitPromptOpen"));
        phone.press(Phone.LEFT_SOFT);
        // The MIDlet is still current 25 ticks into screen 20 and gone 20 ticks later, so it ends
        // only after that screen has run.
        phone.waitFor(20);
        assertEquals(phone.midlet, MIDletBridge.getCurrentMIDlet());
        phone.tick(25);
        assertEquals(20, phone.num("screen"));
        assertEquals(phone.midlet, MIDletBridge.getCurrentMIDlet());
        phone.tick(20);
        assertNotEquals(phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
