/*
 * Runs as a foreground service that downloads the system image and the agent executable into
 * app-private storage, then serves them over the local network through HttpServer. Intents with
 * one of four actions drive it. Starting a download records a DownloadState in downloads and a
 * DownloadTask in the downloader's shared activeDownloads map, keyed by the target's absolute
 * path. Cancel and stop tear these down and broadcast results that ActivityBroadcastReceiver
 * displays. The HTTP server starts only once areDownloadsComplete finds both files finished, and
 * it is stopped whenever a download starts. A partial wake lock and a Wi-Fi lock are held from
 * onCreate to onDestroy, and the stop paths end the service only while downloads is empty.
 */
package com.cylavex.tifmt;

import app.activation.DownloadBroadcaster;
import app.activation.DownloadState;
import app.activation.DownloadTask;
import app.activation.ForegroundNotifier;
import app.activation.HttpDownloader;
import app.activation.HttpServer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

public class MiniServidorService extends Service {
    private static final String TAG = "MiniServidorService";
    public static final String ACTION_START_DOWNLOAD = "ACTION_START_DOWNLOAD";
    public static final String ACTION_CANCEL_DOWNLOAD = "ACTION_CANCEL_DOWNLOAD";
    public static final String ACTION_START_SERVER = "ACTION_START_SERVER";
    public static final String ACTION_STOP_SERVER = "ACTION_STOP_SERVER";

    /**
     * Used as the foreground notification id and cancelled under the same id in onDestroy and
     * onTaskRemoved.
     */
    public static final int NOTIFICATION_ID = 8001;
    public static final String CHANNEL_ID = "TI_CYLAVEX_SERVER_CHANNEL";

    /**
     * Keyed by "<osId>_<fileName>". Whether it is empty decides if the stop paths also end the
     * service, and a cancel clears it entirely.
     */
    public final ConcurrentHashMap<String, DownloadState> downloads = new ConcurrentHashMap<>();
    public NotificationManager notificationManager;
    public android.os.PowerManager.WakeLock wakeLock;
    public android.net.wifi.WifiManager.WifiLock wifiLock;
    /**
     * Taken from the latest intent carrying EXTRA_OS_ID or OS_ID. It names the image file
     * "<osId>.iso" that areDownloadsComplete and the cancel path look for.
     */
    public String osId;
    public HttpServer httpServer;

