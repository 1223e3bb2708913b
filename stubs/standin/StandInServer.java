package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stand-in for the outside servers the app names, which can't be had here: one HTTPS server on
 * 127.0.0.1:443 and :17118 that answers by Host. The app reaches it unchanged through the hosts
 * file stubs/hosts and trusts its self-signed certificate through stubs/stand-in.p12.
 * - token-auth.example: POST {"osId": …} gives {"access_token": …}, a new token it remembers;
 * - www.googleapis.com: /drive/v3/files/ID?alt=media gives the file ID of the folder, only with
 *   a token it issued (401 otherwise);
 * - win-isos.example: / gives {"systems": {…}}, a link for each OS.iso of the folder, served by
 *   the same host without a token;
 * - licensing.example and licencas.example:17118: always refuse, 403 with {"codigo": 117}.
 * Files honour Range with 206. bytesPerSecond above 0 slows the files down, so that a download
 * can be cancelled while it runs; offline drops each connection unanswered, as a lost network does.
 */
public final class StandInServer {
    public static final File FOLDER = new File("target/stand-in");
    private static StandInServer running;

    public final File folder;
    public volatile int bytesPerSecond;
    public volatile boolean offline;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    private StandInServer(File folder) {
        this.folder = folder;
    }

    /** Starts the stand-in once for this process, serving FOLDER. */
    public static synchronized StandInServer start() throws Exception {
        if (running != null) return running;
        FOLDER.mkdirs();
        StandInServer server = new StandInServer(FOLDER);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        for (int port : new int[]{443, 17118}) {
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            https.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "stand-in");
                thread.setDaemon(true);
                return thread;
            }));
            https.createContext("/", server::handle);
            https.start();
        }
        running = server;
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (offline) return;
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            switch (host) {
                case "token-auth.example": {
                    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    if (!"POST".equals(exchange.getRequestMethod()) || !new JSONObject(body).has("osId")) {
                        send(exchange, 400, "{\"error\": \"osId\"}");
                        return;
                    }
                    String token = UUID.randomUUID().toString();
                    tokens.add(token);
                    send(exchange, 200, new JSONObject().put("access_token", token).toString());
                    return;
                }
                case "www.googleapis.com": {
                    String auth = exchange.getRequestHeaders().getFirst("Authorization");
                    if (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", ""))) {
                        send(exchange, 401, "{\"error\": \"unauthorized\"}");
                    } else if (path.startsWith("/drive/v3/files/") && "media".equals(exchange.getRequestURI().getQuery().replaceFirst("^alt=", ""))) {
                        sendFile(exchange, new File(folder, path.substring("/drive/v3/files/".length())));
                    } else {
                        send(exchange, 404, "{}");
                    }
                    return;
                }
                case "win-isos.example": {
                    if ("/".equals(path)) {
                        JSONObject systems = new JSONObject();
                        File[] files = folder.listFiles((dir, name) -> name.endsWith(".iso"));
                        for (File file : files == null ? new File[0] : files) {
                            systems.put(file.getName().replaceFirst("\\.iso$", ""), "https://win-isos.example/" + file.getName());
                        }
                        send(exchange, 200, new JSONObject().put("systems", systems).toString());
                    } else {
                        sendFile(exchange, new File(folder, path.substring(1)));
                    }
                    return;
                }
                case "licensing.example":
                case "licencas.example":
                    send(exchange, 403, "{\"codigo\": 117}");
                    return;
                default:
                    send(exchange, 404, "{}");
            }
        } catch (Exception e) {
            if (!(e instanceof IOException)) send(exchange, 500, "{}");
        }
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private void sendFile(HttpExchange exchange, File file) throws IOException, InterruptedException {
        if (!file.isFile()) {
            send(exchange, 404, "{}");
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Only the first number of a Range header is read, and the reply always runs to the end of
        // the file, so bytes=0-99 gets every remaining byte, whereas HTTP servers send just the
        // range asked for; a suffix range such as bytes=-500 does not parse here at all.
        long start = range == null ? 0L : Long.parseLong(range.replaceFirst("^bytes=(\\d+)-.*$", "$1"));
        if (range != null) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (file.length() - 1) + "/" + file.length());
        }
        exchange.sendResponseHeaders(range == null ? 200 : 206, file.length() - start);
        try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
            in.skipNBytes(start);
            byte[] buffer = new byte[16 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                if (bytesPerSecond > 0) Thread.sleep(n * 1000L / bytesPerSecond);
            }
        }
    }
}
