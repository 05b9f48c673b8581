package com.obsaTec;

final class Audioplayer_1589910214_7c8e253fac$18
implements Runnable {
    final /* synthetic */ Audioplayer_1589910214_7c8e253fac this$0;
    private final /* synthetic */ AudioItem item;

    Audioplayer_1589910214_7c8e253fac$18(Audioplayer_1589910214_7c8e253fac audioplayer_1589910214_7c8e253fac, AudioItem audioItem) {
        this.this$0 = audioplayer_1589910214_7c8e253fac;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Same steps as the track-info callback with all info blank, except releaseRetriever runs
        // before the fields are set rather than after trackInfoReady.
        this.this$0.removeDialog(3);
        this.this$0.stopTimeLimit();
        this.this$0.releaseRetriever();
        this.this$0.mFile = this.item.path;
        this.this$0.mArtist = "";
        this.this$0.mAlbum = "";
        this.this$0.mTitle = "";
        this.this$0.mDuration = "";
        this.this$0.mTime = this.item.time;
        this.this$0.removeDialog(2);
        // Set even without info, so dialog 2 can still be shown.
        this.this$0.trackInfoReady = true;
        this.this$0.showDialog(2);
    }
}
