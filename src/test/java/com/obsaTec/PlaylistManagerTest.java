/*
 * Drives four playlist manager services through the same SAVE, LOAD, EXPAND and CANCEL scenarios.
 * Each scenario starts a manager with an explicit intent built from its action prefix and extra
 * prefix, then waits on the host for the broadcast that reports the result. Each manager is
 * described by an M entry, whose method references let one loop call every manager's static
 * current-playlist setter and getter and its status queries alike. The current playlist is static
 * state shared across tests, so each test sets it before acting and the @After method clears it
 * for every manager. Results are checked through the broadcast's STATUS or PLAYLIST_ID extra, the
 * stored status, the current playlist and the files written under the app's files directory.
 */
package com.obsaTec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /** One of the four managers: its class, prefixes, current playlist and status queries. */
    private static final class M {
        /**
         * Named as the component of every intent sent, so the command reaches this manager class
         * rather than any receiver of the action.
         */
        final Class<? extends Service> type;
        /**
         * Action prefix: "action." and "broadcast." are appended to it to form the commands sent
         * and the results awaited.
         */
        final String prefix;
        /**
         * Prefix for every extra key, on both the intents sent and the broadcasts read; reading a
         * broadcast under another manager's prefix yields null.
         */
        final String extra;
        /**
         * Write and read the manager's static current playlist; set(null) is how a test starts a
         * manager with no playlist.
         */
        final Consumer<Playlist> set;
        final Supplier<Playlist> get;
        /**
         * Reads the stored PlaylistStatus through the app context; the three predicates below are
         * checked against it.
         */
        final Function<ContextWrapper, PlaylistStatus> status;
        /**
         * Each must answer true only for its own operation: a manager held in SAVING answers true
         * only to saving, one held in LOADING only to loading.
         */
        final Predicate<ContextWrapper> expanding, loading, saving;

        M(Class<? extends Service> type, String prefix, String extra, Consumer<Playlist> set, Supplier<Playlist> get,
          Function<ContextWrapper, PlaylistStatus> status, Predicate<ContextWrapper> expanding,
          Predicate<ContextWrapper> loading, Predicate<ContextWrapper> saving) {
            this.type = type;
            this.prefix = prefix;
            this.extra = extra;
            this.set = set;
            this.get = get;
            this.status = status;
            this.expanding = expanding;
            this.loading = loading;
            this.saving = saving;
        }
    }

    /**
     * Extra-key prefix shared by three of the four managers.
     */
    private static final String EXTRA = "com.obsaTec.PlaylistManager.extra.";
    /**
     * Order matters: tests that use one manager pick it by index, MANAGERS[0] for the load and
     * expand failures and MANAGERS[2] for appending tracks.
     */
    private static final M[] MANAGERS = {
        new M(AudioplayerPlaylistManager.class, AudioplayerPlaylistManager.getActionPrefix(), EXTRA,
            AudioplayerPlaylistManager::setCurrentPlaylist, AudioplayerPlaylistManager::getCurrentPlaylist,
            AudioplayerPlaylistManager::readStatus, AudioplayerPlaylistManager::isExpanding,
            AudioplayerPlaylistManager::isLoadingOrExpanding, AudioplayerPlaylistManager::isSavingOrExpanding),
        new M(Audioplayer_1589909815_f54cb3b8da_PlaylistManager.class,
            Audioplayer_1589909815_f54cb3b8da_PlaylistManager.getActionPrefix(), EXTRA,
            Audioplayer_1589909815_f54cb3b8da_PlaylistManager::setCurrentPlaylist,
            Audioplayer_1589909815_f54cb3b8da_PlaylistManager::getCurrentPlaylist,
            Audioplayer_1589909815_f54cb3b8da_PlaylistManager::getStatus,
            Audioplayer_1589909815_f54cb3b8da_PlaylistManager::isExpanding,
            Audioplayer_1589909815_f54cb3b8da_PlaylistManager::isLoadingOrExpanding,
            Audioplayer_1589909815_f54cb3b8da_PlaylistManager::isSavingOrExpanding),
        new M(Audioplayer_1589910214_7c8e253fac_PlaylistManager.class,
            Audioplayer_1589910214_7c8e253fac_PlaylistManager.getActionPrefix(), EXTRA,
            Audioplayer_1589910214_7c8e253fac_PlaylistManager::setCurrentPlaylist,
            Audioplayer_1589910214_7c8e253fac_PlaylistManager::getCurrentPlaylist,
            Audioplayer_1589910214_7c8e253fac_PlaylistManager::getStatus,
            Audioplayer_1589910214_7c8e253fac_PlaylistManager::isExpanding,
            Audioplayer_1589910214_7c8e253fac_PlaylistManager::isLoadingOrExpanding,
            Audioplayer_1589910214_7c8e253fac_PlaylistManager::isSavingOrExpanding),
        // This one keys its extras under com.example, as its own constants say.
        new M(Audioplayer_1589909815_299d975aad_PlaylistManager.class,
            Audioplayer_1589909815_299d975aad_PlaylistManager.getActionPrefix(), "com.example.PlaylistManager.extra.",
            Audioplayer_1589909815_299d975aad_PlaylistManager::setCurrentPlaylist,
            Audioplayer_1589909815_299d975aad_PlaylistManager::getCurrentPlaylist,
            Audioplayer_1589909815_299d975aad_PlaylistManager::readStatus,
            Audioplayer_1589909815_299d975aad_PlaylistManager::isExpanding,
            Audioplayer_1589909815_299d975aad_PlaylistManager::isLoadingOrExpanding,
            Audioplayer_1589909815_299d975aad_PlaylistManager::isSavingOrExpanding),
    };

    /**
     * Test harness: every test starts services and awaits broadcasts through it and reads files
     * through its app context.
     */
    private final AppHost host = new AppHost();

    public PlaylistManagerTest() {
        // Listens for all five result broadcasts of every manager before any test body runs, so no
        // result can arrive before it is listened for.
        for (M m : MANAGERS) {
            String b = m.prefix + "broadcast.";
            host.listen(b + "PLAYLIST_LOADED", b + "PLAYLIST_NOT_LOADED", b + "PLAYLIST_EXPANDED",
                b + "PLAYLIST_SAVED", b + "ERROR");
        }
    }

    @After
    public void resetCurrentPlaylists() {
        // The current playlist outlives the test instance; without this reset a playlist left by
        // one test would be seen by the next, and the expand failure test needs none set.
        for (M m : MANAGERS) {
            m.set.accept(null);
        }
    }

    @Test
    public void eachManagerSavesTheCurrentPlaylistAndLoadsItBackFresh() throws Exception {
        for (M m : MANAGERS) {
            m.set.accept(playlist("saved"));
            send(m, "SAVE", "PLAYLIST_SAVED", "FILENAME", "saved.json");
            assertTrue(host.app.getFileStreamPath("saved.json").length() > 0);
            assertEquals(PlaylistStatus.SAVED, m.status.apply(host.app));

            // Clearing the current playlist shows that the LOAD builds a new Playlist from the
            // file rather than keeping the one that was saved.
            m.set.accept(null);
            // 60000 ms is far longer than the file has existed, so it is reported FRESH rather
            // than STALE.
            Intent loaded = send(m, "LOAD", "PLAYLIST_LOADED", "FILENAME", "saved.json", "MAX_AGE_MILLISECS", 60000L);
            assertEquals("saved", loaded.getStringExtra(m.extra + "PLAYLIST_ID"));
            assertEquals(PlaylistStatus.FRESH, m.status.apply(host.app));
            Playlist p = m.get.get();
            assertEquals("Title saved", p.title);
            assertEquals(7L, p.maxAge);
            // The null second file survives the round trip, and the track types come back in their
            // order.
            assertArrayEquals(new String[] {"a.mp3", null}, p.files);
            assertArrayEquals(new String[] {"audio/mpeg", "audio/ogg"}, p.trackTypes);
        }
    }

    @Test
    public void eachManagerExpandsWithTheAppsArraysAndThenSaves() throws Exception {
        Resources res = host.app.getResources();
        String[] files = res.getStringArray(R.array.playlist_files);
        for (M m : MANAGERS) {
            Playlist unexpanded = playlist("x");
            // Nulling all four per-track arrays leaves only id, title and maxAge, which EXPAND
            // fills from the app's string arrays.
            unexpanded.files = unexpanded.titles = unexpanded.descriptions = unexpanded.trackTypes = null;
            m.set.accept(unexpanded);
            // SAVE_AFTER_EXPANDING makes the manager also write expanded.json; send waits only for
            // PLAYLIST_EXPANDED, so the save is awaited separately below.
            send(m, "EXPAND", "PLAYLIST_EXPANDED", "FILES_RES_ID", R.array.playlist_files,
                "TITLES_RES_ID", R.array.playlist_titles, "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions,
                "TRACK_TYPES_RES_ID", R.array.playlist_track_types, "FILENAME", "expanded.json",
                "SAVE_AFTER_EXPANDING", true);
            Playlist p = m.get.get();
            // The expanded playlist is the very object AudioService holds.
            assertSame(p, AudioService.playlist);
            assertEquals("x", p.id);
            assertEquals("Title x", p.title);
            assertArrayEquals(files, p.files);
            assertArrayEquals(res.getStringArray(R.array.playlist_titles), p.titles);
            assertArrayEquals(res.getStringArray(R.array.playlist_descriptions), p.descriptions);
            assertArrayEquals(res.getStringArray(R.array.playlist_track_types), p.trackTypes);

            // The save follows the expansion without a new command, so only a wait is needed here.
            host.await(m.prefix + "broadcast.PLAYLIST_SAVED");
            assertEquals(PlaylistStatus.SAVED, m.status.apply(host.app));
            // Reading the file back through Playlist.PlaylistFile checks that what was saved is
            // the expanded track list, not the playlist from before expansion.
            Playlist.PlaylistFile file = new Playlist.PlaylistFile();
            file.read(host.app, "expanded.json");
            assertArrayEquals(files, file.createPlaylist(host.app).files);
        }
    }

    /**
     * A named pipe holds each manager in SAVING and then in LOADING, so the status queries are
     * seen mid-operation; a CANCEL then stops the LOAD under way.
     */
    @Test
    public void eachManagersStatusQueriesReadTheStoredStatusAndCancelStopsALoad() throws Exception {
        // Each manager gets its own pipe name, pipe0, pipe1 and so on, because each FIFO stays on
        // disk after the loop moves on.
        for (int i = 0; i < MANAGERS.length; i++) {
            M m = MANAGERS[i];
            String pipe = "pipe" + i;
            File path = host.app.getFileStreamPath(pipe);
            // mkfifo fails if the files directory does not exist yet, as it may not before
            // anything has been written there.
            path.getParentFile().mkdirs();
            // Opening a FIFO blocks until its other end is opened, so the manager's SAVE and LOAD
            // stop at that open and hold their status for the queries below.
            Process mkfifo = new ProcessBuilder("mkfifo", path.getPath()).start();
            assertTrue(mkfifo.waitFor(5, TimeUnit.SECONDS) && mkfifo.exitValue() == 0);

            m.set.accept(playlist("piped"));
            // No result is awaited: the SAVE cannot finish until a reader opens the pipe.
            send(m, "SAVE", null, "FILENAME", pipe);
            host.runUntil(() -> m.status.apply(host.app) == PlaylistStatus.SAVING);
            assertTrue(m.saving.test(host.app));
            assertFalse(m.loading.test(host.app) || m.expanding.test(host.app));
            ByteArrayOutputStream saved = new ByteArrayOutputStream();
            // The reader unblocks the SAVE and keeps the saved bytes so the same playlist can be
            // fed back to the LOAD.
            daemon(() -> {
                try (InputStream in = new FileInputStream(path)) {
                    for (int b; (b = in.read()) != -1; ) {
                        saved.write(b);
                    }
                }
            });
            host.await(m.prefix + "broadcast.PLAYLIST_SAVED");
            assertFalse(m.saving.test(host.app));

            m.set.accept(null);
            // The LOAD now blocks opening the pipe for reading until the writer below opens it.
            send(m, "LOAD", null, "FILENAME", pipe, "MAX_AGE_MILLISECS", 0L);
            host.runUntil(() -> m.status.apply(host.app) == PlaylistStatus.LOADING);
            assertTrue(m.loading.test(host.app));
            assertFalse(m.saving.test(host.app) || m.expanding.test(host.app));
            // The CANCEL is sent while the LOAD is blocked, and only then does the writer open the
            // pipe, so the load can resume only after the cancel; the test expects it to end as
            // CANCELLED_LOADING.
            send(m, "CANCEL", null);
            daemon(() -> {
                try (OutputStream out = new FileOutputStream(path)) {
                    out.write(saved.toByteArray());
                }
            });
            Intent error = host.await(m.prefix + "broadcast.ERROR");
            assertEquals("CANCELLED_LOADING", error.getStringExtra(m.extra + "STATUS"));
            assertEquals(PlaylistStatus.CANCELLED_LOADING, m.status.apply(host.app));
            // A cancelled load leaves no current playlist even though the whole file was written.
            assertNull(m.get.get());
        }
    }

    @Test
    public void loadReportsStaleMissingEmptyAndUnreadableFiles() throws Exception {
        M m = MANAGERS[0];
        m.set.accept(playlist("old"));
        send(m, "SAVE", "PLAYLIST_SAVED", "FILENAME", "old.json");
        // Sleeping 50 ms makes old.json at least 50 ms old, past the 10 ms max age below, so it is
        // reported STALE.
        Thread.sleep(50);
        assertEquals("STALE", notLoaded(m, "old.json", 10L));
        assertEquals("NOT_FOUND", notLoaded(m, "missing.json", 60000L));
        // A file that is not a playlist fails without throwing; each manager reports ERROR_LOADING.
        try (OutputStream out = new FileOutputStream(host.app.getFileStreamPath("bad.json"))) {
            // The JSON breaks off inside an array, so parsing cannot finish.
            out.write("{\"id\": [".getBytes("UTF-8"));
        }
        for (M each : MANAGERS) {
            assertEquals("ERROR_LOADING", notLoaded(each, "bad.json", 0L));
            // After the failed load the loading query is false again, so no manager stays in
            // LOADING.
            assertFalse(each.loading.test(host.app));
        }

        // An empty filename is reported through the ERROR broadcast rather than
        // PLAYLIST_NOT_LOADED, with the same ERROR_LOADING status the bad file gave.
        Intent error = send(m, "LOAD", "ERROR", "FILENAME", "");
        assertEquals("ERROR_LOADING", error.getStringExtra(m.extra + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, m.status.apply(host.app));
    }

    /** This manager keeps the tracks that the playlist has and adds the arrays' after them. */
    @Test
    public void expandingAPlaylistWithTracksKeepsTheirTitlesInLine() throws Exception {
        M m = MANAGERS[2];
        m.set.accept(playlist("t"));
        send(m, "EXPAND", "PLAYLIST_EXPANDED", "FILES_RES_ID", R.array.playlist_files,
            "TITLES_RES_ID", R.array.playlist_titles, "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions,
            "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        Playlist p = m.get.get();
        // The playlist's two tracks stay first, null file included, and the three from the arrays
        // follow: 2 + 3 gives five entries, with titles lined up index by index.
        assertArrayEquals(new String[] {"a.mp3", null, "track1.mp3", "track2.mp3", "track3.mp3"}, p.files);
        assertArrayEquals(new String[] {"A", "B", "Track 1", "Track 2", "Track 3"}, p.titles);
    }

    @Test
    public void expandFailsWithoutAPlaylistAndIsCancelledByACancel() throws Exception {
        M m = MANAGERS[0];
        // With no current playlist, which the @After reset guarantees, EXPAND reports
        // ERROR_EXPANDING even though only FILES_RES_ID is given.
        Intent error = send(m, "EXPAND", "ERROR", "FILES_RES_ID", R.array.playlist_files);
        assertEquals("ERROR_EXPANDING", error.getStringExtra(m.extra + "STATUS"));

        Playlist unexpanded = playlist("c");
        m.set.accept(unexpanded);
        // Sent while nothing runs; the test expects this cancel to carry over to the EXPAND that
        // follows.
        send(m, "CANCEL", null);
        error = send(m, "EXPAND", "ERROR", "FILES_RES_ID", R.array.playlist_files,
            "TITLES_RES_ID", R.array.playlist_titles, "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions,
            "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(m.extra + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, m.status.apply(host.app));
        // The cancelled expansion leaves the current playlist equal to the unexpanded one.
        assertEquals(unexpanded, m.get.get());
    }

    /**
     * Sends LOAD, waits for PLAYLIST_NOT_LOADED and returns its STATUS extra, such as STALE or
     * NOT_FOUND.
     */
    private String notLoaded(M m, String filename, long maxAge) throws Exception {
        return send(m, "LOAD", "PLAYLIST_NOT_LOADED", "FILENAME", filename, "MAX_AGE_MILLISECS", maxAge)
            .getStringExtra(m.extra + "STATUS");
    }

    /** Starts the manager with its own action and extras, then waits for the result broadcast. */
    private Intent send(M m, String action, String result, Object... extras) throws Exception {
        // Naming the service class makes the intent explicit; the action is the prefix followed
        // by, for example, action.SAVE.
        Intent intent = new Intent(m.prefix + "action." + action, null, host.app, m.type);
        // extras alternate key and value; an odd count would run past the end at extras[i + 1].
        for (int i = 0; i < extras.length; i += 2) {
            String key = m.extra + extras[i];
            Object value = extras[i + 1];
            // The casts pick the typed putExtra overloads, so a Long is stored as long and an
            // Integer resource id as int; anything that is not String, Long or Integer must be a
            // Boolean or the cast throws.
            if (value instanceof String) {
                intent.putExtra(key, (String) value);
            } else if (value instanceof Long) {
                intent.putExtra(key, (long) (Long) value);
            } else if (value instanceof Integer) {
                intent.putExtra(key, (int) (Integer) value);
            } else {
                intent.putExtra(key, (boolean) (Boolean) value);
            }
        }
        // Clearing the recorded broadcasts before starting keeps await from returning one recorded
        // before this command, such as a previous manager's PLAYLIST_SAVED.
        host.broadcasts.clear();
        host.start(intent);
        // A null result starts the command without waiting, which the pipe test needs while the
        // manager is blocked.
        return result == null ? null : host.await(m.prefix + "broadcast." + result);
    }

    private interface Job {
        /**
         * Like Runnable, but may throw the checked I/O exceptions of the stream code that daemon
         * runs.
         */
        void run() throws Exception;
    }

    /** Runs the job on a daemon thread, which may stay blocked on a pipe nobody opens. */
    private static void daemon(Job job) {
        Thread thread = new Thread(() -> {
            try {
                job.run();
            } catch (Exception ignored) {
                // The other end closed early.
            }
        });
        // Daemon threads do not keep the JVM alive, so a reader or writer still blocked on a pipe
        // cannot hold the test run open.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Every per-track array has length two so the tracks line up; the null second file checks that
     * nulls survive saving and loading, and maxAge 7 is checked again after a load.
     */
    private static Playlist playlist(String id) {
        Playlist p = new Playlist();
        p.id = id;
        p.title = "Title " + id;
        p.maxAge = 7L;
        p.files = new String[] {"a.mp3", null};
        p.titles = new String[] {"A", "B"};
        p.descriptions = new String[] {"first", "second"};
        p.trackTypes = new String[] {"audio/mpeg", "audio/ogg"};
        return p;
    }
}
