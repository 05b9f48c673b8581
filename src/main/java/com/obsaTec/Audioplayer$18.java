package com.obsaTec;

final class Audioplayer$18 implements Runnable {
	final Audioplayer this$0;
	final AudioItem val$item;

	Audioplayer$18(final Audioplayer player, final AudioItem item) {
		this.this$0 = player;
		this.val$item = item;
	}

	@Override
	public final void run() {
		// Fallback used without track details: only title and path come from the item, and every
		// other field is emptied.
		this.this$0.removeDialog(3);
		this.this$0.stopTimeLimit();
		this.this$0.releaseRetriever();
		this.this$0.infoTitle = this.val$item.title;
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoGenre = "";
		this.this$0.infoComment = "";
		this.this$0.infoPath = this.val$item.path;
		this.this$0.removeDialog(2);
		// infoReady is set after all fields are assigned and before dialog 2 is shown, as in
		// Audioplayer$17.
		this.this$0.infoReady = true;
		this.this$0.showDialog(2);
    }
}
