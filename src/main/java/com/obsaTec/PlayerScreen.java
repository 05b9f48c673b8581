/*
 * onCreate builds an AudioItem from the intent URI and starts an asynchronous load whose listener
 * wraps the screen's own and redraws the title after an error. Choosing track info starts a tag
 * read on a plain thread, guarded by a main-thread time limit. Of the result, the failure and the
 * timeout, only the first to reach answer runs, by matching the token in pendingRead. The screen
 * owns the retriever, timer and loader and frees them in onDestroy.
 */
package com.obsaTec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.IOException;
import java.util.Locale;

/**
 * What the player screens have in common: each plays the audio of its intent's data URI, shows its
 * title or load error, and shows its track info (dialog 2) from the options menu, with a progress
 * dialog (3) while the tags are read. A screen supplies its callbacks ($16 to $19), its info fields
 * and their labels through the hooks below.
 */
public abstract class PlayerScreen extends Activity {

    private static final int MENU_TRACK_INFO = 1;

    /** How long a tag read may take before the screen falls back to the info without tags. */
    private static final long TRACK_INFO_TIME_LIMIT = 5000;

    /**
     * Bound to the main Looper, so posted answers and the time limit run on the UI thread, where
     * pendingRead is read and written.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AudioSourceLoader loader = new AudioSourceLoader();

    private TextView textView;
    /**
     * Null when the intent carried no URI. onCreateOptionsMenu then adds no menu item, so
     * readTrackInfo is only reached with an item.
     */
    AudioItem item;
    private boolean isLocalFile;

    private MediaMetadataRetriever retriever;
    private Runnable timeLimit;

    /** The tag read that may still answer; null once its answer, failure or fallback has run. */
    private Object pendingRead;

    /** The screen's $16 for item. */
    abstract AudioSourceLoader.LoadListener newLoadListener(AudioItem item);

    /** The screen's $17 for item. */
    abstract TrackInfoListener newTrackInfoListener(AudioItem item);

    /** The screen's $18 for item: the track info without tags. */
    abstract Runnable newFallback(AudioItem item);

    /** The screen's $19: the tags could not be read. */
    abstract Runnable newFailure();

    /** The load error that the screen's $16 recorded, or null. */
    abstract String loadError();

    /** Whether the info fields are filled, so that dialog 2 can be built. */
    abstract boolean isInfoReady();

    /** The string resources labelling the info fields, in the order of infoValues. */
    abstract int[] infoLabels();

    /**
     * The values shown in dialog 2, paired with infoLabels by index. It must have at least as many
     * entries as infoLabels.
     */
    abstract String[] infoValues();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.textView = new TextView(this);
        this.setContentView(this.textView);

        Uri uri = this.getIntent().getData();
        if(uri == null) {
            // Without a URI no item is made, so no load starts and the menu stays empty.
            this.textView.setText(R.string.no_audio);
            return;
        }

        // A file:// URI or a plain path is played from its file path, anything else from the URI.
        String scheme = uri.getScheme();
        this.isLocalFile = scheme == null || scheme.equals("file");
        String path = this.isLocalFile ? uri.getPath() : uri.toString();
        // The last path segment, such as a.mp3, becomes the title. A URI without one uses the path
        // string instead.
        String title = uri.getLastPathSegment();
        this.item = new AudioItem(title != null ? title : path, path);

