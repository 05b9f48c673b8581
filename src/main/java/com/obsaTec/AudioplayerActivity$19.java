/*
 * Closes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.obsaTec;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    AudioplayerActivity$19(AudioplayerActivity outer) {
        super();
        this.outer = outer;
    }

    final AudioplayerActivity outer;
}
