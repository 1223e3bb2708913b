/*
 * Resolves a download URL for one OS ID by fetching a JSON index over HTTP and reading
 * systems[id]. The URL is posted to the UI thread of callback's activity as a TaskRunnable in mode
 * 1. Every failure ends in callback.postError with a readable message: a blank ID, a non-200
 * status, a missing key or any exception. The network calls block, so run must not be called on
 * the main thread.
 */
package app.activation;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public final class IsoUrlResolver implements Runnable {
    public final String osId;
    public final UiErrorPoster callback;

    public IsoUrlResolver(UiErrorPoster callback, String osId) {
        this.osId = osId;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            String TAG = "IsoResolver";
            android.util.Log.d(TAG, "================================================================================");
            android.util.Log.d(TAG, "🔍 [INÍCIO] Lendo link oficial do índice na VPS para SO: " + osId);
            android.util.Log.d(TAG, "================================================================================");

            // A null or blank ID stops here, before any connection is opened.
            if (osId == null || osId.trim().isEmpty()) {
                android.util.Log.e(TAG, "❌ ID do sistema operacional inválido.");
                callback.postError("ID do SO não informado.");
                return;
            }

            // Keys are matched after trimming and lower-casing, so " Win11 " looks up "win11".
            String cleanOs = osId.trim().toLowerCase();
            java.net.URL url = new java.net.URL("https://win-isos.example");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "IsoClient-AndroidApp");
            // Connecting and reading each time out after 8000 ms. A timeout throws and lands in
            // the catch at the end.
            conn.setConnectTimeout(8000); // 8 segundos de timeout
            conn.setReadTimeout(8000);

            int responseCode = conn.getResponseCode();
            android.util.Log.d(TAG, "📡 [RESPOSTA VPS] Status HTTP: " + responseCode);

            // Any status other than 200, including other 2xx codes, is reported with its number,
            // and no body is read.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                android.util.Log.e(TAG, "❌ Erro ao acessar a VPS. HTTP: " + responseCode);
                callback.postError("Servidor de índices indisponível (HTTP " + responseCode + ").");
                return;
            }

            StringBuilder response = new StringBuilder();
            // The reader and the connection are released even when reading fails.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                String inputLine;
                // readLine strips line breaks, so a multi-line document is joined into one line,
                // which JSON parsing does not need.
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
            } finally {
                conn.disconnect();
            }

            String jsonStr = response.toString().trim();
            android.util.Log.d(TAG, "📄 [JSON RECEBIDO] " + jsonStr);

            // The expected shape is an object whose "systems" object maps lowercase IDs to URL
            // strings. A body that is not JSON throws JSONException, which the catch at the end
            // handles.
            JSONObject json = new JSONObject(jsonStr);
            if (json.has("systems")) {
                JSONObject systems = json.getJSONObject("systems");
                if (systems.has(cleanOs)) {
                    String resolvedUrl = systems.getString(cleanOs).trim();
                    android.util.Log.d(TAG, "================================================================================");
                    android.util.Log.d(TAG, "🚀 [SUCESSO] URL obtida da CDN oficial da Microsoft:\n" + resolvedUrl);
                    android.util.Log.d(TAG, "================================================================================");
                    // The trimmed URL is passed on together with callback.osId, not the lowercased
                    // lookup key.
                    callback.activity.runOnUiThread(new TaskRunnable(callback, resolvedUrl, callback.osId, 1));
                } else {
                    android.util.Log.e(TAG, "❌ Chave '" + cleanOs + "' não encontrada no links.json.");
                    callback.postError("Chave '" + cleanOs + "' não cadastrada no índice da VPS.");
                }
            } else {
                android.util.Log.e(TAG, "❌ Estrutura do JSON inválida (chave 'systems' ausente).");
                callback.postError("Arquivo de índices corrompido no servidor.");
            }

        } catch (Exception e) {
            // The stack trace goes only to the log, and the UI gets just the message. A null
            // message yields text ending in "null".
            android.util.Log.e("IsoResolver", "💥 [EXCEÇÃO] " + e.getClass().getSimpleName() + ": " + e.getMessage(), e);
            callback.postError("Falha na resolução da ISO: " + e.getMessage());
        }
    }
}
