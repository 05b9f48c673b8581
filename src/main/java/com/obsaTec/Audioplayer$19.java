/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.obsaTec;

import android.widget.Toast;

final class Audioplayer$19 implements Runnable {
	final Audioplayer screen;

	Audioplayer$19(final Audioplayer screen) {
		this.screen = screen;
	}

	@Override
	public final void run() {
        this.screen.removeDialog(3);
        Toast.makeText(this.screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
