/*
 * Runnable that shows dialog 2 with only the item's title and path and blanks the other info
 * fields. It first removes dialog 3, stops the time limit and releases the retriever.
 */
package com.obsaTec;

final class Audioplayer$18 implements Runnable {
	final Audioplayer screen;
	final AudioItem item;

	Audioplayer$18(final Audioplayer screen, final AudioItem item) {
		this.screen = screen;
		this.item = item;
	}

	@Override
	public final void run() {
		this.screen.removeDialog(3);
		this.screen.stopTimeLimit();
		this.screen.releaseRetriever();
		this.screen.infoTitle = this.item.title;
		this.screen.infoArtist = "";
		this.screen.infoAlbum = "";
		this.screen.infoGenre = "";
		this.screen.infoComment = "";
		this.screen.infoPath = this.item.path;
		this.screen.removeDialog(2);
		this.screen.infoReady = true;
		this.screen.showDialog(2);
    }
}
