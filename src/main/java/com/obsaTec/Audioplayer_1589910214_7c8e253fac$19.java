package com.obsaTec;

import android.widget.Toast;

final class Audioplayer_1589910214_7c8e253fac$19
implements Runnable {
    final /* synthetic */ Audioplayer_1589910214_7c8e253fac this$0;

    Audioplayer_1589910214_7c8e253fac$19(Audioplayer_1589910214_7c8e253fac audioplayer_1589910214_7c8e253fac) {
        this.this$0 = audioplayer_1589910214_7c8e253fac;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a toast in place of dialog 2; trackInfoReady is left
        // unchanged.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
