package com.meldetec.acc;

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

/**
 * Downloads the file specified in the FROM_URI extra of the intent to the file specified
 * in the TO_PATH extra of the intent. The two extras should be Strings.
 * <p/>
 * When the download starts, a broadcast intent containing the same extras as
 * 'downloadFileIntent' with action 'com.meldetec.acc.FileDownloader.broadcast.DOWNLOADING'
 * and category 'android.intent.category.DEFAULT' is sent through the local broadcast manager.
 * <p/>
 * While downloading, broadcast intents containing the same extras as 'downloadFileIntent'
 * plus extras indicating the<ul>
 * <li>'from uri'
 * <li>progress so far
 * <li>total size</ul>
 * are sent with action 'com.meldetec.acc.FileDownloader.broadcast.PROGRESS' and
 * category 'android.intent.category.DEFAULT'.
 * <p/>
 * After the file is successfully downloaded, the action
 * 'com.meldetec.acc.FileDownloader.broadcast.DOWNLOADED' is broadcast; failures and
 * cancellations are broadcast with the actions '...broadcast.ERROR' and '...broadcast.CANCELLED'.
 */
public class FileDownloader extends IntentService {


    LocalBroadcastManager broadcastManager;
    volatile ProgressReporter reporter;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the IntentService worker thread.
     */
    private volatile boolean cancelled;
    private volatile long timestamp;
    private volatile String fromUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Downloads file from 'fromUri' into 'toPath', unless 'overwriteExisting' is set to
     * false and the file already exists, in which case the existing file is returned.
     * If a problem occurs, an error is broadcast and null is returned.
     */
    private File downloadFile(final String fromUri, final String toPath,
                              final String acceptable,
                              final Collection<String> unacceptableMimeTypes,
                              final boolean overwriteExisting, Intent originalIntent) {


        // This returns null without broadcasting an error; onHandleIntent checks both values
        // before calling.
        if (fromUri == null || toPath == null) return null;


        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
            // When toPath is a directory, the file name is guessed from the URL and the file is
            // placed inside that directory.
            String filename = URLUtil.guessFileName(fromUri, null, null);

            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

            toFile = new File(toFile, filename);
        }


        // An existing file is returned as if it had just been downloaded, and no DOWNLOADING
        // broadcast is sent for it.
        if (!overwriteExisting && toFile.exists())
            return toFile;


