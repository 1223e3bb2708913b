package app.activation;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.cylavex.tifmt.Pagina1Activity;

import java.io.File;

/**
 * The payload and onAccept types depend on actionType. With 0 they must be a File and a
 * StatusUpdateRunnable; otherwise a package name String and a UiActionRunnable. A mismatch fails with
 * ClassCastException.
 */
public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final int actionType; // 0: Excluir item, demais: Otimizar bateria
    public final Pagina1Activity activity;
    public final Object payload;
    public final Runnable onAccept;

    public DialogActionListener(Pagina1Activity activity, Object payload, Runnable onAccept, int actionType) {
        this.actionType = actionType;
        this.activity = activity;
        this.payload = payload;
        this.onAccept = onAccept;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (actionType) {
            case 0: {
                // Ação de excluir arquivo
                File item = (File) payload;
                StatusUpdateRunnable task = (StatusUpdateRunnable) onAccept;
                // 1. Prepara o caminho do arquivo para a exclusão
                HttpDownloader.cancel(item.getAbsolutePath());

                // 2. Remove o arquivo parcial resquicial (arquivo .part)
                File partFile = new File(item.getAbsolutePath() + ".part");
                // The leftover partial file is removed first, so no .part file is left next to a
                // deleted item.
                if (partFile.exists()) {
                    partFile.delete();
                }

                // 3. Executa a exclusão física do arquivo final
                if (item.delete() || !item.exists()) {
                    Toast.makeText(activity, "Arquivo removido!", Toast.LENGTH_SHORT).show();
                    task.run();
                }
                break;
            }

            default: {
                // Ação de otimização de bateria
                String packName = (String) payload;
                UiActionRunnable onSuccess = (UiActionRunnable) onAccept;
                try {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + packName));
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Log.e("Pagina1", "Erro ao abrir configurações de bateria: " + e.getMessage());
                }
                // Runs even when the settings screen could not be opened, so the flow continues
                // either way.
                onSuccess.run();
                break;
            }
        }
    }
}
