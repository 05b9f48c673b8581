package com.obsaTec;

final class Audioplayer$17 implements TrackInfoListener {
	final Audioplayer this$0;
	final AudioItem val$item;

	Audioplayer$17(final Audioplayer player, final AudioItem item) {
		this.this$0 = player;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		// Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
		this.this$0.removeDialog(3);
		this.this$0.stopTimeLimit();
		this.this$0.infoTitle = this.val$item.title;

        // With no TrackInfo the fields are set to empty strings, so values from an earlier track
        // never remain.
        if(info != null) {
            this.this$0.infoArtist = info.artist;
            this.this$0.infoAlbum = info.album;
            this.this$0.infoGenre = info.genre;
        }
        else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }

        this.this$0.infoComment = "";
        this.this$0.infoPath = this.val$item.path;
		this.this$0.removeDialog(2);
		// infoReady is set only after every info field and removeDialog(2) have run, just before
		// dialog 2 opens.
		this.this$0.infoReady = true;
		this.this$0.releaseRetriever();
		this.this$0.showDialog(2);
    }
}
