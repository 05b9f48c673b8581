/*
 * Passes this screen and the item to each of its callback objects, and feeds errorTitle, infoReady
 * and six info fields back through PlayerScreen's hooks.
 */
package com.obsaTec;

/**
 * The launcher screen, which also opens audio/* VIEW intents. Its track info lists title, artist,
 * album, genre, comment and path.
 */
public class Audioplayer extends PlayerScreen {

    /**
     * When not null, showTitle shows this in place of the track title.
     */
    String errorTitle;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    /**
     * While this is false, onCreateDialog builds no dialog 2 and the request goes to Activity's
     * default.
     */
    boolean infoReady;

    @Override
    AudioSourceLoader.LoadListener newLoadListener(AudioItem item) {
        return new Audioplayer$16(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Audioplayer$17(this, item);
    }

    @Override
    Runnable newFallback(AudioItem item) {
        return new Audioplayer$18(this, item);
    }

    @Override
    Runnable newFailure() {
        return new Audioplayer$19(this);
    }

    @Override
    String loadError() {
        return this.errorTitle;
    }

    @Override
    boolean isInfoReady() {
        return this.infoReady;
    }

    @Override
    int[] infoLabels() {
        return new int[] {
                R.string.info_title,
                R.string.info_artist,
                R.string.info_album,
                R.string.info_genre,
                R.string.info_comment,
                R.string.info_path};
    }

    @Override
    String[] infoValues() {
        // Kept in the same order as infoLabels, since onCreateDialog pairs the two by index. A
        // null or empty value drops its line from the dialog.
        return new String[] {
                this.infoTitle,
                this.infoArtist,
                this.infoAlbum,
                this.infoGenre,
                this.infoComment,
                this.infoPath};
    }
}
