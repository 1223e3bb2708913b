/*
 * Builds an HTTP/1.1 response around a status, a header map and a body stream, then writes the
 * status line, headers and body to an output stream. The constructor sets Content-Type and
 * Content-Length from the given length, so the body must hold exactly that many bytes; text() gets
 * the length by encoding to UTF-8 first.
 */
package app.activation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * One response: its status, its headers and a body of known length, streamed when sent.
 */
public final class HttpResponse {
    public final HashMap<String, String> lowerCaseValues = new HashMap<>();
    public final CaseInsensitiveMap headers = new CaseInsensitiveMap(this);
    public final ResponseStatus status;
    public final InputStream data;

    public HttpResponse(ResponseStatus status, String mimeType, InputStream data, long length) {
        this.status = status;
        this.data = data;
        headers.put("Content-Type", mimeType);
        headers.put("Content-Length", String.valueOf(length));
    }

    public static HttpResponse text(ResponseStatus status, String mimeType, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // This is the byte count, not the char count: "não" is 3 chars but 4 UTF-8 bytes.
        return new HttpResponse(status, mimeType, new ByteArrayInputStream(bytes), bytes.length);
    }

    public final void send(OutputStream out, boolean keepAlive) throws IOException {
        // This header is set on every send, so the last call decides it; the body stream is closed
        // after one send, so a response can be sent only once.
        headers.put("Connection", keepAlive ? "keep-alive" : "close");
        StringBuilder head = new StringBuilder("HTTP/1.1 " + status.code + " " + status.reason + "\r\n");
        for (Map.Entry<String, String> header : headers.entrySet()) {
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
        try (InputStream in = data) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        out.flush();
    }
}
