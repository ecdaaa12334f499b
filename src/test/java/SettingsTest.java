/*
 * Drives the settings screen with key presses and checks static RhythmCanvas fields and Phone's
 * numeric fields after each step. The first test walks down the rows and changes each one with
 * LEFT and RIGHT. The second leaves with the left soft key and checks that the chosen levels reach
 * the round. Both tests start with Phone.toMenu() and then open(0, 89).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SettingsTest {

    /**
     * Packs preset, difficulty and ySpeed in that order, which assertLevels reads as indexes 0, 1
     * and 2.
     */
    private static int[] levels(Phone phone) throws Exception {
        return new int[]{(Integer) phone.type("RhythmCanvas", "levelPreset"),
            (Integer) phone.type("RhythmCanvas", "difficulty"), phone.num("ySpeed")};
    }

    private static void assertLevels(Phone phone, int preset, int difficulty, int speed) throws Exception {
        int[] levels = levels(phone);
        assertEquals("preset", preset, levels[0]);
        assertEquals("difficulty", difficulty, levels[1]);
        assertEquals("speed", speed, levels[2]);
    }

    @Test
    public void rowsChangeTheSettingsAndThePresetFollows() throws Exception {
        Phone phone = Phone.toMenu();
        phone.open(0, 89);
        assertLevels(phone, 2, 3, 3);
        // On the first row RIGHT steps the preset up. Preset 2 gives difficulty 3 and speed 3,
        // preset 3 gives 5 and 4, and one more RIGHT wraps to preset 1 with 1 and 2.
        phone.press(Phone.RIGHT);
        assertLevels(phone, 3, 5, 4);
        phone.press(Phone.RIGHT);
        assertLevels(phone, 1, 1, 2);

        // On the second row LEFT from difficulty 1 wraps to 5 while speed stays 2, and the preset
        // shown becomes 2. RIGHT wraps back to 1, which matches preset 1 again.
        phone.press(Phone.DOWN);
        phone.press(Phone.LEFT);
        assertLevels(phone, 2, 5, 2);
        phone.press(Phone.RIGHT);
        assertLevels(phone, 1, 1, 2);

        // On the third row two LEFTs take speed from 2 to 5, wrapping past the low end. Difficulty
        // 1 with speed 5 shows preset 2.
        phone.press(Phone.DOWN);
        phone.press(Phone.LEFT);
        phone.press(Phone.LEFT);
        assertLevels(phone, 2, 1, 5);

        // On the fourth row one RIGHT disables the sound player.
        phone.press(Phone.DOWN);
        phone.press(Phone.RIGHT);
        assertFalse((Boolean) Phone.get(phone.type("RhythmCanvas", "sound"), "enabled"));
        phone.press(Phone.RIGHT);

        // On the fifth row four RIGHTs raise volume to 4 and four LEFTs bring it to 0. At 0 the
        // sound player is disabled as well.
        phone.press(Phone.DOWN);
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        assertEquals(4, phone.type("RhythmCanvas", "volume"));
        for (int i = 0; i < 4; i++) {
            phone.press(Phone.LEFT);
        }
        assertEquals(0, phone.type("RhythmCanvas", "volume"));
        assertFalse((Boolean) Phone.get(phone.type("RhythmCanvas", "sound"), "enabled"));

        // After the test's sixth DOWN the settings item reads 5. On that item LEFT and RIGHT
        // change sel, and RIGHT from 2 gives 0.
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        assertEquals(5, phone.type("RhythmCanvas", "settingsItem"));
        phone.press(Phone.LEFT);
        assertEquals(2, phone.num("sel"));
        phone.press(Phone.RIGHT);
        assertEquals(0, phone.num("sel"));
    }

    @Test
    public void leftSoftKeyStartsARoundWithTheChosenLevels() throws Exception {
        Phone phone = Phone.toMenu();
        phone.open(0, 89);
        // LEFT on the first row moves preset 2 to 1, so the round must start with difficulty 1,
        // speed 2 and 60 blocks, outside tournament mode.
        phone.press(Phone.LEFT);
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor(90);
        assertLevels(phone, 1, 1, 2);
        assertEquals(60, phone.num("totalBlocks"));
        assertEquals(false, phone.type("RhythmCanvas", "tournament"));
    }
}
