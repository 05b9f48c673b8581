package com.obsaTec;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A playlist: its id, title and details, and its tracks as the parallel arrays files, titles,
 * descriptions and trackTypes, where index i of each describes track i.
 */
public class Playlist {
    public String id;
    public String title;
    public String description;
    public String artwork;
    public String author;
    public String language;
    public String location;
    public String creator;
    public String info;
    public String server;
    public String user;
    public String password;
    public String directory;
    public long maxAge;

    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;

    /**
     * A playlist kept as JSON in the app's private file of a given name, with the time it was
     * written. Each instance reads or writes once, on a worker thread; the main thread may set
     * state to CANCELLED meanwhile.
     */
    public static class PlaylistFile {
        public enum FileState {
            IDLE,
            READING,
            WRITING,
            DONE,
            FAILED,
            CANCELLED
        }

        // Moves state only from the value the worker expects, so a CANCELLED set by the main
        // thread is never overwritten.
        private static final AtomicReferenceFieldUpdater<PlaylistFile, FileState> STATE =
            AtomicReferenceFieldUpdater.newUpdater(PlaylistFile.class, FileState.class, "state");

        public volatile FileState state = FileState.IDLE;
        /** When the file was written, in milliseconds since the epoch. */
        public long timestamp;

        private Playlist playlist;

        /** Creates a file to read. */
        public PlaylistFile() {
        }

        /** Creates a file to write the given playlist to. */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist from the named file. A file that is not valid JSON of the expected
         * shape sets FAILED without throwing; a read that sees CANCELLED stops and leaves it.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void read(Context context, String name) throws IOException {
            if (!this.start(FileState.READING)) {
                return;
            }

            StringBuilder text = new StringBuilder();
            try (Reader reader = new InputStreamReader(context.openFileInput(name), StandardCharsets.UTF_8)) {
                char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    if (this.isCancelled()) {
                        return;
                    }
                    text.append(buffer, 0, count);
                }
            } catch (IOException e) {
                STATE.compareAndSet(this, FileState.READING, FileState.FAILED);
                throw e;
            }

            try {
                JSONObject json = new JSONObject(text.toString());
                Playlist read = new Playlist();

                read.id = getString(json, "id");
                read.title = getString(json, "title");
                read.description = getString(json, "description");
                read.artwork = getString(json, "artwork");
                read.author = getString(json, "author");
                read.language = getString(json, "language");
                read.location = getString(json, "location");
                read.creator = getString(json, "creator");
                read.info = getString(json, "info");
                read.server = getString(json, "server");
                read.user = getString(json, "user");
                read.password = getString(json, "password");
                read.directory = getString(json, "directory");
                read.maxAge = json.getLong("maxAge");
                read.files = this.getStrings(json, "files");
                read.titles = this.getStrings(json, "titles");
                read.descriptions = this.getStrings(json, "descriptions");
                read.trackTypes = this.getStrings(json, "trackTypes");

                if (this.isCancelled()) {
                    return;
                }
                this.timestamp = json.getLong("timestamp");
                this.playlist = read;
                STATE.compareAndSet(this, FileState.READING, FileState.DONE);
            } catch (JSONException e) {
                STATE.compareAndSet(this, FileState.READING, FileState.FAILED);
            }
        }

