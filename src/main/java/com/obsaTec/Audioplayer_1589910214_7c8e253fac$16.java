/*
 * Load listener for one audio item: a successful load is passed, with its result, to the screen's
 * play method.
 */
package com.obsaTec;

final class Audioplayer_1589910214_7c8e253fac$16
implements AudioSourceLoader.LoadListener {
    final AudioItem item;
    final Audioplayer_1589910214_7c8e253fac screen;

    Audioplayer_1589910214_7c8e253fac$16(Audioplayer_1589910214_7c8e253fac screen, AudioItem audioItem) {
        this.screen = screen;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult loadResult) {
        this.screen.play(this.item, loadResult);
    }

    @Override
    public final void onError(String string, int n) {
        // Only error codes -3 and -1 store their message on the screen; any other code is ignored.
        if (n == -3 || n == -1) {
            this.screen.loadErrorMessage = string;
        }
    }
}
