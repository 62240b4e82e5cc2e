/*
 * Plays one sound at a time through a single MMAPI Player, driven by a background thread that
 * polls a packed request word every 100 ms. Callers load clip bytes with loadStream and then call
 * enqueue, which only writes packedState. run() then decides whether the request replaces what is
 * playing by comparing its priority nibble with lastState, the request last started. All state is
 * static and is shared by the game thread and the polling thread, which take the class lock to
 * change the request word or the player. startThread must run before loadStream or closeStream
 * because it allocates the stream arrays.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class AudioPlayer
    implements Runnable
{
    // bits 0-7: track (255 = none), 8-11: priority, 12-15: loop count, bit 16: stop request
    private static int packedState = 255;
    /**
     * Holds a copy of packedState from when the current track started; only its priority nibble is
     * read later, to decide whether a new request may interrupt.
     */
    private static int lastState = 255;
    private static Player player;
    /**
     * Clip data is indexed by track number with 21 slots, so a track of 21 or more throws inside
     * the try blocks of loadStream and playTrack and is silently ignored.
     */
    private static ByteArrayInputStream[] streams;
    private static byte[] mimeTypes;
    private static Thread thread;
    public static boolean paused = false;

    public static void startThread()
    {
        // Each call allocates new arrays and drops every loaded stream, but the polling thread is
        // started only when none is running.
        streams = new ByteArrayInputStream[21];
        mimeTypes = new byte[21];
        if (thread == null || !thread.isAlive())
        {
            thread = new Thread(new AudioPlayer());
            thread.start();
        } //end if
    }//end startThread()

    public static void closeStream()
    {
        try
        {
            // Only slot 2 is released here; the other slots keep their data.
            if (streams[2] != null)
            {
                streams[2].close();
                streams[2] = null;
            } //end if
        }
        catch (Exception exception)
        {
            return;
        }
        return;
    }//end closeStream()

    public static void loadStream(int i)
    {
        try
        {
            streams[i] = new ByteArrayInputStream(GameEngine.loadEntry(i));
            // This is read only after loadData returns; if loadData throws, neither streams[i] nor
            // mimeTypes[i] changes.
            mimeTypes[i] = (byte)GameEngine.streamCursor;
        }
        catch (Exception exception)
        {
            return;
        }
        return;
    }//end loadStream(int i)

    public static synchronized void stopAndClear()
    {
        if (isPlaying())
        {
            stopPlayer();
        } //end if
        // Drops any pending request by setting the low 12 bits to 0xfff (track 255 = none,
        // priority 15, loop 15), keeping bit 16 and above.
        if ((packedState & 0xff) < 255)
        {
            packedState &= 0xffff0000;
            packedState |= 0xfff;
        } //end if
    }//end stopAndClear()

    private static synchronized void playTrack(int i, int j)
    {
        try
        {
            if (player != null)
            {
                stopPlayer();
            } //end if
            if (streams[i] == null)
            {
                return;
            } //end if
            // Rewinds the byte stream to its start so the same clip can be played again.
            streams[i].reset();
            player = Manager.createPlayer(streams[i], GameEngine.getMimeType(mimeTypes[i]));
            // A loop nibble of 15 means loop forever; any other value is passed on as the play
            // count.
            if (j == 15)
            {
                player.setLoopCount(-1);
            }
            else
            {
                player.setLoopCount(j);
            } //end else
            player.start();
        }
        catch (Exception exception)
        {
            return;
        }
        return;
    }//end playTrack(int i, int j)

    private static synchronized void stopPlayer()
    {
        try
        {
            if (player != null)
            {
                player.stop();
                player.deallocate();
                player.close();
                player = null;
            } //end if
        }
        catch (Exception exception)
        {
            return;
        }
        return;
    }//end stopPlayer()

    public static boolean isPlaying()
    {
        if (player == null)
        {
            return false;
        } //end if
        // 400 is Player.STARTED, so a player that is only realized or prefetched, or that has
        // finished, counts as not playing.
        if (player.getState() == 400)
        {
            return true;
        } //end if
        else
        {
            return false;
        } //end else
    }//end isPlaying()

    public static void setFullVolume()
    {
        if (player != null && (player.getState() != 200 && player.getState() != 100))
        {
            Controllable controllable = (Controllable)player;
            VolumeControl volumecontrol = (VolumeControl)controllable.getControl("VolumeControl");
            volumecontrol.setLevel(100);
            return;
        } //end if
        else
        {
            return;
        } //end else
    }//end setFullVolume()

    static synchronized void enqueue(int i, int j)
    {
        if (i == -1)
        {
            return;
        } //end if
        // A count of 0 becomes -1. For example, -1 << 12 fills bits 12 and up, so run() reads loop
        // nibble 15 and loops forever. It also sees bit 16 set, stops the current player and
        // starts this track whatever its priority.
        if (j == 0)
        {
            j = -1;
        } //end if
        int priority = SoundRegistry.getSoundParam(i);
        int loopCount = j;
        int level = priority;
        int track = i;
        // A request is stored when the slot is empty or when its priority number is strictly lower
        // than the pending one; at equal priority the earlier request stays.
        if ((packedState & 0xff) == 255)
        {
            packedState &= 0xffff0000;
            packedState |= track;
            packedState |= level << 8;
            packedState |= loopCount << 12;
        } //end if
        else
        if ((packedState >> 8 & 0xf) > level)
        {
            packedState &= 0xffff0000;
            packedState |= track;
            packedState |= level << 8;
            packedState |= loopCount << 12;
        } //end if
    }//end enqueue(int i, int j)

    static void stop()
    {
        stopAndClear();
    }//end stop()

    public final void run()
    {
        synchronized (thread)
        {
            do
            {
                // Only the thread stored in the thread field keeps looping; any other thread
                // running this object returns at once.
                if (Thread.currentThread() != thread)
                {
                    return;
                } //end if
                try
                {
                    Thread.sleep(100L);
                }
                catch (InterruptedException interruptedexception)
                {
                    continue;
                } //end catch
                // Setting paused leaves the loop, which ends run() and releases the lock.
                if (paused)
                {
                    break;
                } //end if
                // While GameEngine.stopRequested is set, each pass stops the player and starts
                // nothing, but the loop keeps polling.
                if (!GameEngine.stopRequested)
                {
                    if (thread != null)
                    {
                        synchronized (AudioPlayer.class)
                        {
                        boolean check = false;
                        // When bit 16 is set, the player stops first and everything above the low
                        // 16 bits is cleared; check records this so the player is not stopped
                        // twice.
                        if ((packedState >> 16 & 1) != 0)
                        {
                            stopPlayer();
                            check = true;
                            packedState &= 65535;
                        } //end if
                        if ((packedState & 0xff) < 255)
                        {
                            if (player != null)
                            {
                                if (player.getState() == 400)
                                {
                                    // A playing track is interrupted only by a strictly lower
                                    // priority number than the one that started it. For example, a
                                    // pending 2 replaces a playing 5, but a pending 5 does not.
                                    if ((packedState >> 8 & 0xf) < (lastState >> 8 & 0xf))
                                    {
                                        if (!check)
                                        {
                                            stopPlayer();
                                        } //end if
                                        playTrack(packedState & 0xff, packedState >> 12 & 0xf);
                                        lastState = packedState;
                                        packedState |= 0xff;
                                    } //end if
                                    else
                                    {
                                        // The losing request is discarded (track 255, priority 15,
                                        // loop 15) and is not kept for later.
                                        packedState |= 0xfff;
                                    } //end else
                                } //end if
                                else
                                {
                                    // If the player exists but is not started, as after the clip
                                    // ends, the new track starts without a priority check.
                                    playTrack(packedState & 0xff, packedState >> 12 & 0xf);
                                    lastState = packedState;
                                    // OR-ing 0xff marks the request as consumed while keeping its
                                    // priority and loop nibbles.
                                    packedState |= 0xff;
                                } //end else
                            } //end if
                            else
                            {
                                playTrack(packedState & 0xff, packedState >> 12 & 0xf);
                                lastState = packedState;
                                packedState |= 0xff;
                            } //end else
                        } //end if
                        }
                        continue;
                    } //end if
                    continue;
                } //end if
                // Reached only while stopRequested is set.
                stopPlayer();
            } while (true);
        }
    }//end run()
}
