/*
 * Runs queued HTTP download requests one at a time on the IntentService worker thread and reports
 * each through local broadcasts: downloading, progress, downloaded, error or cancelled, which
 * carry the request's extras. onHandleIntent reads the request extras, resolves the target file
 * and fetches it through HttpDownloader while holding a Wi-Fi lock. Cancel requests are caught in
 * onStartCommand on the main thread, so they reach a download already running. A cancel sets the
 * volatile cancelled flag and the current DownloadListener's flag, which stops progress broadcasts
 * and is returned from onProgress. The volatile sourceUri and timestamp fields let a cancel match
 * only the download it targets.
 */
package net.mivorio.dev260045.app472735;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    // Request for FileDownloader service
    // @params...
    // string: "net.mivorio.dev260045.app472735.extra.FROM_URI",
    // string: "net.mivorio.dev260045.app472735.extra.TO_PATH",
    //         Full file path or path to containing directory.
    public static final String ACTION_CANCEL =
            "net.mivorio.dev260045.app472735.FileDownloader.action.CANCEL";
    // String, required.
    public static final String EXTRA_FROM_URI =
            "net.mivorio.dev260045.app472735.extra.FROM_URI";
    // String, required.
    public static final String EXTRA_TO_PATH =
            "net.mivorio.dev260045.app472735.extra.TO_PATH";
    // Optional.
    public static final String EXTRA_ACCEPT_HEADER =
            "net.mivorio.dev260045.app472735.extra.ACCEPT_HEADER";
    // Optional.
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "net.mivorio.dev260045.app472735.extra.UNACCEPTABLE_MIME_TYPES";
    // Optional (long).  Not present or 0L means no timestamp.
    // Attached to cancel request.
    // A cancel request with an earlier timestamp than the current download request is ignored.
    public static final String EXTRA_TIMESTAMP =
            "net.mivorio.dev260045.app472735.extra.TIMESTAMP";
    // Optional, defaults to true.
    public static final String EXTRA_OVERWRITE =
            "net.mivorio.dev260045.app472735.extra.OVERWRITE";
    // COPIES OF ABOVE
    private static final String KEY_FROM_URI = EXTRA_FROM_URI;
    /**
     * Internal aliases of the public EXTRA_ keys; both names read and write the same extra.
     */
    private static final String KEY_TO_PATH = EXTRA_TO_PATH;
    private static final String KEY_ACCEPT_HEADER = EXTRA_ACCEPT_HEADER;
    private static final String KEY_UNACCEPTABLE_MIME_TYPES = EXTRA_UNACCEPTABLE_MIME_TYPES;
    private static final String KEY_TIMESTAMP = EXTRA_TIMESTAMP;
    private static final String KEY_OVERWRITE = EXTRA_OVERWRITE;
    // Sends the outgoing broadcasts from the downloader.
    LocalBroadcastManager broadcastManager;
    /**
     * Listener of the transfer in progress, replaced for each download; volatile because
     * onStartCommand and onDestroy read it on the main thread.
     */
    volatile DownloadListener listener;
    /**
     * Source of the current download; a cancel with a source URI must equal this value to apply.
     */
    private volatile String sourceUri;
    // Set when a cancel request is received.
    private volatile boolean cancelled;
    // Timestamp of the current download request, 0 if none.
    private volatile long timestamp;

    /**
     * IntentService uses this name for its worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    //Download a file from a remote location to a local file system.
    private File downloadFile(String sourceUri, String destination, String acceptHeader, Collection<String> unacceptableTypes, boolean overwrite, Intent requestIntent) {
        // Returns the file written, or the existing file when overwrite is off; returns null for
        // missing arguments or after broadcasting an I/O error.
        if (sourceUri == null || destination == null) {
            return null;
        }
        final File destinationFile;
        File f = new File(destination);
        if (f.isDirectory()) {
            String fileName = URLUtil.guessFileName(sourceUri, null, null);
            if (fileName == null) {
                // Not an IOException and thrown outside the try, so it escapes onHandleIntent
                // without an error broadcast.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            destinationFile = new File(f, fileName);
        } else {
            destinationFile = f;
        }
        // With overwrite off, an existing file counts as success, and onHandleIntent broadcasts it
        // as downloaded with no transfer.
        if (!overwrite && destinationFile.exists()) {
            return destinationFile;
        }

        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A full Wi-Fi lock keeps the radio on during the transfer; the finally block below
        // releases it.
        WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            try {
                if (wifiLock != null) {
                    // Not reference-counted, so one release frees it however many times it was
                    // acquired.
                    wifiLock.setReferenceCounted(false);
                    try {
                        // A failed acquire is only logged; the download goes ahead without the
                        // lock.
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                String to = destinationFile.getAbsolutePath();
                broadcastDownloading(sourceUri, to, requestIntent);
                // The listener gets its own copy of the request so progress broadcasts keep the
                // caller's extras; it is published to the field before connecting so a cancel can
                // reach it during the transfer.
                listener = new DownloadListener(sourceUri, new Intent(requestIntent));
                // A local reference keeps this transfer tied to its own listener even if the field
                // is replaced.
                DownloadListener transferListener = listener;
                if (sourceUri == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                HttpURLConnection connection = HttpDownloader.openConnection(sourceUri, acceptHeader, null, 30 * 1000, 60 * 1000);
                // A null connection becomes an IOException below and so takes the same error path
                // as a failed transfer.
                if (connection != null) {
                    // A rejected content type surfaces as FileNotFoundException, an IOException,
                    // so it ends in an ERROR broadcast and a null result.
                    if (unacceptableTypes != null && HttpDownloader.hasUnacceptableContentType(connection, unacceptableTypes)) {
                        connection.disconnect();
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    HttpDownloader.downloadToFile(connection, destinationFile, transferListener);
                } else {
                    throw new IOException("No HTTP connection for " + sourceUri);
                }
                // Returned even when the transfer was cancelled; onHandleIntent checks the
                // cancelled flag before treating it as downloaded.
                return destinationFile;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastDownloadError(sourceUri, e.getMessage(), requestIntent);
                return null;
            }
        } finally {
            // Runs on every exit from the try block, normal or exceptional.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    // DOWNLOADING
    private void broadcastDownloading(String source, String dest, Intent requestIntent) {
        Intent downloadingIntent = new Intent();
        downloadingIntent.setAction("net.mivorio.dev260045.app472735.FileDownloader.broadcast.DOWNLOADING");
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            downloadingIntent.putExtras(requestIntent.getExtras());
        }
        downloadingIntent.putExtra(KEY_FROM_URI, source);
        // Set after the copied request extras, so the resolved absolute path replaces the TO_PATH
        // the caller sent, which may have been a directory.
        downloadingIntent.putExtra(KEY_TO_PATH, dest);
        broadcastManager.sendBroadcast(downloadingIntent);
    }

    // PROGRESS
    private void broadcastDownloadProgress(long position, long size, String source, Intent requestIntent) {
        Intent progressIntent = new Intent();
        progressIntent.setAction("net.mivorio.dev260045.app472735.FileDownloader.broadcast.PROGRESS");
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            progressIntent.putExtras(requestIntent.getExtras());
        }
        progressIntent.putExtra(KEY_FROM_URI, source);
        // The total is whatever setTotalBytes last stored on the listener, 0 if it was never
        // called.
        progressIntent.putExtra("net.mivorio.dev260045.app472735.extra.PROGRESS_BYTES", position);
        progressIntent.putExtra("net.mivorio.dev260045.app472735.extra.TOTAL_BYTES", size);
        broadcastManager.sendBroadcast(progressIntent);
    }

    // DOWNLOADED
    private void broadcastDownloaded(String url, String p, Intent requestIntent) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("net.mivorio.dev260045.app472735.FileDownloader.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            downloadedIntent.putExtras(requestIntent.getExtras());
        }
        downloadedIntent.putExtra(KEY_FROM_URI, url);
        // Holds the absolute path of the file actually written or kept.
        downloadedIntent.putExtra(KEY_TO_PATH, p);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    // ERROR
    private void broadcastDownloadError(String from, String errorMessage, Intent requestIntent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("net.mivorio.dev260045.app472735.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null && requestIntent.getExtras() != null) {
            errorIntent.putExtras(requestIntent.getExtras());
        }
        errorIntent.putExtra(KEY_FROM_URI, from);
        errorIntent.putExtra("net.mivorio.dev260045.app472735.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(errorIntent);
    }

    //CANCELLED
    private void broadcastCancelled(String from, Intent requestIntent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("net.mivorio.dev260045.app472735.FileDownloader.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            cancelledIntent.putExtras(requestIntent.getExtras());
        }
        cancelledIntent.putExtra(KEY_FROM_URI, from);
        broadcastManager.sendBroadcast(cancelledIntent);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, so every broadcast method can use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stopping the service marks the running download cancelled, so onHandleIntent reports it
        // as CANCELLED.
        cancelled = true;
        DownloadListener l = listener;
        if (l != null) {
            l.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel requests were acted on in onStartCommand; each download starts uncancelled.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Returning here keeps a queued cancel from being treated as a download request.
            return;
        }
        // The flag and match fields are reset per request, so a cancel aimed at an earlier
        // download cannot stop this one.
        cancelled = false;
        sourceUri = intent.getStringExtra(KEY_FROM_URI);
        // 0 when the caller sent no timestamp, which lets any cancel for this URI apply.
        timestamp = intent.getLongExtra(KEY_TIMESTAMP, 0L);
        String destinationPath = intent.getStringExtra(KEY_TO_PATH);
        String acceptHeader = intent.getStringExtra(KEY_ACCEPT_HEADER);
        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(KEY_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(KEY_OVERWRITE, true);
        // Both are required; a missing one gives an ERROR broadcast and no download.
        if (sourceUri == null || destinationPath == null) {
            broadcastDownloadError(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File f = downloadFile(sourceUri, destinationPath, acceptHeader, unacceptableTypes, overwrite, intent);
        // Cancellation is checked before the file, so a stopped transfer is reported as CANCELLED,
        // never as DOWNLOADED.
        if (cancelled) {
            broadcastCancelled(sourceUri, intent);
            return;
        }
        // A null file here means downloadFile already broadcast the error.
        if (f != null) {
            broadcastDownloaded(sourceUri, f.getAbsolutePath(), intent);
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle cancellation command
        if (intent != null) {
            // Unlike onHandleIntent, this runs on the main thread as each intent arrives, so a
            // cancel can reach the download the worker thread is running.
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String from = intent.getStringExtra(KEY_FROM_URI);
                long ts = intent.getLongExtra(KEY_TIMESTAMP, 0L);
                // If both timestamps have non-zero values, a cancellation older than the current
                // request is ignored.
                // If one or both timestamps is 0 or otherwise missing, cancellation applies to any downloads
                // with the same source URI.
                boolean cancel = ts == 0L || timestamp == 0L || ts >= timestamp;
                // A cancel with no source URI stops whatever is running, whatever the timestamps;
                // an empty URI matches nothing; otherwise the URI must equal the current source
                // and the timestamp test must pass.
                if (from == null || (from.length() > 0 && from.equals(sourceUri) && cancel)) {
                    cancelled = true;
                    // Stop the running transfer and its progress updates.
                    DownloadListener l = listener;
                    if (l != null) {
                        l.cancelled = true;
                    }
                }
            }
        }
        // IntentService still queues the cancel intent, which is why onHandleIntent skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Per-download bridge to HttpDownloader: it stores the total size, sizes progress chunks from
     * it, turns each progress callback into a PROGRESS broadcast and reports cancellation back
     * through the return value of onProgress.
     */
    private final class DownloadListener implements HttpDownloader.TransferListener {
        // Set on cancellation; suppresses further progress broadcasts.
        volatile boolean cancelled;
        private String uri;
        /**
         * 0 until setTotalBytes is called, which keeps getChunkSize at its 2 MB floor.
         */
        private long totalBytes;
        private Intent intent;

        DownloadListener(String uri, Intent intent) {
            super();
            this.uri = uri;
            this.intent = intent;
        }


        // Five percent of the total size, but at least 2 MB.
        @Override
        public final int getChunkSize() {
            // 2 << 20 is 2,097,152 bytes. A 100 MB total gives 5 MB chunks; a 10 MB total gives
            // 0.5 MB, so the floor wins, as it does for a total of 0 or below. Past about 43
            // billion bytes the cast to int saturates at Integer.MAX_VALUE.
            return Math.max((int) (totalBytes * 0.05), 2 << 20);
        }

        // Returns true once the download has been cancelled.
        @Override
        public final boolean onProgress(long sofar) {
            // Once cancelled, no more PROGRESS broadcasts are sent, and the true return value
            // passes the cancel to HttpDownloader.
            if (!cancelled) {
                broadcastDownloadProgress(sofar, totalBytes, uri, intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long total) {
            totalBytes = total;
        }

    }

}
