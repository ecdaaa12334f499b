/*
 * Tests the music shop against GameServer and the player held by RhythmCanvas.music. The first
 * test lists the ten served songs, scrolls, and downloads the last song into a save slot. It then
 * plays that song and reopens the menu in a fresh Phone to see the slot kept. The second test
 * feeds playData a MIDI file built in memory and watches the player states, and the third runs
 * with no server. Only the first test starts a server, and it stops it in a finally block so that
 * none outlives it, which the third test relies on.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;

import javax.microedition.media.Player;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.Test;

public class ShopTest {

    private static String[] names(Phone phone, String list) throws Exception {
        return (String[]) phone.type("SongLibrary", list);
    }

    /**
     * Index 0 of the music object's players array is taken as the current song player.
     */
    private static Object player(Phone phone) throws Exception {
        return ((Object[]) Phone.get(phone.type("RhythmCanvas", "music"), "players"))[0];
    }

    @Test
    public void downloadedSongIsSavedInItsSlotAndPlaysFromThere() throws Exception {
        GameServer server = new GameServer(80);
        try {
            Phone phone = Phone.toMenu();
            phone.goToScreen(83);
            // GameServer's list.xml numbers its song names from 1, so entry 9 is "song 10", served
            // as song9.mid.
            assertEquals("song 1", names(phone, "songNames")[0]);
            assertEquals("song 10", names(phone, "songNames")[9]);
            assertEquals(0, phone.num("listStart"));
            assertEquals(9, phone.num("listEnd"));
            // Nine steps alternate DOWN and the '8' key, both moving down. sel goes from 0 to 9,
            // and listStart and listEnd shift by one, from 0 and 9 to 1 and 10.
            for (int i = 0; i < 9; i++) {
                phone.press(i % 2 == 0 ? Phone.DOWN : '8');
            }
            assertEquals(9, phone.num("sel"));
            assertEquals(1, phone.num("listStart"));
            assertEquals(10, phone.num("listEnd"));

            // FIRE opens the song menu and LEFT_SOFT sets listMode 3. After 16 ticks listMode is 1
            // with sel back at 0, and DOWN then FIRE store the song in slot 1 and return to mode
            // 0.
            phone.press(Phone.FIRE);
            assertEquals(true, phone.field("songMenuOpen"));
            phone.press(Phone.LEFT_SOFT);
            assertEquals(3, phone.num("listMode"));
            phone.tick(16);
            assertEquals(1, phone.num("listMode"));
            assertEquals(0, phone.num("sel"));
            phone.press(Phone.DOWN);
            phone.press(Phone.FIRE);
            assertEquals(0, phone.num("listMode"));
            assertEquals("song 10", names(phone, "savedNames")[1]);

            phone.press(Phone.RIGHT_SOFT);
            phone.waitFor(12);
            phone.goToScreen(84);
            phone.press(Phone.DOWN);
            phone.press(Phone.FIRE);
            // GameServer.song(9) writes note 60 + 9, so this data byte shows that the player got
            // the downloaded file from slot 1.
            Sequence song = (Sequence) Phone.get(player(phone), "sequence");
            ShortMessage note = (ShortMessage) song.getTracks()[0].get(0).getMessage();
            assertEquals(60 + 9, note.getData1());
            phone.stop();

            // A fresh Phone opened after stop still lists slot 1 as "song 10", so the save
            // outlives the instance. Slot 0 was never written.
            Phone again = Phone.toMenu();
            again.goToScreen(84);
            assertEquals("song 10", names(again, "savedNames")[1]);
            assertEquals("- empty -", names(again, "savedNames")[0]);
        } finally {
            server.stop();
        }
    }

    @Test
    public void aNewSongClosesTheOldPlayerAndPlayingAgainDoesNotRewind() throws Exception {
        Phone phone = Phone.toMenu();
        // At 96 ticks per quarter the note lasts 20 quarters, which is ten seconds at the MIDI
        // default of 120 beats a minute. The 500 ms wait below therefore stays well inside the
        // song.
        Sequence sequence = new Sequence(Sequence.PPQ, 96);
        Track track = sequence.createTrack();
        track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 64), 0));
        track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 64), 96 * 20));
        ByteArrayOutputStream song = new ByteArrayOutputStream();
        MidiSystem.write(sequence, 0, song);
        // The player present before playData must be closed by it, and a new player then sits at
        // players[0].
        Object music = phone.type("RhythmCanvas", "music");
        Player old = (Player) player(phone);
        music.getClass().getMethod("playData", byte[].class).invoke(music, song.toByteArray());
        assertEquals(Player.CLOSED, old.getState());

        Player playing = (Player) player(phone);
        // The test makes two playSound calls with the same arguments. The first starts the player,
        // and the second must leave the media time where it was or ahead, not rewound.
        Method playSound = music.getClass().getMethod("playSound", int.class, int.class, int.class, int.class);
        playSound.invoke(music, 0, 20, 1, 1);
        assertEquals(Player.STARTED, playing.getState());
        Thread.sleep(500);
        long time = playing.getMediaTime();
        playSound.invoke(music, 0, 20, 1, 1);
        assertTrue(time > 0 && playing.getMediaTime() >= time);
    }

    @Test
    public void withoutTheServerTheListStaysEmpty() throws Exception {
        // With nothing listening, every name is empty, yet the download still moves listMode to 1.
        // FIRE on slot 0 then leaves that slot "- empty -".
        Phone phone = Phone.toMenu();
        phone.goToScreen(83);
        for (String name : names(phone, "songNames")) {
            assertEquals("", name);
        }
        phone.press(Phone.FIRE);
        phone.press(Phone.LEFT_SOFT);
        phone.tick(16);
        assertEquals(1, phone.num("listMode"));
        phone.press(Phone.FIRE);
        assertEquals("- empty -", names(phone, "savedNames")[0]);
    }
}
