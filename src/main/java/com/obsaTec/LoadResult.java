/*
 * AudioSourceLoader builds one from the prepared player, and PlayerScreen.play starts that player
 * and turns a non-negative duration into m:ss.
 */
package com.obsaTec;

import android.media.MediaPlayer;

/**
 * A loaded track: its prepared player and its duration in milliseconds (-1 when the player doesn't
 * know it, as for some streams).
 */
public class LoadResult {

    public final MediaPlayer player;
    public final int duration;

    public LoadResult(MediaPlayer player, int duration) {
        this.player = player;
        this.duration = duration;
    }
}
