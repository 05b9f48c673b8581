/*
 * load releases any earlier player, creates a new one, and either reports a bad source at once or
 * waits for prepareAsync, whose listeners run on the calling thread's Looper. The prepared field
 * tells the error listener whether preparing had finished, which picks the code passed to onError.
 */
package com.obsaTec;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Prepares a MediaPlayer for an AudioItem's path without blocking. The listener hears on the
 * thread that called load, which must have a Looper (the main thread for a screen). One loader
 * holds one player at a time; release frees it.
 */
public class AudioSourceLoader {

    /**
     * Hears how a load went. onError gets code -1 when the source can't be opened, -3 when the
     * player fails to prepare, and MediaPlayer's own error code for a player error after that.
     */
    public interface LoadListener {
        void onLoaded(LoadResult result);

        void onError(String message, int code);
    }

    private MediaPlayer player;
    private boolean prepared;

    /**
     * Starts preparing a new player for item.path, releasing the one of an earlier load.
     */
    public void load(AudioItem item, final LoadListener listener) {
        // Releasing first means repeated loads never keep two players.
        this.release();

        final MediaPlayer player = new MediaPlayer();
        this.player = player;
        this.prepared = false;

        try {
            player.setDataSource(item.path);
        } catch (IOException | RuntimeException e) {
            // This error is reported synchronously, before load returns, and the failed player
            // stays held until the next load or release.
            listener.onError(e.getMessage(), -1);
            return;
        }

        player.setOnPreparedListener(mp -> {
            this.prepared = true;
            listener.onLoaded(new LoadResult(mp, mp.getDuration()));
        });

        // Returning true marks the error handled, so the player doesn't also report completion.
        player.setOnErrorListener((mp, what, extra) -> {
            listener.onError("MediaPlayer error " + what + " (" + extra + ")",
                    this.prepared ? what : -3);
            return true;
        });

        player.prepareAsync();
    }

    /**
     * Releases the player of the last load, if any.
     */
    public void release() {
        if(this.player != null) {
            this.player.release();
            this.player = null;
        }
    }
}
