/*
 * Downloads one URL per queued intent to a local file on the IntentService worker thread and
 * reports each stage as a local broadcast. onStartCommand runs before queuing, so cancel intents
 * act at once: they are matched against the downloadUri and lastTimestamp fields that
 * onHandleIntent records, and set the stopped flag and the cancelled flag on the current
 * ProgressListener. onHandleIntent reads the request extras and calls download, which holds a
 * Wi-Fi lock, sends the downloading broadcast and streams through DownloadHelper, with the
 * listener sending progress broadcasts. broadcastManager is set in onCreate, which runs before any
 * intent arrives, so every broadcast helper can rely on it.
 */
package com.mivorio.dev516441.app488490;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    static final String ACTION_CANCEL = "com.mivorio.dev516441.app488490.FileDownloader.action.CANCEL";

    private static final String BROADCAST_PROGRESS = "com.mivorio.dev516441.app488490.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev516441.app488490.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev516441.app488490.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev516441.app488490.FileDownloader.broadcast.ERROR";
    private static final String BROADCAST_CANCELLED = "com.mivorio.dev516441.app488490.FileDownloader.broadcast.CANCELLED";

    static final String EXTRA_FROM_URI = "com.mivorio.dev516441.app488490.extra.FROM_URI";
    static final String EXTRA_TIMESTAMP = "com.mivorio.dev516441.app488490.extra.TIMESTAMP";
    static final String EXTRA_TO_PATH = "com.mivorio.dev516441.app488490.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev516441.app488490.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev516441.app488490.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev516441.app488490.extra.OVERWRITE";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev516441.app488490.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev516441.app488490.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev516441.app488490.extra.ERROR_MESSAGE";

    /**
     * Volatile because these are written on the worker thread in onHandleIntent and read in
     * onStartCommand on the main thread.
     */
    private volatile String downloadUri;
    private volatile long lastTimestamp;
    private volatile boolean stopped;
    LocalBroadcastManager broadcastManager;
    ProgressListener progressListener;

    /**
     * Returns the target file, or null when the URI or path is null or an IOException occurs; an
     * existing file is returned untouched when overwrite is false.
     */
    private File download(String fromUri, String toPath, String acceptHeader,
                          Collection<String> unacceptableContentTypes, boolean overwrite,
                          Intent extras) {

        File outputFile = null;
        if (fromUri != null && toPath != null) {
            outputFile = new File(toPath);
            // A directory target gets a file name guessed from the URL appended; if none can be
            // guessed, an IllegalArgumentException escapes to the caller instead of becoming an
            // error broadcast.
            if (outputFile.isDirectory()) {
                String guessedFilename = URLUtil.guessFileName(fromUri, null, null);
                if (guessedFilename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                outputFile = new File(outputFile, guessedFilename);
            }

            // With overwrite false and the file already present, nothing is downloaded, yet the
            // file is still returned, so onHandleIntent reports it as downloaded.
            if (overwrite || !outputFile.exists()) {
                WifiManager.WifiLock lock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE))
                        .createWifiLock(WifiManager.WIFI_MODE_FULL, "Appforge-FileDownloader");
                try {
                    if (lock != null) {
                        // Without reference counting, the single release in the finally block
                        // frees the lock however many times it was acquired.
                        lock.setReferenceCounted(false);
                        try {
                            lock.acquire();
                        }
                        catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }

                    broadcastDownloading(fromUri, outputFile.getAbsolutePath(), extras);

                    // Kept in a field so cancel and onDestroy can flag it while the download runs;
                    // the extras are copied into a new Intent for the progress broadcasts.
                    progressListener = new ProgressListener(fromUri, new Intent(extras));
                    ProgressListener listener = progressListener;

                    if (fromUri == null) {
                        throw new IllegalArgumentException("spec cannot be null");
                    }
                    HttpURLConnection connection = DownloadHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                    if (connection != null) {
                        // FileNotFoundException is an IOException, so a rejected content type
                        // lands in the catch below and is reported as an error broadcast with this
                        // message.
                        if (unacceptableContentTypes != null && DownloadHelper.hasContentType(connection, unacceptableContentTypes)) {
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }
                        DownloadHelper.download(connection, outputFile, listener);
                    }
                }
                catch (IOException ioex) {
                    ioex.printStackTrace();
                    broadcastError(fromUri, ioex.getMessage(), extras);
                    outputFile = null;
                }
                finally {
                    // Released only while held, which also covers the case where acquire threw.
                    if (lock != null && lock.isHeld()) {
                        lock.release();
                    }
                }
            }
        }

        return outputFile;
    }

    /**
     * All extras of the request intent are copied first so receivers can match the broadcast to
     * their request; FROM_URI and TO_PATH are then overwritten with the actual values.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent extras) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extras != null) {
            Bundle extrasMap = extras.getExtras();
            if (extrasMap != null) {
                intent.putExtras(extrasMap);
            }
        }

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent extras) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extras != null) {
            Bundle extrasMap = extras.getExtras();
            if (extrasMap != null) {
                intent.putExtras(extrasMap);
            }
        }

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent extras) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extras != null) {
            Bundle extrasMap = extras.getExtras();
            if (extrasMap != null) {
                intent.putExtras(extrasMap);
            }
        }

        intent.putExtra(EXTRA_FROM_URI, fromUri);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent extras) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extras != null) {
            Bundle extrasMap = extras.getExtras();
            if (extrasMap != null) {
                intent.putExtras(extrasMap);
            }
        }

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the running download as cancelled so its next progress callback returns true.
        stopped = true;
        ProgressListener progressListener = this.progressListener;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents are already handled in onStartCommand; only their queue slot lands here.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Recorded so that a cancel handled in onStartCommand can tell whether it targets this
        // download.
        downloadUri = intent.getStringExtra(EXTRA_FROM_URI);
        lastTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableContentTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (downloadUri != null && toPath != null) {
            File outputFile = download(downloadUri, toPath, acceptHeader, unacceptableContentTypes, overwrite, intent);
            // A download stopped while running is reported as cancelled, even when a file was
            // returned.
            if (stopped) {
                broadcastCancelled(downloadUri, intent);
            }
            else {
                // A null result already produced an error broadcast inside download, or had
                // nothing to report, so no downloaded broadcast is sent.
                if (outputFile != null) {
                    broadcastDownloaded(downloadUri, outputFile.getAbsolutePath(), intent);
                }
            }
        }
        else {
            // A missing source URI or target path is reported as an error rather than ignored.
            broadcastError(downloadUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // Stale cancels are dropped: with lastTimestamp 1000, a cancel stamped 900 is
                    // ignored, while 1000 or later matches; a zero timestamp on either side skips
                    // the check.
                    boolean validTimestamp = timestamp == 0 || lastTimestamp == 0 || timestamp >= lastTimestamp;
                    // A cancel without a URI stops whatever is running; an empty URI never
                    // matches, and any other URI must equal the current download's.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(downloadUri) && validTimestamp)) {
                        stopped = true;
                        ProgressListener progressListener = this.progressListener;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        broadcastCancelled(downloadUri, intent);
                        // stopSelf ends the service, and onDestroy then flags the listener as
                        // well.
                        stopSelf();
                    }
                }
            }
        }

        // The super call queues every intent, cancels included, which is why onHandleIntent has to
        // skip ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Callbacks handed to DownloadHelper for a single download; cancelled is set from outside to
     * stop it.
     */
    final class ProgressListener implements DownloadHelper.DownloadListener {
        private String fromUri;
        private long totalBytes;
        private Intent extras;
        boolean cancelled;

        ProgressListener(String fromUri, Intent extras) {
            this.fromUri = fromUri;
            this.extras = extras;
        }

        @Override
        public final int getChunkSize() {
            final int minChunkSize = 2097152;
            // Five percent of the total, but never below 2097152 bytes: a total of 100000000 gives
            // 5000000, while 10000000 gives 500000 and so the minimum applies, as does a total
            // still at zero.
            return Math.max((int) (0.05 * totalBytes), minChunkSize);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, extras);
            }
            // The cancel flag is handed back to DownloadHelper, so a cancel set on the main thread
            // reaches the download at its next progress call; once cancelled, no further progress
            // is broadcast.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Stays zero until DownloadHelper sets it, so earlier chunk sizes use the minimum and
            // earlier progress broadcasts report a total of zero.
            this.totalBytes = totalBytes;
        }

        private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent extras) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PROGRESS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (extras != null) {
                Bundle extrasMap = extras.getExtras();
                if (extrasMap != null) {
                    intent.putExtras(extrasMap);
                }
            }

            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
            intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

            broadcastManager.sendBroadcast(intent);
        }
    }
}
