/*
 * Fills the activity's track info fields from the captured item alone, with empty artist, album,
 * genre and comment, and then shows dialog 2. It follows the same steps as the TrackInfo listener,
 * but with no metadata.
 */
package com.obsaTec;

final class AudioplayerActivity$18 implements Runnable {
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.stopTimeLimit();

        // releaseRetriever runs here before trackInfoReady is set, unlike the TrackInfo path.
        outer.releaseRetriever();

        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoFileName = item.path;

        // Dialog 2 is removed so that showDialog rebuilds it from the fields set above.
        outer.removeDialog(2);

        outer.trackInfoReady = true;
        outer.showDialog(2);
    }

    AudioplayerActivity$18
                    (AudioplayerActivity outer,
                     AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    final AudioplayerActivity outer;
    final AudioItem item;
}
