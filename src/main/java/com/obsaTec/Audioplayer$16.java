package com.obsaTec;

/**
 * Load listener tied to one AudioItem; the result is handed back to the player together with that
 * item.
 */
final class Audioplayer$16 implements AudioSourceLoader.LoadListener {
	final Audioplayer this$0;
	final AudioItem val$item;

	Audioplayer$16(final Audioplayer player, final AudioItem item) {
		this.this$0 = player;
		this.val$item = item;
	}

	@Override
	public final void onError(final String title, final int errorCode) {
		// Only error codes -3 and -1 record the title in errorTitle; any other code is ignored.
		if (errorCode == -3 || errorCode == -1) this.this$0.errorTitle = title;
    }


	@Override
	public final void onLoaded(final LoadResult result) {
        this.this$0.play(this.val$item, result);
    }
}
