/*
 * Runs download requests one at a time on the IntentService worker thread and reports each stage
 * to in-app receivers through LocalBroadcastManager. onHandleIntent reads the request extras and
 * passes them to downloadFile. downloadFile resolves the target file, holds a Wi-Fi lock,
 * announces DOWNLOADING and hands the connection to HttpHelper with a ProgressListener that
 * broadcasts PROGRESS. The result is then announced as DOWNLOADED, ERROR or CANCELLED, each
 * carrying the request's extras plus FROM_URI and related keys. Cancellation arrives as a CANCEL
 * intent in onStartCommand on the main thread, which sets flags that the worker thread reads.
 */
package com.garvalix.alquranfull.quranmp3;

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

/**
 * Service that downloads a file and broadcasts its progress and result.
 */
public class FileDownloader extends IntentService {

    /**
     * Set on the main thread by onDestroy or an accepted CANCEL and read by the worker thread
     * after a download; volatile so that read sees the write.
     */
    private volatile boolean destroyed;
    /**
     * The listener of the latest download, replaced per download, so cancellation can reach it
     * through its cancelled flag.
     */
    ProgressListener downloadListener;
    /**
     * TIMESTAMP (0 when absent) and FROM_URI of the request being handled, written by the worker
     * thread and compared in onStartCommand to decide whether a CANCEL targets it.
     */
    private volatile long timestamp;
    private volatile String currentUri;

