/*
 * Gives its callback objects this screen and the item, and reports loadErrorMessage,
 * trackInfoReady and six fields, from file to time, back through PlayerScreen's hooks.
 */
package com.obsaTec;

/**
 * A player screen whose track info lists file, artist, album, title (the tag), duration and time.
 */
public class Audioplayer_1589910214_7c8e253fac extends PlayerScreen {

    /**
     * showTitle prefers this text over the title whenever it is not null.
     */
    String loadErrorMessage;
    String mFile;
    String mArtist;
    String mAlbum;
    String mTitle;
    String mDuration;
    String mTime;
    /**
     * onCreateDialog builds dialog 2 only after this is true.
     */
    boolean trackInfoReady;

    @Override
    AudioSourceLoader.LoadListener newLoadListener(AudioItem item) {
        return new Audioplayer_1589910214_7c8e253fac$16(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Audioplayer_1589910214_7c8e253fac$17(this, item);
    }

    @Override
    Runnable newFallback(AudioItem item) {
        return new Audioplayer_1589910214_7c8e253fac$18(this, item);
    }

    @Override
    Runnable newFailure() {
        return new Audioplayer_1589910214_7c8e253fac$19(this);
    }

    @Override
    String loadError() {
        return this.loadErrorMessage;
    }

    @Override
    boolean isInfoReady() {
        return this.trackInfoReady;
    }

    @Override
    int[] infoLabels() {
        return new int[] {
                R.string.info_file,
                R.string.info_artist,
                R.string.info_album,
                R.string.info_title,
                R.string.info_duration,
                R.string.info_time};
    }

    @Override
    String[] infoValues() {
        // Each entry sits at the index of its label in infoLabels, since onCreateDialog matches
        // them by position. Null or empty entries are skipped.
        return new String[] {
                this.mFile,
                this.mArtist,
                this.mAlbum,
                this.mTitle,
                this.mDuration,
                this.mTime};
    }
}
