/*
 * Plays one cached sound at a time through a MIDP Player, choosing it from a packed queue word.
 * loadSound caches each sound's bytes and type by id. queueSound packs the id (bits 0-7), priority
 * (bits 8-11) and loop count (bits 12-15) into soundState, where id 255 means nothing is queued.
 * playQueued then starts the queued sound, replacing a running one only for a lower priority
 * value, and updateSound stops playback and empties the queue. init must run first, and it sizes
 * the cache for ids 0 to 20.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
{

	// Static Variables

	private static Player player;						// the sound player
	/**
	 * Indexed by sound id; init sizes it for ids 0 to 20.
	 */
	private static ByteArrayInputStream[] sounds;		// cached sounds
	private static byte[] soundTypes;						// sound types

	// Initialisation

	public static void init() 
	{
		sounds = new ByteArrayInputStream[21];
		soundTypes = new byte[21];
	}

	public static void closeSoundTwo()
	{
		try
		{
			if(sounds[2] != null)
			{
				sounds[2].close();
				sounds[2] = null;
			}
		}
		catch(Exception e) {}
	}

	public static void loadSound(int id)
	{
		try
		{
			sounds[id] = new ByteArrayInputStream(GameEngine.loadEntry(id));
			// Keeps GameEngine.streamCursor after loading as the type later passed to getMimeType;
			// any failure, including an id outside 0-20, is swallowed.
			soundTypes[id] = (byte)GameEngine.streamCursor;
		}
		catch(Exception e) {}
	}

	// Stops playback and clears any queued sound

	public static void updateSound()
	{
		if(isPlaying() == true) stopPlayer();
		// When something is queued, the id and priority fields are overwritten with 255 and 15,
		// which empties the queue.
		if((soundState & 255) != 255)
		{
		    soundState &= ~65535;
		    soundState |= 4095;
		}
	}

	// Queue / restart methods (plays from queue)

	private static int soundState = 255;
	/**
	 * Packed word of the sound last started; its priority field is compared against queued sounds
	 * while a player is running.
	 */
	private static int lastState = soundState;

	public static void playQueued()
	{
		boolean stopped = false;
		// Bit 16 asks for the current player to stop before the queue is examined; clearing the
		// bits above 15 consumes that request.
		if((soundState >> 16 & 1) != 0)
		{
	    	stopPlayer();
		    soundState &= 65535;
		    stopped = true;
		}

		if((soundState & 255) != 255)
		{
		    if(player != null && player.getState() == 400)
		    {
		        // A lower priority value preempts: a queued 2 replaces a playing 5, while a queued
		        // 5 against a playing 2 is dropped by setting id 255.
		        if((soundState >> 8 & 15) < (lastState >> 8 & 15))
		        {
					if(stopped == false) stopPlayer();
		            startPlayer(soundState & 255, soundState >> 12 & 15);
		            lastState = soundState;
		            // Marks the queue empty and leaves the other fields in place.
		            soundState |= 255;
		        }
		        else
		            soundState |= 4095;
		    }
		    else
		    {
		        startPlayer(soundState & 255, soundState >> 12 & 15);
		        lastState = soundState;
		        soundState |= 255;
		    }
		}
	}

	private static void startPlayer(int id, int loops)
	{
		try
		{
			if(player != null) stopPlayer();
			if(sounds[id] == null) return;
			
			// Rewinds the cached stream so the same sound can be played again.
			sounds[id].reset();
			player = Manager.createPlayer(sounds[id], GameEngine.getMimeType(soundTypes[id]));
			// A loop field of 15 means play forever.
			if(loops == 15)
			{
				player.setLoopCount(-1);
			}
			else
				player.setLoopCount(loops);
			player.start();
		}
		catch(Exception e) {}
	}

	private static void stopPlayer()
	{
		try 
		{
			if(player != null)
			{	
				player.stop();
				player.deallocate();
				player.close();
				player = null;
			}
		}
		catch(Exception e) {}
	}

	// Query player

	public static boolean isPlaying()
	{
		if(player == null) return false;
		if(player.getState() == 400)			// 400 is STARTED
			return true;
		return false;
	}

	public static void setMaxVolume()
	{
		// Volume is set only once the player has passed the UNREALIZED (100) and REALIZED (200)
		// states.
		if(player != null)
			if(!(player.getState() == 200 || player.getState() == 100)) 
				((VolumeControl)player.getControl("VolumeControl")).setLevel(100);
	}

	static void queueSound(int sound, int loops) 
	{
		if(sound == -1) return;
		// Loops of 0 become -1, and shifting that left by 12 sets every bit from 12 up, so the
		// loop field reads 15 (endless) and bit 16 makes playQueued stop the current player first.
		if(loops == 0) loops = -1; 
		int soundLevel = SoundRegistry.getSoundParam(sound);
		int loopsValue = loops;        
		int priorityLevel = soundLevel;
		int soundIndex = sound;
		// An empty queue takes any sound; a filled one is replaced only by a lower priority value.
		if((soundState & 255) == 255)
		{
		    soundState &= ~0xFFFF;
		    soundState |= soundIndex;
		    soundState |= priorityLevel << 8;
		    soundState |= loopsValue << 12;
		}
		else if((soundState >> 8 & 15) > priorityLevel)
		{
		    soundState &= ~0xFFFF;
		    soundState |= soundIndex;
		    soundState |= priorityLevel << 8;
		    soundState |= loopsValue << 12;
		}
	
	}

	static void refreshSound()
	{
		updateSound();
	}
}
