package com.obsaTec;

final class Audioplayer_1589910214_7c8e253fac$16
implements AudioSourceLoader.LoadListener {
    final /* synthetic */ AudioItem item;
    final /* synthetic */ Audioplayer_1589910214_7c8e253fac this$0;

    Audioplayer_1589910214_7c8e253fac$16(Audioplayer_1589910214_7c8e253fac this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult loadResult) {
        // Forwards the result together with the item this listener was created for.
        this.this$0.play(this.item, loadResult);
    }

    @Override
    public final void onError(String string, int n) {
        // Only codes -3 and -1 keep the message in loadErrorMessage; other codes are ignored.
        if (n == -3 || n == -1) {
            this.this$0.loadErrorMessage = string;
        }
    }
}
