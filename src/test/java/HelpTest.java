/*
 * Checks that the help text scrolls a page at a time with the arrows and their digit keys.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest {

    @Test
    public void theTextPagesDownAndUp() throws Exception {
        Phone phone = Phone.toMenu();
        phone.open(3, 41);
        assertEquals(2, phone.type("RhythmCanvas", "pageCount"));
        phone.press(Phone.DOWN);
        // Two pages give two positions, 0 and -132: '8' on the last one stays put, and '2' goes
        // back.
        assertEquals(-132, phone.type("RhythmCanvas", "listY"));
        phone.press('8');
        assertEquals(-132, phone.type("RhythmCanvas", "listY"));
        phone.press('2');
        assertEquals(0, phone.type("RhythmCanvas", "listY"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor(12);
    }
}
