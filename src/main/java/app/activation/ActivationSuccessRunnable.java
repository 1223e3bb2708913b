/*
 * Finishes a successful activation by showing a short confirmation toast, then passing the key,
 * e-mail, hardware ID, device name and token to the activity's goToInstallation.
 */
package app.activation;

import android.widget.Toast;

import com.cylavex.tifmt.Pagina2Activity;

public final class ActivationSuccessRunnable implements Runnable {
    public final Pagina2Activity activity;
    public final String key;
    public final String email;
    public final String hardwareId;
    public final String deviceName;
    public final String token;

    /**
     * The five strings are stored as given and forwarded in goToInstallation's parameter order.
     * Nothing here checks them for null or blank values.
     */
    public ActivationSuccessRunnable(Pagina2Activity activity, String key, String email, String hardwareId, String deviceName, String token) {
        this.activity = activity;
        this.key = key;
        this.email = email;
        this.hardwareId = hardwareId;
        this.deviceName = deviceName;
        this.token = token;
    }

    @Override
    public final void run() {
        Pagina2Activity owner = this.activity;
        Toast.makeText(owner, "Licença ativada com sucesso!", Toast.LENGTH_SHORT).show();
        owner.goToInstallation(this.key, this.email, this.hardwareId, this.deviceName, this.token);
    }
}
