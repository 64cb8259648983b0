/*
 * Plays one sound resource at a time. Each play first releases the previous MediaPlayer, and a
 * finished sound releases its own player, so at most one player is held.
 */
package app.core;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

public class SoundPlayer {

    public MediaPlayer player;

    public void play(Context ctx, int resId) {
        try {
            release();
            // MediaPlayer.create returns null when the sound cannot be prepared, and the catch
            // below swallows the resulting exception, so play then plays nothing.
            player = MediaPlayer.create(ctx, resId);
            player.setAudioStreamType(AudioManager.STREAM_SYSTEM);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    SoundPlayer.this.release();
                }
            });
            player.start();
        } catch (Exception e) {}
    }

    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
