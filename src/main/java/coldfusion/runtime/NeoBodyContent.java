package coldfusion.runtime;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;

/**
 * The body buffer of a body tag: the output of the tag's body goes here, and the tag reads it
 * (getString) and writes what it wants to the enclosing writer. Buffers are reused: a page
 * context keeps the one on top, and each buffer keeps the one pushed above it.
 */
public class NeoBodyContent extends CFOutput {

    private JspWriter enclosing;
    private NeoBodyContent child;

    public NeoBodyContent(JspWriter enclosing) {
        super(enclosing, UNBOUNDED_BUFFER, true);
        this.enclosing = enclosing;
    }

    public JspWriter getEnclosingWriter() {
        return enclosing;
    }

    /** Empties the buffer and puts it on top of another writer. */
    public void reset(JspWriter enclosing) {
        this.enclosing = enclosing;
        buffer.setLength(0);
        state = null;
        shareStateWith(enclosing);
        setIsTopBuffer(false);
    }

    /** The buffer above this one, emptied. */
    public NeoBodyContent pushBody() {
        setIsTopBuffer(false);
        if (child == null) {
            child = new NeoBodyContent(this);
        } else {
            child.reset(this);
        }
        return child;
    }

    /** A body cannot be flushed; its tag decides what reaches the enclosing writer. */
    public void flush() throws IOException {
        throw new IOException("Illegal to flush within a custom tag");
    }

    public void close() throws IOException {
        throw new IOException("Illegal to close within a custom tag");
    }

    public void clearAll() {
        buffer.setLength(0);
        if (enclosing instanceof CFOutput) {
            ((CFOutput) enclosing).clearAll();
        }
    }
}
