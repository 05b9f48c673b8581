/*
 * Runnable that closes the screen's dialog 3, then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.obsaTec;

import android.widget.Toast;

final class Audioplayer_1589909815_88a6e07f34$19 implements Runnable {
final Audioplayer_1589909815_88a6e07f34 screen;

Audioplayer_1589909815_88a6e07f34$19(
Audioplayer_1589909815_88a6e07f34 
screen)
{
this.screen = screen;
}

@Override
public final void run() {
screen.removeDialog(3);
Toast.makeText(
screen, 
R.string.unable_to_get_track_info, 
Toast.LENGTH_LONG).show();
}
}
