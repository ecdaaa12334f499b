/*
 * Plays a tournament round and forces the fallen count to check that difficulty and speed rise in
 * turns: difficulty at 20 fallen notes, speed at 40.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TournamentTest {

    /** Sets the count of notes that fell and waits for the next one. */
    static void fallTo(Phone phone, int fallen) throws Exception {
        // Setting one below the target lets the running game make the last step itself. Polling
        // every 5 ms gives up after 30 s, and then the caller's assertions fail on stale levels.
        phone.set("fallen", fallen - 1);
        long end = System.currentTimeMillis() + 30000;
        while (phone.num("fallen") < fallen && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        phone.tick(1);
    }

    @Test
    public void rulesThenARoundWhoseLevelsRiseAsNotesFall() throws Exception {
        Phone phone = Phone.toMenu();
        phone.open(1, 60);
        assertEquals(9, ((String[]) phone.field("helpText")).length);
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor(90);
        assertEquals(true, phone.type("RhythmCanvas", "tournament"));
        assertEquals(1, phone.type("RhythmCanvas", "difficulty"));
        assertEquals(2, phone.num("ySpeed"));
        // Tournament rounds begin at difficulty 1 and speed 2 with 200 blocks, against 60 in a
        // free round.
        assertEquals(200, phone.num("totalBlocks"));

        fallTo(phone, 20);
        assertEquals(2, phone.type("RhythmCanvas", "difficulty"));
        assertEquals(2, phone.num("ySpeed"));
        fallTo(phone, 40);
        assertEquals(2, phone.type("RhythmCanvas", "difficulty"));
        assertEquals(3, phone.num("ySpeed"));
        assertEquals(2, phone.type("RhythmCanvas", "scrollSpeed"));
    }
}
