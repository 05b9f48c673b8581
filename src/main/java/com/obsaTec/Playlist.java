/*
 * Holds one playlist's details and its tracks, and moves them between threads and storage.
 * PlaylistFile writes a Playlist as a JSON object to an app-private file and parses it back; its
 * playlist comes either from the write constructor or from a read that reached DONE.
 * PlaylistBuilder gathers fields, appends track arrays through setTracks, then build copies
 * everything into a new Playlist. Both classes change state through a moveTo that does nothing
 * once the state is CANCELLED.
 */
package com.obsaTec;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Arrays;

/** A playlist: id, title, details, and its tracks as parallel arrays (index i is track i). */
public class Playlist {
    /**
     * read, write and build each copy these fields one by one by name, so a field added here is
     * dropped unless it is added to all three.
     */
    public String id, title, description, artwork, author, language, location, creator, info,
        server, user, password, directory;
    /**
     * Stored as a JSON number and read back with getLong, which throws on a missing key, so a file
     * without maxAge reads as FAILED.
     */
    public long maxAge;
    public String[] files, titles, descriptions, trackTypes;

    /**
     * A playlist kept as JSON in the app's private file of a given name, with the time it was
     * written. The main thread may set state to CANCELLED, which stops a read but not a write.
     */
    public static class PlaylistFile {
        public enum FileState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED set on the main thread is seen by the read loop before its
         * next chunk, and by the is methods on any thread.
         */
        public volatile FileState state = FileState.IDLE;
        public long timestamp;
        private Playlist playlist;

        /** Creates a file to read. */
        public PlaylistFile() {
        }

        /** Creates a file to write the playlist to. */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the named file (FileNotFoundException if none); one not understood sets FAILED. */
        public void read(Context context, String name) throws IOException {
            if (!moveTo(FileState.READING)) {
                return;
            }
            try {
                StringBuilder text = new StringBuilder();
                // openFileInput throws FileNotFoundException, an IOException, when no file of that
                // name exists; the IOException catch below then sets FAILED and rethrows it.
                Reader reader = new InputStreamReader(context.openFileInput(name), "UTF-8");
                try {
                    char[] buffer = new char[4096];
                    // The cancel test runs before each read of up to 4096 chars, so a cancel stops
                    // the loop within one buffer and leaves the text cut short.
                    for (int count; !isCancelled() && (count = reader.read(buffer)) != -1; ) {
                        text.append(buffer, 0, count);
                    }
                } finally {
                    reader.close();
                }
                // Parsing runs even after a cancel: cut-short text throws JSONException, whose
                // moveTo(FAILED) does nothing under CANCELLED, and text that still parses fails
                // moveTo(DONE) below, so either way the state stays CANCELLED and the playlist
                // stays null.
                JSONObject json = new JSONObject(text.toString());
                Playlist p = new Playlist();
                p.id = string(json, "id"); p.title = string(json, "title");
                p.description = string(json, "description"); p.artwork = string(json, "artwork");
                p.author = string(json, "author"); p.language = string(json, "language");
                p.location = string(json, "location"); p.creator = string(json, "creator");
                p.info = string(json, "info"); p.server = string(json, "server");
                p.user = string(json, "user"); p.password = string(json, "password");
                p.directory = string(json, "directory"); p.maxAge = json.getLong("maxAge");
                p.files = strings(json, "files"); p.titles = strings(json, "titles");
                p.descriptions = strings(json, "descriptions"); p.trackTypes = strings(json, "trackTypes");
                timestamp = json.getLong("timestamp");
                // The parsed playlist is kept only if DONE was reached, so createPlaylist gives
                // null after a cancel even when the whole file was read.
                if (moveTo(FileState.DONE)) {
                    playlist = p;
                }
            } catch (JSONException e) {
                // Text that isn't valid playlist JSON sets FAILED without throwing, so callers
                // check hasFailed; I/O errors set FAILED and are also rethrown.
                moveTo(FileState.FAILED);
            } catch (IOException e) {
                moveTo(FileState.FAILED);
                throw e;
            }
        }

        /** Writes the playlist to the named file, replacing it, with the current time. */
        public void write(Context context, String name) throws IOException {
            // The result of moveTo is ignored: under CANCELLED the state stays CANCELLED, yet the
            // write goes on and still replaces the file.
            moveTo(FileState.WRITING);
            Playlist p = playlist;
            long now = System.currentTimeMillis();
            try {
                // JSONObject.put with a null value stores no key, so null fields and arrays are
                // left out of the file, and read's isNull brings them back as null.
                JSONObject json = new JSONObject().put("timestamp", now)
                    .put("id", p.id).put("title", p.title).put("description", p.description)
                    .put("artwork", p.artwork).put("author", p.author).put("language", p.language)
                    .put("location", p.location).put("creator", p.creator).put("info", p.info)
                    .put("server", p.server).put("user", p.user).put("password", p.password)
                    .put("directory", p.directory).put("maxAge", p.maxAge)
                    .put("files", array(p.files)).put("titles", array(p.titles))
                    .put("descriptions", array(p.descriptions)).put("trackTypes", array(p.trackTypes));
                OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                timestamp = now;
                moveTo(FileState.DONE);
            } catch (JSONException e) {
                moveTo(FileState.FAILED);
                throw new IOException(e.toString());
            } catch (IOException e) {
                moveTo(FileState.FAILED);
                throw e;
            }
        }

