/*
 * Performs one UI action chosen by kind, with owner cast to the type that kind expects. Kind 0
 * asks for notification permission on Android 13 and later through a DialogBuilder dialog. Kind 1
 * shows the expired-licence dialog, 2 shows a connection-error toast, and 3 refreshes the server
 * status on Pagina3Activity. Any other kind marks the agent as connected. Every branch touches
 * views, so run must execute on the main thread.
 */
package app.activation;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import com.cylavex.tifmt.Pagina1Activity;
import com.cylavex.tifmt.Pagina2Activity;
import com.cylavex.tifmt.Pagina3Activity;
import com.cylavex.tifmt.R;

public final class UiActionRunnable implements Runnable {

    public final int kind;
    public final Object owner;

    public UiActionRunnable(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                Pagina1Activity self = (Pagina1Activity) owner;
                // Below API 33 this branch is skipped and nothing is shown, and it is also skipped
                // once the permission has been granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (self.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        DialogBuilder notificationDialog = new DialogBuilder(self);
                        notificationDialog.title = "Notificações de Status 🔔";
                        notificationDialog.message = "Para o download não ser interrompido e você acompanhar o status do servidor, autorize o TI-Cylavex a enviar notificações.";
                        notificationDialog.positiveText = "Aceitar";
                        // Accepting triggers the system permission request through
                        // CleanupClickListener kind 1. The negative button has no listener, so it
                        // only dismisses the dialog.
                        notificationDialog.positiveListener = new CleanupClickListener(self, 1);
                        notificationDialog.negativeText = "Agora não";
                        notificationDialog.negativeListener = null;
                        // Back presses and outside touches cannot close the dialog, so the user
                        // must pick a button.
                        notificationDialog.cancelable = false;
                        notificationDialog.show();
                    }
                }
                break;

            case 1:
                PrefsSnapshot self1 = (PrefsSnapshot) owner;
                // The activity comes from the snapshot, because owner is the snapshot here.
                Pagina1Activity act = self1.activity;
                DialogBuilder expiredDialog = new DialogBuilder(act);
                expiredDialog.title = "Licença Expirada";
                expiredDialog.message = "Sua licença expirou e não foi possível validar a renovação com o servidor. Conecte-se à internet para atualizar seu acesso.";
                expiredDialog.positiveText = "Entendido";
                // A null listener is allowed, because ButtonClickListener checks it and then
                // simply dismisses the dialog.
                expiredDialog.positiveListener = null;
                expiredDialog.show();
                break;

            case 2:
                Pagina2Activity act2 = (Pagina2Activity) owner;
                Toast.makeText(act2, "Erro de conexão com o servidor de licenças.", Toast.LENGTH_LONG).show();
                break;

            case 3:
                Pagina3Activity act3 = (Pagina3Activity) owner;
                act3.showServerStatus();
                break;

            default:
                ActivityBroadcastReceiver receiver = (ActivityBroadcastReceiver) owner;
                // The receiver's activity field must hold a Pagina3Activity, or this cast throws.
                Pagina3Activity receiverActivity = (Pagina3Activity) receiver.activity;
                // When textAgentStatus is null, the status update is skipped.
                if (receiverActivity.textAgentStatus != null) {
                    receiverActivity.setStatusText(receiverActivity.textAgentStatus, R.drawable.icon_pos, "PC conectado! 🤖");
                }
                break;
        }
    }
}
