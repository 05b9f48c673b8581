/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Progress is kept as a status held both in a
 * volatile field and in private shared preferences, so other components can poll it through the
 * static checks. A loaded or expanded playlist becomes the static current playlist, which expand
 * and save then read, so those actions need an earlier load or setCurrentPlaylist call. Cancel
 * requests arrive on the main thread in onStartCommand and reach the running store or builder, and
 * onHandleIntent checks for them after each slow step.
 */
package com.obsaTec;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1589910214_7c8e253fac_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name starts with this prefix; the extra keys below use a
     * different prefix.
     */
    public static String getActionPrefix() {
        return "com.obsaTec.Audioplayer_1589910214_7c8e253fac.PlaylistManager.";
    }

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * FILENAME, PLAYLIST_ID and STATUS are used as keys both in request intents and in the
     * broadcasts this service sends.
     */
    private static final String FILENAME = "com.obsaTec.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MILLISECS = "com.obsaTec.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID = "com.obsaTec.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = "com.obsaTec.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "com.obsaTec.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "com.obsaTec.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING = "com.obsaTec.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_ID = "com.obsaTec.PlaylistManager.extra.PLAYLIST_ID";
    private static final String STATUS = "com.obsaTec.PlaylistManager.extra.STATUS";

    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
     * the main thread; setStatus also mirrors it into shared preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Nothing in this class resets this flag, so once set it stays set for the life of this
     * service instance.
     */
    private volatile boolean cancelled;

    /**
     * Replaced on each load and save, and kept in a field so onStartCommand and onDestroy can mark
     * it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistFile store;
    private volatile Playlist.PlaylistBuilder expander;

    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Static, so it is shared with callers of setCurrentPlaylist and outlives each service
     * instance; access is not synchronized.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1589910214_7c8e253fac_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1589910214_7c8e253fac_PlaylistManager.class.getSimpleName());
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set in onCreate, which runs before any onHandleIntent, so the broadcast sends below
        // always have a manager.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Cancel file load
        if(status != PlaylistStatus.SAVING && store != null) {
            if(store.isReading() || store.isWriting()) {
                // Only the state field is set here; no cancel method is called on the store.
                store.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }

        // Cancel playlist expansion
        if(expander != null) {
            if(expander.isStarted() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A cancel intent marks the service as cancelled, cancels the running
        // store and expansion work and stops the service

        if(intent != null) {
            final String action = intent.getAction();

            // Handling cancel here on the main thread lets it take effect while an earlier intent
            // is still inside onHandleIntent, instead of waiting behind it in the queue. The
            // intent is still passed to super and queued, and onHandleIntent then ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(store != null) {
                    store.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }

                if(expander != null) {
                    expander.cancel();
                }

                // stopSelf with no start id asks the service to stop regardless of other pending
                // start requests.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                // One day by default
                long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                Playlist playlist = null;

                // A null or empty name gives ERROR_LOADING; with a null name the error broadcast
                // carries no FILENAME extra.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                // Checked after loadPlaylist returns, so a cancel that arrives during the read
                // wins even if a playlist was built; that playlist is dropped, although
                // AudioService.onPlaylistLoaded has already been called. The expander field keeps
                // the builder from the last expansion, so its cancelled state also counts here.
                if(cancelled ||
                    (store != null && store.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                // Broadcast that the playlist was loaded
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is set before sending, so receivers that call
                        // getCurrentPlaylist see the new one.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(FILENAME, filename);
                        broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {

                    // Broadcast that no playlist could be loaded
                    Intent broadcastIntent = new Intent();
                    // STATUS here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING,
                    // the last also when the store reported failure without throwing.
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(STATUS, status.name());
                    broadcastIntent.putExtra(FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the current playlist, so it needs an earlier load, expand or
                // setCurrentPlaylist call.
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;

                if(playlist != null) {
                    playlistId = playlist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }

                // All four ids must be supplied: 0 is not a valid resource id, and getStringArray
                // throws Resources.NotFoundException for it.
                int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(FILENAME);
                // A null filename passes this check, so with the flag set, savePlaylist(expanded,
                // null) runs later and ends in ERROR_SAVING plus an error broadcast.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }

                else if (playlist != null) {

                    // Expand the playlist with the items in the given resource arrays
                    Resources resources = getResources();
                    if(resources != null) {
                        // A new builder for each expansion, kept in the field so a cancel or
                        // onDestroy can stop it.
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Copy the playlist's data and add files, titles and other metadata
                            expander.files = playlist.files;
                            expander.titles = playlist.titles;
                            expander.trackTypes = playlist.trackTypes;
                            expander.descriptions = playlist.descriptions;
                            expander.maxAge = playlist.maxAge;
                            // A null result falls through to ERROR_EXPANDING below.
                            expandedPlaylist = expander
                                    .setTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // Catches a cancel that arrived while setTracks or build was running.
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }

                // Broadcast if the playlist has been expanded
                if (expandedPlaylist != null) {

                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the broadcast is sent and before the current
                    // playlist is replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        broadcastIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                    // Saving comes after the EXPANDED broadcast, so the status then moves on to
                    // SAVING and to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // When no playlist is current this is null, and savePlaylist reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Load the playlist, marking it as stale if it is older than the max age
     *
     * @param name the playlist's file name
     * @param maxAge the max allowed age in millisecs
     * @return the playlist
     */
    private Playlist loadPlaylist(final String name, long maxAge) {
        Playlist playlist = null;
        store = new Playlist.PlaylistFile();

        if(store != null) {
            try {
                // The time is taken before the read, so time spent reading does not count toward
                // the age.
                long now = System.currentTimeMillis();
                store.read(this, name);

                // A cancelled read that did not fail sets no status here and returns null, leaving
                // LOADING; the caller's cancel check then reports CANCELLED_LOADING.
                if (!store.isCancelled() && !store.hasFailed()) {
                    // With maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms before now,
                    // age exceeds maxAge and the result is STALE with a null playlist. A timestamp
                    // in the future gives a negative age and is stale too.
                    long age = now - store.timestamp;

                    // Consider playlist outdated
                    // If allowed and stored version's age is not in [0, maxAge]
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = store.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one because FileNotFoundException is
                // a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Save the playlist
     *
     * @param playlist the playlist to save
     * @param filename the playlist's file name
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING.
        if(playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Replaces any store left from a load; onDestroy does not cancel it while the status
            // is SAVING.
            store = new Playlist.PlaylistFile(playlist);
            if(store == null) {
                return;
            }

            try {
                store.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                // Returning here skips the error tail; an IOException falls through to it.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * sendErrorBroadcast reads the field, so callers set the status before sending an error.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(
                "com.obsaTec.Audioplayer_1589910214_7c8e253fac.PlaylistManager", Context.MODE_PRIVATE);

        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the calling thread (the worker here), so the
                // stored status is current before the next broadcast goes out.
                editor.commit();
            }
        }
    }

    /**
     * Reads shared preferences rather than the field, so any component can poll it without
     * reaching the service, and it still holds the last state after the service has stopped. A
     * missing key gives UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                "com.obsaTec.Audioplayer_1589910214_7c8e253fac.PlaylistManager", Context.MODE_PRIVATE);
        if(preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // True only while an expansion is recorded as running.
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // True while a load or an expansion is recorded as running.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // True while a save or an expansion is recorded as running.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589910214_7c8e253fac_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        // A max age of 0 turns off the staleness check, so the stored playlist is used whatever
        // its age.
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Send a broadcast notifying that the playlist has been saved
     *
     * @param filename the playlist file name
     */
    private void sendSavedBroadcast(final String filename) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Send an error broadcast
     *
     * @param filename the file name
     * @param playlistId the playlist id
     */
    private void sendErrorBroadcast(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status, which tells the failures apart, for example ERROR_LOADING
        // versus CANCELLED_LOADING.
        broadcastIntent.putExtra(STATUS, status.name());
        if(filename != null) {
            broadcastIntent.putExtra(FILENAME, filename);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