    /**
     * Builds one combined notification for every tracked download and puts the service in the
     * foreground with it. Nothing is posted while no download is tracked.
     */
    public static void showDownloadProgress(MiniServidorService serviceContext) {
        if (serviceContext.downloads.isEmpty()) return;

        Intent intent = new Intent(serviceContext, Pagina3Activity.class);
        if (serviceContext.osId != null) {
            intent.putExtra("OS_ID", serviceContext.osId);
            String osNm = "";
            if (serviceContext.osId != null) {
                // Known ids get a display name for the opened screen, and any other id is passed
                // through unchanged.
                switch (serviceContext.osId) {
                    case "windows10":
                        osNm = "Windows 10";
                        break;
                    case "windows11":
                        osNm = "Windows 11";
                        break;
                    case "archlinux":
                        osNm = "ArchLinux";
                        break;
                    case "steamos":
                        osNm = "SteamOS";
                        break;
                    case "windows7":
                        osNm = "Windows 7";
                        break;
                    case "ubuntu":
                        osNm = "Ubuntu";
                        break;
                    default:
                        osNm = serviceContext.osId;
                        break;
                }
            }
            intent.putExtra("OS_NM", osNm);
        }
        // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same
        // request code. Request codes 0, 1 and 2 keep the content, cancel and stop intents apart.
        PendingIntent pendingIntent = PendingIntent.getActivity(serviceContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent cancelIntent = new Intent(serviceContext, MiniServidorService.class);
        cancelIntent.setAction(ACTION_CANCEL_DOWNLOAD);
        PendingIntent cancelPendingIntent = PendingIntent.getService(serviceContext, 1, cancelIntent, PendingIntent.FLAG_IMMUTABLE);

        StringBuilder message = new StringBuilder();
        int count = serviceContext.downloads.size();
        long totalBytesSum = 0L;
        long totalDownloadedSum = 0L;

        for (DownloadState state : serviceContext.downloads.values()) {
            // Same percentage rule as the screen: an unknown total shows 0% instead of dividing by
            // zero.
            int progress = state.totalBytes > 0 ? (int)((state.bytesDownloaded * 100L) / state.totalBytes) : 0;
            long speedKbps = state.speedBps / 1024L;
            String speedStr = speedKbps >= 1024L
                    ? String.format("%.2f MB/s", speedKbps / 1024.0)
                    : speedKbps + " KB/s";

            String etaStr;
            if (state.etaSeconds <= 0L) {
                etaStr = "calculando...";
            } else {
                long h = state.etaSeconds / 3600L;
                long m = (state.etaSeconds % 3600L) / 60L;
                long s = state.etaSeconds % 60L;
                // Unlike the screen, a sub-minute ETA drops the minutes: 45 s shows "45s", while
                // 125 s shows "02m 05s".
                if (h > 0L) etaStr = String.format("%02dh %02dm %02ds", h, m, s);
                else if (m > 0L) etaStr = String.format("%02dm %02ds", m, s);
                else etaStr = String.format("%02ds", s);
            }

            int barLen = 10;
            // For example, 37% fills 3 of 10 cells. The division rounds down, so 99% fills 9, and
            // only 100% fills all ten.
            int filledLen = progress * barLen / 100;
            StringBuilder bar = new StringBuilder("[");
            for (int i = 0; i < barLen; i++) {
                bar.append(i < filledLen ? "█" : "░");
            }
            bar.append("]");
            String progBar = bar.toString();

            message.append("• ").append(state.fileName)
                    .append("\n  ").append(progBar).append(" ").append(progress).append("% | ")
                    .append(speedStr).append(" | ETA: ").append(etaStr).append("\n");

            // Downloads of unknown size are left out of the overall sums, so they neither add to
            // nor dilute the combined percentage.
            if (state.totalBytes > 0) {
                totalBytesSum += state.totalBytes;
                totalDownloadedSum += state.bytesDownloaded;
            }
        }

        int overallProgress = totalBytesSum > 0 ? (int)((totalDownloadedSum * 100L) / totalBytesSum) : 0;

        String titleText = "Downloads em progresso (" + count + ")";
        String contentText = message.toString().trim();
        Notification.Builder builder = serviceContext.buildNotification(
                titleText,
                contentText,
                pendingIntent
        );

        builder.setStyle(new Notification.BigTextStyle().bigText(contentText));
        // When no download has a known size, the bar is shown as indeterminate.
        builder.setProgress(100, overallProgress, totalBytesSum <= 0);

        builder.addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                "Cancelar Downloads",
                cancelPendingIntent
        );

        Notification notification = builder.build();
        // On Android 10 and later the foreground start is handed to ForegroundNotifier, and on
        // older versions startForeground is called directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            ForegroundNotifier.startForegroundNotification(serviceContext, notification);
        else serviceContext.startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
        if (pm != null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TI-Cylavex::ServiceWakeLock");
            // Acquired with no timeout and released only in onDestroy, so the CPU stays awake for
            // the whole life of the service.
            wakeLock.acquire();
        }

        android.net.wifi.WifiManager wm = (android.net.wifi.WifiManager) getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
        if (wm != null) {
            wifiLock = wm.createWifiLock(android.net.wifi.WifiManager.WIFI_MODE_FULL_HIGH_PERF, "TI-Cylavex::ServiceWifiLock");
            wifiLock.acquire();
        }

        // The channel has low importance, so updates appear without sound. The notifications built
        // below post to this channel by its id.
        NotificationChannel chan = new NotificationChannel(CHANNEL_ID, "Servidor de Automação TI-Cylavex", NotificationManager.IMPORTANCE_LOW);
        if (notificationManager != null) notificationManager.createNotificationChannel(chan);
    }

    // Both the system image and the PC agent must be fully downloaded
    public final boolean areDownloadsComplete() {
        // Without an OS id there is no image file name to check, so the answer is incomplete.
        if (osId == null || osId.isEmpty()) return false;
        File isoFile = new File(getFilesDir(), osId + ".iso");
        File isoPartFile = new File(getFilesDir(), osId + ".iso.part");
        File agentFile = new File(getFilesDir(), "TI-Cylavex-Agente.exe");
        File agentPartFile = new File(getFilesDir(), "TI-Cylavex-Agente.exe.part");

        // A leftover .part file marks a download as unfinished even if the final file exists. An
        // empty final file also counts as unfinished.
        boolean isoDone = isoFile.exists() && isoFile.length() > 0L && !isoPartFile.exists();
        boolean agentDone = agentFile.exists() && agentFile.length() > 0L && !agentPartFile.exists();

        return isoDone && agentDone;
    }

