/*
 * Keeps a static registry of running downloads, keyed by absolute file path and shared across
 * threads through a ConcurrentHashMap. cancel removes an entry, flags its task and drops its
 * connection. isDownloading reports a task only while it is registered, active and not cancelled.
 */
package app.activation;

import android.util.Log;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

public abstract class HttpDownloader {

    public static final ConcurrentHashMap<String, DownloadTask> activeDownloads = new ConcurrentHashMap<>();

    public static void cancel(String absolutePath) {
        // Removing before flagging means only one of two concurrent cancels for the same path gets
        // the task; the other receives null.
        DownloadTask task = activeDownloads.remove(absolutePath);
        if (task != null) {
            task.cancelled = true;

            if (task.connection != null) {
                try {
                    // Errors from disconnect are swallowed, so cancelling never throws to the
                    // caller.
                    task.connection.disconnect();
                } catch (Exception ignored) {}
            }
            Log.d("HttpDownloader", "Download cancelado: " + absolutePath);
        }
    }

    public static boolean isDownloading(File dest) {
        DownloadTask task = activeDownloads.get(dest.getAbsolutePath());
        return task != null && task.active && !task.cancelled;
    }
}
