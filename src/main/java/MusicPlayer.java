/*
 * Plays MIDI music through Mobile Media API players held in parallel arrays with their volume
 * controls, overriding the tone-based methods of SoundEffects. initSounds, called from the
 * constructor, prepares one player per name in trackNames. playResource and playData replace the
 * player in slot 0 from a jar resource or from raw bytes, and playSound then rewinds and starts
 * it. Device availability events from the registered players switch playback off and on through
 * the shared enabled flag.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class MusicPlayer extends SoundEffects implements PlayerListener {
	private Player[] players;
	private VolumeControl[] volumeControls;

	/**
	 * Resource names loaded by initSounds; trackCount fixes the size of both arrays, so sound
	 * indices run from 0 to trackCount-1.
	 */
	public String[] trackNames = {"background0"};
        public int trackCount = trackNames.length;
        public 	InputStream trackStream;
	
	private boolean deviceAvailable;
	
	public MusicPlayer() {
		initSounds();
		 super.enabled = true;		
		deviceAvailable = true;
	}
        
    /**
     * Only prepares the player: it is realized and prefetched so a later playSound can start it at
     * once, but nothing starts here.
     */
    public final void playData(byte[] data)
    {
        try
        {
        
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            DataInputStream din = new DataInputStream(in);

            // The player in slot 0 is stopped and closed before it is replaced.
            if (players[0] != null && players[0].getState() != Player.CLOSED)
            {
                players[0].stop();
                players[0].close();
            }
            players[0] = Manager.createPlayer(din,"audio/midi");

        if (players[0] != null) 
        {
            players[0].realize();
            players[0].prefetch();
            players[0].setLoopCount(1);
        }

        volumeControls[0] = (VolumeControl)players[0].getControl("VolumeControl");

    } catch (Exception e) 
    {
        System.out.println("1error" + e.getMessage());
    }
        
        
    }
        
    public final void playResource(String name)
    {
        try
        {
        
	
        // The current player, where there is one, is stopped and closed before replacement. Any
        // failure in this method, including a missing resource, is swallowed silently.
        if (players[0] != null && players[0].getState() != Player.CLOSED)
        {
            players[0].stop();
            players[0].close();
        }
                
        trackStream = this.getClass().getResourceAsStream("/"+name);
        // A song saved from the music shop is kept in the record store, not in the jar.
        if (trackStream == null)
        {
            // Bytes from SongLibrary.load go through playData, which builds the player from an
            // in-memory stream.
            playData(SongLibrary.load(name));
            return;
        }
        
        players[0] = Manager.createPlayer(trackStream,"audio/midi");
 
        if (players[0] != null) 
        {
            players[0].realize();
            players[0].prefetch();
            players[0].setLoopCount(1);
        }

        volumeControls[0] = (VolumeControl)players[0].getControl("VolumeControl");

    } catch (Exception e) {
    }
        
                
    }

    /**
     * Each slot is filled on its own: a missing resource or a failed createPlayer leaves that slot
     * null with no listener, and later methods check for null.
     */
    public final void initSounds(){
		players = new Player[trackCount];
		volumeControls = new VolumeControl[trackCount];
		for (int i = 0; i < trackCount; i++) {
		    try {
		        trackStream= this.getClass().getResourceAsStream("/"+trackNames[i]);

				players[i] = Manager.createPlayer(trackStream,"audio/midi");
				if (players[i] != null) {
			        players[i].realize();
			        players[i].prefetch();
			        players[i].setLoopCount(1);
		        }
	        } catch (Exception e) {}
		    if (players[i] != null)players[i].addPlayerListener(this);
		    try {volumeControls[i] = (VolumeControl)players[i].getControl("VolumeControl");        } catch (Exception e) {}
		}
	}
	
	/**
	 * VolumeControl levels run from 0 to 100; a bad slot index or a missing control is absorbed by
	 * the catch.
	 */
	public final void setVolume(int sound, int volume) {
		try {
			volumeControls[sound].setLevel(volume);
		} catch(Exception e){}
	}
	
	public final void stopSound(int sound, int loop) {
		
			// Only a player in the STARTED state is stopped; if stop fails it is tried once more
			// and a second failure is ignored.
			if (players[sound] != null && players[sound].getState() == Player.STARTED) {
			try {
				players[sound].stop();
		        } catch (Exception e) {
		            try
		            {
		            	players[sound].stop();
				} 
				catch (Exception e2){}
			}
		    }    
	}
	
	/**
	 * Sets the volume even when playback is off, then returns without restarting if the player is
	 * already playing, is missing or the device is unavailable. Otherwise it rewinds to the start,
	 * uses priority as the loop count, where -1 loops forever, and starts only from the REALIZED
	 * or PREFETCHED state.
	 */
	public final void playSound(int sound, int volume, int loop, int priority) {
		setVolume(sound,volume);
		try{
			if (!super.enabled) return;
			boolean b=false;
			for (int i=0; i<trackCount; i++)
			{
				if(players[sound] != null && players[sound].getState() == Player.STARTED) b=true;
			}  	
			if (b || players[sound] == null || !deviceAvailable) return; 
			players[sound].setMediaTime(0);
			players[sound].setLoopCount(priority);                 
			
			try {
				if (players[sound].getState() == Player.PREFETCHED || players[sound].getState() == Player.REALIZED) {
					players[sound].start();
				}
			} catch (Exception e) {
			    System.out.println("Playerr1 "+e.getMessage());
			}			
		} catch (Exception e) {
		    System.out.println("Playerr2 "+e.getMessage());
		}	
	}
	
	// When the device becomes unavailable, disable playback; enable it again once the device is available.
	public void playerUpdate( Player player, java.lang.String event, java.lang.Object eventData ) {
		if (event == PlayerListener.DEVICE_UNAVAILABLE) {
			super.enabled = false;
			deviceAvailable = false;
		} else if (event == PlayerListener.DEVICE_AVAILABLE) {
			super.enabled = true;
			deviceAvailable = true;
		}
	}
}
