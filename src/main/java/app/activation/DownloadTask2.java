package app.activation;

import java.net.HttpURLConnection;

/**
 * The flags are volatile so a cancel() on another thread is seen by the download thread.
 */
public final class DownloadTask2 {
        public DownloadBroadcaster owner;
        public volatile HttpURLConnection connection;
        public volatile boolean cancelled;
        public volatile boolean active;
}
