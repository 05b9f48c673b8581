/*
 * Keeps one in-memory map of downloaded audio, the active AudioCacheMap, for the cache file
 * currently selected. It downloads, saves, loads and merges that map by starting the
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services. Commands
 * arrive as start intents in onStartCommand or as calls on the bound service. Results come back as
 * local broadcasts, caught by the inner receivers registered in onCreate, which update the map and
 * send this service's own AudioCache broadcasts. Shared state: a static registry from file name to
 * map, a set of pending URIs, and a count of running downloads that keeps the service in the
 * foreground. Activity and save timestamps decide whether the map must be saved again when the
 * last download ends or the service is destroyed.
 */
package com.obsaTec;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheStatusSource through setCacheStatusListener: one external listener gets every
 * status change that the active map reports, after it has been rebroadcast locally.
 */
public class AudioCacheService extends Service implements CacheStatusSource {

    /**
     * Static, so it outlives any single service instance in the process. startSaving and
     * setCurrentFile put maps here before handing a file name to another component, and getCache
     * finds them again by that name. Created lazily by registerCache. Until the first
     * registration, getCache returns null.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Installed as the statusListener of whichever map becomes active. Each status change stamps
     * lastActivityTime, which makes isDirty true, then sends a STATUS_CHANGE broadcast with the
     * status name and the URI, and finally forwards to the external listener if one is set. It
     * uses broadcastManager, which is assigned in onCreate, so a map must not report changes
     * before onCreate has run.
     */
    private CacheStatusSource.CacheStatusListener statusListener = ((String filename, CacheItem.Status status) -> {
        this.lastActivityTime = System.currentTimeMillis();

        Intent intent = new Intent();
        intent.setAction("com.obsaTec.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obsaTec.extra.STATUS", status.name());
        intent.putExtra("com.obsaTec.extra.FILE", filename);
        this.broadcastManager.sendBroadcast(intent);

        if (this.listener != null) {
            this.listener.onStatusChanged(filename, status);
        }
    });
    /**
     * Built in the constructor and given to every map created here and to every map adopted from
     * the registry. Successful deletions then become DELETED broadcasts, and failed ones become
     * ERROR broadcasts carrying a message.
     */
    private AudioCacheMap.DeleteCallback deleteCallback;
    /**
     * Empty until activateCache sets it. SAVE_CACHE and LOAD_CACHE fall back to it when their
     * FILENAME extra is blank. startDownload and cancelDownload stamp it on downloader intents, so
     * FileDownloaderReceiver can tell whether a download belongs to the active map.
     */
    private String currentFileName = "";
    /**
     * Name of the save in flight, or "" when none; it stays null until onCreate sets it.
     * startSaving skips a second save under the same name while this is set, and the saver
     * receiver honours only replies carrying this name.
     */
    private String savingFileName;
    /**
     * When the save in flight was started; its SAVED moves lastSaveTime to this time, so changes
     * made while it ran keep the cache dirty.
     */
    private long savingStartTime;
    /**
     * Start time of the last save that was confirmed by a SAVED reply. It is 0 until then.
     */
    private long lastSaveTime;
    /**
     * Set by the status listener and by the loader receiver after a load or merge. Compared with
     * lastSaveTime in isDirty.
     */
    private long lastActivityTime;
    /**
     * The active map. It is replaced by activateCache and by a merge, and set to null in
     * onDestroy; the public accessors below return defaults while it is null.
     */
    private AudioCacheMap cache;
    /**
     * A file to load once the current save ends. Each saver outcome (SAVED, CANCELLED, ERROR)
     * loads it and resets it to "", and loadFile also clears it when it starts that same name.
     */
    private String queuedFileName = "";
    /**
     * Name of the plain load in flight, or "" when none; it works as a guard just like
     * savingFileName. Merge loads from loadAndMerge never set it.
     */
    private String loadingFileName;
    /**
     * URIs whose downloads this service still waits on. Every removal below sets the field back to
     * null once the set is empty, which is why each reader checks it for null first.
     */
    private Set<String> pendingFiles;

    /**
     * Raised once per download started in startDownloadForeground, lowered when a pending download
     * finishes, is cancelled or fails, and clamped at 0. Example: two downloads give 2; the first
     * DOWNLOADED gives 1 and the service stays in the foreground; the second gives 0, which
     * triggers saveIfChanged and stopForeground(true).
     */
    private int activeDownloadCount;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private CacheStatusSource.CacheStatusListener listener;

