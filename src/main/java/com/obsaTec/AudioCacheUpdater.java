/*
 * Records a downloaded audio item in a cache map file for each SET_DOWNLOADED request on the
 * IntentService worker thread, and reports the outcome by local broadcast. onStartCommand on the
 * main thread counts each request, makes the service foreground on Android O and later, and
 * answers CANCEL by cancelling the load or save in progress. onHandleIntent checks three extras
 * and loads the map from the AUDIO_CACHE_FILENAME file. It then marks the KEY entry as downloaded
 * at PATH, saves the map back to the same file and sends SAVED, CANCELLED or ERROR. Each step
 * keeps its CancelSignal in cacheTask so that CANCEL or onDestroy can stop it.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

    /**
     * AudioCacheSaver uses the same channel and notification id, so both services share one
     * channel.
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
     * Signal of the load or save running now, or null between steps. It is written on the worker
     * thread and cancelled from the main thread.
     */
    private volatile Cancellable cacheTask;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }


    @Override
    public void onCreate () {

        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager =
                (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);



        // Channels exist only from Android O on. This one is low importance and secret on the lock
        // screen, with no badge, light or vibration.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel(
                            AudioCacheUpdater.channelId,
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
        // Stops a load or save still running in onHandleIntent, which keeps its own reference to
        // the signal.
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
            // The request is counted before super.onStartCommand queues it, which matches the
            // decrement at the end of onHandleIntent.
            this.unhandledIntents++;
        }
        if(intent != null) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification =
                        new NotificationCompat.Builder(this.getApplicationContext(), AudioCacheUpdater.channelId)
                                .setContentTitle(this.getString(R.string.audio_notification_saving))
                                .setContentText("")
                                .setCategory(Notification.CATEGORY_SERVICE)
                                .setSmallIcon(R.drawable.ic_save_white_24dp)
                                .setShowWhen(false)
                                .build();

                this.isForeground = true;
                this.startForeground(AudioCacheUpdater.notificationId, notification);
            }

            String action = intent.getAction();

            // CANCEL stops only the step running now. It is still passed on and queued, so
            // handling it decrements the counter.
            if(action != null && action.equals("com.obsaTec.AudioCacheUpdater.action.CANCEL")) {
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
        AudioCacheMap cache;

        // The label lets each failure or cancel leave the whole block with break and still reach
        // the counter update at the end.
        handleIntent:
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.obsaTec.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                final String currentFilename = intent.getStringExtra("com.obsaTec.extra.AUDIO_CACHE_FILENAME");
                // Each of the three extras must be non-empty. For example, KEY set but PATH empty
                // sends ERROR before any file is read.
                if(currentFilename == null || currentFilename.length() <= 0) {
                    this.sendError(intent);
                    break handleIntent;
                }

                final String key = intent.getStringExtra("com.obsaTec.extra.KEY");
                if(key == null || key.length() <= 0) {
                    this.sendError(intent);
                    break handleIntent;
                }

                final String path = intent.getStringExtra("com.obsaTec.extra.PATH");
                if(path == null || path.length() <= 0) {
                    this.sendError(intent);
                    break handleIntent;
                }


                cache = new AudioCacheMap();


                // Load the current cache map; a missing file leaves it empty. onDestroy can set
                // cacheTask to null from the main thread, so each signal is also kept here.
                Cancellable task = this.cacheTask = new CancelSignal();

                try {
                    // FileNotFoundException is caught silently, so a first update goes on with the
                    // empty map.
                    cache.load(this, currentFilename, task);

                    // A cancel during the load ends the request with CANCELLED, and no save is
                    // attempted.
                    if(task.isCancelled()) {
                        this.sendCancelled(intent);
                        this.cacheTask = null;
                        break handleIntent;
                    }

                    this.cacheTask = null;
                } catch (FileNotFoundException ignored) {
                } catch (IOException e) {
                    e.printStackTrace();

                    this.sendError(intent);
                    this.cacheTask = null;
                    break handleIntent;
                }

                // Update the map
                cache.setFilePath(key, path);
                cache.setFlag(key, true);
                cache.setStatus(key, CacheItem.Status.DOWNLOADED);

                // Update and save
                if(currentFilename != null && currentFilename.length() > 0) {
                    // A CANCEL that arrives between the load and this line finds cacheTask null
                    // and cancels nothing.
                    task = this.cacheTask = new CancelSignal();

                    try {
                        cache.save(this, currentFilename, task);

                        if(task.isCancelled()) {
                            this.sendCancelled(intent);
                            break handleIntent;
                        }

                        this.cacheTask = null;

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.obsaTec.AudioCacheUpdater.broadcast.SAVED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The request's extras, including KEY and PATH, go back with SAVED so a
                        // receiver can match the reply to its request.
                        if(intent != null)
                            broadcastIntent.putExtras(intent.getExtras());

                        this.broadcastManager.sendBroadcast(broadcastIntent);

                        break handleIntent;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // This line is reached only when the save threw an IOException. Every other path
                // has already broken out of the block.
                this.sendError(intent);
            }
            else if ("com.obsaTec.AudioCacheUpdater.action.CANCEL".equals(action)) {
            }
        }

        // Foreground is dropped once no started intent is left; the next onStartCommand raises it
        // again.
        synchronized(this) {
            // With SET_DOWNLOADED and CANCEL both started, the count is 2. It reaches 0 only after
            // the CANCEL is handled too, and then the notification is removed.
            if(--this.unhandledIntents == 0 && this.isForeground) {
                this.stopForeground(true);
                this.isForeground = false;
            }
        }
    }


    /**
     * Sends CANCELLED with the request's extras. It is used when the load or the save was
     * cancelled.
     */
    private void sendCancelled(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.obsaTec.AudioCacheUpdater.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if(intent != null)
            broadcastIntent.putExtras(intent.getExtras());

        this.broadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Sends ERROR, adding the request's extras only when there are some, because validation
     * failures reach here too.
     */
    private void sendError(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.obsaTec.AudioCacheUpdater.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if(intent != null && intent.getExtras() != null)
            broadcastIntent.putExtras(intent.getExtras());

        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

}
