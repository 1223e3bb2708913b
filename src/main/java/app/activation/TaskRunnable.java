/*
 * Does one of two jobs, chosen by kind. Kind 0 posts the device id, the stored e-mail and the
 * current key as JSON to the licence server. A 200 reply stores the returned expiry in the
 * snapshot's preferences, while any other status or any exception may show the expired-licence
 * dialog through runOnUiThread. Kind 0 does blocking network I/O and so must run off the main
 * thread. The other kind touches Pagina3Activity's views directly and so must run on the main
 * thread.
 */
package app.activation;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.view.View;

import com.cylavex.tifmt.Pagina1Activity;
import com.cylavex.tifmt.Pagina3Activity;
import com.cylavex.tifmt.R;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

/** kind 0: renova o certificado da licença no servidor; demais: inicia o download da ISO */
public final class TaskRunnable implements Runnable {

    public final int kind;
    public final Object owner;
    public final String key;
    public final Object payload;

    public TaskRunnable(Object owner, String key, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.key = key;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                Pagina1Activity self = (Pagina1Activity) owner;
                // For kind 0, payload must be a PrefsSnapshot, and its dates are read once here,
                // before the request.
                PrefsSnapshot snapshot = (PrefsSnapshot) payload;
                String chaveAtual = key;
                Activity act = snapshot.activity;
                long dataLocal = snapshot.checkedMillis;
                long dataExpira = snapshot.expiryMillis;


                try {
                    // ANDROID_ID is sent as the hardware id.
                    String hwidAtual = Settings.Secure.getString(self.getContentResolver(), Settings.Secure.ANDROID_ID);
                    // Recuperamos o e-mail salvo no app
                    String emailUsuario = self.getSharedPreferences("LicencaCylavex", Context.MODE_PRIVATE)
                            .getString("email_cadastrado", "desconhecido@email.example");

                    // Only a connect timeout is set, 5000 ms, so an unreachable host fails into
                    // the catch block within that time.
                    URL url = new URL("https://licencas.example:17118/api/emitir_certificado");                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json; utf-8");
                    conn.setDoOutput(true);
                    conn.setConnectTimeout(5000); // Espera no máximo 5s

                    JSONObject jsonPayload = new JSONObject();
                    jsonPayload.put("hwid", hwidAtual);
                    jsonPayload.put("email", emailUsuario);
                    jsonPayload.put("key", chaveAtual);

                    // Closing the stream at the end of the try block completes the request body
                    // before getResponseCode is read.
                    try (OutputStream os = conn.getOutputStream()) {
                        byte[] input = jsonPayload.toString().getBytes("utf-8");
                        os.write(input, 0, input.length);

                    }

                    // Any status other than 200 takes the fallback path, including other 2xx
                    // codes.
                    if (conn.getResponseCode() == 200) {
                        Scanner s = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
                        // The "\\A" delimiter makes next() return the whole body. An empty body
                        // gives "", and the JSONObject constructor then throws, which lands in the
                        // catch block.
                        String responseText = s.hasNext() ? s.next() : "";
                        s.close();
                        String texto = responseText;

                        JSONObject json = new JSONObject(texto);
                        // A reply without data_expiracao throws JSONException here and also
                        // reaches the catch block.
                        long novaDataExpiracao = json.getLong("data_expiracao");

                        // Salva a nova data de expiração
                        snapshot.prefs.edit()
                                .putLong("data_expiracao", novaDataExpiracao)
                                .apply();
                    } else {
                        // The dialog appears only when the stored expiry lies more than seven days
                        // after the checked time. For example, with checked 0 and expiry
                        // 700,000,000, the expiry exceeds 604,800,000, so the dialog is shown.
                        if (dataExpira > dataLocal + (86400000L * 7L)) {
                            // The dialog is posted to the UI thread because this code runs on a
                            // worker thread.
                            act.runOnUiThread(new UiActionRunnable(snapshot, 1));
                        }
                    }
                } catch (Exception e) {
                    if (dataExpira > dataLocal + (86400000L * 7L)) {
                        act.runOnUiThread(new UiActionRunnable(snapshot, 1));
                    }
                }
                break;

            default:
                // For other kinds, owner must be a UiErrorPoster, which supplies the activity,
                // while key carries the URL and payload carries the OS id.
                UiErrorPoster poster = (UiErrorPoster) owner;
                String osId = (String) payload;
                String url = key;
                Pagina3Activity activity = poster.activity;

                activity.setStatusText(activity.textSpeed, R.drawable.icon_caut, "Iniciando download, aguarde... ⏳");
                activity.cancelButton.setVisibility(View.VISIBLE);
                // The file name is the OS id plus ".iso", so "ubuntu" gives ubuntu.iso, the same
                // name that CleanupClickListener cancels.
                activity.startDownloadService(url, osId + ".iso", osId);
                activity.updateCancelButton(true);
                break;
        }
    }
}
