/*
 * Checks the options screen: fire edits the row under the cursor, and left and right change its
 * value.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest {

    /**
     * Reads enabled on RhythmCanvas's static sound object.
     */
    private static Object soundOn(Phone phone) throws Exception {
        return Phone.get(phone.type("RhythmCanvas", "sound"), "enabled");
    }

    @Test
    public void soundAndVolumeOnTheFirstRowVibrationOnTheSecond() throws Exception {
        Phone phone = Phone.toMenu();
        phone.open(4, 70);
        phone.press(Phone.FIRE);
        assertEquals(false, soundOn(phone));
        assertEquals(0, phone.type("RhythmCanvas", "volume"));
        phone.press(Phone.RIGHT);
        assertEquals(true, soundOn(phone));
        // '6' and '4' act as right and left: volume reads 2 after RIGHT and '6', and 0 again after
        // LEFT and '4', where the sound reads off too.
        phone.press('6');
        assertEquals(2, phone.type("RhythmCanvas", "volume"));
        phone.press(Phone.LEFT);
        phone.press('4');
        assertEquals(0, phone.type("RhythmCanvas", "volume"));
        assertEquals(false, soundOn(phone));

        phone.press(Phone.DOWN);
        assertEquals(1, phone.num("selectedItem"));
        phone.press(Phone.FIRE);
        assertEquals(false, phone.type("RhythmCanvas", "vibration"));
        phone.press(Phone.RIGHT);
        assertEquals(true, phone.type("RhythmCanvas", "vibration"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor(12);
    }
}
