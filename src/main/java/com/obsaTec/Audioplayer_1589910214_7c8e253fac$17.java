package com.obsaTec;

final class Audioplayer_1589910214_7c8e253fac$17 implements TrackInfoListener {
	final /* synthetic */ Audioplayer_1589910214_7c8e253fac this$0;
	private final /* synthetic */ AudioItem item;

	Audioplayer_1589910214_7c8e253fac$17(
			Audioplayer_1589910214_7c8e253fac this$0,
			AudioItem audioItem) {
		this.this$0 = this$0;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown, with the fields filled in between.
		this.this$0.removeDialog(3);
		this.this$0.stopTimeLimit();
		this.this$0.mFile = this.item.path;
		// A null trackInfo still opens the dialog, with artist, album and title left blank.
		if (trackInfo != null) {
			this.this$0.mArtist = trackInfo.artist;
			this.this$0.mAlbum = trackInfo.album;
			this.this$0.mTitle = trackInfo.title;
		} else {
			this.this$0.mArtist = "";
			this.this$0.mAlbum = "";
			this.this$0.mTitle = "";
		}
		this.this$0.mDuration = "";
		this.this$0.mTime = this.item.time;
		this.this$0.removeDialog(2);
		// Set after the fields are filled and just before showDialog(2), which comes last.
		this.this$0.trackInfoReady = true;
		this.this$0.releaseRetriever();
		this.this$0.showDialog(2);
	}
}
