package coldfusion.jsp;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

/**
 * The response a page hands to the resources it includes: what they write, through the writer
 * or the output stream, goes into the page's JspWriter, so it lands in the page output at the
 * point of the include. Headers and status still go to the wrapped response.
 */
public class JspWriterIncludeResponse extends HttpServletResponseWrapper {

    private final JspWriter out;
    private PrintWriter writer;
    private ByteStream stream;

    public JspWriterIncludeResponse(HttpServletResponse response, JspWriter out) {
        super(response);
        this.out = out;
    }

    public JspWriter getJspWriter() {
        return out;
    }

    public PrintWriter getWriter() throws IOException {
        if (writer == null) {
            writer = new PrintWriter(new Writer() {
                public void write(char[] cbuf, int off, int len) throws IOException {
                    out.write(cbuf, off, len);
                }

                public void write(String s, int off, int len) throws IOException {
                    out.write(s, off, len);
                }

                public void flush() {
                    // the page decides when its output is flushed
                }

                public void close() {
                    // the page's writer stays open
                }
            });
        }
        return writer;
    }

    public ServletOutputStream getOutputStream() throws IOException {
        if (stream == null) {
            stream = new ByteStream();
        }
        return stream;
    }

    /**
     * Passes on what the writer and the stream hold, into the page output; the response itself is
     * not committed here.
     */
    public void flushBuffer() throws IOException {
        if (writer != null) {
            writer.flush();
        }
        if (stream != null) {
            stream.drain(false);
        }
    }

    public void resetBuffer() {
        if (stream != null) {
            stream.discard();
        }
        try {
            out.clearBuffer();
        } catch (IOException e) {
            // nothing buffered to drop
        }
    }

    public void reset() {
        resetBuffer();
        super.reset();
    }

    public int getBufferSize() {
        return out.getBufferSize();
    }

    /**
     * Bytes written to the stream become characters in the page output as they are written,
     * decoded with the response's character encoding; only the bytes of an unfinished character
     * wait for the next write.
     */
    private final class ByteStream extends ServletOutputStream {
        private CharsetDecoder decoder;
        private final ByteBuffer bytes = ByteBuffer.allocate(4096);
        private final CharBuffer chars = CharBuffer.allocate(4096);

        private CharsetDecoder decoder() throws UnsupportedEncodingException {
            if (decoder == null) {
                String enc = getCharacterEncoding();
                Charset cs;
                try {
                    cs = Charset.forName(enc == null ? "ISO-8859-1" : enc);
                } catch (RuntimeException e) {
                    throw new UnsupportedEncodingException(enc);
                }
                decoder = cs.newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
                        .onUnmappableCharacter(CodingErrorAction.REPLACE);
            }
            return decoder;
        }

        public void write(int b) throws IOException {
            if (!bytes.hasRemaining()) {
                drain(false);
            }
            bytes.put((byte) b);
            drain(false);
        }

        public void write(byte[] b, int off, int len) throws IOException {
            while (len > 0) {
                if (!bytes.hasRemaining()) {
                    drain(false);
                }
                int n = Math.min(len, bytes.remaining());
                bytes.put(b, off, n);
                off += n;
                len -= n;
            }
            drain(false);
        }

        /**
         * Decodes what is buffered into the page output. Without endOfInput, an incomplete
         * multi-byte character is kept for the next write.
         */
        void drain(boolean endOfInput) throws IOException {
            CharsetDecoder d = decoder();
            bytes.flip();
            while (true) {
                java.nio.charset.CoderResult r = d.decode(bytes, chars, endOfInput);
                chars.flip();
                if (chars.hasRemaining()) {
                    out.write(chars.array(), chars.position(), chars.remaining());
                }
                chars.clear();
                if (!r.isOverflow()) {
                    break;
                }
            }
            bytes.compact();
        }

        void discard() {
            bytes.clear();
            chars.clear();
            if (decoder != null) {
                decoder.reset();
            }
        }

        public void flush() throws IOException {
            drain(false);
        }

        public void close() throws IOException {
            drain(true);
            decoder().reset();
        }

        public boolean isReady() {
            return true;
        }

        public void setWriteListener(WriteListener listener) {
            try {
                listener.onWritePossible();
            } catch (IOException e) {
                listener.onError(e);
            }
        }
    }
}