    public final void showServerNotification() {
        Intent intent = new Intent(this, Pagina3Activity.class);
        if (osId != null) {
            intent.putExtra("OS_ID", osId);
            String osNm = "";
            if (osId != null) {
                switch (osId) {
                    case "windows10":
                        osNm = "Windows 10";
                        break;
                    case "windows11":
                        osNm = "Windows 11";
                        break;
                    case "archlinux":
                        osNm = "ArchLinux";
                        break;
                    case "steamos":
                        osNm = "SteamOS";
                        break;
                    case "windows7":
                        osNm = "Windows 7";
                        break;
                    case "ubuntu":
                        osNm = "Ubuntu";
                        break;
                    default:
                        osNm = osId;
                        break;
                }
            }
            intent.putExtra("OS_NM", osNm);
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent stopIntent = new Intent(this, MiniServidorService.class);
        stopIntent.setAction(ACTION_STOP_SERVER);
        stopIntent.putExtra("USER_CLICKED_STOP", true);
        // Request code 2 and the USER_CLICKED_STOP extra let onStartCommand report this stop as
        // user-initiated.
        PendingIntent stopPendingIntent = PendingIntent.getService(this, 2, stopIntent, PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder = buildNotification(
                "Servidor TI-Cylavex Ativo",
                "Hospedando arquivos para a rede local...",
                pendingIntent
        );

        builder.addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                "Finalizar Servidor",
                stopPendingIntent
        );

        Notification notification = builder.build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            ForegroundNotifier.startForegroundNotification(this, notification);
        else startForeground(NOTIFICATION_ID, notification);
    }

    public final Notification.Builder buildNotification(String title, String text, PendingIntent contentIntent) {
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        // Ongoing and alert-once: each progress update replaces the notification silently, and the
        // user cannot swipe it away.
        return new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("🦉 " + title)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_androidruja)
                .setLargeIcon(largeIcon)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
    }

    public final void startHttpServer() {
        try {
            // The server is created once with the current osId and then reused. Later osId changes
            // reach it through setOsId in onStartCommand.
            if (this.httpServer == null) {
                this.httpServer = new HttpServer(getApplicationContext(), this.osId);
            }

            // Calling this again while the server runs does nothing.
            if (this.httpServer.isRunning()) return;

            this.httpServer.start();
            Log.d(TAG, "Servidor HTTP iniciado na porta 17123");
        } catch (IOException e) {
            Log.e(TAG, "Erro ao iniciar o servidor HTTP: " + e.getMessage(), e);
            // A server that could not bind is released and cleared, so callers see no server.
            stopHttpServer();
        }
    }

