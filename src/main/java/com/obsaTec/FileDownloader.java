/*
 * Downloads a URL to a local file on the IntentService worker thread and reports each stage as a
 * local broadcast: downloading, progress, downloaded, cancelled or error. Each broadcast carries
 * the request's extras plus the source URI. onStartCommand runs before requests are queued and
 * acts on cancel requests at once, by setting the volatile cancelled flag and the current
 * ProgressListener's flag. onHandleIntent then runs queued downloads one at a time. HttpDownloader
 * asks the listener about each step through onProgress, whose return value tells it to stop.
 * currentUri and timestamp are written by the worker and read by onStartCommand, so a cancel can
 * be matched against the download under way.
 */
package com.obsaTec;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * URI of the request being handled, written on the worker thread and compared with the URI of
     * incoming cancel requests.
     */
    private volatile String currentUri;
    /**
     * Timestamp extra of the current request, or 0 when the request had none.
     */
    private volatile long timestamp;
    private volatile boolean cancelled;
    /**
     * Listener of the latest download; onStartCommand and onDestroy set its flag so its next
     * onProgress call returns true.
     */
    ProgressListener progressListener;
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Destroying the service marks any running download cancelled, so the listener reports
        // cancellation at its next progress step.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.obsaTec.FileDownloader.action.CANCEL")) {
                String url = intent.getStringExtra("com.obsaTec.extra.FROM_URI");
                long reqTimestamp = intent.getLongExtra("com.obsaTec.extra.TIMESTAMP", 0);
                // The timestamp check passes when either side is 0, or when the cancel is no older
                // than the current request. For example, a cancel stamped 100 does not stop a
                // download stamped 200, so an old cancel cannot stop a newer download of the same
                // URL.
                boolean goodTimestamp =
                        reqTimestamp == 0
                                || timestamp == 0
                                || reqTimestamp >= timestamp;
                // A cancel with no URL stops whatever is running. An empty URL stops nothing. Any
                // other URL must equal the one being downloaded and pass the timestamp check.
                if (url == null
                        || (url.length() > 0
                                && url.equals(currentUri)
                                && goodTimestamp)) {
                    cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
                    broadcastCancelled(currentUri, intent);
                    // stopSelf ends the whole service, not just the current download.
                    stopSelf();
                }
            }
        }
        // Cancel intents are still passed on, so they are also queued for onHandleIntent, which
        // ignores them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.obsaTec.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // A cancel counts for the download under way only, so each download starts uncancelled.
        cancelled = false;
        currentUri = intent.getStringExtra("com.obsaTec.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.obsaTec.extra.TIMESTAMP", 0);
        String destPath = intent.getStringExtra("com.obsaTec.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.obsaTec.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes
                = intent.getStringArrayListExtra("com.obsaTec.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true. With false, download returns an existing file without
        // fetching it, and that file is then reported as downloaded.
        boolean overwrite = intent.getBooleanExtra("com.obsaTec.extra.OVERWRITE", true);

        // A missing URI or path is reported as an error broadcast, whose FROM_URI may then be
        // null.
        if (currentUri != null && destPath != null) {
            File saveFile =
                    download(
                            currentUri,
                            destPath,
                            acceptHeader,
                            unacceptableMimeTypes,
                            overwrite,
                            intent);

            // The flag is checked before the result, so a cancel that arrived during the transfer
            // is reported as cancelled even when download returned a file.
            if (cancelled) {
                broadcastCancelled(currentUri, intent);
            } else if (saveFile != null) {
                String requestUri = currentUri;
                String savePath = saveFile.getAbsolutePath();
                Intent downloadedIntent = new Intent();
                downloadedIntent.setAction("com.obsaTec.FileDownloader.broadcast.DOWNLOADED");
                downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) downloadedIntent.putExtras(intent.getExtras());
                downloadedIntent.putExtra("com.obsaTec.extra.FROM_URI", requestUri);
                // TO_PATH is replaced by the resolved absolute path, which differs from the
                // requested path when that path named a directory.
                downloadedIntent.putExtra("com.obsaTec.extra.TO_PATH", savePath);
                broadcastManager.sendBroadcast(downloadedIntent);
            }
        } else {
            broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Resolves the target file, holds a Wi-Fi lock, announces DOWNLOADING and runs HttpDownloader
     * with a new ProgressListener. Returns the file on success, or when overwriting is off and the
     * file exists. Returns null when an argument is null, or after an IOException that it has
     * already broadcast as an error. The IllegalArgumentException for an unknown file name is not
     * caught here and leaves onHandleIntent.
     */
    private File download(
            String uriString,
            String localPath,
            String acceptType,
            Collection<String> unacceptableMimeTypes,
            boolean allowOverwrite,
            Intent requestIntent) {
        if (uriString != null && localPath != null) {
            File downloadFile = new File(localPath);
            // When the destination is a directory, the file name is guessed from the URL and the
            // file is placed inside that directory.
            if (downloadFile.isDirectory()) {
                String fileName = URLUtil.guessFileName(uriString, null, null);
                if (fileName == null) {
                    throw new IllegalArgumentException(
                            getString(R.string.unable_to_determine_filename)
                    );
                }
                downloadFile = new File(downloadFile, fileName);
            }
            if (!allowOverwrite && downloadFile.exists()) return downloadFile;

            // keep Wi-Fi enabled while the download runs
            WifiManager.WifiLock wifiLock =
                    ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).
                    createWifiLock(WifiManager.WIFI_MODE_FULL, "AppKit-FileDownloader");
            try {
                if (wifiLock != null) {
                    // With reference counting off, the single release in the finally block frees
                    // the lock.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                String savePath = downloadFile.getAbsolutePath();
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.obsaTec.FileDownloader.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null) downloadingIntent.putExtras(requestIntent.getExtras());
                downloadingIntent.putExtra("com.obsaTec.extra.FROM_URI", uriString);
                downloadingIntent.putExtra("com.obsaTec.extra.TO_PATH", savePath);
                broadcastManager.sendBroadcast(downloadingIntent);

                // Each download gets a new listener whose flag starts false, so a cancel set on an
                // earlier listener does not carry over.
                progressListener = new ProgressListener(uriString, new Intent(requestIntent));
                HttpDownloader.download(
                        uriString,
                        downloadFile,
                        acceptType,
                        unacceptableMimeTypes,
                        progressListener);
                return downloadFile;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(uriString, e.getMessage(), requestIntent);
                return null;
            } finally {
                // Runs after success, after an IOException and after any other exception, so the
                // lock is not left held.
                if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
            }
        }
        return null;
    }

    /**
     * Sends CANCELLED with the request's extras and the URI; it is called from onStartCommand and
     * from the worker thread.
     */
    private void broadcastCancelled(String uriString, Intent requestIntent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.obsaTec.FileDownloader.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null && requestIntent.getExtras() != null) cancelledIntent.putExtras(requestIntent.getExtras());
        cancelledIntent.putExtra("com.obsaTec.extra.FROM_URI", uriString);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Sends ERROR with the request's extras, the URI and the message, which may be an exception's
     * message or a resource string.
     */
    private void broadcastError(String uriString, String errorMessage, Intent requestIntent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.obsaTec.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null && requestIntent.getExtras() != null) errorIntent.putExtras(requestIntent.getExtras());
        errorIntent.putExtra("com.obsaTec.extra.FROM_URI", uriString);
        errorIntent.putExtra("com.obsaTec.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Connects HttpDownloader to progress broadcasts. Its cancelled flag is set from outside the
     * worker by onStartCommand and onDestroy.
     */
    final class ProgressListener implements HttpDownloader.DownloadCallback {
        private String fromUri;
        private Intent requestIntent;
        private long totalBytes;
        boolean cancelled;

        ProgressListener(String uri, Intent requestIntent) {
            fromUri = uri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getChunkSize() {
            // The chunk size is 5% of the total but never below 2 MiB. A 100 MiB total gives
            // 5,242,880 bytes. A 10 MiB total gives 524,288, which is raised to 2,097,152. Before
            // setTotalBytes is called, totalBytes is 0, so the result is 2 MiB.
            return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long total) {
            totalBytes = total;
        }

        @Override
        public final boolean onProgress(long progress) {
            if (!cancelled) {
                FileDownloader.this.broadcastProgress(fromUri, progress, totalBytes, requestIntent);
            }
            // True tells HttpDownloader to stop. Once the flag is set, no further progress
            // broadcasts go out.
            return cancelled;
        }
    }

    /**
     * TOTAL_BYTES is the last value given to setTotalBytes, or 0 if it was never called.
     */
    private void broadcastProgress(
            String uriString, long bytes, long totalBytes, Intent requestIntent) {
        Intent progressIntent = new Intent();
        progressIntent.setAction("com.obsaTec.FileDownloader.broadcast.PROGRESS");
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) progressIntent.putExtras(requestIntent.getExtras());
        progressIntent.putExtra("com.obsaTec.extra.FROM_URI", uriString);
        progressIntent.putExtra("com.obsaTec.extra.PROGRESS_BYTES", bytes);
        progressIntent.putExtra("com.obsaTec.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(progressIntent);
    }
}
