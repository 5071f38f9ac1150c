/*
 * Downloads one URL per queued request into a file, writing a sibling .part file first and
 * renaming it on success, so the destination file is only created once the download is complete.
 * Requests run one at a time on the IntentService worker thread, while onStartCommand runs on the
 * main thread. A cancel reaches a download already running through a shared set that the copy loop
 * polls. Results go out as broadcasts named DOWNLOADING, DOWNLOADED, CANCELLED or ERROR, each
 * carrying the request's URI, path and autoplay flag.
 */
package com.garrotro.bonjovi;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads a URL to a local path over HTTP, one request at a time, and reports DOWNLOADING,
 * DOWNLOADED, CANCELLED or ERROR by broadcast with the URI, the path and the autoplay flag it was
 * given. A response whose MIME type is listed as unacceptable is refused. The CANCEL action takes
 * effect at once, while a download of that URI runs.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.garrotro.bonjovi.FileDownloader.action.CANCEL";

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence the
     * synchronized set.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded at once, before the intent waits its turn in the queue, so a download already
        // running sees it at its next buffer.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
            cancelled.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Any download of the URI that was running or queued before the cancel is over now.
            cancelled.remove(fileUri);
            return;
        }
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        File file = new File(toPath);
        // A file that already exists counts as downloaded unless EXTRA_OVERWRITE asks to fetch it
        // again.
        if (file.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            broadcast("DOWNLOADED", intent, null);
            return;
        }
        // Data goes to, for example, song.mp3.part, so song.mp3 never holds part of a download.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fileUri).openConnection();
            String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any code other than 200 is an error, and the message names it, as in "HTTP 404".
            if (code != HttpURLConnection.HTTP_OK) {
                broadcast("ERROR", intent, getString(R.string.download_failed, fileUri, "HTTP " + code));
                return;
            }
            String type = connection.getContentType();
            // Parameters are dropped before the check, so "audio/mpeg; charset=x" is compared as
            // "audio/mpeg"; a missing type becomes the empty string.
            type = type == null ? "" : type.split(";")[0].trim();
            ArrayList<String> refused = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (refused != null && refused.contains(type)) {
                broadcast("ERROR", intent, getString(R.string.download_failed, fileUri, type));
                return;
            }
            broadcast("DOWNLOADING", intent, null);
            // Creates the destination's folders before the .part file is opened there.
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // remove() both tests and uses up the cancel, so it applies once; a cancel for
                    // a URI that is not downloading stays in the set until its queued CANCEL
                    // intent clears it.
                    if (cancelled.remove(fileUri)) {
                        // Closed first so the file is no longer open when it is deleted.
                        out.close();
                        part.delete();
                        broadcast("CANCELLED", intent, null);
                        return;
                    }
                    out.write(buffer, 0, n);
                }
            }
            // The rename makes the finished file appear in one step; a failed rename is reported
            // as an error by the catch below.
            if (!part.renameTo(file))
                throw new java.io.IOException("cannot write " + toPath);
            broadcast("DOWNLOADED", intent, null);
        } catch (Exception e) {
            // A failure at any step leaves no .part file behind.
            part.delete();
            broadcast("ERROR", intent, getString(R.string.download_failed, fileUri, e.getMessage()));
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private void broadcast(String what, Intent request, String errorMessage) {
        // The action is built from the status word, for example
        // "com.garrotro.bonjovi.FileDownloader.broadcast.DOWNLOADED".
        Intent intent = new Intent("com.garrotro.bonjovi.FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        if (errorMessage != null)
            intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        sendBroadcast(intent);
    }
}
