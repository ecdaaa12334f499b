import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

/**
 * The game's link to its server: uploads scores and invites over HTTP, and keeps the player's
 * figures and the last ranking table in the record store "scores", so they outlast a restart.
 */
public final class NetClient
{
    public static final String SERVER = "http://localhost/musicRev/";

    public MainMidlet midlet;

    /** stats[0] is the best score, stats[1] the last one. */
    public int[] stats = new int[2];

    /**
     * The ranking table: [0] the server's answer {"true" or other, message}, [1][1] the player's
     * rank, and rows [2 .. count + 1] {name, score}.
     */
    public String[][] data = {{"", ""}, {"", "-"}};
    public int count;

    /** The finished game's score, 0 once uploaded. */
    public int score;

    public NetClient(MainMidlet midlet)
    {
        this.midlet = midlet;
        try
        {
            RecordStore rs = RecordStore.openRecordStore("scores", false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            rs.closeRecordStore();
            stats[0] = in.readInt();
            stats[1] = in.readInt();
            String[][] table = new String[in.readInt()][2];
            for (int i = 0; i < table.length; i++)
            {
                table[i][0] = in.readUTF();
                table[i][1] = in.readUTF();
            }
            data = table;
            count = table.length - 2;
        } catch (Exception e)
        {
            // nothing stored yet
        }
    }

    public boolean canUpload()
    {
        return score > 0;
    }

    /**
     * Keeps a score as the last one, and as the best when it beats it, with the ranking table.
     */
    public void check(int score, String[][] data)
    {
        stats[1] = score;
        if (score > stats[0])
        {
            stats[0] = score;
        }
        this.data = data;
        count = data.length - 2;
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(stats[0]);
            out.writeInt(stats[1]);
            out.writeInt(data.length);
            for (int i = 0; i < data.length; i++)
            {
                out.writeUTF(data[i][0]);
                out.writeUTF(data[i][1]);
            }
            byte[] record = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("scores", true);
            if (rs.getNumRecords() == 0)
            {
                rs.addRecord(record, 0, record.length);
            } else
            {
                rs.setRecord(1, record, 0, record.length);
            }
            rs.closeRecordStore();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Uploads a score under the player's name from the invite form, asking for the top rows.
     */
    public String[][] send(int score, int rows) throws IOException
    {
        String[][] table = post("score", midlet.pageText + "\n" + score + "\n" + rows);
        if (table[0][0].equals("true"))
        {
            this.score = 0;
        }
        return table;
    }

    public String[][] sendInvite(String name, String page) throws IOException
    {
        return post("invite", name + "\n" + page);
    }

    /**
     * Posts lines to the server. Its answer has a row a line, the fields split by '|'.
     */
    private static String[][] post(String path, String body) throws IOException
    {
        HttpConnection c = (HttpConnection) Connector.open(SERVER + path);
        try
        {
            c.setRequestMethod(HttpConnection.POST);
            OutputStream out = c.openOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            if (c.getResponseCode() != HttpConnection.HTTP_OK)
            {
                throw new IOException("HTTP " + c.getResponseCode());
            }
            String[] lines = split(new String(readAll(c.openInputStream()), "UTF-8"), '\n');
            String[][] table = new String[lines.length][];
            for (int i = 0; i < lines.length; i++)
            {
                table[i] = split(lines[i], '|');
            }
            return table;
        } finally
        {
            c.close();
        }
    }

    static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] chunk = new byte[512];
        int n;
        while ((n = in.read(chunk)) != -1)
        {
            bytes.write(chunk, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }

    private static String[] split(String s, char separator)
    {
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = s.indexOf(separator, start)) >= 0)
        {
            parts.addElement(s.substring(start, end));
            start = end + 1;
        }
        if (start < s.length())
        {
            parts.addElement(s.substring(start));
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}
