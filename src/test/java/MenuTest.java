/*
 * Checks how the menu cursor moves and which keys open the item under it.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest {

    @Test
    public void cursorSkipsTheHiddenItemsAndWraps() throws Exception {
        Phone phone = Phone.toMenu();
        // Down skips items 2, 4, 5 and 8 and wraps from 10 to 0; the presses alternate the arrow
        // with its digit key, so both are covered.
        int[] down = {1, 3, 6, 7, 9, 10, 0};
        for (int i = 0; i < down.length; i++) {
            phone.press(i % 2 == 0 ? Phone.DOWN : '8');
            assertEquals(down[i], phone.num("cursor"));
        }
        int[] up = {10, 9, 7, 6, 3, 1, 0};
        for (int i = 0; i < up.length; i++) {
            phone.press(i % 2 == 0 ? Phone.UP : '2');
            assertEquals(up[i], phone.num("cursor"));
        }
    }

    @Test
    public void fireFiveAndLeftSoftOpenTheItemWithTheSlide() throws Exception {
        Phone phone = Phone.toMenu();
        phone.press(Phone.FIRE);
        phone.waitFor(89);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor(12);
        phone.press(Phone.DOWN);
        // With the cursor on item 1, '5' and later the left soft key each open screen 60.
        phone.press('5');
        assertEquals(true, phone.field("slide"));
        phone.waitFor(60);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor(12);
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor(60);
    }
}
