/*
 * Sends the activation request and stores the license it gets back. run() posts a JSON body with
 * hwid, email and key. On HTTP 200 it reads the expiry, certificate and signature from the reply
 * and saves them, with the key, in the same preferences ActivationClickListener reads; it then
 * posts ActivationSuccessRunnable with the five labels. Any other status posts
 * ActivationErrorRunnable with the server's "codigo" and the status, and any exception posts
 * UiActionRunnable with action 2. It runs on a worker thread, so every result reaches the screen
 * through runOnUiThread.
 */
package app.activation;

import android.content.Context;
import android.content.SharedPreferences;

import com.cylavex.tifmt.Pagina2Activity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

public final class CertificateRequestTask implements Runnable {
    public final String firstLabel;

    public final String secondLabel;
    public final String fifthLabel;

    public final String fourthLabel;
    /**
     * The device id from ActivationKeyListener, sent as the "hwid" field.
     */
    public final String hwid;
    public final String thirdLabel;


    public final Pagina2Activity activity;
    public final String email;
    public final String key;
    public CertificateRequestTask(
            Pagina2Activity activity,
            String hwid,
            String email,
            String key,
            String firstLabel,
            String secondLabel,
            String thirdLabel,
            String fourthLabel,
            String fifthLabel) {
        this.activity = activity;
        this.hwid = hwid;
        this.email = email;
        this.key = key;
        this.firstLabel = firstLabel;
        this.secondLabel = secondLabel;
        this.thirdLabel = thirdLabel;
        this.fourthLabel = fourthLabel;
        this.fifthLabel = fifthLabel;
    }

    @Override
    public final void run() {
        Pagina2Activity activity = this.activity;

        String hwid = this.hwid;
        String email = this.email;

        String key = this.key;
        String firstLabel = this.firstLabel;
        String secondLabel = this.secondLabel;
        String thirdLabel = this.thirdLabel;
        String fourthLabel = this.fourthLabel;

        String fifthLabel = this.fifthLabel;

        int zero = Pagina2Activity.ZERO_VALUE;

        try {

            URL url =
                    new URL(
                            "https://licensing.example/api/emitir_certificado");

            HttpURLConnection conn =
                    (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("POST");

            conn.setRequestProperty(
                    "Content-Type",
                    "application/json; utf-8");

            conn.setRequestProperty(
                    "Accept",
                    "application/json");

            // Required before getOutputStream(); without it HttpURLConnection refuses to let the
            // body be written.
            conn.setDoOutput(true);

            // Connecting may take up to 7 s and each read up to 15 s; a timeout throws and lands
            // in the outer catch.
            conn.setConnectTimeout(7000);

            conn.setReadTimeout(15000);

            JSONObject jsonInputString =
                    new JSONObject();

            jsonInputString.put("hwid", hwid);
            jsonInputString.put("email", email);
            jsonInputString.put("key", key);

            // try-with-resources closes the stream once the body is written, before the response
            // is requested.
            try (OutputStream os = conn.getOutputStream()) {

                byte[] input =
                        jsonInputString.toString()
                                .getBytes("utf-8");

                os.write(input, 0, input.length);
            }

            // Blocks until the server's status line arrives.
            int responseCode =
                    conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {

                // The \A delimiter matches only at the start of input, so next() returns the whole
                // body as one token. An empty body gives "", and new JSONObject("") then throws
                // into the outer catch.
                Scanner s =
                        new Scanner(
                                conn.getInputStream(),
                                "UTF-8").useDelimiter("\\A");

                String responseText =
                        s.hasNext()
                                ? s.next()
                                : "";

                s.close();

                JSONObject jsonResponse =
                        new JSONObject(responseText);

                // getLong and getString throw if a field is missing or has the wrong type. All
                // three fields are read before the edit, so a partial reply stores nothing and
                // ends in the outer catch.
                long dataExpiracao =
                        jsonResponse.getLong("data_expiracao");

                String certificado =
                        jsonResponse.getString("certificado");

                String assinaturaMestra =
                        jsonResponse.getString("assinatura_mestra");

                SharedPreferences prefs =
                        activity.getSharedPreferences(
                                "LicencaCylavex",
                                Context.MODE_PRIVATE);

                // apply() writes to disk asynchronously, but the new values are visible at once to
                // later reads of these preferences in the same process.
                prefs.edit()
                        .putString("chave_ativacao", key)
                        .putLong("data_expiracao", dataExpiracao)
                        .putString("certificado", certificado)
                        .putString("assinatura_mestra", assinaturaMestra)
                        .apply();

                activity.runOnUiThread(
                        new ActivationSuccessRunnable(
                                activity,
                                firstLabel,
                                secondLabel,
                                thirdLabel,
                                fourthLabel,
                                fifthLabel));

            } else {

                // getErrorStream() can return null when the server sent no error body; codigoErro
                // then stays 0.
                InputStream errorStream =
                        conn.getErrorStream();

                String errorText = "";

                if (errorStream != null) {

                    Scanner s =
                            new Scanner(
                                    errorStream,
                                    "UTF-8").useDelimiter("\\A");

                    errorText =
                            s.hasNext()
                                    ? s.next()
                                    : "";

                    s.close();
                }

                // Falls back to 0 when the body is absent, is not JSON, or lacks an integer
                // "codigo". For example, a 403 reply with {"codigo":3} gives codigoErro 3 and
                // responseCode 403.
                int codigoErro = 0;

                if (!errorText.isEmpty()) {

                    try {

                        JSONObject jsonError =
                                new JSONObject(errorText);

                        codigoErro =
                                jsonError.optInt("codigo", 0);

                    } catch (Exception parseError) {
                        // A bad error body is only logged; the error still reaches the UI with
                        // code 0.
                        parseError.printStackTrace();
                    }
                }

                activity.runOnUiThread(
                        new ActivationErrorRunnable(
                                activity,
                                codigoErro,
                                responseCode));
            }

        } catch (Exception e) {
            // Malformed URLs, network failures, timeouts and bad success replies all end here, and
            // the user sees the same action-2 response for each.
            e.printStackTrace();
            activity.runOnUiThread(new UiActionRunnable(activity, 2));
        }
    }
}