    private FileDownloaderReceiver downloaderReceiver;
    /**
     * LocalBroadcastManager, so every broadcast sent and received here stays inside this app
     * process. It is package-visible and set in onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Built once by getNotificationBuilder and reused. Progress updates therefore change the
     * single notification posted under R.id.audio_download_notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * deleteCallback is assigned before the map is built, so the map gets it from the start. The
     * callback calls getString only when a deletion completes, which is after the service has its
     * context. The status listener is attached later, in onCreate.
     */
    public AudioCacheService() {
        this.deleteCallback = (filename, file, successful) -> {
            if (successful) {
                broadcastDeleted(filename, file);
            } else {
                broadcastFileError(filename, getString(R.string.unable_to_delete_file, file));
            }
        };
        this.cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), this.deleteCallback);
    };

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        // Must run before any download or delete, because startDownload and deleteFile both ask
        // ConnectivityChecker.isConnected().
        ConnectivityChecker.init(getApplicationContext());
        this.notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on. The id "audio_cache" must match the
        // one used in getNotificationBuilder. The channel is low importance, hidden on the lock
        // screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            NotificationChannel notificationChannel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a null map or the shared AudioCacheMap.EMPTY sentinel with a fresh map, so the
        // listener below is never attached to the shared sentinel.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(getDefaultCacheSize(), this.deleteCallback);
        }

        this.cache.statusListener = this.statusListener;

        // Each receiver is registered only while its field is null. onDestroy unregisters each one
        // and sets its field back to null, so registrations and unregistrations stay paired.
        if (this.downloaderReceiver == null) {
            // Downloader results for every file: the start of a transfer, progress, completion,
            // cancellation and error.
            IntentFilter downloaderFilter = new IntentFilter("com.obsaTec.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.obsaTec.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.obsaTec.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.obsaTec.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.obsaTec.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, downloaderFilter);
            }
        }

        if (this.saverReceiver == null) {
            // Outcomes of saves started by startSaving. Clearing savingFileName here marks that no
            // save is in flight yet.
            IntentFilter saverFilter = new IntentFilter("com.obsaTec.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.obsaTec.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.obsaTec.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, saverFilter);
                savingFileName = "";
            }
        }

        if (this.loaderReceiver == null) {
            // Outcomes of both plain loads and merge loads. The two kinds are told apart by the
            // MERGE_AND_DELETE extra.
            IntentFilter loaderFilter = new IntentFilter("com.obsaTec.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.obsaTec.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.obsaTec.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.obsaTec.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }

        if (this.updaterReceiver == null) {
            // Replies from AudioCacheUpdater for downloads that were recorded into a cache file
            // other than the active one.
            IntentFilter updaterFilter = new IntentFilter("com.obsaTec.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.obsaTec.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.obsaTec.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START and SET_ITEM run nothing here. Delivering them only creates the service if it is
        // not running yet, which runs onCreate.
        if (action.equals("com.obsaTec.AudioCache.action.START")) {
        } else if (action.equals("com.obsaTec.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.obsaTec.extra.FILENAME");
            // A blank or missing FILENAME falls back to the current file. If both are blank,
            // startSaving ignores the request.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // Without ONLY_IF_CHANGED the save always runs. With it, the save runs only when
            // isDirty is true. Example: activity at 1000 and a last save at 900 saves; activity at
            // 900 and a save at 1000 skips.
            if (!intent.getBooleanExtra("com.obsaTec.extra.ONLY_IF_CHANGED", false) || isDirty()) {
                saveFile(filename);
            }
        } else if (action.equals("com.obsaTec.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.obsaTec.extra.FILENAME");
            // Same fallback as for saving. If both names are blank, loadFile ignores the request.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            loadFile(filename);
        } else if (action.equals("com.obsaTec.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.obsaTec.AudioCache.action.DOWNLOAD")) {
            String from = intent.getStringExtra("com.obsaTec.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.obsaTec.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.obsaTec.extra.AUTOPLAY", false);
            PendingIntent intentToResume = intent.getParcelableExtra("com.obsaTec.extra.AUTOPLAY_INTENT");
            this.startDownload(from, overwrite, autoplay, intentToResume);
        } else if (action.equals("com.obsaTec.AudioCache.action.DELETE")) {
            String from = intent.getStringExtra("com.obsaTec.extra.FROM_URI");
            this.deleteFile(from);
        }

        return START_NOT_STICKY;
    }

    /**
     * Each call counts one download and posts the foreground notification again under the same id.
     * Any number of concurrent downloads therefore share one notification.
     */
    private void startDownloadForeground(Notification notification) {
        this.activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves under the current file name. Before a current file is set, that name is "", so
     * startSaving does nothing.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            this.startSaving(this.currentFileName, this.cache);
        }
    }

    private void saveFile(String filename) {
        this.startSaving(filename, this.cache);
    }

    /**
     * The map is registered under the name before the saver starts, so the separate saver
     * component can fetch it with getCache. A second call with the same name while that save runs
     * is ignored. A call with another name replaces savingFileName, so only the newest save's
     * SAVED updates lastSaveTime. ContextCompat.startForegroundService uses startForegroundService
     * on Android O and later.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0
                && cache != null) {
            if (!filename.equals(this.savingFileName)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, cache);
                saverIntent.putExtra("com.obsaTec.extra.FILENAME", filename);
                this.savingFileName = filename;
                this.savingStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * Starts AudioCacheLoader, whose reply arrives in AudioCacheLoaderReceiver. A repeat request
     * for the name already loading is ignored. Starting the queued name consumes the queue entry,
     * so the saver receiver does not start it again.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(this.loadingFileName)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.obsaTec.extra.FILENAME", filename);
                this.loadingFileName = filename;
                this.startService(loaderIntent);
                if (filename.equals(this.queuedFileName)) {
                    this.queuedFileName = "";
                }
            }
        }
    }

    /**
     * A blank name is ignored. A null map removes the entry for that name, and a non-null one
     * replaces it.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a blank name, before any registration, or when nothing is registered under
     * the name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0
                && caches != null) {
            return caches.get(filename);
        }
        return null;
    }

    /**
     * Asks the loader to read another cache file, fold it into the current one and delete it
     * afterwards. The request is skipped for the current file or for a name already flagged in
     * preferences by markNotFound, so a file that was merged or found missing is not tried again.
     * The length is read before the null check, so filename must not be null.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename != null && filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(this.currentFileName)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.obsaTec.extra.FILENAME", filename);
                loaderIntent.putExtra("com.obsaTec.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * With no registered map for the name, a fresh empty map becomes active and is registered, and
     * a load is started to fill it. With a registered map, that map takes over this service's
     * callbacks and, when asked, absorbs the entries of the map being replaced. Either way, the
     * name becomes currentFileName.
     */
    private void activateCache(String filename, boolean mustMergeExisting) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            this.cache = new AudioCacheMap(getDefaultCacheSize(), this.deleteCallback);
            this.cache.statusListener = this.statusListener;
            registerCache(filename, this.cache);
            this.loadFile(filename);
        } else {
            newCache.deleteCallback = this.deleteCallback;
            newCache.statusListener = this.statusListener;
            if (mustMergeExisting && this.cache != null && newCache != this.cache) {
                newCache.mergeFrom(this.cache);
            }
            this.cache = newCache;
        }
        this.currentFileName = filename;
    }

    /**
     * Selecting the current name again does nothing. When switching from a named file, the old map
     * is registered and saved under its old name, and the new file is activated without merging.
     * When no file was named yet, the new file is activated with a merge, so entries gathered
     * before any file was chosen carry over. Example: switching from "a" to "b" registers and
     * saves "a", then activates "b". filename must not be null.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (this.cache != null) {
                if (filename.equals(this.currentFileName)) {
                    return;
                }
                if (currentFileName != null && currentFileName.length() > 0) {
                    registerCache(this.currentFileName, this.cache);
                    this.saveFile(this.currentFileName);
                } else {
                    activateCache(filename, true);
                    return;
                }
            }
            activateCache(filename, false);
        }
    }

    /**
     * True when a status change came after the last confirmed save. Both times start at 0, so a
     * new service is clean until the first status change. For example, activity at 1000 and save
     * at 900 is dirty; the SAVED of a save started at 1005 makes it clean again.
     */
    private boolean isDirty() {
        return this.lastActivityTime > this.lastSaveTime;
    }

    /**
     * Turns downloader broadcasts into changes to the active map. A broadcast is applied when the
     * download was started for the current file, or when the active map tracks its URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent dataIntent) {
            String action = dataIntent.getAction();

            String filename = dataIntent.getStringExtra("com.obsaTec.extra.AUDIO_CACHE_FILENAME");
            // The downloader echoes the AUDIO_CACHE_FILENAME stamped in startDownload. A download
            // started before the current file changed therefore counts as foreign here.
            boolean useCache = filename != null && filename.equals(AudioCacheService.this.currentFileName);

            if ("com.obsaTec.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = dataIntent.getStringExtra("com.obsaTec.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (useCache || AudioCacheService.this.cache.isTracked(from)) {
                        String to = dataIntent.getStringExtra("com.obsaTec.extra.TO_PATH");

                        // Adding the URI to pendingFiles again is harmless, because the set
                        // ignores duplicates, and it covers downloads not started through
                        // startDownload. The AudioCache DOWNLOADING broadcast forwards the source
                        // and target.
                        AudioCacheService.this.cache.setStatus(from, CacheItem.Status.DOWNLOADING);

                        AudioCacheService.this.addPending(from);

                        Intent intent = new Intent();
                        intent.setAction("com.obsaTec.AudioCache.broadcast.DOWNLOADING");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.obsaTec.extra.FROM_URI", from);
                        intent.putExtra("com.obsaTec.extra.TO_PATH", to);
                        AudioCacheService.this.broadcastManager.sendBroadcast(intent);
                    }
                }
            }

            if ("com.obsaTec.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = dataIntent.getStringExtra("com.obsaTec.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (useCache || AudioCacheService.this.cache.isTracked(from)) {
                        String to = dataIntent.getStringExtra("com.obsaTec.extra.TO_PATH");

                        // The flag is set before the status, so the status listener and its
                        // broadcast see the finished entry.
                        AudioCacheService.this.cache.setFlag(from, true);
                        AudioCacheService.this.cache.setStatus(from, CacheItem.Status.DOWNLOADED);

                        if (dataIntent.getBooleanExtra("com.obsaTec.extra.AUTOPLAY", false)) {
                            PendingIntent intentToResume = dataIntent.getParcelableExtra("com.obsaTec.extra.AUTOPLAY_INTENT");
                            if (intentToResume != null) {
                                // A resume intent that was cancelled meanwhile is skipped
                                // silently, and the download still completes normally.
                                try {
                                    intentToResume.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Read before the removal below, because removing the URI would hide that
                        // it was pending. A download for the current file counts even if the URI
                        // was never in the set. Only a pending download lowers
                        // activeDownloadCount, so foreign completions do not end another
                        // download's foreground state early.
                        boolean wasActuallyPending = useCache || AudioCacheService.this.isPending(from);
                        if (AudioCacheService.this.pendingFiles != null) {
                            AudioCacheService.this.pendingFiles.remove(from);
                            if (AudioCacheService.this.pendingFiles.isEmpty()) {
                                AudioCacheService.this.pendingFiles = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(from, to);
                        if (wasActuallyPending) {
                            AudioCacheService.this.activeDownloadCount--;
                            if (AudioCacheService.this.activeDownloadCount <= 0) {
                                AudioCacheService.this.activeDownloadCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // a download for another cache file is handed to the updater to record it there
                    if (!useCache) {
                        // When the URI is tracked but the download was started for another file,
                        // both the block above and this one run: the active map is updated, and
                        // the updater also records the file in the cache file that asked for it.
                        // All of the downloader's extras, such as AUTOPLAY and AUTOPLAY_INTENT,
                        // are copied before KEY and PATH are set.
                        String to = dataIntent.getStringExtra("com.obsaTec.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty()
                                && from != null && !from.isEmpty()
                                && to != null && !to.isEmpty()) {
                            Intent intent = new Intent("com.obsaTec.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (dataIntent != null) {
                                intent.putExtras(dataIntent.getExtras());
                            }
                            intent.putExtra("com.obsaTec.extra.AUDIO_CACHE_FILENAME", filename);
                            intent.putExtra("com.obsaTec.extra.KEY", from);
                            intent.putExtra("com.obsaTec.extra.PATH", to);
                            ContextCompat.startForegroundService(AudioCacheService.this, intent);
                        }
                    }
                }

                return;

            }

            if ("com.obsaTec.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = dataIntent.getStringExtra("com.obsaTec.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (useCache || AudioCacheService.this.cache.isTracked(from)) {
                        long progressBytes = dataIntent.getLongExtra("com.obsaTec.extra.PROGRESS_BYTES", 0);
                        long totalBytes = dataIntent.getLongExtra("com.obsaTec.extra.TOTAL_BYTES", 0);
                        String to = dataIntent.getStringExtra("com.obsaTec.extra.TO_PATH");
                        // The label shows the last path segment, split on '/' or else '\\'.
                        // Example: "/x/cache/a.mp3" gives "a.mp3", and a bare "a.mp3" is kept as
                        // it is. With no TO_PATH extra the label is "".
                        String toName = "";
                        if (to != null) {
                            int pos = to.lastIndexOf('/');
                            if (pos < 0) {
                                pos = to.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                toName = to.substring(pos + 1);
                            } else {
                                toName = to;
                            }
                        }
                        // Posting under the foreground id updates the notification that
                        // startDownloadForeground showed. The builder is shared, so this text and
                        // progress carry over into later builds until they are set again.
                        Notification notification = AudioCacheService.this.getNotificationBuilder()
                                .setContentText(toName)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;

            }

            if ("com.obsaTec.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = dataIntent.getStringExtra("com.obsaTec.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (useCache || AudioCacheService.this.cache.isTracked(from)) {
                        // A cancellation changes only the status and the pending bookkeeping. The
                        // status listener's STATUS_CHANGE broadcast is the only notice sent.
                        AudioCacheService.this.cache.setStatus(from, CacheItem.Status.CANCELLED);

                        boolean wasActuallyPending = useCache || AudioCacheService.this.isPending(from);
                        if (wasActuallyPending) {
                            if (AudioCacheService.this.pendingFiles != null) {
                                AudioCacheService.this.pendingFiles.remove(from);
                                if (AudioCacheService.this.pendingFiles.isEmpty()) {
                                    AudioCacheService.this.pendingFiles = null;
                                }
                            }
                            AudioCacheService.this.activeDownloadCount--;
                            if (AudioCacheService.this.activeDownloadCount <= 0) {
                                AudioCacheService.this.activeDownloadCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }

                return;

            }

            if ("com.obsaTec.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = dataIntent.getStringExtra("com.obsaTec.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (useCache || AudioCacheService.this.cache.isTracked(from)) {
                        AudioCacheService.this.cache.setStatus(from, CacheItem.Status.ERROR);

                        // A described error is sent with the message in the FILE extra. Without a
                        // message, broadcastGenericError sends an empty FILE.
                        String errorDescription = dataIntent.getStringExtra("com.obsaTec.extra.ERROR_MESSAGE");
                        if (errorDescription != null && errorDescription.length() > 0) {
                            Intent intent = new Intent();
                            intent.setAction("com.obsaTec.AudioCache.broadcast.ERROR");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.obsaTec.extra.FILE", errorDescription);
                            AudioCacheService.this.broadcastManager.sendBroadcast(intent);
                        } else {
                            AudioCacheService.this.broadcastGenericError();
                        }

                        boolean wasActuallyPending = useCache || AudioCacheService.this.isPending(from);
                        if (wasActuallyPending) {
                            if (AudioCacheService.this.pendingFiles != null) {
                                AudioCacheService.this.pendingFiles.remove(from);
                                if (AudioCacheService.this.pendingFiles.isEmpty()) {
                                    AudioCacheService.this.pendingFiles = null;
                                }
                            }
                            AudioCacheService.this.activeDownloadCount--;
                            if (AudioCacheService.this.activeDownloadCount <= 0) {
                                AudioCacheService.this.activeDownloadCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }

                    }
                }

                return;

            }
        }

    }

    /**
     * The set is created on first use, which keeps pendingFiles null whenever nothing is pending.
     */
    private void addPending(String from) {
        if (this.pendingFiles == null) {
            this.pendingFiles = new ArraySet<>();
        }
        this.pendingFiles.add(from);
    }

    /**
     * False while the set is null, and also for a null URI.
     */
    final boolean isPending(String from) {
        return this.pendingFiles != null
                && from != null
                && this.pendingFiles.contains(from);
    }

    /**
     * A plain download: keep any existing file, no autoplay, no resume intent.
     */
    public final boolean download(String from) {
        return this.startDownload(from, false, false, null);
    }

    /**
     * Built lazily on the "audio_cache" channel, as an ongoing, silent-after-first-alert
     * notification with the system download icon. Callers change text and progress on this shared
     * builder before each build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            String channelId = "audio_cache";
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending (no second download), when its file is already
     * present (ALREADY_IN_CACHE), or when a download was started. Returns false with no cache, a
     * blank URI, or no connection. The foreground notification is shown only when a download is
     * started.
     */
    public final boolean startDownload(String from, boolean overwrite, boolean autoplay, PendingIntent intentToResume) {
        if (this.isPending(from)) {
            return true;
        }
        if (this.cache != null && from != null && from.length() > 0) {

            // Unless overwrite is set, a cached entry whose file still exists is reported as ready
            // and nothing is downloaded. If the file has vanished, the code falls through and
            // downloads it again.
            if (!overwrite && this.cache.isCached(from)) {
                String to = this.cache.getFilePath(from);
                File cachedFile = new File(to);
                if (cachedFile.exists()) {
                    this.cache.setStatus(from, CacheItem.Status.READY);
                    this.broadcastAlreadyInCache(from, to);
                    return true;
                }
            }

            // Without a connection the method returns false and leaves the status as it was.
            if (ConnectivityChecker.isConnected()) {
                this.cache.setStatus(from, CacheItem.Status.QUEUED);
                // The cache directory is created before the target path inside it is stored and
                // handed to the downloader.
                File cacheDir = new File(this.cache.getDirectory());
                cacheDir.mkdirs();
                String cacheFileName = this.cache.createFileName(from);
                this.cache.setFilePath(from, cacheFileName);

                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("com.obsaTec.extra.FROM_URI", from);
                intent.putExtra("com.obsaTec.extra.TO_PATH", this.cache.getFilePath(from));
                intent.putExtra("com.obsaTec.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.obsaTec.extra.AUTOPLAY", autoplay);
                // This stamp is how FileDownloaderReceiver decides later whether the result
                // belongs to the active map or must go to the updater.
                intent.putExtra("com.obsaTec.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.obsaTec.extra.TIMESTAMP", System.currentTimeMillis());
                if (intentToResume != null) {
                    intent.putExtra("com.obsaTec.extra.AUTOPLAY_INTENT", intentToResume);
                }
                intent.putExtra("com.obsaTec.extra.OVERWRITE", overwrite);
                // Passes text/html to the downloader as an unacceptable MIME type for this audio
                // request.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.obsaTec.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // The service enters the foreground before the downloader is started. The URI is
                // then marked pending, so a repeat call returns early at the isPending check.
                startDownloadForeground(this.getNotificationBuilder().setContentText("").build());
                AudioCacheService.this.startService(intent);

                addPending(from);

                return true;
            }
        }

        return false;
    }

    /**
     * Only a QUEUED or DOWNLOADING entry is cancelled. The pending and count bookkeeping happens
     * when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String from) {
        if (this.cache != null && from != null && from.length() > 0) {
            CacheItem.Status status = this.cache.getStatus(from);
            if (status == CacheItem.Status.QUEUED
                    || status == CacheItem.Status.DOWNLOADING) {

                Intent intent = new Intent("com.obsaTec.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.obsaTec.extra.FROM_URI", from);
                intent.putExtra("com.obsaTec.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.obsaTec.extra.AUDIO_CACHE_FILENAME", currentFileName);
                AudioCacheService.this.startService(intent);
            }
        }
    }

    /**
     * Needs a connection and a cached entry. It then returns true even when the path is blank or
     * the deletion later fails; the outcome arrives as a DELETED or ERROR broadcast. When the file
     * is already gone, the entry is reset to unflagged and READY without a broadcast.
     */
    public final boolean deleteFile(String from) {
        if (this.cache != null && from != null && from.length() > 0) {
            if (ConnectivityChecker.isConnected()) {
                if (this.cache.isCached(from)) {
                    final String path = this.cache.getFilePath(from);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            // Runs once the task finishes. On success the entry is unflagged and
                            // set to READY, which keeps it tracked, and DELETED is sent. On
                            // failure an ERROR with a message is sent.
                            FileDeleteTask fileDeleteTask = new FileDeleteTask(result -> {
                                if (result) {
                                    AudioCacheService.this.cache.setFlag(from, false);
                                    AudioCacheService.this.cache.setStatus(from, CacheItem.Status.READY);

                                    AudioCacheService.this.broadcastDeleted(from, path);
                                } else {
                                    AudioCacheService.this.broadcastFileError(from, getString(R.string.unable_to_delete_file, path));
                                }
                            });
                            fileDeleteTask.execute(path);
                        } else {
                            AudioCacheService.this.cache.setFlag(from, false);
                            AudioCacheService.this.cache.setStatus(from, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void setCacheStatusListener(CacheStatusSource.CacheStatusListener listener) {
        this.listener = listener;
    }

    /**
     * This accessor and the ones below delegate to the active map. While it is null, after
     * onDestroy, they return "", CacheItem.empty() or false, or do nothing.
     */
    public final String getCacheDirectory() {
        if (this.cache != null) {
            return this.cache.getDirectory();
        }
        return "";
    }

    public final CacheItem getItem(String from) {
        if (this.cache != null) {
            return this.cache.getItem(from);
        }
        return CacheItem.empty();
    }

    public final boolean isTracked(String from) {
        if (this.cache != null) {
            return this.cache.isTracked(from);
        }
        return false;
    }

    public final boolean isCached(String from) {
        if (this.cache != null) {
            return this.cache.isCached(from);
        }
        return false;
    }

    public final void setItemFlag(String from, boolean active) {
        if (this.cache != null) {
            this.cache.setFlag(from, active);
        }
    }

    public final void setItemProgress(String from, int progress) {
        if (this.cache != null) {
            this.cache.setProgress(from, progress);
        }
    }

    public final void setItemStatus(String from, CacheItem.Status status) {
        if (this.cache != null) {
            this.cache.setStatus(from, status);
        }
    }

    public final void setItemProgressStatus(String from, int progress, CacheItem.Status status) {
        if (this.cache != null) {
            this.cache.setProgressStatus(from, progress, status);
        }
    }

    public final String getFilePath(String from) {
        if (this.cache != null) {
            return this.cache.getFilePath(from);
        }
        return "";
    }

    public final String getFileName(String from) {
        if (this.cache != null) {
            return this.cache.getFileName(from);
        }
        return "";
    }

    /**
     * Receivers are unregistered first, so no results arrive during teardown. The final save is
     * then started; it registers the map under the current name, and its SAVED reply is no longer
     * received here. The map's listener and delete callback are detached, so a map kept in the
     * static registry stops calling into this destroyed service.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        this.saveIfChanged();
        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.deleteCallback = null;
        }
        this.cache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each bind gets a new ServiceBinder around this service, which exposes the public methods to
     * clients.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true lets Android call onRebind when clients bind again later.
        return true;
    }

    /**
     * Sent after a download lands, whether it was reported directly by the downloader or later by
     * the updater.
     */
    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.obsaTec.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obsaTec.extra.FROM_URI", from);
        intent.putExtra("com.obsaTec.extra.TO_PATH", to);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.obsaTec.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obsaTec.extra.FROM_URI", from);
        intent.putExtra("com.obsaTec.extra.TO_PATH", to);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.obsaTec.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obsaTec.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.obsaTec.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obsaTec.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.obsaTec.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obsaTec.extra.FROM_URI", from);
        intent.putExtra("com.obsaTec.extra.TO_PATH", to);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra and no ERROR_MESSAGE, unlike broadcastFileError.
     */
    final void broadcastGenericError() {
        Intent intent = new Intent();
        intent.setAction("com.obsaTec.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obsaTec.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The URI goes in FILE and the text in ERROR_MESSAGE. The download ERROR path in
     * FileDownloaderReceiver instead puts its text in FILE.
     */
    final void broadcastFileError(String file, String errorDescription) {
        Intent intent = new Intent();
        intent.setAction("com.obsaTec.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obsaTec.extra.ERROR_MESSAGE", errorDescription);
        intent.putExtra("com.obsaTec.extra.FILE", file);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Only replies naming savingFileName are honoured; a reply for a superseded save changes
     * nothing. Each honoured outcome clears savingFileName and then starts the queued load, so the
     * map is not reloaded while it is still being written.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();
            if ("com.obsaTec.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileSaved = data.getStringExtra("com.obsaTec.extra.FILENAME");
                if (fileSaved != null && fileSaved.equals(AudioCacheService.this.savingFileName)) {
                    // Only a confirmed save moves lastSaveTime, and with it the dirty state, to the
                    // time that save started.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.savingStartTime;

                    // Sends the service's own SAVED broadcast with the saved file name.
                    Intent intent = new Intent();
                    intent.setAction("com.obsaTec.AudioCache.broadcast.SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.obsaTec.extra.FILENAME", fileSaved);
                    AudioCacheService.this.broadcastManager.sendBroadcast(intent);

                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
                return;
            }
            // A cancelled save leaves lastSaveTime unchanged, so the map stays dirty and the next
            // saveIfChanged tries again.
            if ("com.obsaTec.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileSaved = data.getStringExtra("com.obsaTec.extra.FILENAME");
                if (fileSaved != null && fileSaved.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileSaved);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
                return;
            }
            // Like a cancellation, an error keeps the map dirty and also sends the generic ERROR
            // broadcast.
            if ("com.obsaTec.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileSaved = data.getStringExtra("com.obsaTec.extra.FILENAME");
                if (fileSaved != null && fileSaved.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastGenericError();
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Persists a "notfound_" flag for the name, which loadAndMerge checks before starting a merge.
     * apply() writes the change in the background.
     */
    static private void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)  {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles replies to two kinds of load: plain loads from loadFile, and merge loads from
     * loadAndMerge marked by MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obsaTec.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileLoaded = intent.getStringExtra("com.obsaTec.extra.FILENAME");
                if (fileLoaded != null && fileLoaded.length() > 0) {
                    if (intent.getBooleanExtra("com.obsaTec.extra.MERGE_AND_DELETE", false)) {
                        if (fileLoaded != null && fileLoaded.length() > 0) {
                            // A merge applies only when the loaded name differs from the current
                            // one and a map is registered under it. Otherwise the reply is
                            // dropped.
                            if (!fileLoaded.equals(currentFileName)) {
                                AudioCacheMap newCache = getCache(fileLoaded);
                                if (newCache != null) {
                                    // the loaded cache takes over the current entries and the loaded file is dropped
                                    if (newCache != null) {
                                        newCache.deleteCallback = deleteCallback;
                                        newCache.statusListener = statusListener;
                                        if (newCache != cache && cache != null) {
                                            newCache.mergeFrom(cache);
                                        }
                                        cache = newCache;
                                        // The merged map is re-registered under the current name,
                                        // so later saves and lookups of that name find it.
                                        registerCache(currentFileName, cache);
                                    }

                                    // The merged file lies in the app's private files directory.
                                    // It is deleted in the background, flagged as not found so it
                                    // is never merged again, and dropped from the registry.
                                    File fileToDelete = getFileStreamPath(fileLoaded);
                                    String pathToDelete = fileToDelete.getAbsolutePath();
                                    if (fileToDelete.exists()) {
                                        FileDeleteTask fileDeleteTask = new FileDeleteTask(result -> {
                                        });
                                        fileDeleteTask.execute(pathToDelete);
                                    }
                                    markNotFound(AudioCacheService.this, fileLoaded);
                                    if (fileLoaded != null && fileLoaded.length() > 0) {
                                        if (caches != null) {
                                            caches.remove(fileLoaded);
                                        }
                                    }

                                    // Stamping activity makes the map dirty, so the next
                                    // saveIfChanged persists the merged entries under the current
                                    // name.
                                    AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
                                    AudioCacheService.this.broadcastLoaded(fileLoaded);

                                    return;
                                }
                            }
                        }
                    } else {
                        // A LOADED reply for a name other than the current file changes nothing
                        // here.
                        if (fileLoaded.equals(AudioCacheService.this.currentFileName)) {
                            // The merge keeps entries added to the placeholder map while the load
                            // ran. loadingFileName still holds this name during the call, so if
                            // nothing is registered, the loadFile inside activateCache is blocked
                            // by its guard; the field is cleared only afterwards.
                            AudioCacheService.this.activateCache(fileLoaded, true);
                            if (fileLoaded.equals(AudioCacheService.this.queuedFileName)) {
                                AudioCacheService.this.queuedFileName = "";
                            }
                            AudioCacheService.this.lastActivityTime = System.currentTimeMillis();

                            AudioCacheService.this.broadcastLoaded(fileLoaded);

                            AudioCacheService.this.loadingFileName = "";
                        }
                    }
                }
                return;
            }
            if ("com.obsaTec.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileLoaded = intent.getStringExtra("com.obsaTec.extra.FILENAME");
                // Only the load in flight is reported as cancelled and cleared.
                if (fileLoaded != null && fileLoaded.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileLoaded);
                    AudioCacheService.this.loadingFileName = "";
                }
                return;
            }
            if ("com.obsaTec.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileLoaded = intent.getStringExtra("com.obsaTec.extra.FILENAME");
                // A missing merge source is flagged, so loadAndMerge stops asking for it. A
                // missing plain load is not flagged; it only clears loadingFileName and sends a
                // generic error.
                if (intent.getBooleanExtra("com.obsaTec.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileLoaded);
                } else if (fileLoaded != null && fileLoaded.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastGenericError();
                    AudioCacheService.this.loadingFileName = "";
                }
                return;
            }
            if ("com.obsaTec.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileLoaded = intent.getStringExtra("com.obsaTec.extra.FILENAME");
                // A failed merge is dropped silently and not flagged, so a later loadAndMerge may
                // try it again.
                if (intent.getBooleanExtra("com.obsaTec.extra.MERGE_AND_DELETE", false)) {
                    return;
                }
                if (fileLoaded != null && fileLoaded.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastGenericError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles updater replies for downloads that were handed off because they were started for
     * another cache file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obsaTec.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String from = intent.getStringExtra("com.obsaTec.extra.KEY");
                if (from != null && from.length() > 0) {
                    String to = intent.getStringExtra("com.obsaTec.extra.PATH");

                    if (intent.getBooleanExtra("com.obsaTec.extra.AUTOPLAY", false)) {
                        PendingIntent intentToResume = intent.getParcelableExtra("com.obsaTec.extra.AUTOPLAY_INTENT");
                        if (intentToResume != null) {
                            try {
                                intentToResume.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Still pending when the active map did not track the URI at DOWNLOADED.
                    // Example: a download started while "a" was current, then "b" became current
                    // without that URI; the URI stays pending and the count stays raised until
                    // this reply. A tracked URI was already removed at DOWNLOADED, so here it only
                    // gets the DOWNLOADED broadcast.
                    boolean wasActuallyPending = AudioCacheService.this.isPending(from);
                    if (wasActuallyPending) {
                        if (AudioCacheService.this.pendingFiles != null) {
                            AudioCacheService.this.pendingFiles.remove(from);
                            if (AudioCacheService.this.pendingFiles.isEmpty()) {
                                AudioCacheService.this.pendingFiles = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(from, to);
                        AudioCacheService.this.activeDownloadCount--;
                        if (AudioCacheService.this.activeDownloadCount <= 0) {
                            AudioCacheService.this.activeDownloadCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(from, to);
                    }
                }
                return;
            }
            // A cancelled or failed update only releases the pending entry and the count, with no
            // AudioCache broadcast.
            if ("com.obsaTec.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.obsaTec.extra.KEY");
                if (from != null && from.length() > 0) {
                    boolean wasActuallyPending = AudioCacheService.this.isPending(from);
                    if (wasActuallyPending) {
                        if (AudioCacheService.this.pendingFiles != null) {
                            AudioCacheService.this.pendingFiles.remove(from);
                            if (AudioCacheService.this.pendingFiles.isEmpty()) {
                                AudioCacheService.this.pendingFiles = null;
                            }
                        }
                        AudioCacheService.this.activeDownloadCount--;
                        if (AudioCacheService.this.activeDownloadCount <= 0) {
                            AudioCacheService.this.activeDownloadCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.obsaTec.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.obsaTec.extra.KEY");
                if (from != null && from.length() > 0) {
                    boolean wasActuallyPending = AudioCacheService.this.isPending(from);
                    if (wasActuallyPending) {
                        if (AudioCacheService.this.pendingFiles != null) {
                            AudioCacheService.this.pendingFiles.remove(from);
                            if (AudioCacheService.this.pendingFiles.isEmpty()) {
                                AudioCacheService.this.pendingFiles = null;
                            }
                        }
                        AudioCacheService.this.activeDownloadCount--;
                        if (AudioCacheService.this.activeDownloadCount <= 0) {
                            AudioCacheService.this.activeDownloadCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Used as the first AudioCacheMap constructor argument for every map created here.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }
}
