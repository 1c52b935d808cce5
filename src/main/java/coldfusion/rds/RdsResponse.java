/*
 * RdsResponse collects either a list of metadata strings or one error, and serializes it in a
 * length-prefixed format. The format is a count followed by each entry as its byte length, a colon
 * and its bytes. Once an error is set, only the error is written and the collected entries are
 * ignored.
 */
package coldfusion.rds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * An RDS response: the entries the handler adds, or an error.
 */
public class RdsResponse implements RdsGlobals
{
    private final List metas = new ArrayList();
    private String error;
    private Throwable cause;

    public void addMetaData(String value)
    {
        // Null is stored as an empty entry so that writeEntry never receives null and the entry
        // keeps its position in the count.
        metas.add(value == null ? "" : value);
    }

    public int getMetaCount()
    {
        return metas.size();
    }

    public String getMetaString(int index)
    {
        // An index outside the list gives null instead of an exception.
        return (index < 0 || index >= metas.size()) ? null : (String) metas.get(index);
    }

    public void setError(String message)
    {
        setError(message, null);
    }

    public void setError(Throwable t)
    {
        // When the throwable has no message, its toString is used instead; a null throwable falls
        // through to the "Unknown error" default.
        setError(t == null ? null : (t.getMessage() != null ? t.getMessage() : t.toString()), t);
    }

    public void setError(String message, Throwable t)
    {
        // The default message keeps isError true after any setError call, even one given null.
        this.error = (message == null) ? "Unknown error" : message;
        this.cause = t;
    }

    public boolean isError()
    {
        return error != null;
    }

    /**
     * The error message, followed by the cause's stack trace when there is one.
     */
    public String getErrorMessage()
    {
        if (error == null) {
            return null;
        }
        if (cause == null) {
            return error;
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.println(error);
        cause.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    /**
     * The response in the RDS format (see RdsGlobals).
     */
    public byte[] getBytes()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            write(out);
        } catch (IOException e) {
            // a byte array does not fail
        }
        return out.toByteArray();
    }

    public void write(OutputStream out) throws IOException
    {
        if (isError()) {
            out.write((RDS_ERROR_COUNT + ":").getBytes(RDS_CHARSET));
            writeEntry(out, getErrorMessage());
        } else {
            // For example, the entries "a" and "bc" produce 2: then 1:a2:bc when each character
            // encodes to one byte.
            out.write((metas.size() + ":").getBytes(RDS_CHARSET));
            for (int i = 0; i < metas.size(); i++) {
                writeEntry(out, (String) metas.get(i));
            }
        }
        out.flush();
    }

    private static void writeEntry(OutputStream out, String s) throws IOException
    {
        byte[] b = bytes(s);
        // The prefix is the encoded byte length, not the character count, so the reader can split
        // entries even when characters take several bytes.
        out.write((b.length + ":").getBytes(RDS_CHARSET));
        out.write(b);
    }

    private static byte[] bytes(String s) throws UnsupportedEncodingException
    {
        return s.getBytes(RDS_CHARSET);
    }
}
