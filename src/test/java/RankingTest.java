/*
 * Checks the ranking upload and the invite form, first with nothing at the host that NetClient's
 * SERVER names and then with a local GameServer on port 80.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class RankingTest {

    /** An earlier player's upload, straight to the server. */
    private static void upload(String name, int score) throws Exception {
        // Posts what NetClient.send posts: a name, a score and a row count of 5, one per line,
        // then reads the answer through.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost/musicRev/score").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write((name + "\n" + score + "\n5").getBytes("UTF-8"));
        assertEquals(200, c.getResponseCode());
        c.getInputStream().readAllBytes();
    }

    /** Plays a round of one note and leaves the results, so the client has a score to upload. */
    private static int playOneNote(Phone phone) throws Exception {
        phone.startRound();
        // A total of one block ends the round after the single hit note.
        phone.set("totalBlocks", 1);
        RoundTest.hitNextNote(phone);
        int score = (Integer) phone.type("RhythmCanvas", "score");
        phone.tick(75);
        phone.press(Phone.FIRE);
        phone.waitFor(12);
        return score;
    }

    @Test
    public void rankingUploadsTheScoreAndShowsTheRowsAndTheRank() throws Exception {
        Phone phone = Phone.toMenu();
        int score = playOneNote(phone);
        Object client = phone.field("client");
        assertTrue((Boolean) client.getClass().getMethod("canUpload").invoke(client));

        // An address whose part after the '@' is longer than a line, shown under the error.
        phone.set("email", "help@northwind-games.example");
        phone.goToScreen(51);
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor(51);
        // With nothing listening, the upload fails and the screen shows the error; fire clears it.
        assertEquals(true, phone.field("loadFail"));
        assertEquals("Connection error...", phone.field("errorMsg"));
        phone.press(Phone.FIRE);
        assertEquals(false, phone.field("loadFail"));

        GameServer server = new GameServer(80);
        try {
            // ann scores 100 above the player and bob 0, so the table has three rows with the
            // player second: rank "2", ann in row 2 and the player's score in row 3 of data, whose
            // first two rows hold the answer and the rank.
            upload("ann", score + 100);
            upload("bob", 0);
            phone.press(Phone.LEFT_SOFT);
            phone.waitFor(51);
            assertEquals(false, phone.field("loadFail"));
            String[][] data = (String[][]) phone.field("data");
            assertEquals("2", data[1][1]);
            assertEquals(3, Phone.get(client, "count"));
            assertEquals("ann", data[2][0]);
            assertEquals(String.valueOf(score), data[3][1]);
            assertEquals(score, ((int[]) Phone.get(client, "stats"))[1]);
            // send zeroes the client's score once the server answers true, so canUpload turns
            // false.
            assertFalse((Boolean) client.getClass().getMethod("canUpload").invoke(client));
        } finally {
            server.stop();
        }
    }

    @Test
    public void inviteFormNeedsANameThenShowsTheServersAnswer() throws Exception {
        Phone phone = Phone.toMenu();
        // Item 8 is one the cursor skips, so the test puts the cursor there directly.
        phone.set("cursor", (byte) 8);
        phone.press(Phone.FIRE);
        Displayable form = (Displayable) Phone.get(phone.midlet, "form");
        assertSame(form, phone.current());
        Command submit = (Command) Phone.get(phone.midlet, "submitCommand");
        // Submitting with the name empty leaves the form up.
        phone.display().commandAction(submit, form);
        assertSame(form, phone.current());

        ((TextField) Phone.get(phone.midlet, "nameField")).setString("5551234");
        phone.display().commandAction(submit, form);
        // Screen 81 shows the invite's outcome: here the connection error, after which fire
        // returns to the menu; with the server up the same steps show its answer.
        phone.waitFor(81);
        assertSame(phone.canvas, phone.current());
        assertEquals("Connection error...", phone.field("errorMsg"));
        phone.press(Phone.FIRE);
        phone.waitFor(12);

        GameServer server = new GameServer(80);
        try {
            phone.press(Phone.FIRE);
            phone.display().commandAction(submit, (Displayable) Phone.get(phone.midlet, "form"));
            phone.waitFor(81);
            assertEquals(false, phone.field("loadFail"));
            assertEquals("invitation sent to 5551234", phone.field("errorMsg"));
        } finally {
            server.stop();
        }
    }
}
