/*
 * Plays short tone sequences with the Nokia Sound API, decoded from hex lines in the Sound.dat
 * resource, and serves as the base whose methods MusicPlayer overrides with MIDI players. The
 * enabled flag gates playSound.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import java.io.InputStream;

public class SoundEffects implements SoundListener {
    public boolean enabled=false;
    private Sound[] sounds;

    public SoundEffects(){
        enabled = true;
    }

    /**
     * Plays only when loop is 1, using volume as the gain and priority for play; other loop values
     * do nothing.
     */
    public void playSound(int sound, int volume, int loop, int priority) {
        if(!enabled) return;
        try{
            if (loop == 1){
                sounds[sound].setGain(volume);
                sounds[sound].play(priority);
            }
        } catch (Exception e) {}
    }

    public void soundStateChanged(Sound sound, int event) {}

    public void stopSound(int sound, int loop) {
        try{

            if (loop == 0) sounds[sound].stop();
        } catch (Exception e) {}
    }

    public void initSounds() {
        loadSoundData();
        int l= soundData.length;
        sounds = new Sound[l];
        for (int i=0; i < l ; i++){
            sounds[i] = new Sound(soundData[i], Sound.FORMAT_TONE);
            sounds[i].setSoundListener(this);
            sounds[i].init(soundData[i], Sound.FORMAT_TONE);
        }
    }

    public void playData(byte[] data)
    {
        System.out.println("WRONG");
    }

    public void playResource(String name)
    {
        System.out.println("WRONG");
        
    }

    public static byte[][] soundData;

    /**
     * Turns each pair of hex digits into one byte, e.g. "1aff" into 0x1A and -1; a leading minus
     * is rejected because parseInt would accept a signed pair such as "-1".
     */
    private static byte[] parseHex(String line) throws Exception {
        if(line.length() % 2!=0) throw new Exception("Err 1");
        byte[] result = new byte[line.length() / 2];
        for(int i=0; i<result.length; i++) {
            String col= line.substring( i*2,  i*2+2);
            if (col.charAt(0) == '-') {
                throw new Exception("Err 2");
            }
            int val;
            try {
                val=Integer.parseInt(col, 16);
            } catch (NumberFormatException e) {
                throw new Exception("Err 3: "+col);
            }
            result[i]=(byte) val;
        }
        return result;
    }

    private void loadSoundData() {
        // Room for three sequences: a fourth line overflows the array and the swallowed exception
        // stops loading, and text after the last line feed is dropped.
        SoundEffects.soundData = new byte[3][0];
        StringBuffer token=new StringBuffer();
        int tokenIndex=0;
        try {
                    InputStream in="/Sound.dat".getClass().getResourceAsStream("/Sound.dat");
            if (in != null) {
                int c;
                while ((c=in.read()) != -1) {
                    // A line feed ends a line and a carriage return is skipped, so both LF and
                    // CRLF endings work.
                    if (c == 10 || c == 13) {
                        if(c==10) {
                            SoundEffects.soundData[tokenIndex++]= parseHex(token.toString());
                            token = new StringBuffer();
                        }
                    } else {
                        token.append((char)c);
                    }
                }
                in.close();
            }
        } catch (Exception e) {
        }
    }
}
