/*
 * Handles the Activate button of the key dialog. It reads the trimmed e-mail and key and stops
 * with a short toast if either is empty. Otherwise it starts CertificateRequestTask on a new
 * thread with the device's ANDROID_ID, then closes the dialog at once. That task reports the
 * outcome later on the UI thread.
 */
package app.activation;

import android.app.AlertDialog;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.cylavex.tifmt.Pagina2Activity;

public final class ActivationKeyListener implements View.OnClickListener {
    /**
     * The five labels are forwarded unchanged. From ActivationClickListener they are, in order,
     * its two constructor strings, the computer name, the user name and the extra text.
     */
    public final String firstLabel;
    public final String secondLabel;
    public final String thirdLabel;
    public final String fourthLabel;

    public final String fifthLabel;
    public final AlertDialog dialog;

    public final Pagina2Activity activity;
    public final EditText emailField;

    public final EditText keyField;
    public ActivationKeyListener(
            Pagina2Activity activity,
            EditText emailField,
            EditText keyField,
            String firstLabel,
            String secondLabel,
            String thirdLabel,
            String fourthLabel,
            String fifthLabel,
            AlertDialog dialog) {
        this.activity = activity;
        this.emailField = emailField;
        this.keyField = keyField;
        this.firstLabel = firstLabel;
        this.secondLabel = secondLabel;
        this.thirdLabel = thirdLabel;
        this.fourthLabel = fourthLabel;
        this.fifthLabel = fifthLabel;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(
            View view) {
        int zero = Pagina2Activity.ZERO_VALUE;

        String email =
                emailField.getText()
                        .toString()
                        .trim();

        String chave =
                keyField.getText()
                        .toString()
                        .trim();

        Pagina2Activity activity = this.activity;

        // ANDROID_ID is sent to the server as the hardware id.
        String hwid =
                Settings.Secure.getString(
                        activity.getContentResolver(),
                        Settings.Secure.ANDROID_ID);

        if (email.isEmpty() || chave.isEmpty()) {

            Toast.makeText(
                    activity,
                    "Preencha o e-mail e a chave!",
                    Toast.LENGTH_SHORT
            ).show();

            return;
        }

        // Network I/O runs off the main thread, because Android throws
        // NetworkOnMainThreadException for network calls made there.
        Thread thread =
                new Thread(
                        new CertificateRequestTask(
                                activity,
                                hwid,
                                email,
                                chave,
                                firstLabel,
                                secondLabel,
                                thirdLabel,
                                fourthLabel,
                                fifthLabel));

        thread.start();

        // The dialog is dismissed without waiting for the thread, so it closes before the request
        // finishes or fails.
        this.dialog.dismiss();
    }
}
