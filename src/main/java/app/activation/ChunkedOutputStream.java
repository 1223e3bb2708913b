/*
 * Writes HTTP/1.1 chunked transfer encoding over the wrapped stream. Each non-empty write becomes
 * one chunk: the length in hex, CRLF, the data, CRLF. For example, 255 bytes start with "ff\r\n".
 * finish() writes the terminating zero-size chunk.
 */
package app.activation;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class ChunkedOutputStream extends FilterOutputStream {
    @Override
    public void write(int b) throws IOException {
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // A zero-length chunk marks the end of the body, so empty writes must emit nothing.
        if (len == 0) {
            return;
        }
        out.write(String.format("%x\r\n", len).getBytes());
        out.write(b, off, len);
        out.write("\r\n".getBytes());
    }

    public void finish() throws IOException {
        out.write("0\r\n\r\n".getBytes());
    }

    public ChunkedOutputStream(OutputStream out) {
        super(out);
    }
}
