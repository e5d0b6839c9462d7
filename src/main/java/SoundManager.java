/*
 * Loads numbered sound resources into one shared array of players, MIDI first and AMR after.
 * currentIndex tracks the slot that is playing. setEnabled(false) stops playback. isPlaying treats
 * a player that is back in the PREFETCHED state as finished and clears currentIndex.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class SoundManager
{

    public static Player[] players;
    private static int currentIndex = -1;
	private static boolean enabled = false;

 		static final void setEnabled(boolean value)
			{
				// Repeated calls with the same value return early, so stopAll runs only when the
				// value changes from on to off.
				if(enabled == value) return;
				enabled = value;
				if(!enabled) stopAll();
			}

    static final int loadPlayers(int midiCount, int amrCount)
    {
      // When both counts are zero, the previous players array is kept. Every path returns 0.
      if(midiCount + amrCount == 0) return 0;

        int logicalID = 0;
        players = new Player[midiCount + amrCount];
        Class cls = MainMidlet.instance.getClass();

        if (midiCount > 0)
        {
            for (int i = 0; i < midiCount; i++)
            {
				Player player = null;
                // Resources are named by slot number, MIDI files first and AMR files after. For
                // example, 2 MIDI and 1 AMR load /0 and /1 as MIDI and /2 as AMR.
                InputStream stream = cls.getResourceAsStream("/" + logicalID);
				  try
				  {
					player = Manager.createPlayer(stream, "audio/midi");
					player.realize();
					player.prefetch();
				  }
				  catch(Exception e) { }
				  try { stream.close(); } catch(Exception e) { }
			  // A player that failed to load leaves its slot null.
			  players[logicalID++] = player;
            }
        }

        if (amrCount > 0)
        {
			for (int i = 0; i < amrCount; i++)
			 {
				Player player = null;
				InputStream stream = cls.getResourceAsStream("/" + logicalID);
				  try
				  {
					player = Manager.createPlayer(stream, "audio/AMR");
					player.realize();
					player.prefetch();
			      }
			  	  catch(Exception e) { }
				  try { stream.close(); } catch(Exception e) { }
			players[logicalID++] = player;
			}
        }
    return 0;
    }

    static final void stopAll()
    {
        int index = currentIndex;
        // currentIndex is cleared before the null check, so the state resets even when no players
        // were loaded.
        currentIndex = -1;

      if(players == null) return;

        try
        {
            // The first player and the one playing now are stopped.
            if(players[0] != null)
            {
				players[0].stop();
            }
            // Slot 0 was already stopped above, so only a later slot needs its own stop.
            if(index > 0)
				players[index].stop();
        }
        catch (Exception e) { }
    }

    static final boolean isPlaying()
    {
        if (currentIndex < 0)
            return false;

        int status = players[currentIndex].getState();
        // A player that has finished playing falls back to PREFETCHED, which is read here as
        // finished.
        if (status != Player.PREFETCHED)
        {
            return true;
        }

        currentIndex = -1;
        return false;
    }

    static final int getActiveIndex()
    {
        if (isPlaying())
            return currentIndex;

        return -1;
    }

}
