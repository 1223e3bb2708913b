/*
 * Serves a fixed set of files from the app's files dir over HTTP. start() opens a reusable server
 * socket, hands it to an accept thread and blocks until that thread reports it is bound or has an
 * error. Connections run as sessions tracked by requestRunner, and each parsed request ends in
 * serve(). stop() closes the listening socket and every open session, then waits for the accept
 * thread. osId is volatile, so a change made through setOsId is seen on the next serve().
 */
package app.activation;

import android.content.Context;
import android.content.Intent;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The phone's server on port 17123: it hands the PC being formatted the files of the app's files
 * dir, the PC agent, the system's ISO and its setup file.
 */
public class HttpServer {
    public static final Logger logger = Logger.getLogger(HttpServer.class.getName());
    public static final String AGENT_FILE = "TI-Cylavex-Agente.exe";

    public final Context context;
    public final RequestRunner requestRunner = new RequestRunner();
    public volatile String osId;
    public ServerSocket serverSocket;
    public Thread acceptThread;

    public HttpServer(Context context, String osId) {
        this.context = context;
        this.osId = osId;
    }

    /**
     * Close errors are logged, not thrown, so stop() still closes every session when one close
     * fails.
     */
    public static void safeClose(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not close", e);
        }
    }

    public void setOsId(String osId) {
        this.osId = osId;
    }

    public boolean isRunning() {
        // Each check is needed: a closed socket and a dead accept thread both mean no request will
        // be served.
        return serverSocket != null && !serverSocket.isClosed() && acceptThread != null && acceptThread.isAlive();
    }

    /**
     * Returns once the accept thread is bound, or throws the error that kept it from binding.
     */
    public void start() throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        ServerAcceptRunnable acceptor = new ServerAcceptRunnable(this);
        acceptThread = new Thread(acceptor, "NanoHttpd Main Listener");
        acceptThread.setDaemon(true);
        acceptThread.start();
        // This polls every 10 ms; if the thread dies without reporting either, or this thread is
        // interrupted, start returns without an exception.
        while (!acceptor.bound && acceptor.bindError == null && acceptThread.isAlive()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        // Rethrowing here lets the caller see a bind failure, such as a port already in use.
        if (acceptor.bindError != null) throw acceptor.bindError;
    }

    public void stop() {
        // Closing the listening socket first stops new connections; closing each session's input
        // then wakes a thread blocked reading the next request.
        safeClose(serverSocket);
        for (SocketSessionRunnable session : new ArrayList<>(requestRunner.activeSessions)) {
            safeClose(session.inputStream);
            safeClose(session.socket);
        }
        if (acceptThread != null) {
            try {
                acceptThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Answers one request of the PC: the page at "/", the agent, the ISO and the setup file by
     * name, and 404 for anything else. Every request tells the screen that the PC is there.
     */
    public HttpResponse serve(String path) throws IOException {
        context.sendBroadcast(new Intent("com.cylavex.tifmt.AGENT_CONNECTED"));
        File dir = context.getFilesDir();
        // This is recomputed from osId on each request, so "windows10" serves "windows10.iso".
        String iso = osId + ".iso";
        if ("/".equals(path)) {
            StringBuilder page = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>TI-Cylavex</title></head><body><h1>TI-Cylavex</h1><ul>");
            for (String name : new String[]{AGENT_FILE, iso}) {
                // Only files that exist are listed; the intents file is served but never linked.
                if (new File(dir, name).isFile()) {
                    page.append("<li><a href=\"/").append(name).append("\">").append(name).append("</a></li>");
                }
            }
            return HttpResponse.text(ResponseStatus.OK, "text/html; charset=utf-8", page.append("</ul></body></html>").toString());
        }
        String name = path.substring(1);
        File file = new File(dir, name);
        // Only these three exact names reach the disk, so "/../shared_prefs" gives the name
        // "../shared_prefs", matches none and gets a 404, as does a file not yet present.
        if ((name.equals(AGENT_FILE) || name.equals(iso) || name.equals(osId + "_intents.txt")) && file.isFile()) {
            String mimeType = name.endsWith(".txt") ? "text/plain; charset=utf-8" : "application/octet-stream";
            return new HttpResponse(ResponseStatus.OK, mimeType, new FileInputStream(file), file.length());
        }
        return HttpResponse.text(ResponseStatus.NOT_FOUND, "text/plain; charset=utf-8", "Arquivo não encontrado: " + path);
    }
}
