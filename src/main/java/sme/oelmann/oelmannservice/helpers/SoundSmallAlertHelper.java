/*
 * Plays one short sound resource at raised volume; each play call replaces the earlier MediaPlayer
 * with a fresh one built from the resource id given to the constructor.
 */
package sme.oelmann.oelmannservice.helpers;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

public class SoundSmallAlertHelper {

    private MediaPlayer mediaPlayer;
    private Context context;
    private int resId;

    public SoundSmallAlertHelper(Context context, int sndId) {
        this.context = context;
        this.resId = sndId;
        // The field is always null at this point, so a player is always created here; play
        // releases it before making its own.
        mediaPlayer = (mediaPlayer == null) ? MediaPlayer.create(context, this.resId) : mediaPlayer;
    }

    public void play() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // Sets the notification and music streams to volume index 15 with flags 0, so no
            // volume UI is shown.
            audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 15, 0);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 15, 0);
        }
        // Every call creates a new player, releasing the one it replaces; each is released when
        // it has played.
        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = MediaPlayer.create(context, this.resId);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        mediaPlayer.start();
    }
}
