package coldfusion.runtime;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

/**
 * The page writer of a request. All output is buffered, so a page can still clear it (cfcontent
 * reset, cflocation, an error page) until it is flushed: by cfflush, by the flush threshold
 * cfflush interval sets, or at the end of the request. Once something was flushed the response
 * is committed and the flushed part can no longer be taken back.
 */
public class NeoJspWriter extends CFOutput {

    protected HttpServletResponse response;
    private boolean flushed;
    private boolean closed;
    private int flushThreshold;

    public NeoJspWriter(HttpServletResponse response, int bufferSize, boolean autoFlush) {
        super(null, bufferSize, autoFlush);
        this.response = response;
    }

    /** The request writer encloses nothing: its content stays for the response. */
    public void writeOut(java.io.Writer out) throws IOException {
        if (out != null) {
            super.writeOut(out);
        }
    }

    /** Reuses this writer for a new response. */
    public void init(HttpServletResponse response, int bufferSize, boolean autoFlush) {
        this.response = response;
        this.bufferSize = bufferSize;
        this.autoFlush = autoFlush;
        if (buffer == null) {
            buffer = new StringBuilder(bufferSize > 0 ? bufferSize : 512);
        } else {
            buffer.setLength(0);
        }
        state = new OutputState();
        flushed = false;
        closed = false;
        flushThreshold = 0;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    /** After this many characters are buffered the buffer is flushed; 0 turns it off. */
    public void setFlushThreshold(int chars) {
        this.flushThreshold = chars < 0 ? 0 : chars;
    }

    public int getFlushThreshold() {
        return flushThreshold;
    }

    public boolean isFlushed() {
        return flushed;
    }

    protected void afterWrite() throws IOException {
        if (flushThreshold > 0 && buffer.length() >= flushThreshold) {
            flush();
        }
    }

    /** Sends what is buffered to the response and commits it. */
    public void flush() throws IOException {
        if (closed) {
            return;
        }
        if (response == null) {
            buffer.setLength(0);
            return;
        }
        if (buffer.length() > 0) {
            PrintWriter w = response.getWriter();
            w.write(buffer.toString());
            buffer.setLength(0);
            w.flush();
        }
        response.flushBuffer();
        flushed = true;
    }

    public void close() throws IOException {
        if (closed) {
            return;
        }
        flush();
        closed = true;
    }

    /** Clearing output that was already sent is an error, as for any JSP writer. */
    public void clear() throws IOException {
        if (flushed) {
            throw new IOException("The output was already flushed to the client and cannot be cleared.");
        }
        buffer.setLength(0);
    }

    public void clearAll() {
        buffer.setLength(0);
    }

    /** Frees the buffer at the end of the request. */
    public void deleteBuffer() {
        buffer = new StringBuilder(0);
    }

    /**
     * Everything the page wrote, which is the buffer as long as nothing was flushed; after a
     * flush the sent part is gone and this throws IllegalStateException.
     */
    public String getOutput() {
        if (flushed) {
            throw new IllegalStateException("The output was already flushed to the client.");
        }
        return buffer.toString();
    }
}
