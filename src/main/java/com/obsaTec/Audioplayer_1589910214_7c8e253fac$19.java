/*
 * Runnable for a failed track-info lookup: it closes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.obsaTec;

import android.widget.Toast;

final class Audioplayer_1589910214_7c8e253fac$19
implements Runnable {
    final Audioplayer_1589910214_7c8e253fac screen;

    Audioplayer_1589910214_7c8e253fac$19(Audioplayer_1589910214_7c8e253fac screen) {
        this.screen = screen;
    }

    @Override
    public final void run() {
        this.screen.removeDialog(3);
        Toast.makeText(this.screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
