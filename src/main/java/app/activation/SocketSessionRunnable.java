/*
 * Serves one client connection. It wraps the socket's streams in an HttpSession and handles
 * requests until the socket closes.
 */
package app.activation;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.logging.Level;

public final class SocketSessionRunnable implements Runnable {
    public final InputStream inputStream;
    public final Socket socket;
    public final HttpServer server;

    public SocketSessionRunnable(HttpServer server, InputStream inputStream, Socket socket) {
        this.server = server;
        this.inputStream = inputStream;
        this.socket = socket;
    }

    @Override
    public final void run() {
        OutputStream outputStream = null;
        try {
            outputStream = socket.getOutputStream();
            TempFileCleaner tempFileCleaner = new TempFileCleaner();
            HttpSession session = new HttpSession(server, tempFileCleaner, this.inputStream, outputStream, socket.getInetAddress());
            // Each execute call handles one request. The loop ends only when the socket is closed
            // or execute throws.
            while (!socket.isClosed()) {
                session.execute();
            }
        } catch (Exception e) {
            // A "NanoHttpd Shutdown" SocketException or a read timeout ends the session quietly.
            // Other exceptions are logged as severe.
            boolean isShutdown = e instanceof SocketException && "NanoHttpd Shutdown".equals(e.getMessage());
            boolean isTimeout = e instanceof SocketTimeoutException;
            if (isShutdown || isTimeout) {
                return;
            }
            HttpServer.logger.log(Level.SEVERE, "Communication with the client broken, or an bug in the handler code", e);
        } finally {
            HttpServer.safeClose(outputStream);
            HttpServer.safeClose(inputStream);
            HttpServer.safeClose(socket);
            server.requestRunner.activeSessions.remove(this);
        }
    }
}
