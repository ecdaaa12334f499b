import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

/**
 * The music shop's list of ten songs and the five save slots. Each slot is a record store named by
 * its path in songPaths, with the song's name in record 1 and its bytes in record 2.
 */
public final class SongLibrary
{
    public static String[] songNames = new String[10];
    public static String[] savedNames = new String[5];
    public static String[] songPaths = {"song0", "song1", "song2", "song3", "song4"};

    private static String[] songUrls = new String[10];

    private SongLibrary()
    {
    }

    /**
     * Empties the shop's list and reads the saved names back from the slots.
     */
    public static void reset()
    {
        for (int i = 0; i < songNames.length; i++)
        {
            songNames[i] = "";
            songUrls[i] = null;
        }
        for (int i = 0; i < savedNames.length; i++)
        {
            savedNames[i] = "- empty -";
            try
            {
                RecordStore rs = RecordStore.openRecordStore(songPaths[i], false);
                savedNames[i] = new String(rs.getRecord(1), "UTF-8");
                rs.closeRecordStore();
            } catch (Exception e)
            {
                // an empty slot
            }
        }
    }

    /**
     * Reads the shop's list, &lt;song url="file"&gt;name&lt;/song&gt; elements with urls relative to
     * the list's own, into songNames.
     */
    public static void fetchList(String url) throws IOException
    {
        reset();
        String xml = new String(download(url), "UTF-8");
        String base = url.substring(0, url.lastIndexOf('/') + 1);
        int at = 0;
        for (int n = 0; n < songNames.length && (at = xml.indexOf("<song ", at)) >= 0; n++)
        {
            int urlStart = xml.indexOf("url=\"", at) + 5;
            songUrls[n] = base + xml.substring(urlStart, xml.indexOf('"', urlStart));
            int nameStart = xml.indexOf('>', urlStart) + 1;
            at = xml.indexOf("</song>", nameStart);
            songNames[n] = xml.substring(nameStart, at);
        }
    }

    /**
     * Downloads a song of the list, or gives null when it cannot be had.
     */
    public static byte[] loadSong(int index)
    {
        try
        {
            return download(songUrls[index]);
        } catch (Exception e)
        {
            return null;
        }
    }

    public static void save(byte[] buffer, int slot, String name)
    {
        if (buffer == null)
        {
            return;
        }
        try
        {
            try
            {
                RecordStore.deleteRecordStore(songPaths[slot]);
            } catch (Exception e)
            {
                // the slot was empty
            }
            RecordStore rs = RecordStore.openRecordStore(songPaths[slot], true);
            byte[] nameBytes = name.getBytes("UTF-8");
            rs.addRecord(nameBytes, 0, nameBytes.length);
            rs.addRecord(buffer, 0, buffer.length);
            rs.closeRecordStore();
            savedNames[slot] = name;
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The bytes of the song saved under a path of songPaths.
     */
    public static byte[] load(String path) throws Exception
    {
        RecordStore rs = RecordStore.openRecordStore(path, false);
        try
        {
            return rs.getRecord(2);
        } finally
        {
            rs.closeRecordStore();
        }
    }

    private static byte[] download(String url) throws IOException
    {
        HttpConnection c = (HttpConnection) Connector.open(url);
        try
        {
            if (c.getResponseCode() != HttpConnection.HTTP_OK)
            {
                throw new IOException("HTTP " + c.getResponseCode());
            }
            return NetClient.readAll(c.openInputStream());
        } finally
        {
            c.close();
        }
    }
}
