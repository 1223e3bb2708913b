/*
 * Turns an activation refusal into feedback on Pagina2Activity. Two known response codes get a
 * titled message through showMessage, and any other code falls back to a long toast.
 */
package app.activation;

import android.widget.Toast;

import com.cylavex.tifmt.Pagina2Activity;

public final class ActivationErrorRunnable implements Runnable {
    public final Pagina2Activity activity;
    public final int responseCode;
    public final int errorCode;

    public ActivationErrorRunnable(Pagina2Activity activity, int responseCode, int errorCode) {
        this.activity = activity;
        this.responseCode = responseCode;
        this.errorCode = errorCode;
    }

    @Override
    public final void run() {
        Pagina2Activity owner = this.activity;
        int code = this.responseCode;
        // responseCode only picks the message, and errorCode appears only in the fallback toast.
        // For example, responseCode 500 with errorCode 42 shows "(Erro 42)".
        if (code == 117) {
            owner.showMessage("Ativação Recusada", "Chave ou e-mail não coincide. Por favor, insira uma chave e e-mail válidos.");
        } else if (code == 171) {
            owner.showMessage("Dispositivo Incompatível", "Esta chave já foi vinculada a outro dispositivo. Se não tem mais acesso ao dispositivo utilizado, entre em contato com o suporte através do e-mail suporte@helpdesk.example");
        } else {
            Toast.makeText(owner, "Ativação recusada pelo servidor (Erro " + this.errorCode + ").", Toast.LENGTH_LONG).show();
        }
    }
}
