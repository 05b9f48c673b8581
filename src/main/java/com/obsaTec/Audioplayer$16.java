/*
 * Load listener that plays the captured item once its source is loaded. On error it stores the
 * title on the screen only for codes -3 and -1.
 */
package com.obsaTec;

final class Audioplayer$16 implements AudioSourceLoader.LoadListener {
	final Audioplayer screen;
	final AudioItem item;

	Audioplayer$16(final Audioplayer screen, final AudioItem item) {
		this.screen = screen;
		this.item = item;
	}

	@Override
	public final void onError(final String title, final int errorCode) {
		if (errorCode == -3 || errorCode == -1) this.screen.errorTitle = title;
    }


	@Override
	public final void onLoaded(final LoadResult result) {
        this.screen.play(this.item, result);
    }
}
