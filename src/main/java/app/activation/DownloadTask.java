package app.activation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads url into target + ".part", resuming a .part already there, and renames it to target
 * at the end. It reports to its current owner; after a cancel it stops quietly. The flags are
 * volatile so a cancel() on another thread is seen by the download thread.
 */
public final class DownloadTask implements Runnable {
    public DownloadBroadcaster owner;
    public volatile HttpURLConnection connection;
    public volatile boolean cancelled;
    public volatile boolean active;
    public final File target;
    public final String osId;
    public final String url;
    public final String key;

    public DownloadTask(File target, String osId, String url, String key) {
        this.target = target;
        this.osId = osId;
        this.url = url;
        this.key = key;
    }

    @Override
    public final void run() {
        String error = null;
        try {
            download();
        } catch (Exception e) {
            // A null message falls back to toString(), so the owner is never handed a null error
            // text.
            error = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        // The entry is gone before the owner hears of the end, so the screens no longer see a
        // download running.
        active = false;
        // The two-argument remove drops the entry only if it still maps to this task, so a newer
        // task under the same key is kept.
        HttpDownloader.activeDownloads.remove(key, this);
        // A cancelled task reports neither completion nor error.
        if (cancelled) return;
        if (error == null) {
            owner.onComplete();
        } else {
            owner.onError(error);
        }
    }

    public final void download() throws IOException {
        File part = new File(target.getPath() + ".part");
        // Bytes already in the .part are the resume offset; with no .part the download starts at
        // 0.
        long done = part.exists() ? part.length() : 0L;

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Kept in the volatile field so another thread can reach the open connection.
        connection = conn;
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        String token = TokenManager.getToken(osId);
        if (token != null) {
            conn.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (done > 0L) {
            // An open-ended range: with 1000 bytes in the .part this asks for "bytes=1000-".
            conn.setRequestProperty("Range", "bytes=" + done + "-");
        }
        int code = conn.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
            throw new IOException("HTTP " + code);
        }
        // A 200 answer sends the whole file, so the .part starts over.
        boolean append = code == HttpURLConnection.HTTP_PARTIAL;
        if (!append) done = 0L;
        long length = conn.getContentLengthLong();
        // Total counts the resumed bytes too: 1000 already on disk plus a Content-Length of 4000
        // gives 5000. It is -1 when the length is unknown.
        long total = length < 0L ? -1L : done + length;

        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part, append)) {
            byte[] buffer = new byte[64 * 1024];
            long lastTime = System.currentTimeMillis();
            long lastBytes = done;
            int n;
            while ((n = in.read(buffer)) != -1) {
                // Checked before writing, so a chunk read after a cancel is never written. The
                // .part stays for a later resume.
                if (cancelled) return;
                out.write(buffer, 0, n);
                done += n;
                long now = System.currentTimeMillis();
                if (now - lastTime >= 500L) {
                    // Bytes per second over the last window: 2,000,000 bytes in 500 ms give
                    // 4,000,000. The eta is in seconds, or -1 without a total or a speed.
                    long speed = (done - lastBytes) * 1000L / (now - lastTime);
                    long eta = total > 0L && speed > 0L ? (total - done) / speed : -1L;
                    owner.onProgress(done, total, speed, eta);
                    lastTime = now;
                    lastBytes = done;
                }
            }
        } finally {
            conn.disconnect();
        }
        // A cancel that lands after the last read still leaves the .part unrenamed.
        if (cancelled) return;
        // Any older target is removed first, so it does not stand in the way of the rename.
        target.delete();
        if (!part.renameTo(target)) {
            throw new IOException("Não foi possível renomear " + part.getName());
        }
    }
}
