package com.obsaTec;

final class Audioplayer_1589909815_88a6e07f34$17 implements TrackInfoListener {
final Audioplayer_1589909815_88a6e07f34 screen;
final AudioItem item;

Audioplayer_1589909815_88a6e07f34$17(
Audioplayer_1589909815_88a6e07f34 
screen,
AudioItem 
item)
{
this.screen = screen;
this.item = item;
}

@Override
public final void onTrackInfo(TrackInfo trackInfo) {
screen.removeDialog(3);
screen.stopTimeLimit();
screen.trackTitle = item.title;
// A null trackInfo leaves artist, album and year as empty strings, never null. All fields are set
// before removeDialog(2) and trackInfoChanged is set before showDialog(2).
if (trackInfo != null) {
screen.trackArtist = trackInfo.artist;
screen.trackAlbum = trackInfo.album;
screen.trackYear = trackInfo.year;
} else {
screen.trackArtist = "";
screen.trackAlbum = "";
screen.trackYear = "";
}
screen.trackComment = "";
screen.trackLocation = item.path;
screen.removeDialog(2);
screen.trackInfoChanged = true;
screen.releaseRetriever();
screen.showDialog(2);
}
}