    /**
     * Assigned in onCreate; every broadcast in this class goes through it.
     */
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * The extras of originalIntent are copied first, so the FROM_URI written afterwards replaces
     * any key of the same name.
     */
    private void broadcastCancelled(final String uri, final Intent originalIntent) {
        final String CANCELLED_ACTION = "com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED";
        final Intent intent = new Intent();
        intent.setAction(CANCELLED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Copy original intent extras
        if (originalIntent != null && originalIntent.getExtras() != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        // Put extras: from uri
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", uri);

        // Send broadcast
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when required request extras are missing; FROM_URI and ERROR_MESSAGE are written after
     * the copied extras so they win.
     */
    private void broadcastError(final String uri, final String errorMessage, final Intent originalIntent) {
        final String ERROR_ACTION = "com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR";
        final Intent intent = new Intent();
        intent.setAction(ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Copy original intent extras
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        // Put extras: from uri, error message
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", uri);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE", errorMessage);

        // Send broadcast
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the written file, or the existing file when overwrite is false and it already
     * exists. Returns null when spec or toPath is null or an IOException occurs; in the
     * IOException case ERROR has already been broadcast.
     */
    private File downloadFile(final String spec, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent originalIntent) {
        File file = null;

        // If spec is null
        final String fromUri = spec;
        if (fromUri == null) {
            return file;
        }

        // If toPath is null
        if (toPath == null) {
            return file;
        }

        // Determine the filename
        File targetFile = new File(toPath);
        // A directory target takes a file name guessed from the URI: toPath /sdcard/Quran with a
        // URI ending in 001.mp3 gives /sdcard/Quran/001.mp3. The IllegalArgumentException is
        // thrown before the Wi-Fi lock is taken and is not caught here.
        if (targetFile.isDirectory()) {
            String actualFilename = URLUtil.guessFileName(fromUri, null, null);
            if (actualFilename != null) {
                targetFile = new File(targetFile, actualFilename);
            } else {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }

        // If file already exists, return early
        if (!overwrite && targetFile.exists()) {
            return targetFile;
        }

        WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees it. A failed
                // acquire is only logged, and the download continues without the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String to = targetFile.getAbsolutePath();

            // Broadcast DOWNLOADING
            final String DOWNLOADING_ACTION = "com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.DOWNLOADING";
            final Intent intent = new Intent();
            intent.setAction(DOWNLOADING_ACTION);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Copy original intent extras
            if (originalIntent != null) {
                intent.putExtras(originalIntent.getExtras());
            }

            // Put extras: from uri, to path
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", fromUri);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TO_PATH", to);

            // Send broadcast
            broadcastManager.sendBroadcast(intent);

            // A fresh listener per download, given a copy of the request so PROGRESS carries the
            // same extras. Storing it in the field lets onDestroy and CANCEL mark it cancelled.
            downloadListener = new ProgressListener(fromUri, new Intent(originalIntent));
            ProgressListener callback = downloadListener;

            if (spec == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }

            HttpURLConnection connection = HttpHelper.openConnection(spec, acceptHeader, null, 30000, 60000);
            if (connection == null) {
                throw new IOException("Unable to open connection.");
            }

            // A rejected content type raises FileNotFoundException, which is an IOException and so
            // ends in the ERROR broadcast below.
            if (unacceptableMimeTypes != null) {
                if (HttpHelper.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
            }

            // writeToFile receives the listener, whose bufferSize, setTotalBytes and onProgress
            // are the ProgressCallback methods it can call.
            HttpHelper.writeToFile(connection, targetFile, callback);

            // Update file
            file = targetFile;

            return file;
        } catch (IOException e) {
            e.printStackTrace();

            // Broadcast ERROR
            final String ERROR_ACTION = "com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR";
            String errorMessage = e.getMessage();
            final Intent intent = new Intent();
            intent.setAction(ERROR_ACTION);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Copy original intent extras
            if (originalIntent != null) {
                intent.putExtras(originalIntent.getExtras());
            }

            // Put extras: from uri, error message
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", spec);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE", errorMessage);

            // Send broadcast
            broadcastManager.sendBroadcast(intent);

        } finally {
            // Runs on every exit from the try, including unchecked exceptions, so the lock is not
            // left held.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return file;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, since every broadcast depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the in-flight listener, so PROGRESS stops and the worker
        // reports CANCELLED instead of DOWNLOADED.
        destroyed = true;
        if (downloadListener != null) {
            downloadListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // CANCEL is handled in onStartCommand and is not a download request.
        if ("com.garvalix.alquranfull.quranmp3.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }

        // Retrieve parameters
        currentUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.TIMESTAMP", 0);
        final String toPath = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.garvalix.alquranfull.quranmp3.extra.UNACCEPTABLE_MIME_TYPES");
        // Defaults to true, so an existing file is fetched again unless the request says
        // otherwise.
        boolean overwrite = intent.getBooleanExtra("com.garvalix.alquranfull.quranmp3.extra.OVERWRITE", true);

        // Missing FROM_URI or TO_PATH ends the request with ERROR before any download work.
        if (currentUri == null || toPath == null) {
            broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Download file
        File toFile = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // The flag takes precedence, so a finished or failed download is reported as CANCELLED
        // once it is set. A null result without the flag sends nothing more, because downloadFile
        // has already broadcast ERROR.
        if (destroyed) {
            broadcastCancelled(currentUri, intent);
        } else if (toFile != null) {
            // Broadcast DOWNLOADED
            String to = toFile.getAbsolutePath();
            final String DOWNLOADED_ACTION = "com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.DOWNLOADED";
            final Intent downloadedIntent = new Intent();
            downloadedIntent.setAction(DOWNLOADED_ACTION);
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Copy original intent extras
            if (intent != null) {
                downloadedIntent.putExtras(intent.getExtras());
            }

            // Put extras: from uri, to path
            downloadedIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", currentUri);
            downloadedIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TO_PATH", to);

            // Send broadcast
            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.garvalix.alquranfull.quranmp3.FileDownloader.action.CANCEL")) {
                String fromUriParam = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                long timestampParam = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.TIMESTAMP", 0);
                // Only check timestamp if both values are not zero.
                boolean forceCancel = (timestampParam == 0 || timestamp == 0 || timestampParam >= timestamp);

                // A CANCEL without FROM_URI cancels unconditionally; otherwise it must name the
                // current URI and pass the timestamp check. For example, with a running request
                // stamped 1000, a CANCEL stamped 900 is ignored, while 1000, 1200 or 0 passes.
                if (fromUriParam == null || (fromUriParam.length() > 0 && fromUriParam.equals(currentUri) && forceCancel)) {
                    destroyed = true;
                    if (downloadListener != null) {
                        downloadListener.cancelled = true;
                    }
                    broadcastCancelled(currentUri, intent);
                    // stopSelf ends the service, which leads to onDestroy setting the same flags
                    // again.
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns HttpHelper's progress callbacks for one download into PROGRESS broadcasts and hands
     * the cancellation flag back to the writer.
     */
    final class ProgressListener implements HttpHelper.ProgressCallback {

        /**
         * Set from the main thread by onDestroy or an accepted CANCEL; onProgress returns it.
         */
        boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent requestIntent;

        ProgressListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int bufferSize() {
            // Takes the larger of 5% of the total and a 2,097,152-byte floor. A 100,000,000-byte
            // file gives 5,000,000, while a 10,000,000-byte file gives 500,000, so the floor
            // applies. Before setTotalBytes is called, totalBytes is 0 and the floor is used.
            return  Math.max((int)(totalBytes * 0.05), 2048 * 1024); // 5%
        }

        @Override
        public final boolean onProgress(long downloaded) {
            // Once cancelled, no further PROGRESS is sent and true is returned.
            if (cancelled) {
                // Do nothing when cancelled.
                return cancelled;
            }

            // Broadcast PROGRESS
            final String PROGRESS_ACTION = "com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS";
            final Intent intent = new Intent();
            intent.setAction(PROGRESS_ACTION);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Copy original intent extras
            if (requestIntent != null) {
                intent.putExtras(requestIntent.getExtras());
            }

            // Put extras: from uri, progress bytes, total bytes
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", fromUri);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PROGRESS_BYTES", downloaded);
            // Whatever setTotalBytes last stored, or 0 if it was never called.
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TOTAL_BYTES", totalBytes);

            // Send broadcast
            broadcastManager.sendBroadcast(intent);

            return cancelled;
        }

        @Override
        public final void setTotalBytes(long value) {
            totalBytes = value;
        }
    }
}
