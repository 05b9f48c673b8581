/*
 * Callback with one method, handed the TrackInfo read for a track.
 */
package com.obsaTec;

/**
 * Hears the TrackInfo read for a track, on the main thread.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
