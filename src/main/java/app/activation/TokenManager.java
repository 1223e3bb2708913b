/*
 * Caches two access tokens in static fields: one for Windows 7 and one default. A new token is
 * fetched by POSTing the OS id to a remote endpoint when the cached one is missing or near expiry.
 * getToken routes an OS id to the right cache and is synchronized, so refreshes made through it
 * never overlap. The two getters themselves are not synchronized. A failed refresh is logged and
 * returns the previous token, which may be expired or null.
 */
package app.activation;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public abstract class TokenManager {
    /**
     * Expiry times use the local clock in milliseconds and are set to fetch time plus one hour.
     * Only access_token is read from the reply.
     */
    public static String defaultToken = null;
    public static long defaultTokenExpiry = 0;
    public static String win7Token = null;
    public static long win7TokenExpiry = 0;

    public static String getDefaultToken() {
        // A cached token is reused until five minutes before its expiry. If fetched at T, its
        // expiry is T+3,600,000, and it is reused while now < T+3,300,000, that is, for 55
        // minutes.
        if (defaultToken != null && System.currentTimeMillis() < (defaultTokenExpiry - 300000)) {
            return defaultToken;
        }
        try {
            defaultToken = requestToken("default");
            defaultTokenExpiry = System.currentTimeMillis() + 3600000;
            Log.d("TokenManager", "Token default renovado via Worker");
            return defaultToken;
        } catch (Exception e) {
            Log.e("TokenManager", "Erro ao renovar token default via Worker", e);
        }
        return defaultToken;
    }

    public static String getWin7Token() {
        // Same five-minute margin as the default token, applied to the Win7 cache.
        if (win7Token != null && System.currentTimeMillis() < (win7TokenExpiry - 300000)) {
            return win7Token;
        }
        try {
            win7Token = requestToken("windows7");
            win7TokenExpiry = System.currentTimeMillis() + 3600000;
            Log.d("TokenManager", "Token Win7 renovado via Worker");
            return win7Token;
        } catch (Exception e) {
            Log.e("TokenManager", "Erro ao renovar token Win7 via Worker", e);
        }
        return win7Token;
    }

    public static synchronized String getToken(String osId) {
        if (osId == null) return null;
        // Matching ignores case, so "Windows7" also matches. "AGENT" is caught by this first test,
        // so only "default" reaches getDefaultToken. Any other id, such as "ubuntu", returns null.
        if ("windows7".equalsIgnoreCase(osId) || "AGENT".equalsIgnoreCase(osId)) {
            return getWin7Token();
        } else if ("AGENT".equalsIgnoreCase(osId) || "default".equalsIgnoreCase(osId)) {
            return getDefaultToken();
        }
        return null;
    }

    public static String requestToken(String requestedOsId) throws Exception {
        URL url = new URL("https://token-auth.example/");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setDoOutput(true);
        // Both timeouts are 10 seconds, and a timeout exception propagates to the getter, which
        // logs it.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);

        JSONObject payload = new JSONObject();
        payload.put("osId", requestedOsId);
        Log.d("TokenManager", ">>> [DEBUG]");
        Log.d("TokenManager", ">>> [ENVIANDO PARA WORKER] URL: https://token-auth.example/ | Payload: " + payload.toString());

        try (OutputStream os = conn.getOutputStream()) {
            os.write(payload.toString().getBytes(StandardCharsets.UTF_8));
            os.flush();
        }

        int responseCode = conn.getResponseCode();
        Log.d("TokenManager", "<<< [RESPOSTA WORKER] Código HTTP: " + responseCode);

        // On a non-200 status, the error stream is read if one exists, then logged. The connection
        // is closed and an exception carrying the code and body is thrown.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            StringBuilder errorBuilder = new StringBuilder();
            if (conn.getErrorStream() != null) {
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(conn.getErrorStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        errorBuilder.append(line);
                    }
                }
            }
            String errorResponse = errorBuilder.toString();
            Log.e("TokenManager", "❌ [CORPO DO ERRO WORKER]: " + (errorResponse.isEmpty() ? "Sem corpo de erro retornado" : errorResponse));
            conn.disconnect();
            throw new Exception("HTTP Error: " + responseCode + " - Detalhes: " + errorResponse);
        }

        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } finally {
            // The connection is closed in finally, so it is released even when reading fails.
            conn.disconnect();
        }

        String responseString = sb.toString();
        Log.d("TokenManager", "✅ [RESPOSTA SUCESSO WORKER]");

        JSONObject response = new JSONObject(responseString);
        // getString throws JSONException if access_token is missing, and the calling getter
        // catches it.
        return response.getString("access_token");
    }
}
