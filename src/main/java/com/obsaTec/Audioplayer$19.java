package com.obsaTec;

import android.widget.Toast;

final class Audioplayer$19 implements Runnable {
	final Audioplayer this$0;

	Audioplayer$19(final Audioplayer player) {
		this.this$0 = player;
	}

	@Override
	public final void run() {
        // Failure path: dialog 3 is removed and a long toast is shown, but no info dialog is
        // opened.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
