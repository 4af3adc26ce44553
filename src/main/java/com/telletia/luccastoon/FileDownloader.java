/*
 * Downloads files over HTTP and reports each step through local broadcasts. onStartCommand runs on
 * the main thread for each start: it records the URI as pending, or marks it cancelled if it is
 * pending. IntentService then runs onHandleIntent for each queued intent, in order, on one worker
 * thread. The worker skips, downloads or cancels the request, reports DOWNLOADING and PROGRESS
 * along the way, and ends with DOWNLOADED, CANCELLED or ERROR.
 */
package com.telletia.luccastoon;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on the worker thread. The bytes go to
 * TO_PATH + ".part" until the file is whole, then it is renamed to TO_PATH. Every broadcast
 * carries the request's own extras.
 */
public class FileDownloader extends IntentService {
    /**
     * URIs queued or downloading, added on the main thread by onStartCommand. A CANCEL marks one
     * of them in cancelledUris, which the worker checks before and during its download.
     */
    private final Set<String> pendingUris = ConcurrentHashMap.newKeySet();
    /**
     * Concurrent sets are used because the main thread adds to them while the worker thread reads
     * and removes entries.
     */
    private final Set<String> cancelledUris = ConcurrentHashMap.newKeySet();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String fromUri = intent.getStringExtra("com.example.kidsvideo.extra.FROM_URI");
            if("com.example.kidsvideo.FileDownloader.action.CANCEL".equals(intent.getAction())) {
                // A CANCEL for a URI that is not pending is dropped, so it cannot cancel a later
                // request for the same URI.
                if(fromUri != null && pendingUris.contains(fromUri)) {
                    cancelledUris.add(fromUri);
                }
            } else if(fromUri != null) {
                pendingUris.add(fromUri);
            }
        }
        // The CANCEL intent is queued too; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null || "com.example.kidsvideo.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra("com.example.kidsvideo.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.example.kidsvideo.extra.TO_PATH");
        if(fromUri == null || toPath == null) {
            return;
        }
        File target = new File(toPath);
        File partial = new File(toPath + ".part");
        try {
            // A cancel that arrived while the request waited in the queue ends it before any
            // connection is opened.
            if(cancelledUris.contains(fromUri)) {
                partial.delete();
                broadcast("com.example.kidsvideo.FileDownloader.broadcast.CANCELLED", intent);
            } else if(!intent.getBooleanExtra("com.example.kidsvideo.extra.OVERWRITE", false) && target.exists()) {
                broadcast("com.example.kidsvideo.FileDownloader.broadcast.DOWNLOADED", intent);
            } else {
                broadcast("com.example.kidsvideo.FileDownloader.broadcast.DOWNLOADING", intent);
                String error = download(intent, fromUri, target, partial);
                if(error != null) {
                    partial.delete();
                    broadcast("com.example.kidsvideo.FileDownloader.broadcast.ERROR", new Intent(intent)
                            .putExtra("com.example.kidsvideo.extra.ERROR_MESSAGE", error));
                } else if(cancelledUris.contains(fromUri)) {
                    partial.delete();
                    broadcast("com.example.kidsvideo.FileDownloader.broadcast.CANCELLED", intent);
                } else {
                    broadcast("com.example.kidsvideo.FileDownloader.broadcast.DOWNLOADED", intent);
                }
            }
        } finally {
            // Both sets drop the URI whatever the outcome, even when an exception escapes, so a
            // stale cancel cannot affect a later request.
            pendingUris.remove(fromUri);
            cancelledUris.remove(fromUri);
        }
    }

    /**
     * Returns the error message, or null when the file is whole at target or the download was
     * cancelled.
     */
    private String download(Intent intent, String fromUri, File target, File partial) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.example.kidsvideo.extra.ACCEPT_HEADER");
            if(accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 2xx codes go on. For example, code 404 gives an error that starts with "HTTP
            // 404" and ends with the URI.
            if(code < 200 || code >= 300) {
                return "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri;
            }
            String contentType = connection.getContentType();
            // For example, "text/html; charset=utf-8" becomes "text/html" before it is checked
            // against the unacceptable list.
            String mimeType = (contentType == null ? "" : contentType.split(";")[0].trim());
            List<String> unacceptable = intent.getStringArrayListExtra("com.example.kidsvideo.extra.UNACCEPTABLE_MIME_TYPES");
            if(unacceptable != null && unacceptable.contains(mimeType)) {
                return "Unacceptable content type " + mimeType + ": " + fromUri;
            }
            // The length is -1 when the server does not give one, and then no progress is
            // reported.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            long reportedTenths = 0;
            partial.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[16384];
                int count;
                while((count = in.read(buffer)) >= 0) {
                    if(cancelledUris.contains(fromUri)) {
                        // Returning null leaves the part file behind. The streams are closed
                        // first, and the caller sees the cancel and deletes the file.
                        return null;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // A few progress reports a file: one for each tenth of a known length.
                    if(totalBytes > 0 && progressBytes * 10 / totalBytes > reportedTenths) {
                        reportedTenths = progressBytes * 10 / totalBytes;
                        broadcast("com.example.kidsvideo.FileDownloader.broadcast.PROGRESS", new Intent(intent)
                                .putExtra("com.example.kidsvideo.extra.PROGRESS_BYTES", progressBytes)
                                .putExtra("com.example.kidsvideo.extra.TOTAL_BYTES", totalBytes));
                    }
                }
            }
            // The old target is removed only after the part file is whole, so the rename can take
            // its name.
            target.delete();
            if(!partial.renameTo(target)) {
                return "Unable to rename " + partial + " to " + target;
            }
            return null;
        } catch (IOException e) {
            // A failed connection, read or bad URL ends here, and the exception's text becomes the
            // error message.
            return e.toString();
        } finally {
            if(connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        // Every category on an intent must be listed in a receiver's filter, so only filters that
        // include CATEGORY_DEFAULT receive these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets a receiver tell which request a broadcast is about,
        // for example by FROM_URI or TO_PATH.
        if(request.getExtras() != null) {
            intent.putExtras(request.getExtras());
        }
        broadcastManager.sendBroadcast(intent);
    }
}
