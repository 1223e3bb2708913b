/*
 * Reads one HTTP request from a buffered socket stream and answers it through HttpServer.serve().
 * execute() parses the request line and headers, decodes the path without its query, decides
 * keep-alive, then sends the response. An HttpException becomes an error response, after which the
 * connection is closed. Temp files are cleared after every request, whatever its outcome.
 */
package app.activation;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * One connection of the PC: each execute() reads one request, answers it and writes the response.
 */
public final class HttpSession {
    public final HttpServer server;
    public final TempFileCleaner tempFileCleaner;
    public final InputStream inputStream;
    public final OutputStream outputStream;
    public final InetAddress remoteAddress;

    public HttpSession(HttpServer server, TempFileCleaner tempFileCleaner, InputStream inputStream, OutputStream outputStream, InetAddress remoteAddress) {
        this.server = server;
        this.tempFileCleaner = tempFileCleaner;
        // The stream is buffered because readLine() pulls one byte at a time.
        this.inputStream = new BufferedInputStream(inputStream);
        this.outputStream = outputStream;
        this.remoteAddress = remoteAddress;
    }

    /**
     * The client closing the connection ends the session with the shutdown SocketException. A
     * malformed request is answered with its status and the connection is closed.
     */
    public void execute() throws IOException {
        try {
            String requestLine;
            try {
                requestLine = readLine();
            } catch (SocketException e) {
                // The server closed this waiting connection on stop.
                requestLine = null;
            }
            if (requestLine == null) {
                throw new SocketException("NanoHttpd Shutdown");
            }
            // "GET /windows10.iso HTTP/1.1" splits into three parts; "OLA MUNDO" gives two and is
            // refused.
            String[] parts = requestLine.split(" ");
            if (parts.length != 3 || !parts[1].startsWith("/") || !parts[2].startsWith("HTTP/")) {
                throw new HttpException("BAD REQUEST: Syntax error. Usage: GET /example/file.html");
            }
            HashMap<String, String> headers = new HashMap<>();
            String line;
            // Header names are lowercased for lookup. A line without a colon, or one that starts
            // with a colon, is skipped. The head ends at the first empty line or at the end of the
            // stream.
            while ((line = readLine()) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                }
            }
            new CookieJar(headers).assertEmpty();
            int query = parts[1].indexOf('?');
            // The query is cut before decoding, so "/a%3Fb?x=1" yields "/a?b"; URLDecoder also
            // turns "+" into a space.
            String path = URLDecoder.decode(query >= 0 ? parts[1].substring(0, query) : parts[1], "UTF-8");
            // Any version other than exactly HTTP/1.1 closes the connection; HTTP/1.1 stays open
            // unless the client sent Connection: close.
            boolean keepAlive = "HTTP/1.1".equals(parts[2]) && !"close".equalsIgnoreCase(headers.get("connection"));
            HttpResponse response;
            try {
                response = server.serve(path);
            } catch (IOException e) {
                // Wrapping serve's IOException sends it down the error path below, which answers
                // and then closes the connection.
                throw new HttpException("SERVER INTERNAL ERROR: IOException: " + e.getMessage(), e);
            }
            response.send(outputStream, keepAlive);
            if (!keepAlive) {
                outputStream.close();
            }
        } catch (HttpException e) {
            HttpResponse.text(e.getStatus(), "text/plain; charset=utf-8", e.getMessage()).send(outputStream, false);
            outputStream.close();
        } finally {
            tempFileCleaner.clearTempFiles();
        }
    }

    /** One line of the request head without its line break, or null at the end of the stream. */
    public String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = inputStream.read()) != -1 && b != '\n') {
            if (b != '\r') line.write(b);
        }
        // Returns null only when the stream ends before any byte; a last line without a line break
        // is still returned.
        if (b == -1 && line.size() == 0) return null;
        return line.toString(StandardCharsets.UTF_8.name());
    }
}
