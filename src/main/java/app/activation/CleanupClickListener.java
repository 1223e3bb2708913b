/*
 * Handles dialog buttons for Pagina1Activity. Kind 0 wipes downloaded data, and any other kind
 * requests the notification permission. The wipe first cancels every registered download in
 * HttpDownloader. It then sends a stop action to MiniServidorService, deletes files from internal
 * and external storage, reports the count and refreshes the OS buttons. Deletion therefore runs
 * only after the transfers have been told to stop.
 */
package app.activation;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.cylavex.tifmt.MiniServidorService;
import com.cylavex.tifmt.Pagina1Activity;

import java.io.File;

public final class CleanupClickListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final Pagina1Activity activity;

    public CleanupClickListener(Pagina1Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                Pagina1Activity act = activity;

                // Each OS id has both its .iso and its .iso.part path cancelled, because
                // HttpDownloader keys tasks by absolute path. cancel does nothing for a path with
                // no registered task, so trying both names costs nothing.
                String[] osIds = {"windows7", "windows10", "windows11", "ubuntu", "archlinux", "steamos"};
                for (String osId : osIds) {
                    File iso = new File(act.getFilesDir(), osId + ".iso");
                    File part = new File(act.getFilesDir(), osId + ".iso.part");
                    HttpDownloader.cancel(iso.getAbsolutePath());
                    HttpDownloader.cancel(part.getAbsolutePath());
                }
                File exe = new File(act.getFilesDir(), "TI-Cylavex-Agente.exe");
                File exePart = new File(act.getFilesDir(), "TI-Cylavex-Agente.exe.part");
                HttpDownloader.cancel(exe.getAbsolutePath());
                HttpDownloader.cancel(exePart.getAbsolutePath());

                // Desliga o servidor
                Intent serverIntent = new Intent(act, MiniServidorService.class);
                serverIntent.setAction("ACTION_STOP_SERVER");
                act.startService(serverIntent);

                // The count is the sum of what deleteFiles returns for the internal and external
                // directories, and it is shown in the toast.
                int count = 0;
                count += Pagina1Activity.deleteFiles(act.getFilesDir());

                File externalDir = act.getExternalFilesDir(null);
                count += Pagina1Activity.deleteFiles(externalDir);
                String msg = "Sucesso! " + count + " arquivos limpos.";
                Toast.makeText(act, msg, Toast.LENGTH_SHORT).show();
                // The refresh runs after deletion, so the OS buttons reflect the files that are
                // now gone.
                act.refreshOsButtons();
                break;

            default:
                Pagina1Activity self = activity;
                // The result of this request reaches the activity's onRequestPermissionsResult,
                // tagged with request code 101.
                self.requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 101);
                break;
        }
    }
}
