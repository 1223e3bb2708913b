/*
 * Drives the real server on port 17123 through AppHost and talks to it over loopback with
 * HttpURLConnection or a raw socket. The tests cover serving and listing complete files, stopping
 * from the notification and restarting from the screen, refusing unknown or malformed requests, a
 * port already bound elsewhere, and deleting a session's temp files. Each test ends with
 * host.close(), which cancels downloads and destroys the service so the port is free for the next
 * test.
 */
package com.cylavex.tifmt;

import static com.cylavex.tifmt.AppHost.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Intent;

import app.activation.TempFileCleaner;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HttpServerTest {
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * This opens no connection yet; the request goes out on the first call that reads the
     * response.
     */
    private static HttpURLConnection get(String path) throws Exception {
        return (HttpURLConnection) new URL("http://127.0.0.1:17123" + path).openConnection();
    }

    private static String body(HttpURLConnection connection) throws Exception {
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }


    @Test
    public void bothFilesCompleteAreServedToThePcAndTheServerStopsAndRestarts() throws Exception {
        // Seeded random bytes larger than the 64 KiB send buffer make the body cross several
        // chunks: 200,000 bytes is three full buffers plus 3,392 bytes.
        byte[] iso = new byte[200_000];
        new java.util.Random(7).nextBytes(iso);
        java.nio.file.Files.write(host.file("windows10.iso").toPath(), iso);
        host.write("TI-Cylavex-Agente.exe", "agente");
        host.write("windows10_intents.txt", "UserName=ana\n");
        Pagina3Activity activity = Pagina3ActivityTest.open("windows10", "Windows 10");
        host.until("server", host::serving);
        Notification notification = shadowOf(host.service.get()).getLastForegroundNotification();
        assertEquals("🦉 Servidor TI-Cylavex Ativo", notification.extras.getString(Notification.EXTRA_TITLE));

        String page = body(get("/"));
        assertTrue(page, page.contains("href=\"/TI-Cylavex-Agente.exe\"") && page.contains("href=\"/windows10.iso\""));
        try (InputStream in = get("/windows10.iso").getInputStream()) {
            assertArrayEquals(iso, in.readAllBytes());
        }
        assertEquals("UserName=ana\n", body(get("/windows10_intents.txt")));
        // Every request sends the connected broadcast, so the activity's agent status must have
        // changed after the fetches above.
        host.until("PC connected", () -> "PC conectado! 🤖".equals(text(activity.textAgentStatus)));

        assertEquals("Finalizar Servidor", notification.actions[0].title.toString());
        // The notification's first action stops the server, and the screen then offers the restart
        // button.
        notification.actions[0].actionIntent.send();
        host.until("stopped", () -> "Servidor finalizado pelo usuário. 📶".equals(text(activity.textAgentFile)));
        assertEquals("🖧 Reiniciar Servidor", text(activity.cancelButton));
        // Binding the port again shows that stop() released it.
        new ServerSocket(17123).close();

        activity.cancelButton.performClick();
        host.until("restarted", host::serving);
        assertEquals(200, get("/").getResponseCode());
    }

    @Test
    public void unknownPathsAndMalformedRequestsAreRefused() throws Exception {
        host.write("windows7.iso", "iso");
        host.write("windows7.iso.part", "part");
        host.write("TI-Cylavex-Agente.exe", "agente");
        host.write("segredo.txt", "x");
        host.app.startService(new Intent(host.app, MiniServidorService.class).setAction("ACTION_START_SERVER").putExtra("OS_ID", "windows7"));
        host.runServices();
        // With a .part beside the ISO, the service stops itself, so runServices destroys it and
        // leaves none.
        assertEquals("an ISO with its .part beside is not complete", null, host.service);

        host.file("windows7.iso.part").delete();
        host.app.startService(new Intent(host.app, MiniServidorService.class).setAction("ACTION_START_SERVER").putExtra("OS_ID", "windows7"));
        host.until("server", host::serving);
        assertEquals(404, get("/segredo.txt").getResponseCode());
        // A parent path and an unlisted file both get 404.
        assertEquals(404, get("/../shared_prefs").getResponseCode());
        // A raw socket sends a request line with two parts; the server answers 400 and closes, so
        // readAllBytes returns.
        try (Socket socket = new Socket("127.0.0.1", 17123)) {
            OutputStream out = socket.getOutputStream();
            out.write("OLA MUNDO\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            String answer = new String(socket.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
            assertTrue(answer, answer.startsWith("HTTP/1.1 400 Bad Request\r\n"));
        }
    }

    @Test
    public void aPortAlreadyTakenShowsNoActiveServer() throws Exception {
        host.write("windows10.iso", "iso");
        host.write("TI-Cylavex-Agente.exe", "agente");
        // Holding the port makes the server's bind fail, and the service then shows no foreground
        // notification.
        try (ServerSocket taken = new ServerSocket(17123)) {
            host.app.startService(new Intent(host.app, MiniServidorService.class).setAction("ACTION_START_SERVER").putExtra("OS_ID", "windows10"));
            host.runServices();
            assertNull(shadowOf(host.service.get()).getLastForegroundNotification());
        }
    }

    @Test
    public void theSessionsTempFilesAreDeleted() throws Exception {
        // Runs the cleaner on its own: clearing deletes each listed file and empties the list.
        TempFileCleaner cleaner = new TempFileCleaner();
        File temp = File.createTempFile("upload", ".tmp");
        cleaner.tempFiles.add(temp);
        cleaner.clearTempFiles();
        assertFalse(temp.exists());
        assertTrue(cleaner.tempFiles.isEmpty());
    }
}
