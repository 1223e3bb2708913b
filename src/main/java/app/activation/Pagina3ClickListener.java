/*
 * Dispatches the clicks of Pagina3Activity's buttons on the action code. Code 0 opens the system
 * tethering settings. Code 1 asks before redoing the ISO, and code 2 redoes or queues the agent
 * executable. Any other code toggles between cancelling, restarting the server and resuming
 * downloads. Files live in the app's files directory as OS_ID + ".iso" and TI-Cylavex-Agente.exe,
 * each with a ".part" companion while unfinished. Confirmed re-downloads go through
 * ActionDialogListener, and service commands reach MiniServidorService as startService intents.
 * The activity's fields agentQueued, downloadResumable and serverStoppedByUser carry state between
 * clicks.
 */
package app.activation;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.cylavex.tifmt.MiniServidorService;
import com.cylavex.tifmt.Pagina3Activity;
import com.cylavex.tifmt.R;

import java.io.File;

public final class Pagina3ClickListener implements View.OnClickListener {
    public final int action;
    public final Pagina3Activity activity;

    public Pagina3ClickListener(Pagina3Activity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        File exeFile = null;
        File isoFile;

        switch (action) {
            case 0:
                // The toast is shown before the activity switch so the instruction stays visible
                // over the Settings screen, which is targeted by an explicit class name.
                Intent intent = new Intent();
                Toast.makeText(activity, "Ative o Tethering USB no Menu", Toast.LENGTH_LONG).show();
                intent.setClassName("com.android.settings", "com.android.settings.TetherSettings");
                activity.startActivity(intent);
                break;
            case 1:
                DialogBuilder builder = new DialogBuilder(activity);
                builder.title = "Atualizar ISO";
                builder.message = "Esta opção irá apagar a ISO atual e começará um novo download.\nDeseja prosseguir?";
                // Code 0 selects ActionDialogListener's ISO branch, which cancels, deletes and
                // restarts the ISO download.
                ActionDialogListener osDialog = new ActionDialogListener(activity, 0);
                builder.positiveText = "Sim, apagar e atualizar";
                builder.positiveListener = osDialog;
                builder.negativeText = "Não, cancelar";
                builder.negativeListener = null;
                builder.show();
                break;
            case 2:
                String osID = activity.getIntent().getStringExtra("OS_ID");
                File osFile = null;
                // Without an OS_ID, osFile stays null and the confirmation dialog below is always
                // used.
                if (osID != null) {
                    osFile = new File(activity.getFilesDir(), osID + ".iso");
                }
                // While the ISO downloads, the agent files are deleted without asking, and the
                // status only reports the agent as queued.
                if (osFile != null && HttpDownloader.isDownloading(osFile)) {
                    activity.agentQueued = true;
                    exeFile = new File(activity.getFilesDir(), "TI-Cylavex-Agente.exe");
                    if (exeFile.exists()) {
                        exeFile.delete();
                    }
                    File partFile = new File(activity.getFilesDir(), "TI-Cylavex-Agente.exe.part");
                    if (partFile.exists()) {
                        partFile.delete();
                    }
                    Toast.makeText(activity, "Agente na fila para atualização", Toast.LENGTH_LONG).show();
                    activity.setStatusText(activity.textAgentStatus, R.drawable.icon_neg, "Programa de PC na fila para download, aguarde...");
                } else {
                    // Code 1 selects ActionDialogListener's agent branch, which shows the cancel
                    // button and restarts the agent through startDownloadService.
                    builder = new DialogBuilder(activity);
                    builder.title = "Atualizar EXE";
                    builder.message = "Esta opção irá apagar o TI-Cylavex-Agente atual e começará um novo download.\nDeseja prosseguir?";
                    ActionDialogListener agenteDialog = new ActionDialogListener(activity, 1);
                    builder.positiveText = "Sim, apagar e atualizar";
                    builder.positiveListener = agenteDialog;
                    builder.negativeText = "Não, cancelar";
                    builder.negativeListener = null;
                    builder.show();
                }
                break;
            default:
                // With no OS_ID extra, string concatenation names the ISO "null.iso". The resume
                // branch below checks osID again before building its own paths.
                osID = activity.getIntent().getStringExtra("OS_ID");
                isoFile = new File(activity.getFilesDir(), osID + ".iso");
                exeFile = new File(activity.getFilesDir(), "TI-Cylavex-Agente.exe");
                // Branches are tried in order: a file downloading cancels the download and marks it
                // resumable; otherwise a server the user stopped is restarted; otherwise a paused
                // download resumes.
                if (HttpDownloader.isDownloading(isoFile) || HttpDownloader.isDownloading(exeFile)) {
                    // Setting downloadResumable makes the next click of this button take the
                    // resume branch, unless the user has stopped the server.
                    activity.downloadResumable = true;
                    intent = new Intent(activity, MiniServidorService.class);
                    intent.setAction("ACTION_CANCEL_DOWNLOAD");
                    activity.startService(intent);
                    activity.updateCancelButton(false);
                } else if (activity.serverStoppedByUser) {
                    // The flag is cleared before starting the service, so the next click does not
                    // try to start the server again.
                    activity.serverStoppedByUser = false;
                    intent = new Intent(activity, MiniServidorService.class);
                    intent.setAction("ACTION_START_SERVER");
                    intent.putExtra("OS_ID", osID);
                    activity.startService(intent);
                    activity.refreshServerState();
                } else if (activity.downloadResumable) {
                    // Clearing the flag first means the last else branch handles later clicks
                    // until a download is cancelled again.
                    activity.downloadResumable = false;
                    activity.updateCancelButton(false);
                    osFile = null;
                    if (osID != null) {
                        osFile = new File(activity.getFilesDir(), osID + ".iso");
                    }
                    File isoPartFile = null;
                    if (osID != null) {
                        isoPartFile = new File(activity.getFilesDir(), osID + ".iso.part");
                    }
                    File partFile = new File(activity.getFilesDir(), "TI-Cylavex-Agente.exe.part");
                    // A file counts as complete only if it exists and no .part file remains.
                    // osFile and isoPartFile are both null exactly when osID is null, so the
                    // short-circuit avoids dereferencing null.
                    boolean isoComplete = osFile != null && osFile.exists() && !isoPartFile.exists();
                    boolean programaCompleto = exeFile.exists() && !partFile.exists();
                    // The ISO has priority: the agent resumes only when the ISO is already
                    // complete. For example, an existing ISO and an existing
                    // TI-Cylavex-Agente.exe.part resume the agent. A missing ISO starts only the
                    // ISO download, and the agent waits.
                    if (!isoComplete) {
                        activity.startIsoDownload(osID);
                    } else if (!programaCompleto) {
                        activity.setStatusText(activity.textAgentStatus, R.drawable.icon_caut, "Retomando download do programa para PC...");
                        activity.startDownloadService(Pagina3Activity.agentDownloadUrl, "TI-Cylavex-Agente.exe", "AGENT");
                    }
                    // The cancel button is shown exactly when one of the two downloads was started
                    // above. If both files are complete, nothing starts.
                    if (!isoComplete || !programaCompleto) {
                        activity.cancelButton.setVisibility(View.VISIBLE);
                        activity.updateCancelButton(true);
                    }
                } else {
                    // This branch only shows a status message and starts nothing.
                    activity.setStatusText(activity.textSpeed, R.drawable.icon_caut, "Iniciando download, aguarde... ⏳");
                }
                break;
        }
    }
}
