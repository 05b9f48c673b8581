/*
 * Hands this screen and the item to its callback objects, and reports loadErrorMessage,
 * trackInfoReady and six info fields, ending in the file name, through PlayerScreen's hooks.
 */
package com.obsaTec;

/**
 * A player screen whose track info lists title, artist, album, genre, comment and file name.
 */
public class AudioplayerActivity extends PlayerScreen {

    /**
     * When set, showTitle displays this text instead of the track title.
     */
    String loadErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoFileName;
    /**
     * Gates dialog 2: until it is true, onCreateDialog builds no track info dialog for that id.
     */
    boolean trackInfoReady;

    @Override
    AudioSourceLoader.LoadListener newLoadListener(AudioItem item) {
        return new AudioplayerActivity$16(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new AudioplayerActivity$17(this, item);
    }

    @Override
    Runnable newFallback(AudioItem item) {
        return new AudioplayerActivity$18(this, item);
    }

    @Override
    Runnable newFailure() {
        return new AudioplayerActivity$19(this);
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
                R.string.info_title,
                R.string.info_artist,
                R.string.info_album,
                R.string.info_genre,
                R.string.info_comment,
                R.string.info_file_name};
    }

    @Override
    String[] infoValues() {
        // Must stay index-aligned with infoLabels, which onCreateDialog walks by position. Fields
        // left null or empty are omitted from the message.
        return new String[] {
                this.infoTitle,
                this.infoArtist,
                this.infoAlbum,
                this.infoGenre,
                this.infoComment,
                this.infoFileName};
    }
}
