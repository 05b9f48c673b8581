/*
 * Each queued load gets its own CancelSignal and AudioCacheMap. The map is filled from the named
 * private file and registered with AudioCacheService only if the load was not cancelled, and the
 * outcome is broadcast locally as an action suffix. The cacheTask field is shared: the main thread
 * cancels it from onStartCommand or onDestroy, and the worker thread replaces it for each intent.
 * A CANCEL intent is still queued by super.onStartCommand, which is why onHandleIntent must skip
 * it.
 */
package com.obsaTec;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache map file on the IntentService worker thread and registers the map with
 * AudioCacheService under the file's name. As in AudioCacheSaver, a CANCEL is applied in
 * onStartCommand on the main thread while a load may still be running. It is started with
 * startService, so it needs no foreground notification.
 */
public class AudioCacheLoader extends IntentService {

    private LocalBroadcastManager broadcastManager;
    /**
     * The signal of the load now running, or of the last one. A cancel reaches only the load
     * holding it at that moment, and a later load creates a new one that no earlier cancel
     * affects.
     */
    private Cancellable cacheTask;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Local broadcasts stay inside the app's own process.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // Stopping the service also stops a running load at its next isCancelled check.
        if(this.cacheTask != null) {
            this.cacheTask.cancel();
            this.cacheTask = null;
        }

        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null && "com.obsaTec.AudioCacheLoader.action.CANCEL".equals(intent.getAction())) {
            if(this.cacheTask != null)
                this.cacheTask.cancel();

            // stopSelf without a start id ends the service whatever other start requests came in,
            // and onDestroy then cancels the running load.
            this.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null || "com.obsaTec.AudioCacheLoader.action.CANCEL".equals(intent.getAction()))
            return;

        String filename = intent.getStringExtra("com.obsaTec.extra.FILENAME");

        // Each handled load sends exactly one of LOADED, FILE_NOT_FOUND, CANCELLED or ERROR.
        String result = "ERROR";
        // A missing or empty filename skips loading and leaves the result at ERROR.
        if(filename != null && filename.length() > 0) {
            AudioCacheMap cache = new AudioCacheMap();
            this.cacheTask = new CancelSignal();

            try {
                // load may return early on a cancel and leave a partly filled map, so cancellation
                // is checked again before the map is registered.
                cache.load(this, filename, this.cacheTask);

                if(this.cacheTask.isCancelled()) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCache(filename, cache);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                // openFileInput throws this when the file doesn't exist. The catch must come
                // before IOException, its superclass.
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                // Any other read or parse failure keeps the ERROR result.
                e.printStackTrace();
            }
        }

        Intent broadcastIntent = new Intent();
        // A completed load, for example, is broadcast as
        // com.obsaTec.AudioCacheLoader.broadcast.LOADED.
        broadcastIntent.setAction("com.obsaTec.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The request's extras are copied so receivers can tell which file the result belongs to.
        if(intent.getExtras() != null)
            broadcastIntent.putExtras(intent.getExtras());

        this.broadcastManager.sendBroadcast(broadcastIntent);
    }
}
