/*
 * Keeps one MIDI player built from the resource /ff.mid and starts or stops it by slot index.
 * loadMidi must run before startPlayer or stopPlayer, because the slot is null until then. Media
 * errors are printed and otherwise ignored.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 *播放音乐类
 */
public final class MusicPlayer
{
  static InputStream stream;
     public static Player[] players = new Player[1];
    /**
	 *加载 /ff.mid 到第一个播放器
     */
    public static final void loadMidi()
    {


	  Class cls = MainMidlet.instance.getClass();

	  try
	  {
		stream = cls.getResourceAsStream("/ff.mid");
		// If the resource is missing or the player cannot be created, the exception is printed and
		// players[0] keeps its previous value.
		players[0] = Manager.createPlayer(stream, "audio/midi");
	  }
	  catch(Exception e)
	  {
		e.printStackTrace();
	  }
    }
      /**
	 *播放
     *@param index -音乐id
     */
    public static final void startPlayer(int index, int loopCount)
    {
        try
        {
            // A started player keeps its loop count; setting it then is not allowed.
            if (players[index].getState() != Player.STARTED)
                players[index].setLoopCount(loopCount);
            players[index].start();
        }
        catch(MediaException e)
        {
        	  e.printStackTrace();
        }
    }
   /**
	 *停止
     *@param index -音乐id
     */
    public static final void stopPlayer(int index)
    {
        try
        {
        	  players[index].stop();
            // Deallocate frees the resources the stopped player had acquired, so the next start
            // has to acquire them again.
            players[index].deallocate();
        }
        catch(MediaException e)
          {
        	  e.printStackTrace();
           }
    }
}
