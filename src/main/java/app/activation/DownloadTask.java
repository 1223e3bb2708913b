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
 * at the end. It reports to the handle's current owner; after a cancel it stops quietly.
 */
public final class DownloadTask implements Runnable {
    public final File target;
    public final DownloadTask2 handle;
    public final String osId;
    public final String url;
    public final String key;

    public DownloadTask(File target, DownloadTask2 handle, String osId, String url, String key) {
        this.target = target;
        this.handle = handle;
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
            error = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        // The entry is gone before the owner hears of the end, so the screens no longer see a
        // download running.
        handle.active = false;
        HttpDownloader.activeDownloads.remove(key, handle);
        if (handle.cancelled) return;
        if (error == null) {
            handle.owner.onComplete();
        } else {
            handle.owner.onError(error);
        }
    }

    public final void download() throws IOException {
        File part = new File(target.getPath() + ".part");
        long done = part.exists() ? part.length() : 0L;

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        handle.connection = conn;
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        String token = TokenManager.getToken(osId);
        if (token != null) {
            conn.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (done > 0L) {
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
        long total = length < 0L ? -1L : done + length;

        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part, append)) {
            byte[] buffer = new byte[64 * 1024];
            long lastTime = System.currentTimeMillis();
            long lastBytes = done;
            int n;
            while ((n = in.read(buffer)) != -1) {
                if (handle.cancelled) return;
                out.write(buffer, 0, n);
                done += n;
                long now = System.currentTimeMillis();
                if (now - lastTime >= 500L) {
                    long speed = (done - lastBytes) * 1000L / (now - lastTime);
                    long eta = total > 0L && speed > 0L ? (total - done) / speed : -1L;
                    handle.owner.onProgress(done, total, speed, eta);
                    lastTime = now;
                    lastBytes = done;
                }
            }
        } finally {
            conn.disconnect();
        }
        if (handle.cancelled) return;
        target.delete();
        if (!part.renameTo(target)) {
            throw new IOException("Não foi possível renomear " + part.getName());
        }
    }
}
