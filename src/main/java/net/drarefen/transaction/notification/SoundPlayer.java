/*
 * Plays one of four bundled sound assets chosen by index when the "Trade.Sound" setting is on (it
 * defaults to on). Each index holds at most one MediaPlayer in players: playing a sound releases
 * the previous player for that index. When playback ends, the completion listener clears the slot
 * and releases the player. Failures are written to the journal and are not thrown.
 */
package net.drarefen.transaction.notification;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;

import java.io.IOException;

import net.drarefen.tools.Journal;
import net.drarefen.tools.Settings;

public class SoundPlayer
{
    /**
     * The listener clears only the slot that still holds this player, so a newer player stored for
     * the same sound is kept.
     */
    private static final MediaPlayer.OnCompletionListener completionListener = mp -> {
        for(int i = 0; i < SoundPlayer.players.length; i++)
            if(SoundPlayer.players[i] == mp)
                SoundPlayer.players[i] = null;
        mp.release();
    };
    private static final String[] soundFiles = new String[]{ "sound/ok.wav", "sound/err.wav", "sound/alert.wav",  "sound/timeout.wav"};
    private static MediaPlayer[] players = new MediaPlayer[soundFiles.length];

    public static void playSound(int id, Context context)
    {
        if(context == null)
            return;
        if(Settings.getBoolean("Trade.Sound", true) && id >= 0 && id < soundFiles.length)
        {
            try
            {
                AssetManager manager = context.getAssets();
                if(manager == null)
                    return;
                AssetFileDescriptor afd = manager.openFd(soundFiles[id]);
                if(afd == null)
                {
                    Journal.add("Sound", "unable to open sound");
                    return;
                }
                MediaPlayer player = new MediaPlayer();
                // Releasing the earlier player stops an overlapping play of the same sound before
                // the new one starts.
                if(players[id] != null)
                    players[id].release();
                players[id] = player;
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                // prepare() is synchronous, so playback can start at once; the listener is
                // attached before start so the player is always released when playback ends.
                player.prepare();
                player.setOnCompletionListener(completionListener);
                player.start();
            }
            catch(IOException e)
            {
                Journal.add("Sound", "i/o error when open sound");
            }
            catch(IllegalArgumentException|IllegalStateException e)
            {
                Journal.add("Sound", "error when open sound");
            }
            catch(SecurityException e)
            {
                Journal.add("Sound", "security error when open sound");
            }
        }
    }
}
