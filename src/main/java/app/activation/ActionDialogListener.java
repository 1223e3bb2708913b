/*
 * Confirms and restarts a download after the user accepts a re-download dialog. Action 0 redoes
 * the ISO named by the activity's OS_ID extra, and any other value redoes the agent executable.
 * Both branches follow the same order: ask HttpDownloader to cancel by the file's absolute path,
 * delete the file and its .part companion, zero the progress bar, start the new download, then
 * refresh the server state.
 */
package app.activation;

import android.content.DialogInterface;
import android.view.View;

import com.cylavex.tifmt.Pagina3Activity;
import com.cylavex.tifmt.R;

import java.io.File;

public final class ActionDialogListener implements DialogInterface.OnClickListener {
    public final int action;
    public final Pagina3Activity activity;

    public ActionDialogListener(Pagina3Activity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Pagina3ClickListener builds this listener with 0 for its "Atualizar ISO" dialog and with
        // 1 for its "Atualizar EXE" dialog.
        if (action == 0) {
            String osId = activity.getIntent().getStringExtra("OS_ID");
            // Without an OS_ID extra the click does nothing, not even the state refresh.
            if (osId != null) {
                File isoFile = new File(activity.getFilesDir(), osId + ".iso");
                String isoPath = isoFile.getAbsolutePath();
                HttpDownloader.cancel(isoPath);
                if (isoFile.exists()) {
                    isoFile.delete();
                }
                // Pagina3ClickListener treats a remaining .part file as an unfinished download, so
                // it is deleted along with the final file.
                File partFile = new File(isoPath + ".part");
                if (partFile.exists()) {
                    partFile.delete();
                }
                activity.progressBarIso.setProgress(0);
                activity.startIsoDownload(osId);
                activity.refreshServerState();
            }
            return;
        } else {
            // Only the agent branch shows the cancel button and sets a "restarting" status text
            // here.
            activity.cancelButton.setVisibility(View.VISIBLE);

            File exeFile = new File(activity.getFilesDir(), "TI-Cylavex-Agente.exe");
            String exePath = exeFile.getAbsolutePath();
            HttpDownloader.cancel(exePath);
            if (exeFile.exists()) {
                exeFile.delete();
            }
            File partFile = new File(exePath + ".part");
            if (partFile.exists()) {
                partFile.delete();
            }
            activity.progressBarAgent.setProgress(0);
            activity.setStatusText(activity.textAgentStatus, R.drawable.icon_caut, "Reiniciando download...");
            activity.startDownloadService(Pagina3Activity.agentDownloadUrl, "TI-Cylavex-Agente.exe", "AGENT");
            activity.refreshServerState();
            return;
        }
    }
}
