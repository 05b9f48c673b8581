/*
 * Broadcast receiver whose onReceive ignores every intent, so a delivery has no effect.
 */
package com.obsaTec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
    public AudioIntentReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {}
}
