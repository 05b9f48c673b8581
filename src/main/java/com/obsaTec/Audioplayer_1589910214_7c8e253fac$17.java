/*
 * Track-info callback for one item: it closes dialog 3, stops the time limit, copies the item's
 * path, its time and any track info onto the screen, then shows dialog 2.
 */
package com.obsaTec;

final class Audioplayer_1589910214_7c8e253fac$17 implements TrackInfoListener {
	final Audioplayer_1589910214_7c8e253fac screen;
	private final AudioItem item;

	Audioplayer_1589910214_7c8e253fac$17(
			Audioplayer_1589910214_7c8e253fac screen,
			AudioItem audioItem) {
		this.screen = screen;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.screen.removeDialog(3);
		this.screen.stopTimeLimit();
		this.screen.mFile = this.item.path;
		if (trackInfo != null) {
			this.screen.mArtist = trackInfo.artist;
			this.screen.mAlbum = trackInfo.album;
			this.screen.mTitle = trackInfo.title;
		} else {
			this.screen.mArtist = "";
			this.screen.mAlbum = "";
			this.screen.mTitle = "";
		}
		this.screen.mDuration = "";
		this.screen.mTime = this.item.time;
		// Removing dialog 2 first makes showDialog build it again, so it shows the fields just
		// set.
		this.screen.removeDialog(2);
		this.screen.trackInfoReady = true;
		this.screen.releaseRetriever();
		this.screen.showDialog(2);
	}
}
