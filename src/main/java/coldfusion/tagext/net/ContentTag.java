/*
 * Serves cfcontent. With FILE or VARIABLE, doStartTag streams those bytes straight to the servlet
 * response and then ends the page by throwing AbortException. With neither, it only discards
 * buffered output (when reset) and sets the content type. prepare is shared by both streaming
 * paths: it refuses a committed response, unwraps include wrappers, drops buffered page output and
 * turns off flushing in the page context. A committed response ends each path in
 * ContentAfterFlushException.
 */
package coldfusion.tagext.net;

import coldfusion.jsp.JspWriterIncludeResponse;
import coldfusion.runtime.AbortException;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.CFOutput;
import coldfusion.runtime.Cast;
import coldfusion.runtime.NeoPageContext;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.tagext.OutputException;
import coldfusion.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Permission;

import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspException;

/**
 * cfcontent: sets the content type of the response and, with FILE or VARIABLE, sends that content
 * instead of the page. RESET (the default) discards the page output written so far.
 */
public class ContentTag extends GenericTag {

    private static final GenericTagPermission tp = new GenericTagPermission("cfcontent");

    private String type;
    private String file;
    private boolean deleteFile;
    private boolean reset = true;
    private Object variable;

    protected Permission getPermission() {
        return tp;
    }

    public void setType(String type) {
        this.type = type == null ? null : type.trim();
    }

    public void setFile(String file) {
        // The path is made full with the page context, so pageContext must already be set when
        // this setter runs.
        this.file = Utils.getFileFullPath(file, pageContext);
    }

    public void setDeletefile(boolean deleteFile) {
        this.deleteFile = deleteFile;
    }

    public void setReset(boolean reset) {
        this.reset = reset;
    }

    public void setVariable(Object variable) {
        this.variable = variable;
    }

    public int doStartTag() throws JspException {
        // onTagStart is paired with onTagEnd in the finally block, so the end hook still runs when
        // a send ends the page by throwing AbortException.
        onTagStart();
        try {
            if (file != null) {
                sendFile();
            } else if (variable != null) {
                byte[] bytes;
                try {
                    // Any runtime failure of the cast is reported as
                    // InvalidContentVariableException instead of the cast's own error.
                    bytes = Cast._Binary(variable);
                } catch (RuntimeException e) {
                    throw new InvalidContentVariableException();
                }
                send(bytes);
            }
            // Reached only without FILE and VARIABLE, because both sends end in AbortException;
            // clearing or retyping an already committed response is refused.
            if ((reset || type != null) && response.isCommitted()) {
                throw new ContentAfterFlushException();
            }
            if (reset) {
                clearOutput();
            }
            if (type != null && type.length() > 0) {
                response.setContentType(type);
            }
        } finally {
            onTagEnd();
        }
        return EVAL_BODY_INCLUDE;
    }

    private void clearOutput() {
        if (out instanceof CFOutput) {
            ((CFOutput) out).clearAll();
        } else {
            try {
                out.clearBuffer();
            } catch (IOException e) {
                throw new ContentAfterFlushException();
            }
        }
    }

    private void sendFile() {
        checkFilePermission("read", file);
        File f = new File(file);
        if (!f.isFile()) {
            throw new ContentFileNotFoundException(file);
        }
        ServletResponse resp = prepare();
        InputStream in = null;
        try {
            in = new FileInputStream(f);
            long len = f.length();
            // Content-Length takes an int here, so a file longer than Integer.MAX_VALUE bytes is
            // sent without that header.
            if (len <= Integer.MAX_VALUE) {
                resp.setContentLength((int) len);
            }
            OutputStream os = resp.getOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                os.write(buf, 0, n);
            }
            os.flush();
        } catch (IllegalStateException e) {
            throw new ContentAfterFlushException();
        } catch (IOException e) {
            throw new OutputException(e);
        } finally {
            if (in != null) {
                // A failed close is ignored, so it cannot replace the outcome of the copy.
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        // The delete needs its own permission check and runs only after a full send; a false
        // result from f.delete is not reported.
        if (deleteFile) {
            checkFilePermission("delete", file);
            f.delete();
        }
        // AbortException stops the rest of the page, so nothing more is written after the raw
        // bytes.
        throw new AbortException();
    }

    private void send(byte[] bytes) {
        ServletResponse resp = prepare();
        try {
            resp.setContentLength(bytes.length);
            OutputStream os = resp.getOutputStream();
            os.write(bytes);
            os.flush();
        } catch (IllegalStateException e) {
            throw new ContentAfterFlushException();
        } catch (IOException e) {
            throw new OutputException(e);
        }
        throw new AbortException();
    }

    /**
     * Drops the page output and hands back the underlying response, with the content type set.
     */
    private ServletResponse prepare() {
        if (response.isCommitted()) {
            throw new ContentAfterFlushException();
        }
        ServletResponse resp = response;
        // Include wrappers are peeled off so the bytes go to the innermost response rather than
        // through an include's writer.
        while (resp instanceof JspWriterIncludeResponse) {
            resp = ((JspWriterIncludeResponse) resp).getResponse();
        }
        if (out instanceof CFOutput) {
            ((CFOutput) out).clearAll();
        }
        // With flushing off, the page context does not flush page output after the tag has written
        // the raw content.
        if (pageContext instanceof NeoPageContext) {
            ((NeoPageContext) pageContext).setFlushOutput(false);
        }
        // Without a type, the content is labelled application/octet-stream.
        resp.setContentType(type != null && type.length() > 0 ? type : "application/octet-stream");
        return resp;
    }

    public void release() {
        type = null;
        file = null;
        deleteFile = false;
        // reset returns to true, its default, rather than to false.
        reset = true;
        variable = null;
        super.release();
    }

    /** The response was already sent (by cfflush, for instance), so its content cannot change. */
    public static class ContentAfterFlushException extends ApplicationException {
        public String getMessage() {
            return "Unable to change the content of the response after it has been flushed.";
        }
    }

    public static class ContentFileNotFoundException extends ApplicationException {
        public String file;

        public ContentFileNotFoundException(String file) {
            this.file = file;
        }

        public String getMessage() {
            return "The file " + file + " given to CFCONTENT does not exist.";
        }
    }

    public static class InvalidContentVariableException extends ApplicationException {
        public String getMessage() {
            return "The VARIABLE attribute of CFCONTENT must hold a binary value.";
        }
    }
}
