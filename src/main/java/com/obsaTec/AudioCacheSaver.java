/*
 * Saves an audio cache map to storage for each started request on the IntentService worker thread,
 * and reports the outcome by local broadcast. onStartCommand runs first on the main thread. It
 * counts the request, makes the service foreground on Android O and later, and answers a CANCEL
 * request at once by cancelling the save in progress. onHandleIntent then looks up the map, saves
 * it under a fresh CancelSignal and broadcasts CANCELLED, SAVED or ERROR with the request's
 * extras. The counter of unhandled requests decides when the foreground is dropped.
 */
package com.obsaTec;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

public class AudioCacheSaver extends IntentService{

    /**
     * AudioCacheUpdater uses the same channel id and notification id, so both services post into
     * one channel.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    private volatile boolean isForeground;
    /**
     * Intents started and not yet handled; the foreground is kept until the last one is done.
     */
    private int unhandledIntents;

    private LocalBroadcastManager broadcastManager;
    /**
     * Signal of the save running now, or null. It is set on the worker thread and cancelled from
     * the main thread, hence volatile.
     */
    private volatile Cancellable cacheTask;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }


    @Override
    public void onCreate () {

        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager =
                (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);



        // Notification channels exist only from Android O on. This one is low importance and
        // hidden on the lock screen, with no badge, light or vibration, so saving stays quiet.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel(
                            AudioCacheSaver.channelId,
                            this.getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }
    }


    @Override
    public void onDestroy()
    {
        // Cancelling here stops a save still running in onHandleIntent. That method holds its own
        // reference to the signal, so clearing the field does not hide the cancel from it.
        if(this.cacheTask != null) {
            this.cacheTask.cancel();
            this.cacheTask = null;
        }

        if(this.isForeground) {
            this.stopForeground(true);
            this.isForeground = false;
        }

        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized(this) {
            // The request is counted before super.onStartCommand queues it, so the worker never
            // decrements for a request not yet counted.
            this.unhandledIntents++;
        }
        if(intent != null) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification =
                        new NotificationCompat.Builder(this.getApplicationContext(), AudioCacheSaver.channelId)
                                .setContentTitle(this.getString(R.string.audio_notification_saving))
                                .setContentText("")
                                .setCategory(Notification.CATEGORY_SERVICE)
                                .setSmallIcon(R.drawable.ic_save_white_24dp)
                                .setShowWhen(false)
                                .build();

                this.isForeground = true;
                this.startForeground(AudioCacheSaver.notificationId, notification);
            }

            String action = intent.getAction();

            // A CANCEL stops only the save running now. The intent is still passed on and queued,
            // so handling it decrements the counter and keeps the count balanced.
            if(action != null && action.equals("com.obsaTec.AudioCacheSaver.action.CANCEL")) {
                if(this.cacheTask != null)
                    this.cacheTask.cancel();

                this.stopForeground(true);
                this.isForeground = false;
                this.stopSelf();

                return super.onStartCommand(intent, flags, startId);
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // The FILENAME extra is both the key for AudioCacheService.getCache and the path the map
        // is saved to. A null or empty value, or no cached map for it, ends in ERROR.
        String path = intent.getStringExtra("com.obsaTec.extra.FILENAME");

        AudioCacheMap cache = AudioCacheService.getCache(path);

        boolean completed = false;
        // A queued CANCEL was applied in onStartCommand: it saves nothing and sends nothing.
        boolean cancelled = "com.obsaTec.AudioCacheSaver.action.CANCEL".equals(intent.getAction());

        if(!cancelled && cache != null && path != null && path.length() > 0) {
            // onDestroy may set the field to null on the main thread, so the signal is kept here.
            Cancellable task = this.cacheTask = new CancelSignal();

            try {
                cache.save(this, path, task);

                // A cancel that arrives during or just after the save marks the result CANCELLED
                // even if save returned normally.
                if(task.isCancelled()) {
                    cancelled = true;

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.obsaTec.AudioCacheSaver.broadcast.CANCELLED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    if(intent != null)
                        broadcastIntent.putExtras(intent.getExtras());

                    this.broadcastManager.sendBroadcast(broadcastIntent);
                }
                else
                    completed = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Each handled intent but a CANCEL sends exactly one of CANCELLED, SAVED or ERROR. An
        // IOException leaves both flags false and sends ERROR.
        if(completed) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.obsaTec.AudioCacheSaver.broadcast.SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            if(intent != null)
                broadcastIntent.putExtras(intent.getExtras());

            this.broadcastManager.sendBroadcast(broadcastIntent);
        }
        else if(!cancelled) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.obsaTec.AudioCacheSaver.broadcast.ERROR");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Only this branch checks for missing extras, since it also covers requests that had
            // no usable filename.
            if(intent != null && intent.getExtras() != null)
                broadcastIntent.putExtras(intent.getExtras());

            this.broadcastManager.sendBroadcast(broadcastIntent);
        }

        // Foreground is dropped once no started intent is left; the next onStartCommand raises it
        // again.
        synchronized(this) {
            // For example, two started requests give a count of 2. Handling the first leaves 1 and
            // the notification stays; handling the second reaches 0 and drops it.
            if(--this.unhandledIntents == 0 && this.isForeground) {
                this.stopForeground(true);
                this.isForeground = false;
            }
        }
    }
}
