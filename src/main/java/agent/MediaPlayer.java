package agent;

import com.siemens.mp.media.Manager;
import com.siemens.mp.media.MediaException;
import com.siemens.mp.media.Player;
import com.siemens.mp.media.PlayerListener;
import com.siemens.mp.media.control.VolumeControl;

import java.io.InputStream;

import util.settings.Preferences;

/**
 * PlayerListener handles player's events
 */
public class MediaPlayer implements PlayerListener
{

	/**
	 * Tries to load player from specified location
	 * @param loc Resource location
	 * @return the created player, or null
	 */
	public static Player loadPlayer(String loc)
	{
		try
		{
			InputStream in=JAgent.instance.getClass().getResourceAsStream("/"+loc);
			if(in==null)
			{
				in=JAgent.instance.getClass().getResourceAsStream("/res/"+loc);
			}
			if(in==null) return null;
			// JAgent.ready serves as a one-at-a-time flag: while a sound plays it is false, so
			// new requests return null.
			if(!JAgent.ready)
			{
				in.close();
				return null;
			}
			Player player=Manager.createPlayer(in,SoundHelper.mimeType);
			// Cleared only after the player is created, so a failed creation leaves playback
			// allowed.
			JAgent.ready=false;
			player.addPlayerListener(new MediaPlayer());
			return player;
		}catch(Exception e)
		{
			System.out.println("createPlayer: "+e.toString());
			return null;
		}
	}
	
	public static void setVolume(Player player,int level)
	{
		try
		{
			
			player.realize();
			VolumeControl ctrl=(VolumeControl) player.getControl("VolumeControl");
			if (ctrl!=null)
			{
				// Preferences keep volume 0..10, and VolumeControl takes 0..100, e.g. 5 becomes
				// 50.
				ctrl.setLevel(level*10);
				// prefetch runs only when a volume control exists; start still works without it.
				player.prefetch();
			}
		}catch(Exception e)
		{
			System.out.println(e.toString());
		}
	}
	
	/**
	 * When playback ends (end of media, an error or a stop) the player is closed.
	 */
	public void playerUpdate(Player player,String event_type,Object event_data)
	{
		try
		{
			// Comparing references works because the player passes the event constants
			// themselves.
			if(event_type==PlayerListener.END_OF_MEDIA || event_type==PlayerListener.ERROR
				|| event_type==PlayerListener.STOPPED)
			{
				player.close();
				JAgent.ready=true;
			}
		}catch(Exception e)
		{
			// Even if closing fails, playback is allowed again so sounds are not blocked for good.
			JAgent.ready=true;
		}
	}
	
	/**
	 * Plays a sound resource
	 * @param resource
	 */
	public static void play(String resource) throws MediaException
	{
		Player player=loadPlayer(resource);
		if(player==null) return;
		// The default of 50 is multiplied by 10 in setVolume, and VolumeControl clamps the result
		// to 100.
		setVolume(player,Preferences.getInt(MainScreen.PREF_CONTACT_SOUND_VOLUME,50));
		try
		{
			player.start();
		}catch(MediaException e)
		{
			// A player that does not start sends no event, so it is closed here.
			player.close();
			JAgent.ready=true;
			throw e;
		}
	}
	
}
