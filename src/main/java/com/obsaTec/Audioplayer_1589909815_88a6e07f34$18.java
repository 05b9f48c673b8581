package com.obsaTec;

final class Audioplayer_1589909815_88a6e07f34$18 implements Runnable {
final Audioplayer_1589909815_88a6e07f34 this$0;
final AudioItem val$item;

Audioplayer_1589909815_88a6e07f34$18(
Audioplayer_1589909815_88a6e07f34 
this$0,
AudioItem 
paramAudioItem)
{
this.this$0 = this$0;
val$item = paramAudioItem;
}

@Override
public final void run() {
// This sets the same fields as the null-trackInfo path of $17, but releaseRetriever runs before the
// fields are set rather than after.
this$0.removeDialog(3);
this$0.stopTimeLimit();
this$0.releaseRetriever();
this$0.trackTitle = val$item.title;
this$0.trackArtist = "";
this$0.trackAlbum = "";
this$0.trackYear = "";
this$0.trackComment = "";
this$0.trackLocation = val$item.path;
this$0.removeDialog(2);
this$0.trackInfoChanged = true;
this$0.showDialog(2);
}
}
