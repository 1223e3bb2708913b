/*
 * Accept loop for HttpServer. It binds the server socket to port 17123; on failure it stores the
 * exception in bindError and exits with bound still false. Otherwise it accepts each connection,
 * sets a 5-second read timeout, and hands it to the server's requestRunner as a
 * SocketSessionRunnable.
 */
package app.activation;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.logging.Level;

public final class ServerAcceptRunnable implements Runnable {
    public IOException bindError;
    public final HttpServer server;
    public boolean bound;

    public ServerAcceptRunnable(HttpServer httpServer) {
        this.server = httpServer;
        this.bound = false;
    }

    @Override
    public void run() {
        try {
            server.serverSocket.bind(new InetSocketAddress(17123));
            bound = true;
        } catch (IOException e) {
            bindError = e;
            return;
        }

        // An accept error is only logged at FINE. The loop ends only after the server socket is
        // closed, so closing it from another thread stops the accepting.
        do {
            try {
                Socket socket = server.serverSocket.accept();
                socket.setSoTimeout(5000);

                InputStream inputStream = socket.getInputStream();
                SocketSessionRunnable clientConnection = new SocketSessionRunnable(server, inputStream, socket);
                server.requestRunner.execute(clientConnection);
            } catch (IOException e) {
                HttpServer.logger.log(Level.FINE, "Communication with the client broken", e);
            }
        } while (!server.serverSocket.isClosed());
    }
}