        /** Gives the playlist read, or the one given to write; null if a read did not finish. */
        public Playlist createPlaylist(Context context) { return playlist; }
        public boolean isReading() { return state == FileState.READING; }
        public boolean isWriting() { return state == FileState.WRITING; }
        public boolean isCancelled() { return state == FileState.CANCELLED; }
        public boolean hasFailed() { return state == FileState.FAILED; }

        // Sets the state unless CANCELLED. A CANCEL landing between test and set is lost, but the
        // managers' own cancelled flag still reports it.
        private boolean moveTo(FileState next) {
            boolean open = !isCancelled();
            if (open) {
                state = next;
            }
            return open;
        }

        private static String string(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }

        /**
         * Gives null for a missing or null array and keeps null elements as null, e.g. ["a", null]
         * gives {"a", null}. The loop tests array before strings.length, so a null array never
         * reaches the length.
         */
        private static String[] strings(JSONObject json, String key) throws JSONException {
            JSONArray array = json.isNull(key) ? null : json.getJSONArray(key);
            String[] strings = array == null ? null : new String[array.length()];
            for (int i = 0; array != null && i < strings.length; i++) {
                strings[i] = array.isNull(i) ? null : array.getString(i);
            }
            return strings;
        }

        private static JSONArray array(String[] strings) {
            // A null array stays null, which put then leaves out of the file, so it reads back as
            // null; an empty array reads back as an empty one.
            return strings == null ? null : new JSONArray(Arrays.asList(strings));
        }
    }

    /** Builds a playlist on a worker thread; the main thread may cancel it meanwhile. */
    public static class PlaylistBuilder {
        private enum State { NEW, STARTED, RUNNING, DONE, CANCELLED }

        public String id, title, description, artwork, author, language, location, creator, info,
            server, user, password, directory;
        public long maxAge;
        public String[] files, titles, descriptions, trackTypes;
        private volatile State state = State.NEW;

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds the tracks after any set before; index i of each array describes track i. */
        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Each array is appended on its own, so the four stay the same length only if every
            // call passes arrays of equal length; build checks this. Example: {a},{A},{d},{t} and
            // then {b},{B},{e},{u} give files {a,b} and titles {A,B}.
            this.files = join(this.files, files); this.titles = join(this.titles, titles);
            this.descriptions = join(this.descriptions, descriptions);
            this.trackTypes = join(this.trackTypes, trackTypes);
            // After build this puts the state back to STARTED, so build can run again; after a
            // cancel the state stays CANCELLED.
            moveTo(State.STARTED);
            return this;
        }

        /**
         * When first is null the caller's array itself is kept; otherwise a new array holds first
         * followed by then, e.g. {a} and {b,c} give {a,b,c}.
         */
        private static String[] join(String[] first, String[] then) {
            if (first == null) {
                return then;
            }
            String[] all = Arrays.copyOf(first, first.length + then.length);
            System.arraycopy(then, 0, all, first.length, then.length);
            return all;
        }

        /** Gives the playlist, or null when cancelled or when the track arrays differ in length. */
        public Playlist build() {
            // The cancel test comes first; a null array or lengths that differ, e.g. three files
            // but two titles, end in DONE and null just as a cancel does.
            if (!moveTo(State.RUNNING) || files == null || titles == null || descriptions == null
                || trackTypes == null || titles.length != files.length
                || descriptions.length != files.length || trackTypes.length != files.length) {
                moveTo(State.DONE);
                return null;
            }
            Playlist p = new Playlist();
            p.id = id; p.title = title; p.description = description; p.artwork = artwork;
            p.author = author; p.language = language; p.location = location; p.creator = creator;
            p.info = info; p.server = server; p.user = user; p.password = password;
            p.directory = directory; p.maxAge = maxAge; p.files = files; p.titles = titles;
            p.descriptions = descriptions; p.trackTypes = trackTypes;
            // A cancel that lands while the fields are copied makes this moveTo fail, so the
            // finished playlist is dropped and null returned.
            return moveTo(State.DONE) ? p : null;
        }

        public synchronized void cancel() { state = State.CANCELLED; }
        public boolean isCancelled() { return state == State.CANCELLED; }
        /** Tracks were set and build has not run yet. */
        public boolean isStarted() { return state == State.STARTED; }
        /** build is under way. */
        public boolean isRunning() { return state == State.RUNNING; }

        /**
         * Synchronized with cancel, so the test and the set happen as one step and a cancel can't
         * be overwritten.
         */
        private synchronized boolean moveTo(State next) {
            boolean open = state != State.CANCELLED;
            if (open) {
                state = next;
            }
            return open;
        }
    }
}
