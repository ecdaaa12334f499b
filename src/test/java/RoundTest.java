/*
 * Plays rounds through the emulator by watching the note slots the canvas exposes and tapping the
 * lane key of a note nearing the hit window, then checks scoring, misses, the results screen and
 * that the figures outlast a restart of the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RoundTest {

    /** The lane keys: 1, 4, 5, 6 and 3. */
    static final char[] LANE_KEYS = {'1', '4', '5', '6', '3'};

    /** Waits for a note between y from and to, and gives its slot. */
    static int noteBetween(Phone phone, int from, int to) throws Exception {
        // Polls noteY every 2 ms for up to 30 seconds and gives the first slot whose y lies in the
        // range.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            int[] y = (int[]) phone.type("RhythmCanvas", "noteY");
            for (int i = 0; i < y.length; i++) {
                if (y[i] >= from && y[i] <= to) {
                    return i;
                }
            }
            Thread.sleep(2);
        }
        throw new AssertionError("no note came between " + from + " and " + to);
    }

    static int lane(Phone phone, int slot) throws Exception {
        return ((int[]) phone.type("RhythmCanvas", "noteLane"))[slot];
    }

    /** Waits until a field of the canvas reaches a value. */
    static void await(Phone phone, String field, int value) throws Exception {
        // Fails once the field has stayed below the value for 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        while (phone.num(field) < value) {
            assertTrue(field + " stayed at " + phone.num(field), System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /** Hits the next note: its lane key is tapped one tick (4 px at speed 2) before the window. */
    static void hitNextNote(Phone phone) throws Exception {
        int slot = noteBetween(phone, 179, 185);
        phone.press(LANE_KEYS[lane(phone, slot)]);
    }

    @Test
    public void laneKeyScoresTheNoteInTheWindowAndAPassingNoteIsAMiss() throws Exception {
        Phone phone = Phone.toMenu();
        phone.startRound();
        hitNextNote(phone);
        assertEquals(1, phone.num("correct"));
        assertEquals(1, phone.num("combo"));
        // hit 0 scores 5 and hit 1 scores 3; the next note then passes unplayed as hit 2,
        // resetting the combo and taking 2 off, so 5 falls to 3 or 3 to 1.
        int hit = phone.num("hit");
        assertTrue("perfect or good, was " + hit, hit == 0 || hit == 1);
        int score = (Integer) phone.type("RhythmCanvas", "score");
        assertEquals(hit == 0 ? 5 : 3, score);
        assertEquals(1, phone.num("blocks"));

        await(phone, "wrong", 1);
        assertEquals(1, phone.num("wrong"));
        assertEquals(0, phone.num("combo"));
        assertEquals(2, phone.num("hit"));
        assertEquals(score - 2, phone.type("RhythmCanvas", "score"));
        assertEquals(2, phone.num("blocks"));
    }

    @Test
    public void aPressThatHitsNothingDoesNotCatchTheNextNote() throws Exception {
        Phone phone = Phone.toMenu();
        phone.startRound();
        // The key goes down while the note is still between 100 and 140, well above the window,
        // and stays down until a miss is counted, so the held press must not score.
        int slot = noteBetween(phone, 100, 140);
        phone.hold(LANE_KEYS[lane(phone, slot)]);
        phone.tick(2);
        await(phone, "wrong", 1);
        phone.release(LANE_KEYS[lane(phone, slot)]);
        assertEquals(0, phone.num("correct"));
        assertTrue(phone.num("wrong") >= 1);
    }

    @Test
    public void finishedRoundGradesCountsUpAndAKeyStoresTheScore() throws Exception {
        Phone phone = Phone.toMenu();
        phone.startRound();
        phone.set("totalBlocks", 1);
        hitNextNote(phone);
        int score = (Integer) phone.type("RhythmCanvas", "score");
        assertTrue(score > 0);
        // Waits up to ten seconds for the results; one note gives grade E.
        long end = System.currentTimeMillis() + 10000;
        while (!(Boolean) phone.type("RhythmCanvas", "resultShown")) {
            assertTrue("no results", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        assertEquals("E", phone.field("grade"));
        phone.tick(10);
        assertTrue((Integer) phone.type("RhythmCanvas", "resultStep") > 5);
        // Fire moves at once to screen 90, and fire again 35 ticks later returns to the menu, by
        // which point the client holds the score as best, last and still to upload.
        phone.press(Phone.FIRE);
        assertEquals(90, phone.num("screen"));
        phone.tick(35);
        phone.press(Phone.FIRE);
        phone.waitFor(12);
        Object client = phone.field("client");
        int[] stats = (int[]) Phone.get(client, "stats");
        assertEquals(score, stats[0]);
        assertEquals(score, stats[1]);
        assertEquals(score, Phone.get(client, "score"));

        phone.open(2, 50);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor(12);
        // Starting again reuses phone.home, so the record store files, and with them the stats,
        // carry over to the new MIDlet.
        phone.stop();

        Phone again = Phone.toMenu();
        again.open(2, 50);
        int[] kept = (int[]) Phone.get(again.field("client"), "stats");
        assertEquals(score, kept[0]);
        assertEquals(score, kept[1]);
        assertNotEquals(phone.midlet, again.midlet);
    }
}
