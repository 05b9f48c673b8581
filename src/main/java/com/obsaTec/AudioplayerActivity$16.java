/*
 * Handles the result of loading an audio item's source: a success plays the item with the loaded
 * result, and only some errors keep their message on the activity.
 */
package com.obsaTec;

final class AudioplayerActivity$16 implements AudioSourceLoader.LoadListener {
    @Override
    public final void onLoaded(LoadResult result) {
        outer.play(item, result);
    }

    @Override
    public final void onError(String info, int infoId) {
        // Only error ids -3 and -1 store their text in loadErrorMessage; any other id is dropped
        // here.
        if (infoId == -3 || infoId == -1) {
            outer.loadErrorMessage = info;
        }
    }

    AudioplayerActivity$16
                    (AudioplayerActivity outer,
                     AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    final AudioplayerActivity outer;
    final AudioItem item;
}
