/*
 * Track info listener that fills the screen's info fields from the returned TrackInfo, blanking
 * artist, album and genre when it is null. It then shows dialog 2 after removing dialog 3,
 * stopping the time limit and releasing the retriever.
 */
package com.obsaTec;

final class Audioplayer$17 implements TrackInfoListener {
	final Audioplayer screen;
	final AudioItem item;

	Audioplayer$17(final Audioplayer screen, final AudioItem item) {
		this.screen = screen;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		this.screen.removeDialog(3);
		this.screen.stopTimeLimit();
		this.screen.infoTitle = this.item.title;

        if(info != null) {
            this.screen.infoArtist = info.artist;
            this.screen.infoAlbum = info.album;
            this.screen.infoGenre = info.genre;
        }
        else {
            this.screen.infoArtist = "";
            this.screen.infoAlbum = "";
            this.screen.infoGenre = "";
        }

        this.screen.infoComment = "";
        this.screen.infoPath = this.item.path;
		// Removing dialog 2 before showing it makes the dialog be built again from the new fields.
		this.screen.removeDialog(2);
		// infoReady is set only after every info field and removeDialog(2) have run, just before
		// dialog 2 opens.
		this.screen.infoReady = true;
		this.screen.releaseRetriever();
		this.screen.showDialog(2);
    }
}
