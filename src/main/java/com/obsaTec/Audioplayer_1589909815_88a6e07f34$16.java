/*
 * Ties one screen and one audio item to a source load: success plays that item with the load
 * result, and an error may record its message on the screen.
 */
package com.obsaTec;

final class Audioplayer_1589909815_88a6e07f34$16 implements AudioSourceLoader.LoadListener {
final Audioplayer_1589909815_88a6e07f34 screen;
final AudioItem item;

Audioplayer_1589909815_88a6e07f34$16(
Audioplayer_1589909815_88a6e07f34 
screen,
AudioItem 
item)
{
this.screen = screen;
this.item = item;
}

@Override
public final void onLoaded(LoadResult result) {
screen.play(item, result);
}

/**
 * Any other code leaves screen.errorMessage unchanged, so an earlier message stays in place.
 */
@Override
public final void onError(String message, int code) {
// Only codes -3 and -1 keep their message
if (code == -3 || 
			code == -1)
screen.errorMessage = message;

}
}
