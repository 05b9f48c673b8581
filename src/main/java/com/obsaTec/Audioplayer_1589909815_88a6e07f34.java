/*
 * Gives its callback objects this screen and the item, and returns errorMessage, the
 * trackInfoChanged flag and six track fields, including year and location, through PlayerScreen's
 * hooks.
 */
package com.obsaTec;

/**
 * A player screen whose track info lists title, artist, album, year, comment and location.
 */
public class Audioplayer_1589909815_88a6e07f34 extends PlayerScreen {

    /**
     * If not null, this replaces the track title in the screen's text view.
     */
    String errorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackLocation;
    /**
     * Serves as the readiness flag: onCreateDialog builds dialog 2 only while it is true.
     */
    boolean trackInfoChanged;

    @Override
    AudioSourceLoader.LoadListener newLoadListener(AudioItem item) {
        return new Audioplayer_1589909815_88a6e07f34$16(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Audioplayer_1589909815_88a6e07f34$17(this, item);
    }

    @Override
    Runnable newFallback(AudioItem item) {
        return new Audioplayer_1589909815_88a6e07f34$18(this, item);
    }

    @Override
    Runnable newFailure() {
        return new Audioplayer_1589909815_88a6e07f34$19(this);
    }

    @Override
    String loadError() {
        return this.errorMessage;
    }

    @Override
    boolean isInfoReady() {
        return this.trackInfoChanged;
    }

    @Override
    int[] infoLabels() {
        return new int[] {
                R.string.info_title,
                R.string.info_artist,
                R.string.info_album,
                R.string.info_year,
                R.string.info_comment,
                R.string.info_location};
    }

    @Override
    String[] infoValues() {
        // Ordered to match infoLabels position by position, because onCreateDialog pairs label i
        // with value i. A null or empty track field drops its line.
        return new String[] {
                this.trackTitle,
                this.trackArtist,
                this.trackAlbum,
                this.trackYear,
                this.trackComment,
                this.trackLocation};
    }
}