        /**
         * Writes the playlist to the named file, replacing it, with the current time as its
         * timestamp. CANCELLED does not stop a write, so no file is left half written.
         */
        public void write(Context context, String name) throws IOException {
            this.start(FileState.WRITING);

            try {
                long now = System.currentTimeMillis();
                JSONObject json = new JSONObject();

                json.put("timestamp", now);
                json.put("id", this.playlist.id);
                json.put("title", this.playlist.title);
                json.put("description", this.playlist.description);
                json.put("artwork", this.playlist.artwork);
                json.put("author", this.playlist.author);
                json.put("language", this.playlist.language);
                json.put("location", this.playlist.location);
                json.put("creator", this.playlist.creator);
                json.put("info", this.playlist.info);
                json.put("server", this.playlist.server);
                json.put("user", this.playlist.user);
                json.put("password", this.playlist.password);
                json.put("directory", this.playlist.directory);
                json.put("maxAge", this.playlist.maxAge);
                json.put("files", toJson(this.playlist.files));
                json.put("titles", toJson(this.playlist.titles));
                json.put("descriptions", toJson(this.playlist.descriptions));
                json.put("trackTypes", toJson(this.playlist.trackTypes));

                try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                this.timestamp = now;
                STATE.compareAndSet(this, FileState.WRITING, FileState.DONE);
            } catch (JSONException e) {
                STATE.compareAndSet(this, FileState.WRITING, FileState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                STATE.compareAndSet(this, FileState.WRITING, FileState.FAILED);
                throw e;
            }
        }

        /**
         * Gives the playlist that was read, or the one given to write; null if a read was
         * cancelled or failed.
         */
        public Playlist createPlaylist(Context context) {
            return this.playlist;
        }

        public boolean isReading() {
            return this.state == FileState.READING;
        }

        public boolean isWriting() {
            return this.state == FileState.WRITING;
        }

        public boolean isCancelled() {
            return this.state == FileState.CANCELLED;
        }

        public boolean hasFailed() {
            return this.state == FileState.FAILED;
        }

        // Sets the given state unless the file was cancelled first.
        private boolean start(FileState next) {
            FileState current = this.state;

            return current != FileState.CANCELLED && STATE.compareAndSet(this, current, next);
        }

        // Reads one string array, stopping with null at the first entry that sees CANCELLED.
        private String[] getStrings(JSONObject json, String key) throws JSONException {
            if (json.isNull(key)) {
                return null;
            }

            JSONArray array = json.getJSONArray(key);
            String[] strings = new String[array.length()];
            for (int i = 0; i < strings.length; i++) {
                if (this.isCancelled()) {
                    return null;
                }
                strings[i] = array.isNull(i) ? null : array.getString(i);
            }

            return strings;
        }

        // A missing key and JSON null both give null.
        private static String getString(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }

        // A null array gives null, which JSONObject.put leaves out.
        private static JSONArray toJson(String[] strings) {
            if (strings == null) {
                return null;
            }

            JSONArray array = new JSONArray();
            for (String string : strings) {
                array.put(string);
            }

            return array;
        }
    }

    /**
     * Builds a playlist from its details and its tracks. build runs on a worker thread while
     * cancel may be called from the main thread.
     */
    public static class PlaylistBuilder {
        private enum BuildState {
            NEW,
            STARTED,
            RUNNING,
            DONE,
            CANCELLED
        }

        public String id;
        public String title;
        public String description;
        public String artwork;
        public String author;
        public String language;
        public String location;
        public String creator;
        public String info;
        public String server;
        public String user;
        public String password;
        public String directory;
        public long maxAge;

        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;

        private volatile BuildState state = BuildState.NEW;

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Sets the tracks, replacing any set before; index i of each array describes track i.
         */
        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            this.moveTo(BuildState.STARTED);

            return this;
        }

        /**
         * Gives the playlist, or null when cancelled or when the four track arrays are not all
         * set and of one length.
         */
        public Playlist build() {
            if (!this.moveTo(BuildState.RUNNING)) {
                return null;
            }

            Playlist playlist = null;
            if (this.files != null && this.titles != null && this.descriptions != null && this.trackTypes != null
                && this.files.length == this.titles.length
                && this.files.length == this.descriptions.length
                && this.files.length == this.trackTypes.length) {
                playlist = new Playlist();
                playlist.id = this.id;
                playlist.title = this.title;
                playlist.description = this.description;
                playlist.artwork = this.artwork;
                playlist.author = this.author;
                playlist.language = this.language;
                playlist.location = this.location;
                playlist.creator = this.creator;
                playlist.info = this.info;
                playlist.server = this.server;
                playlist.user = this.user;
                playlist.password = this.password;
                playlist.directory = this.directory;
                playlist.maxAge = this.maxAge;
                playlist.files = this.files;
                playlist.titles = this.titles;
                playlist.descriptions = this.descriptions;
                playlist.trackTypes = this.trackTypes;
            }

            return this.moveTo(BuildState.DONE) ? playlist : null;
        }

        public synchronized void cancel() {
            this.state = BuildState.CANCELLED;
        }

        public boolean isCancelled() {
            return this.state == BuildState.CANCELLED;
        }

        /** Tracks were set and build has not run yet. */
        public boolean isStarted() {
            return this.state == BuildState.STARTED;
        }

        /** build is under way. */
        public boolean isRunning() {
            return this.state == BuildState.RUNNING;
        }

        // Sets the given state unless the builder was cancelled.
        private synchronized boolean moveTo(BuildState next) {
            if (this.state == BuildState.CANCELLED) {
                return false;
            }
            this.state = next;

            return true;
        }
    }
}
