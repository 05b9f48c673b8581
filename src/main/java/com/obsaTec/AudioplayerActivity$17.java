/*
 * Fills the activity's track info fields from the retrieved TrackInfo and shows dialog 2. If info
 * is null, the artist, album and genre fields become empty strings, while title and file name
 * still come from the captured item. Dialog 3 is closed and the time limit stopped first.
 */
package com.obsaTec;

final class AudioplayerActivity$17 implements TrackInfoListener {
    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        outer.stopTimeLimit();

        outer.infoTitle = item.title;
        if (info != null) {
            outer.infoArtist = info.artist;
            outer.infoAlbum = info.album;
            outer.infoGenre = info.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoFileName = item.path;

        // Removing dialog 2 before showing it makes Android create it again, so it shows the
        // fields just set and not a cached dialog.
        outer.removeDialog(2);

        // trackInfoReady is set before releaseRetriever runs and before dialog 2 opens.
        outer.trackInfoReady = true;
        outer.releaseRetriever();
        outer.showDialog(2);
    }

    AudioplayerActivity$17
                    (AudioplayerActivity outer,
                     AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    final AudioplayerActivity outer;
    final AudioItem item;
}
