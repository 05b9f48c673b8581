/*
 * download checks the response before touching the file, then streams the body in 8 KB reads. It
 * calls onProgress each time the running total passes the next chunk boundary, and once more at
 * the end. The chunk size is asked for again after each report, so it may change between reports.
 * The finally block disconnects the connection whether the download finishes, stops or throws.
 */
package com.obsaTec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URI over HTTP or HTTPS into a file, reporting progress to a callback.
 */
public final class HttpDownloader {

    public interface DownloadCallback {
        int getChunkSize();

        void setTotalBytes(long total);

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long progress);
    }

    private HttpDownloader() {
    }

    /**
     * A status outside 2xx, or a Content-Type among unacceptableMimeTypes, throws an IOException
     * that names it before any file is written. A download stopped by the callback removes the
     * partial file.
     */
    public static void download(String uri, File file, String acceptHeader,
                                Collection<String> unacceptableMimeTypes,
                                DownloadCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode sends the request, so the Accept header must be set before this
            // call.
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                // A 404, for example, throws "HTTP status 404 for" followed by the URI.
                throw new IOException("HTTP status " + status + " for " + uri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters and case are dropped, so "Text/HTML; charset=utf-8" becomes
                // "text/html"; the collection must therefore hold lowercase types.
                String mimeType = contentType.split(";")[0].trim().toLowerCase();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + uri);
                }
            }
            // getContentLengthLong gives -1 when the server sends no length.
            callback.setTotalBytes(connection.getContentLengthLong());

            boolean stopped = false;
            long progress = 0;
            // A chunk size of 0 or less makes every read cross the boundary, so progress is
            // reported after each one.
            long nextReport = callback.getChunkSize();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    progress += count;
                    if (progress >= nextReport) {
                        // The next boundary counts from the actual total. With a chunk of 100000
                        // and full 8192-byte reads, the first report comes at 106496 bytes, and
                        // the next at the first total of 206496 or more.
                        nextReport = progress + callback.getChunkSize();
                        if (callback.onProgress(progress)) {
                            stopped = true;
                            break;
                        }
                    }
                }
            }
            // After a normal end, onProgress gets the final total, and true there also deletes the
            // complete file. After a stop, the callback isn't asked again.
            if (stopped || callback.onProgress(progress)) {
                file.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
