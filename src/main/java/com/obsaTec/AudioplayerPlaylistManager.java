/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast whose action begins with getActionPrefix. A CANCEL
 * request is handled at once in onStartCommand: it sets the cancelled flag and marks the
 * PlaylistFile or PlaylistBuilder in use as cancelled, and the worker checks these marks after
 * each step. Every status change goes through setStatus, which keeps it in a field and also writes
 * it to private SharedPreferences, so that readStatus and the is* helpers can query it from other
 * components. A loaded or expanded playlist is stored in the static currentPlaylist, and that is
 * what EXPAND and SAVE work on, so they need an earlier successful LOAD or a call to
 * setCurrentPlaylist.
 */
package com.obsaTec;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager extends IntentService {
    /**
     * Replaces the process-wide playlist that EXPAND and SAVE read. Successful loads and
     * expansions also call this.
     */
    static void setCurrentPlaylist(Playlist loadedPlaylist) {
        currentPlaylist = loadedPlaylist;
    }

    /**
     * Returns null until a playlist has been set in this process.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast helper uses this manager, so it must be set before any intent is
        // handled. LocalBroadcastManager delivers only within this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A file read or write is marked cancelled unless the status is SAVING, which leaves a
        // save to finish. A started or running builder is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isReading() || playlistFile.isWriting()) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
            }
        }

        if (playlistBuilder != null) {
            if (playlistBuilder.isStarted() || playlistBuilder.isRunning()) {
                playlistBuilder.cancel();
            }
        }

        super.onDestroy();
    }

    public AudioplayerPlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1589909815_88a6e07f34_PlaylistManager");

    }

    // Cancellation is handled here so it takes effect before queued work reaches onHandleIntent.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;

        if (intent != null) {
            action = intent.getAction();
            if ((AudioplayerPlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }

                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }

                // The marks above are set on the main thread while the worker may still be reading
                // the file or building the playlist. The worker notices them at its next check.
                stopSelf();
            }
        }

        // The CANCEL intent is still passed to super and so gets queued, but onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((AudioplayerPlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String playlistFilename = intent.getStringExtra("com.obsaTec.PlaylistManager.extra.FILENAME");
                // If the extra is missing, the maximum age is one day. createLoadIntent passes 0,
                // which turns the age check in loadPlaylist off.
                final long maxAge = intent.getLongExtra("com.obsaTec.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                // With a null or empty filename the request fails before any file access. A null
                // filename is left out of the error broadcast.
                if (null == playlistFilename || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(playlistFilename, maxAge);
                    // Cancellation takes priority over the result: if any of the three marks is
                    // set, a playlist that did load is dropped and reported as CANCELLED_LOADING.
                    if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((playlistBuilder != null) && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else if (loadedPlaylist != null) {
                        if (null != loadedPlaylist) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(AudioplayerPlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The static playlist is set before the broadcast goes out, so a
                            // receiver calling getCurrentPlaylist gets the new playlist.
                            AudioplayerPlaylistManager.setCurrentPlaylist(loadedPlaylist);
                            broadcastIntent.putExtra("com.obsaTec.PlaylistManager.extra.FILENAME", playlistFilename);
                            broadcastIntent.putExtra("com.obsaTec.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(AudioplayerPlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status tells why loading failed: NOT_FOUND, STALE or ERROR_LOADING,
                        // also for a read that fails without throwing.
                        broadcastIntent.putExtra("com.obsaTec.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.obsaTec.PlaylistManager.extra.FILENAME", playlistFilename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if ((AudioplayerPlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on whatever LOAD or an earlier EXPAND stored. If nothing is stored,
                // it reports ERROR_EXPANDING with neither a filename nor an id.
                Playlist unexpandedPlaylist = AudioplayerPlaylistManager.getCurrentPlaylist();

                if (null == unexpandedPlaylist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else {
                    String unexpandedPlaylistId = unexpandedPlaylist.id;
                    // A missing extra gives 0, which is not a valid resource id, so callers must
                    // supply all four string-array ids.
                    int trackFilesResId = intent.getIntExtra("com.obsaTec.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.obsaTec.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.obsaTec.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.obsaTec.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String playlistFilename = intent.getStringExtra("com.obsaTec.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check, because "".equals(null) is false. If the
                    // flag is also set, savePlaylist later rejects the null name with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding =
                        !"".equals(playlistFilename) &&
                            intent.getBooleanExtra("com.obsaTec.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expandedPlaylist;
                    // The cancel flag is checked before any resources are read, so a cancel that
                    // arrived earlier skips the build completely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (null == unexpandedPlaylist) {
                        expandedPlaylist = null;
                    } else {
                        Resources resources = getResources();
                        if (null == resources) {
                            expandedPlaylist = null;
                        } else {
                            // The builder is stored in the field so that a CANCEL from
                            // onStartCommand or onDestroy can reach it while build runs. The
                            // expanded playlist keeps the same id and title.
                            playlistBuilder = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.title);
                            if (null == playlistBuilder) {
                                expandedPlaylist = null;
                            } else {
                                String[] trackFiles = resources.getStringArray(trackFilesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Description, artwork, author and language are copied, so only
                                // the track list differs from the unexpanded playlist.
                                playlistBuilder.description = unexpandedPlaylist.description;
                                playlistBuilder.artwork = unexpandedPlaylist.artwork;
                                playlistBuilder.author = unexpandedPlaylist.author;
                                playlistBuilder.language = unexpandedPlaylist.language;
                                expandedPlaylist = playlistBuilder.setTracks(trackFiles, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A builder cancelled during build wins over whatever build returned. The
                    // status becomes CANCELLED_EXPANDING and the id of the unexpanded playlist is
                    // reported.
                    if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                        return;
                    }

                    if (null != expandedPlaylist) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist, before it replaces
                        // currentPlaylist below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (null != expandedPlaylist) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(AudioplayerPlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The stored playlist is replaced before the broadcast, so receivers
                            // reading getCurrentPlaylist see the expanded tracks.
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra("com.obsaTec.PlaylistManager.extra.PLAYLIST_ID",
                                expandedPlaylist.id
                            );

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the EXPANDED broadcast. The status then moves on to
                        // SAVING and ends as SAVED or ERROR_SAVING, which produces a second
                        // broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, playlistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                }
            } else if ((AudioplayerPlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // SAVE writes the stored playlist. A null playlist or filename is turned into
                // ERROR_SAVING by savePlaylist.
                final Playlist playlist = AudioplayerPlaylistManager.getCurrentPlaylist();
                final String playlistFilename = intent.getStringExtra("com.obsaTec.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, playlistFilename);
            } else if ((AudioplayerPlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the read succeeds and is fresh enough. Otherwise it returns
     * null and sets NOT_FOUND, STALE or ERROR_LOADING. If the read was cancelled, the status stays
     * LOADING and onHandleIntent reports the cancellation.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAge) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The clock is read before the file, so time spent reading does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();
                long age;

                playlistFile.read(this, playlistFilename);

                // A cancelled read sets no status here; onHandleIntent sees the cancelled file and
                // sets CANCELLED_LOADING.
                if (playlistFile.isCancelled()) {
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    age = now - playlistFile.timestamp;
                    // With maxAge of 86400000 (one day) and a file written two hours ago, age is
                    // 7200000 and the playlist is fresh. A timestamp in the future gives a
                    // negative age, which counts as STALE. A maxAge of 0 or less accepts any age.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent stores it as
                        // current and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                        setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * On success it sets SAVED, sends a saved broadcast and returns. A null playlist, a null or
     * empty filename, or an IOException during the write all fall through to ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String playlistFilename) {
        if (((null != playlist) && (null != playlistFilename)) && !(("").equals(playlistFilename))) {
            setStatus(PlaylistStatus.SAVING);
            // The new file object replaces the field, so cancel requests now reach this write.
            // onDestroy leaves it alone while the status is SAVING.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            } else {
                try {
                    playlistFile.write(this, playlistFilename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(playlistFilename);
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The field gives fast access on the worker thread. The copy in preferences is what other
        // components read through readStatus.
        this.status = status;
        this.writeStatus("STATUS", this.status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs =
            this.getSharedPreferences("com.obsaTec.Audioplayer_1589909815_88a6e07f34.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus made after setStatus returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returns UNKNOWN when no status has been written yet.
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
            context.getSharedPreferences("com.obsaTec.Audioplayer_1589909815_88a6e07f34.PlaylistManager", Context.MODE_PRIVATE);

        if ((prefs != null) && (prefs.contains("STATUS"))) {
            String statusName = prefs.getString("STATUS", ret.name());
            ret = PlaylistStatus.valueOf(statusName);
        }

        return ret;
    }

    /**
     * These helpers read the persisted status, so they work from any component in the app. After a
     * failed load the status reads ERROR_LOADING, not LOADING, and so they return false.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean ret = false;

        if (readStatus(context) == PlaylistStatus.EXPANDING)
            ret = true;

        return ret;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean ret = false;

        PlaylistStatus status = readStatus(context);
        if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING))
            ret = true;

        return ret;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean ret = false;

        PlaylistStatus status = readStatus(context);
        if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING))
            ret = true;

        return ret;
    }

    /**
     * Builds a LOAD intent aimed at this service. The maximum age of 0 means the file is loaded
     * whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
            AudioplayerPlaylistManager.getActionPrefix() + "action.LOAD",
            null,
            context,
            AudioplayerPlaylistManager.class
        );

        intent.putExtra("com.obsaTec.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.obsaTec.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioplayerPlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.obsaTec.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private LocalBroadcastManager broadcastManager;

    /**
     * Every error broadcast carries the current status name. The filename and playlist id are
     * added only when they are non-null, so receivers must allow for either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioplayerPlaylistManager.getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.obsaTec.PlaylistManager.extra.STATUS", status.name());
        if (null != filename)
            broadcastIntent.putExtra("com.obsaTec.PlaylistManager.extra.FILENAME", filename);
        if (null != playlistId)
            broadcastIntent.putExtra("com.obsaTec.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Action names and broadcast names are both built from this prefix, so senders and receivers
     * must use the same helper.
     */
    public static String getActionPrefix() {
        return "com.obsaTec.Audioplayer_1589909815_88a6e07f34.PlaylistManager.";
    }

    /**
     * These fields are volatile because the main thread writes them (onStartCommand, onDestroy)
     * while the worker thread reads them in onHandleIntent.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile PlaylistStatus status =
        PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives each service instance for as long as the process lives, and
     * is shared with every caller of the accessors.
     */
    private static Playlist currentPlaylist = null;
}