    public final void stopHttpServer() {
        if (this.httpServer != null) {
            try {
                this.httpServer.stop();
                Log.i(TAG, "🛑 Servidor HTTP desligado.");
            } catch (Exception e) {
                Log.e(TAG, "Erro ao parar servidor: " + e.getMessage());
            } finally {
                // Cleared even when stop throws, so the next startHttpServer builds a fresh
                // server.
                this.httpServer = null;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart after the process was killed brings no intent and nothing to resume, so the
        // service stops and its onDestroy releases the locks.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // An intent without an action changes nothing and falls through to START_STICKY.
        if (intent.getAction() != null) {
            // EXTRA_OS_ID wins when both extras are present. An intent with neither keeps the
            // previous osId.
            if (intent.hasExtra("EXTRA_OS_ID")) {
                this.osId = intent.getStringExtra("EXTRA_OS_ID");
            } else if (intent.hasExtra("OS_ID")) {
                this.osId = intent.getStringExtra("OS_ID");
            }

            if (this.httpServer != null && this.osId != null) {
                this.httpServer.setOsId(this.osId);
            }

            String action = intent.getAction();

            if (ACTION_START_SERVER.equals(action)) {
                // The server starts only when both files are complete. If binding failed,
                // httpServer is null and no server notification is shown.
                if (areDownloadsComplete()) {
                    startHttpServer();
                    if (httpServer != null) {
                        showServerNotification();
                    }
                } else {
                    Log.w(TAG, "⚠️ Tentativa de iniciar servidor sem ambos os arquivos concluídos. Abortando.");
                    stopHttpServer();
                    // While a download is running, the service and its progress notification stay
                    // up.
                    if (downloads.isEmpty()) {
                        stopForeground(true);
                        stopSelf();
                    }
                    return START_NOT_STICKY;
                }
            } else if (ACTION_STOP_SERVER.equals(action)) {
                boolean userRequested = intent.getBooleanExtra("USER_CLICKED_STOP", false);
                if (userRequested) {
                    Log.d(TAG, "🛑 Parando servidor HTTP via ação do usuário.");
                } else {
                    Log.d(TAG, "🛑 Parando servidor HTTP programaticamente.");
                }
                stopHttpServer();

                // Broadcast so mode 0 of the receiver can tell a user stop from a programmatic
                // one.
                Intent stopIntent = new Intent("com.cylavex.tifmt.SERVER_STOPPED");
                stopIntent.putExtra("USER_CLICKED_STOP", userRequested);
                sendBroadcast(stopIntent);

                if (downloads.isEmpty()) {
                    stopForeground(true);
                    stopSelf();
                }
                return START_NOT_STICKY;
            } else if (ACTION_CANCEL_DOWNLOAD.equals(action)) {
                Log.d(TAG, "🛑 Cancelando downloads via notificação/interface.");

                // Each tracked file is cancelled under both its final path and its .part path.
                for (DownloadState state : downloads.values()) {
                    File target = new File(getFilesDir(), state.fileName);
                    File tmpTarget = new File(getFilesDir(), state.fileName + ".part");
                    HttpDownloader.cancel(target.getAbsolutePath());
                    HttpDownloader.cancel(tmpTarget.getAbsolutePath());
                }
                downloads.clear();

                // The image and agent paths are cancelled again by name, so a download missing
                // from downloads is also stopped.
                if (this.osId != null) {
                    File isoTarget = new File(getFilesDir(), this.osId + ".iso");
                    File isoTmp = new File(getFilesDir(), this.osId + ".iso.part");
                    HttpDownloader.cancel(isoTarget.getAbsolutePath());
                    HttpDownloader.cancel(isoTmp.getAbsolutePath());
                }

                File agentTarget = new File(getFilesDir(), "TI-Cylavex-Agente.exe");
                File agentTmp = new File(getFilesDir(), "TI-Cylavex-Agente.exe.part");
                HttpDownloader.cancel(agentTarget.getAbsolutePath());
                HttpDownloader.cancel(agentTmp.getAbsolutePath());

                // This error text must match the string the receiver compares against to mark the
                // download resumable.
                Intent errorIntent = new Intent("com.cylavex.tifmt.DOWNLOAD_ERROR");
                errorIntent.putExtra("OS_ID", this.osId);
                errorIntent.putExtra("ERROR", "Download cancelado pelo usuário.");
                sendBroadcast(errorIntent);

                // If both files were already complete, the server comes back up. Otherwise the
                // server is stopped and the service ends.
                if (areDownloadsComplete()) {
                    startHttpServer();
                    if (httpServer != null) {
                        showServerNotification();
                    }
                } else {
                    stopHttpServer();
                    stopForeground(true);
                    stopSelf();
                }
                return START_NOT_STICKY;
            } else if (ACTION_START_DOWNLOAD.equals(action)) {
                String url = intent.getStringExtra("EXTRA_URL");
                String fileName = intent.getStringExtra("EXTRA_FILE_NAME");
                String receivedOsId = intent.getStringExtra("EXTRA_OS_ID");

                // The server is stopped before any file is written. It only returns through
                // ACTION_START_SERVER, or through a cancel that finds both files complete.
                stopHttpServer();

                // For example, OS id "abc" with file "abc.iso" gives the key "abc_abc.iso", and a
                // missing OS id gives "_abc.iso".
                String key = (receivedOsId != null ? receivedOsId : "") + "_" + fileName;
                DownloadState state = new DownloadState();
                state.fileName = fileName;
                // A repeated request for the same key replaces the old state with a fresh one,
                // even when the running task is reused below.
                downloads.put(key, state);

                File target = new File(getFilesDir(), fileName);
                DownloadBroadcaster broadcaster = new DownloadBroadcaster(this, key, receivedOsId);
                String canonicalPath = target.getAbsolutePath();
                ConcurrentHashMap<String, DownloadTask> tasks = HttpDownloader.activeDownloads;
                // An active download of the same file only gets the new progress listener
                if (tasks.containsKey(canonicalPath)) {
                    DownloadTask existing = tasks.get(canonicalPath);
                    if (existing != null && existing.active && !existing.cancelled) {
                        existing.owner = broadcaster;
                        // The running task keeps going and now reports through the new broadcaster
                        // and key. No second thread is started.
                        return START_STICKY;
                    }
                }
                DownloadTask task = new DownloadTask(target, receivedOsId, url, canonicalPath);
                task.active = true;
                task.owner = broadcaster;
                // The task is registered before its thread starts, so a second request for the
                // same file finds it.
                tasks.put(canonicalPath, task);

                new Thread(task).start();
            }
        }
        // Start, and download requests, return START_STICKY. A restart with a null intent is
        // stopped at the top of this method.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopHttpServer();
        // While downloads are still tracked, the foreground notification is left in place.
        if (downloads.isEmpty()) {
            stopForeground(true);
            if (notificationManager != null) notificationManager.cancel(NOTIFICATION_ID);
        }

        // Both locks are released only if they are still held, so a lock that was never created or
        // already released is skipped.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Removing the app's task stops the service only when no download is tracked. Running
        // downloads keep it alive.
        if (downloads.isEmpty()) {
            stopHttpServer();
            stopForeground(true);
            if (notificationManager != null) {
                notificationManager.cancel(NOTIFICATION_ID);
            }
            stopSelf();
        }
    }
}
