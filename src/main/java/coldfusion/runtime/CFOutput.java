package coldfusion.runtime;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * The buffered writer a page writes its output to: the page writer of the request
 * (NeoJspWriter) and the body buffers of tags (NeoBodyContent). Everything written is kept in a
 * buffer until it is flushed or taken by the tag that owns the body.
 * <p>
 * It also carries the output modes of the page, shared by a writer and the body buffers pushed
 * on top of it: cfoutput regions (cfoutput(true/false) around them) and the cfsetting
 * enableCFOutputOnly mode, in which text written outside every cfoutput region is dropped; and
 * the whitespace a page suppresses is reduced to one line break (whitespaceTerminated).
 */
public abstract class CFOutput extends BodyContent {

    /** Output modes shared along one stack of writers. */
    static final class OutputState {
        int cfoutputDepth;
        int cfoutputOnlyDepth;
    }

    protected StringBuilder buffer;
    protected OutputState state;
    private boolean isTopBuffer;

    protected CFOutput(JspWriter enclosing, int bufferSize, boolean autoFlush) {
        super(enclosing);
        this.bufferSize = bufferSize;
        this.autoFlush = autoFlush;
        this.buffer = new StringBuilder(bufferSize > 0 && bufferSize != UNBOUNDED_BUFFER ? bufferSize : 512);
        shareStateWith(enclosing);
    }

    /** Takes the output modes of the writer below, or starts its own. */
    protected void shareStateWith(JspWriter enclosing) {
        if (enclosing instanceof CFOutput) {
            state = ((CFOutput) enclosing).state;
        } else if (state == null) {
            state = new OutputState();
        }
    }

    /** The JspWriter to hand to tags and to the response wrappers: this writer itself. */
    public JspWriter getWriter() {
        return this;
    }

    public StringBuilder getBuffer() {
        return buffer;
    }

    // ------------------------------------------------------------------ modes

    /** Entering (true) or leaving (false) a cfoutput region. */
    public void cfoutput(boolean entering) {
        if (entering) {
            state.cfoutputDepth++;
        } else if (state.cfoutputDepth > 0) {
            state.cfoutputDepth--;
        }
    }

    public boolean isInCFOutput() {
        return state.cfoutputDepth > 0;
    }

    /** cfsetting enableCFOutputOnly="yes" (true) or "no" (false); settings nest. */
    public void enableCFOutputOnly(boolean enable) {
        if (enable) {
            state.cfoutputOnlyDepth++;
        } else if (state.cfoutputOnlyDepth > 0) {
            state.cfoutputOnlyDepth--;
        }
    }

    public boolean isCFOutputOnly() {
        return state.cfoutputOnlyDepth > 0;
    }

    /** Whether text written now is dropped: in cfoutput-only mode, outside any cfoutput. */
    protected boolean isSuppressed() {
        return state.cfoutputOnlyDepth > 0 && state.cfoutputDepth == 0;
    }

    /**
     * Suppressed whitespace ends here: a run of it becomes one line break, and none is written
     * at the start of the buffer or after whitespace already written.
     */
    public void whitespaceTerminated() throws IOException {
        if (isSuppressed()) {
            return;
        }
        int len = buffer.length();
        if (len > 0 && !Character.isWhitespace(buffer.charAt(len - 1))) {
            bufferText("\n", 0, 1);
        }
    }

    public void setIsTopBuffer(boolean isTop) {
        this.isTopBuffer = isTop;
    }

    public boolean isTopBuffer() {
        return isTopBuffer;
    }

    /** Drops all buffered output, from this writer and those it writes into. */
    public abstract void clearAll();

    // ------------------------------------------------------------------ writing

    /** Adds text to the buffer; subclasses flush from here when they must. */
    protected void bufferText(CharSequence s, int start, int end) throws IOException {
        buffer.append(s, start, end);
        afterWrite();
    }

    protected void afterWrite() throws IOException {
    }

    public void write(char[] cbuf, int off, int len) throws IOException {
        if (len <= 0 || isSuppressed()) {
            return;
        }
        buffer.append(cbuf, off, len);
        afterWrite();
    }

    public void write(String s) throws IOException {
        if (s == null || s.length() == 0 || isSuppressed()) {
            return;
        }
        bufferText(s, 0, s.length());
    }

    public void write(String s, int off, int len) throws IOException {
        if (s == null || len <= 0 || isSuppressed()) {
            return;
        }
        bufferText(s, off, off + len);
    }

    public void write(int c) throws IOException {
        if (isSuppressed()) {
            return;
        }
        buffer.append((char) c);
        afterWrite();
    }

    public void newLine() throws IOException {
        write(System.getProperty("line.separator", "\n"));
    }

    public void print(boolean b) throws IOException {
        write(String.valueOf(b));
    }

    public void print(char c) throws IOException {
        write(c);
    }

    public void print(int i) throws IOException {
        write(String.valueOf(i));
    }

    public void print(long l) throws IOException {
        write(String.valueOf(l));
    }

    public void print(float f) throws IOException {
        write(String.valueOf(f));
    }

    public void print(double d) throws IOException {
        write(String.valueOf(d));
    }

    public void print(char[] s) throws IOException {
        write(s, 0, s.length);
    }

    public void print(String s) throws IOException {
        write(s == null ? "null" : s);
    }

    public void print(Object o) throws IOException {
        write(String.valueOf(o));
    }

    public void println() throws IOException {
        newLine();
    }

    public void println(boolean b) throws IOException {
        print(b);
        newLine();
    }

    public void println(char c) throws IOException {
        print(c);
        newLine();
    }

    public void println(int i) throws IOException {
        print(i);
        newLine();
    }

    public void println(long l) throws IOException {
        print(l);
        newLine();
    }

    public void println(float f) throws IOException {
        print(f);
        newLine();
    }

    public void println(double d) throws IOException {
        print(d);
        newLine();
    }

    public void println(char[] s) throws IOException {
        print(s);
        newLine();
    }

    public void println(String s) throws IOException {
        print(s);
        newLine();
    }

    public void println(Object o) throws IOException {
        print(o);
        newLine();
    }

    public void clear() throws IOException {
        buffer.setLength(0);
    }

    public void clearBuffer() throws IOException {
        buffer.setLength(0);
    }

    public int getRemaining() {
        if (bufferSize <= 0 || bufferSize == UNBOUNDED_BUFFER) {
            return Integer.MAX_VALUE;
        }
        int left = bufferSize - buffer.length();
        return left < 0 ? 0 : left;
    }

    // ------------------------------------------------------------------ BodyContent

    public Reader getReader() {
        char[] chars = new char[buffer.length()];
        buffer.getChars(0, chars.length, chars, 0);
        return new CharArrayReader(chars);
    }

    public String getString() {
        return buffer.toString();
    }

    public void writeOut(Writer out) throws IOException {
        out.write(buffer.toString());
    }

    public String toString() {
        return buffer.toString();
    }
}
