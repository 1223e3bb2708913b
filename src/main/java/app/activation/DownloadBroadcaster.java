/*
 * Reports one download's events to the service and the app. Each callback updates the service's
 * shared downloads map, refreshes the notification and sends a broadcast tagged with OS_ID. When
 * the last entry leaves the map, there are two outcomes. If areDownloadsComplete is true, the
 * service starts its HTTP server and shows the server notification; otherwise it leaves the
 * foreground state.
 */
package app.activation;

import android.content.Intent;

import com.cylavex.tifmt.MiniServidorService;

public final class DownloadBroadcaster {
    public final MiniServidorService service;
    public final String downloadKey;
    public final String osId;

    public DownloadBroadcaster(MiniServidorService service, String downloadKey, String osId) {
        this.service = service;
        this.downloadKey = downloadKey;
        this.osId = osId;
    }

    public final void onError(String message) {
        // Removing this entry first lets isEmpty tell whether others still run. With two active
        // downloads, the first failure only refreshes progress for the remaining one.
        service.downloads.remove(downloadKey);
        if (service.downloads.isEmpty()) {
            if (service.areDownloadsComplete()) {
                service.startHttpServer();
                service.showServerNotification();
            } else {
                service.stopForeground(true);
            }
        } else {
            MiniServidorService.showDownloadProgress(service);
        }
        Intent intent = new Intent("com.cylavex.tifmt.DOWNLOAD_ERROR");
        intent.putExtra("OS_ID", osId);
        intent.putExtra("ERROR", message);
        service.sendBroadcast(intent);
    }

    public final void onProgress(long bytes, long total, long speedBps, long etaSec) {
        DownloadState state = service.downloads.get(downloadKey);
        // Progress for a key already removed by onError or onComplete is dropped, so it neither
        // recreates state nor broadcasts.
        if (state == null) {
            return;
        }
        state.bytesDownloaded = bytes;
        state.totalBytes = total;
        state.speedBps = speedBps;
        state.etaSeconds = etaSec;
        MiniServidorService.showDownloadProgress(service);
        Intent intent = new Intent("com.cylavex.tifmt.DOWNLOAD_PROGRESS");
        intent.putExtra("OS_ID", osId);
        intent.putExtra("BYTES_DOWNLOADED", bytes);
        intent.putExtra("TOTAL_BYTES", total);
        intent.putExtra("SPEED_BPS", speedBps);
        intent.putExtra("ETA_SECONDS", etaSec);
        service.sendBroadcast(intent);
    }

    /**
     * Same teardown as onError, but the broadcast carries no message.
     */
    public final void onComplete() {
        service.downloads.remove(downloadKey);
        if (service.downloads.isEmpty()) {
            if (service.areDownloadsComplete()) {
                service.startHttpServer();
                service.showServerNotification();
            } else {
                service.stopForeground(true);
            }
        } else {
            MiniServidorService.showDownloadProgress(service);
        }
        Intent intent = new Intent("com.cylavex.tifmt.DOWNLOAD_COMPLETE");
        intent.putExtra("OS_ID", osId);
        service.sendBroadcast(intent);
    }
}