        final WifiManager wifi = (WifiManager)
                getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL,
                "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // The lock is not reference-counted, so the single release in finally frees it
                // however often it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    // A failed acquire is logged and the download continues without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException uoe) {
                    uoe.printStackTrace();
                } // still try to continue to download
            }

            Intent intent = new Intent();
            intent.setAction("com.meldetec.acc.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            if (originalIntent != null) intent.putExtras(originalIntent.getExtras());

            intent.putExtra("com.meldetec.acc.extra.FROM_URI", fromUri);
            // TO_PATH carries the resolved file, which differs from the incoming extra when toPath
            // was a directory.
            intent.putExtra("com.meldetec.acc.extra.TO_PATH", toFile.getAbsolutePath());

            broadcastManager.sendBroadcast(intent);
            // The reporter is stored in a field before downloading so a cancel request or
            // onDestroy can set its flag while the download is running.
            reporter = new ProgressReporter(fromUri, new Intent(originalIntent));
            Downloader.download(fromUri, toFile, acceptable, unacceptableMimeTypes, reporter);
            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
            return null;
        } finally {
            // The isHeld check covers the case where acquire failed or was never reached.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    private void broadcastCancelled(final String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.meldetec.acc.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }

        intent.putExtra("com.meldetec.acc.extra.FROM_URI", fromUri);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * If extra data was passed in the original download intent, re-send this data with the
     * error broadcast
     */
    private void broadcastError(final String fromUri, final String errorMessage,
                                Intent originalIntent) {

        Intent intent = new Intent();
        intent.setAction("com.meldetec.acc.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }

        intent.putExtra("com.meldetec.acc.extra.FROM_URI", fromUri);
        intent.putExtra("com.meldetec.acc.extra.ERROR_MESSAGE", errorMessage);

        broadcastManager.sendBroadcast(intent);
    }

    private final class ProgressReporter implements Downloader.DownloadListener {

        volatile boolean cancelled;
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getChunkSize() {
            // The chunk is 5% of the total or 2 MiB, whichever is larger. A 100 MiB total gives 5
            // MiB chunks, a 10 MiB total gives 2 MiB, and an unknown total of 0 gives 2 MiB.
            return Math.max((int) (0.05 * totalBytes), 2 * 1024 * 1024);
        }

        @Override
        public final boolean reportProgress(long bytesSoFar) {
            // Once cancelled, progress broadcasts stop and every call returns true to the
            // downloader.
            if (!cancelled) {
                FileDownloader.this.reportProgress(fromUri, bytesSoFar, totalBytes, originalIntent);
            }

            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * If extra data was passed in the original download intent, re-send this data with the
     * progress broadcast
     */
    private void reportProgress(final String fromUri, long bytesSoFar, long totalBytes,
                                Intent originalIntent) {

        Intent intent = new Intent();
        intent.setAction("com.meldetec.acc.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());

        intent.putExtra("com.meldetec.acc.extra.FROM_URI", fromUri);
        intent.putExtra("com.meldetec.acc.extra.PROGRESS_BYTES", bytesSoFar);
        intent.putExtra("com.meldetec.acc.extra.TOTAL_BYTES", totalBytes);

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both flags are set so a download still running on the worker thread sees the
        // cancellation.
        cancelled = true;
        if (reporter != null) reporter.cancelled = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent downloadFileIntent) {
        // A cancel request was handled in onStartCommand; the queued copy carries no target.
        if ("com.meldetec.acc.FileDownloader.action.CANCEL".equals(downloadFileIntent.getAction())) return;

        fromUri = downloadFileIntent.getStringExtra("com.meldetec.acc.extra.FROM_URI");
        // The timestamp is 0 when the extra is absent; a 0 on either side lets any cancel request
        // apply.
        timestamp = downloadFileIntent.getLongExtra("com.meldetec.acc.extra.TIMESTAMP", 0);
        final String toPath = downloadFileIntent.getStringExtra("com.meldetec.acc.extra.TO_PATH");

        final String acceptable =
                downloadFileIntent.getStringExtra("com.meldetec.acc.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = downloadFileIntent.getStringArrayListExtra(
                "com.meldetec.acc.extra.UNACCEPTABLE_MIME_TYPES");
        // When the extra is missing, an existing file is overwritten.
        final boolean toOverwrite = downloadFileIntent.getBooleanExtra("com.meldetec.acc.extra.OVERWRITE",
                true);

        if (fromUri != null && toPath != null) {
            final File downloadedFile = downloadFile(fromUri, toPath, acceptable,
                    unacceptableMimeTypes,
                    toOverwrite, downloadFileIntent);

            // Cancellation is checked before the result, so a cancelled download sends CANCELLED
            // instead of DOWNLOADED, even when a file was returned.
            if (cancelled) {
                broadcastCancelled(fromUri, downloadFileIntent);
                return;
            }

            if (downloadedFile != null) {
                Intent intent = new Intent();
                intent.setAction("com.meldetec.acc.FileDownloader.broadcast.DOWNLOADED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                if (downloadFileIntent != null) {
                    intent.putExtras(downloadFileIntent.getExtras());
                }

                intent.putExtra("com.meldetec.acc.extra.FROM_URI", fromUri);
                intent.putExtra("com.meldetec.acc.extra.TO_PATH", downloadedFile.getAbsolutePath());

                broadcastManager.sendBroadcast(intent);
            } // else the error has already been broadcast by downloadFile
        } else {
            // This runs when FROM_URI or TO_PATH is missing, and fromUri may be null in this
            // broadcast.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters),
                    downloadFileIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.meldetec.acc.FileDownloader.action.CANCEL")) {
                    String restrictedToUri = intent.getStringExtra("com.meldetec.acc.extra.FROM_URI");
                    long theTimestamp = intent.getLongExtra("com.meldetec.acc.extra.TIMESTAMP", 0);
                    // a cancel request older than the current download does not apply to it
                    boolean matchesTimestamp =
                            (theTimestamp == 0 || timestamp == 0 || theTimestamp >= timestamp);
                    // A null FROM_URI cancels whatever is running, and an empty one cancels
                    // nothing. Otherwise the URI must equal the current one and the timestamp must
                    // match. With a running timestamp of 500, a request stamped 400 is ignored,
                    // while 500, 600 or 0 applies.
                    if (restrictedToUri == null ||
                            (restrictedToUri.length() > 0 && restrictedToUri.equals(fromUri) &&
                                    matchesTimestamp)) {
                        cancelled = true;
                        if (reporter != null) reporter.cancelled = true;
                        broadcastCancelled(fromUri, intent);
                        stopSelf();
                    }
                }
            }
        }

        // Every intent, cancel requests included, is still passed on to the IntentService queue;
        // onHandleIntent does nothing with a cancel request.
        return super.onStartCommand(intent, flags, startId);
    }
}
