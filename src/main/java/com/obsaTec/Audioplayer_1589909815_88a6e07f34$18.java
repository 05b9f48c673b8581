package com.obsaTec;

final class Audioplayer_1589909815_88a6e07f34$18 implements Runnable {
final Audioplayer_1589909815_88a6e07f34 screen;
final AudioItem item;

Audioplayer_1589909815_88a6e07f34$18(
Audioplayer_1589909815_88a6e07f34 
screen,
AudioItem 
item)
{
this.screen = screen;
this.item = item;
}

@Override
public final void run() {
// This sets the same fields as the null-trackInfo path of $17, but releaseRetriever runs before the
// fields are set rather than after.
screen.removeDialog(3);
screen.stopTimeLimit();
screen.releaseRetriever();
screen.trackTitle = item.title;
screen.trackArtist = "";
screen.trackAlbum = "";
screen.trackYear = "";
screen.trackComment = "";
screen.trackLocation = item.path;
screen.removeDialog(2);
screen.trackInfoChanged = true;
screen.showDialog(2);
}
}