        // The screen's listener only records an error; the text is shown again after it has.
        final AudioSourceLoader.LoadListener listener = this.newLoadListener(this.item);
        this.loader.load(this.item, new AudioSourceLoader.LoadListener() {
            @Override
            public void onLoaded(LoadResult result) {
                listener.onLoaded(result);
            }

            @Override
            public void onError(String message, int code) {
                listener.onError(message, code);
                PlayerScreen.this.showTitle();
            }
        });
        // A setDataSource failure calls onError synchronously inside load, so by this line the
        // screen's listener may already have recorded an error for showTitle to show.
        this.showTitle();
    }

    private void showTitle() {
        String error = this.loadError();
        this.textView.setText(error != null ? error : this.item.title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if(this.item != null) {
            menu.add(Menu.NONE, PlayerScreen.MENU_TRACK_INFO, Menu.NONE, R.string.track_info);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if(menuItem.getItemId() == PlayerScreen.MENU_TRACK_INFO) {
            this.readTrackInfo();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Reads the tags on a background thread and hands them to the screen's $17; a read that throws
     * gets $19, and a track that is not a local file, or a read that doesn't answer in time, $18.
     */
    private void readTrackInfo() {
        final AudioItem item = this.item;
        // Tags are read only from local files. For any other URI the fallback runs at once, with
        // no progress dialog or time limit.
        if(!this.isLocalFile) {
            this.newFallback(item).run();
            return;
        }

        // Clears an earlier read's timer and retriever. Replacing pendingRead below then turns
        // that read's late answer into a no-op.
        this.stopTimeLimit();
        this.releaseRetriever();

        // A fresh token per read. answer compares by identity, so only this read's callbacks can
        // match it.
        final Object read = new Object();
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        final TrackInfoListener listener = this.newTrackInfoListener(item);
        final Runnable failure = this.newFailure();
        this.pendingRead = read;
        this.retriever = retriever;

        this.showDialog(3);
        // After 5000 ms the fallback answers unless an answer has already cleared pendingRead; the
        // thread's later result is then dropped.
        this.timeLimit = () -> this.answer(read, this.newFallback(item));
        this.handler.postDelayed(this.timeLimit, PlayerScreen.TRACK_INFO_TIME_LIMIT);

        // The read runs on this thread and every outcome is posted to the handler, so all
        // callbacks run on the main thread.
        new Thread(() -> {
            try {
                TrackInfo info = TrackInfo.read(retriever, item.path);
                this.handler.post(() -> this.answer(read, () -> listener.onTrackInfo(info)));
            } catch (RuntimeException e) {
                // $19 neither stops the time limit nor releases the retriever, so that is done here.
                this.handler.post(() -> this.answer(read, () -> {
                    this.stopTimeLimit();
                    this.releaseRetriever();
                    failure.run();
                }));
            }
        }).start();
    }

    /**
     * Runs callback for read, unless something else has already answered that read.
     */
    private void answer(Object read, Runnable callback) {
        // A stale read, or one cleared by onDestroy, finds a different token or null, and its
        // callback is dropped.
        if(this.pendingRead == read) {
            this.pendingRead = null;
            callback.run();
        }
    }

    /**
     * Starts the loaded track and records its length in item.time.
     */
    void play(AudioItem item, LoadResult result) {
        result.player.start();
        if(result.duration >= 0) {
            // A duration of 125400 ms, for example, gives 125 s and the text 2:05. Locale.US keeps
            // the digits ASCII, and a negative duration leaves time unchanged.
            int seconds = result.duration / 1000;
            item.time = String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
        }
    }

    void stopTimeLimit() {
        // Does nothing when no timer is pending, so every path may call it.
        if(this.timeLimit != null) {
            this.handler.removeCallbacks(this.timeLimit);
            this.timeLimit = null;
        }
    }

    void releaseRetriever() {
        if(this.retriever != null) {
            try {
                this.retriever.release();
            } catch (IOException e) {
                // Nothing is left to free after a failed release.
            }
            this.retriever = null;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is built only once the info is ready; otherwise the id falls through to
        // Activity's default.
        if(id == 2 && this.isInfoReady()) {
            // Fields without a value are left out, so the fallback lists only what the item knows.
            int[] labels = this.infoLabels();
            String[] values = this.infoValues();
            StringBuilder message = new StringBuilder();
            for(int i = 0; i < labels.length; i++) {
                if(!TextUtils.isEmpty(values[i])) {
                    // The newline goes before every line but the first, so the message has no
                    // trailing break.
                    if(message.length() > 0) {
                        message.append('\n');
                    }
                    message.append(this.getString(labels[i])).append(": ").append(values[i]);
                }
            }
            // The Activity keeps the dialog it creates for an id, so this message holds the values
            // from the first time dialog 2 was shown.
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if(id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(this.getString(R.string.reading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onDestroy() {
        // Clearing the token first makes any answer or timeout still in flight do nothing after
        // destruction.
        this.pendingRead = null;
        this.stopTimeLimit();
        this.releaseRetriever();
        // Releasing the MediaPlayer also ends its playback.
        this.loader.release();
        super.onDestroy();
    }
}
