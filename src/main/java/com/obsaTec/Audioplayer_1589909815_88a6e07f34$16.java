package com.obsaTec;

final class Audioplayer_1589909815_88a6e07f34$16 implements AudioSourceLoader.LoadListener {
final Audioplayer_1589909815_88a6e07f34 this$0;
final AudioItem val$item;

Audioplayer_1589909815_88a6e07f34$16(
Audioplayer_1589909815_88a6e07f34 
this$0,
AudioItem 
paramAudioItem)
{
this.this$0 = this$0;
val$item = paramAudioItem;
}

@Override
public final void onLoaded(LoadResult result) {
// The captured item is passed back to the outer class with the result.
this$0.play(val$item, result);
}

/**
 * Failures with any other code leave errorMessage as it was and do nothing else.
 */
@Override
public final void onError(String message, int code) {
// Only codes -3 and -1 keep their message
if (code == -3 || 
			code == -1)
this$0.errorMessage = message;

}
}
