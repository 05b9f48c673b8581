package com.obsaTec;

final class Audioplayer_1589909815_88a6e07f34$17 implements TrackInfoListener {
final Audioplayer_1589909815_88a6e07f34 this$0;
final AudioItem val$item;

Audioplayer_1589909815_88a6e07f34$17(
Audioplayer_1589909815_88a6e07f34 
this$0,
AudioItem 
paramAudioItem)
{
this.this$0 = this$0;
val$item = paramAudioItem;
}

@Override
public final void onTrackInfo(TrackInfo trackInfo) {
this$0.removeDialog(3);
this$0.stopTimeLimit();
this$0.trackTitle = val$item.title;
// A null trackInfo leaves artist, album and year as empty strings, never null. All fields are set
// before removeDialog(2) and trackInfoChanged is set before showDialog(2).
if (trackInfo != null) {
this$0.trackArtist = trackInfo.artist;
this$0.trackAlbum = trackInfo.album;
this$0.trackYear = trackInfo.year;
} else {
this$0.trackArtist = "";
this$0.trackAlbum = "";
this$0.trackYear = "";
}
this$0.trackComment = "";
this$0.trackLocation = val$item.path;
this$0.removeDialog(2);
this$0.trackInfoChanged = true;
this$0.releaseRetriever();
this$0.showDialog(2);
}
}
