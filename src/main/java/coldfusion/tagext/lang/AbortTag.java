/*
 * Ends processing of the current request by throwing an exception as soon as the tag starts.
 * Unless it runs inside a named user thread, it first pushes every nested BodyContent buffer out
 * to its enclosing writer, so buffered output reaches the outermost writer. It then throws
 * AbortMessageException carrying the showerror text, or a plain AbortException when no text was
 * set.
 */
package coldfusion.tagext.lang;

import coldfusion.runtime.AbortException;
import coldfusion.runtime.AbortMessageException;
import coldfusion.tagext.GenericTag;
import coldfusion.util.RuntimeWrapper;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * CFML to Java Compiler: CFML Abort Tag Class Implementation
 *
 */
public final class AbortTag extends GenericTag {
    private String showerror = null;
    public void setShowerror(String s) {
        showerror = s;
    }

    public int doStartTag() throws JspException {
        if (!isUnderCFThread()) {
            try {
                JspWriter tempOut = out;
                // Each pass writes one buffer into its parent and then moves outward, so content
                // from deeply nested buffers ends up in the outermost writer.
                while (tempOut instanceof BodyContent) {
                    BodyContent bc = (BodyContent)tempOut;
                    tempOut = bc.getEnclosingWriter();
                    bc.writeOut(tempOut);
                }
            } catch (IOException ex) {
                throw new RuntimeWrapper(ex);
            }
        }
        if (showerror == null) {
            throw new AbortException(); 
        }
        throw new AbortMessageException(showerror);
    }

    // a named current user thread means we are running inside a cfthread
    private boolean isUnderCFThread() {
        return fContext != null && fContext.getCurrentUserThreadName() != null;
    }
}
