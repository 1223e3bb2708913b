/*
 * Routes broadcasts to one screen, chosen by the mode fixed at construction. Modes 0 to 3 drive
 * the download and server screen, and any other mode refreshes the OS buttons on the first screen.
 * Mode 0 turns server-stopped, progress, completion and error broadcasts into progress bars and
 * status lines. It tells the image download from the agent download by the OS_ID extra. It also
 * writes flags on the activity (waitingForNetwork, downloadResumable, agentQueued,
 * serverStoppedByUser) that mode 1 and the activity read back. Each branch casts the held activity
 * to the type its mode expects, so the mode and the activity must be registered together.
 */
package app.activation;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.cylavex.tifmt.Pagina1Activity;
import com.cylavex.tifmt.Pagina3Activity;
import com.cylavex.tifmt.R;

import java.io.File;

/**
 * Holds a strong reference to the activity for as long as the receiver is registered.
 */
public final class ActivityBroadcastReceiver extends BroadcastReceiver {
    /**
     * Fixed at construction: 0 to 3 need a Pagina3Activity, and any other value needs a
     * Pagina1Activity, or the cast in onReceive fails.
     */
    public final int mode;
    public final Activity activity;

    public ActivityBroadcastReceiver(Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The mode selects which screen event this receiver instance handles
        switch (this.mode) {
            case 0:
                // Download and server status events
                Pagina3Activity activity = (Pagina3Activity)this.activity;
                if (intent != null && intent.getAction() != null) {
                    String action = intent.getAction();
                    String osIdIntent = intent.getStringExtra("OS_ID");
                    // The activity's own OS_ID names the image it is showing. A broadcast whose
                    // OS_ID equals it concerns the image, "AGENT" concerns the PC program, and any
                    // other value updates no bar.
                    String osId = activity.getIntent().getStringExtra("OS_ID");

                    if ("com.cylavex.tifmt.SERVER_STOPPED".equals(action)) {
                        boolean userClicked = intent.getBooleanExtra("USER_CLICKED_STOP", false);
                        // A programmatic stop, with the extra false or absent, leaves the screen
                        // unchanged.
                        if (userClicked) {
                            activity.serverStoppedByUser = true;
                            // A user stop also clears downloadResumable, so a stopped server is
                            // not treated as a paused download.
                            activity.downloadResumable = false;

                            activity.setStatusText(activity.textAgentStatus, R.drawable.icon_neg, "Aguardando conexão com PC. 💤");
                            activity.setStatusText(activity.textAgentFile, R.drawable.icon_neg, "Servidor finalizado pelo usuário. 📶");
                            activity.updateCancelButton(false);
                        }
                    } else if ("com.cylavex.tifmt.DOWNLOAD_PROGRESS".equals(action)) {
                        activity.cancelButton.setVisibility(View.VISIBLE);
                        long bytesDownloaded = intent.getLongExtra("BYTES_DOWNLOADED", 0L);
                        long totalBytes = intent.getLongExtra("TOTAL_BYTES", -1L);
                        long speedBps = intent.getLongExtra("SPEED_BPS", 0L);
                        long etaSeconds = intent.getLongExtra("ETA_SECONDS", 0L);

                        // The bytes are scaled by 100 before the integer division, e.g. 512 MiB of
                        // 2 GiB gives 25. An unknown total (default -1) or a zero total shows 0
                        // instead of dividing by zero.
                        int progress = totalBytes > 0L ? (int)(bytesDownloaded * 100L / totalBytes) : 0;
                        long speedKbps = speedBps / 1024L;
                        // Speed is first floored to whole KiB. For example, 3,145,728 B/s becomes
                        // 3072 KB and shows as "3.00 MB/s", and 900,000 B/s shows as "878 KB/s".
                        String speedStr = speedKbps >= 1024L ? String.format("%.2f MB/s", speedKbps / 1024.0) : speedKbps + " KB/s";
                        String eta;
                        if (etaSeconds <= 0L) {
                            eta = "calculando...";
                        } else {
                            // For example, 3725 s splits into 1 h, 2 min and 5 s and shows "01h
                            // 02m 05s". 45 s has no hours and shows "00m 45s".
                            long h = etaSeconds / 3600L;
                            long m = etaSeconds % 3600L / 60L;
                            long s = etaSeconds % 60L;
                            eta = h > 0L ? String.format("%02dh %02dm %02ds", h, m, s) : String.format("%02dm %02ds", m, s);
                        }

                        // Only the bar of the matching download moves. A broadcast for any other
                        // OS id is dropped, although the cancel button was already made visible.
                        if (osIdIntent != null && osIdIntent.equals(osId)) {
                            activity.progressBarIso.setProgress(progress);
                            activity.setStatusText(activity.textSpeed, R.drawable.icon_caut, "Sistema: " + speedStr + " ⚡ - ⏲️ " + eta);
                        } else if ("AGENT".equals(osIdIntent)) {
                            activity.progressBarAgent.setProgress(progress);
                            activity.setStatusText(activity.textAgentStatus, R.drawable.icon_caut, "Programa PC: " + speedStr + " ⚡ - ⏲️ " + eta);
                        }
                    } else if ("com.cylavex.tifmt.DOWNLOAD_COMPLETE".equals(action)) {
                        // Image finished: the agent download follows, or if it is already present
                        // the server state is refreshed.
                        if (osIdIntent != null && osIdIntent.equals(osId)) {
                            activity.setStatusText(activity.textSpeed, R.drawable.icon_pos, "Sistema baixado e pronto! 🎉");
                            activity.progressBarIso.setProgress(100);

                            // After the image finishes, the agent download is started whenever
                            // agentQueued is set or the agent file is missing. Otherwise the
                            // server state is refreshed.
                            if (activity.agentQueued) {
                                activity.agentQueued = false;
                                Toast.makeText(context, "Iniciando download do Agente da fila...", Toast.LENGTH_SHORT).show();
                                activity.startDownloadService(Pagina3Activity.agentDownloadUrl, "TI-Cylavex-Agente.exe", "AGENT");
                            } else {
                                File agentFile = new File(activity.getFilesDir(), "TI-Cylavex-Agente.exe");
                                if (!agentFile.exists()) {
                                    activity.startDownloadService(Pagina3Activity.agentDownloadUrl, "TI-Cylavex-Agente.exe", "AGENT");
                                } else {
                                    activity.refreshServerState();
                                }
                            }
                        } else if ("AGENT".equals(osIdIntent)) {
                            // The agent status depends on pcConnected, which mode 3 sets once a PC
                            // has announced itself.
                            activity.progressBarAgent.setProgress(100);
                            if (activity.pcConnected) {
                                activity.setStatusText(activity.textAgentStatus, R.drawable.icon_pos, "Computador encontrado e conectado! 🤖");
                            } else {
                                activity.setStatusText(activity.textAgentStatus, R.drawable.icon_neg, "Programa baixado. Aguardando conexão ao PC 💤");
                            }
                            activity.refreshServerState();
                        }
                    } else if ("com.cylavex.tifmt.DOWNLOAD_ERROR".equals(action)) {
                        String error = intent.getStringExtra("ERROR");
                        // Compares exactly with the message the service broadcasts for
                        // ACTION_CANCEL_DOWNLOAD. Any other text is handled as a real failure.
                        if ("Download cancelado pelo usuário.".equals(error)) {
                            // Marks a user cancel as resumable, the opposite of a user server stop
                            // above.
                            activity.downloadResumable = true;
                            if (osIdIntent != null && osIdIntent.equals(osId)) {
                                activity.setStatusText(activity.textSpeed, R.drawable.icon_neg, "Download cancelado pelo usuário.");
                            } else if ("AGENT".equals(osIdIntent)) {
                                activity.setStatusText(activity.textAgentStatus, R.drawable.icon_neg, "Download do Programa PC cancelado.");
                            }
                            activity.updateCancelButton(false);
                        } else {
                            // Connectivity errors wait for the network to come back instead of failing
                            if (error != null && (error.contains("Unable to resolve host") || error.contains("No address associated") || error.contains("timeout") || error.contains("Software caused connection abort"))) {
                                // Mode 1 checks waitingForNetwork to restart the image download
                                // once a non-loopback address appears.
                                activity.waitingForNetwork = true;
                                // This status always goes to the image line, even when the failing
                                // download was the agent.
                                activity.setStatusText(activity.textSpeed, R.drawable.icon_neg, "Aguardando rede... 📶");
                                activity.updateCancelButton(false);
                            } else {
                                if (osIdIntent != null && osIdIntent.equals(osId)) {
                                    activity.setStatusText(activity.textSpeed, R.drawable.icon_neg, "Erro no download do sistema: " + error);
                                } else if ("AGENT".equals(osIdIntent)) {
                                    activity.setStatusText(activity.textAgentStatus, R.drawable.icon_neg, "Erro no download do Programa PC: " + error);
                                }
                                activity.updateCancelButton(false);
                            }
                            // Runs after every error that is not a user cancel, including the
                            // network-wait case.
                            activity.refreshServerState();
                        }
                    }
                }
                return;

            case 1:
                // Network change: resume a download that was waiting for the network
                Pagina3Activity activityIp = (Pagina3Activity)this.activity;
                // The server status is redrawn on every network event, whether or not a download
                // resumes.
                activityIp.showServerStatus();

                String localIp = Pagina3Activity.findLocalIpv4();
                // A loopback result is taken as no usable network. The flag is cleared before the
                // restart, so a later network event does not start the download a second time.
                if (!"127.0.0.1".equals(localIp) && activityIp.waitingForNetwork) {
                    activityIp.waitingForNetwork = false;
                    Log.d("Pagina3", "⚡ Rede restabelecida com IP (" + localIp + "). Retomando download automaticamente...");

                    String osId = activityIp.getIntent().getStringExtra("OS_ID");
                    // Only the image download is restarted here, using the OS id the activity was
                    // opened with.
                    if (osId != null) {
                        activityIp.startIsoDownload(osId);
                    }
                }
                return;

            case 2:
                // USB connection state
                Pagina3Activity activityUsb = (Pagina3Activity)this.activity;
                // A broadcast without extras is ignored. A missing "connected" key reads as false
                // and is handled as disconnected.
                if (intent.getExtras() != null) {
                    boolean connected = intent.getExtras().getBoolean("connected");

                    if (connected) {
                        activityUsb.tetheringButton.setVisibility(View.VISIBLE);
                        boolean isTethering = Pagina3Activity.isUsbTetheringActive();
                        activityUsb.updateTetheringState(isTethering);
                    } else {
                        activityUsb.setStatusText(activityUsb.textUsbStatus, R.drawable.icon_caut, "USB não conectado. Conecte se quiser maiores velocidades de envio 🔌");
                        activityUsb.tetheringButton.setVisibility(View.GONE);
                        activityUsb.showServerStatus();
                    }
                }
                return;

            case 3:
                Pagina3Activity activityReady = (Pagina3Activity)this.activity;
                // The flag is written before the runnable is posted, so the work on the UI thread
                // sees the PC as connected.
                activityReady.pcConnected = true;
                activityReady.runOnUiThread(new UiActionRunnable(this, 4));
                return;

            default:
                // Any mode other than 0 to 3 belongs to the first screen.
                Pagina1Activity activityMain = (Pagina1Activity)this.activity;
                activityMain.refreshOsButtons();
                return;
        }
    }
}
