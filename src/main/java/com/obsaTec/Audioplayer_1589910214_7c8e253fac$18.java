package com.obsaTec;

final class Audioplayer_1589910214_7c8e253fac$18
implements Runnable {
    final Audioplayer_1589910214_7c8e253fac screen;
    private final AudioItem item;

    Audioplayer_1589910214_7c8e253fac$18(Audioplayer_1589910214_7c8e253fac screen, AudioItem audioItem) {
        this.screen = screen;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Same steps as the track-info callback with all info blank, except releaseRetriever runs
        // before the fields are set rather than after trackInfoReady.
        this.screen.removeDialog(3);
        this.screen.stopTimeLimit();
        this.screen.releaseRetriever();
        this.screen.mFile = this.item.path;
        this.screen.mArtist = "";
        this.screen.mAlbum = "";
        this.screen.mTitle = "";
        this.screen.mDuration = "";
        this.screen.mTime = this.item.time;
        this.screen.removeDialog(2);
        // Set even without info, so dialog 2 can still be shown.
        this.screen.trackInfoReady = true;
        this.screen.showDialog(2);
    }
}
