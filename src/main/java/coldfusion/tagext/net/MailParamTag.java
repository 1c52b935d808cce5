/*
 * Adds either one header or one attachment to the enclosing cfmail tag, and which one depends on
 * whether the name or the file attribute is non-blank. The setters only store attribute values.
 * doStartTag checks them and then calls the ancestor's addHeader or addAttachment, so nothing
 * reaches the mail until the start tag runs. With content, writeContent copies the data into a
 * file in a new temporary directory, and that file is always marked for removal. Otherwise a path
 * that is not an http, https or ftp URL is resolved through the ancestor's resolveFile and must
 * name an existing file.
 */
package coldfusion.tagext.net;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Cast;
import coldfusion.tagext.ChildTag;
import coldfusion.tagext.InvalidTagAttributeException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Locale;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

/**
 * cfmailparam, inside cfmail: a header (name and value) or an attachment (file, with its type,
 * disposition and content ID). With content, the file attribute is only the attachment's name
 * and the content is attached under it.
 */
public class MailParamTag extends ChildTag
{
    private static final String TAG = "CFMAILPARAM";

    private String name;
    private String value;
    private String file;
    private String type;
    private String disposition;
    private String contentID;
    private boolean remove = false;
    private Object content;
    /**
     * The enclosing cfmail tag, stored by setAncestor; doStartTag calls into it and so needs it
     * set before it runs.
     */
    private MailTag mail;

    public MailParamTag()
    {
        super(MailTag.class);
    }

    protected void setAncestor(Tag ancestor)
    {
        mail = (MailTag) ancestor;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public void setFile(String file)
    {
        this.file = file;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public void setDisposition(String disposition)
    {
        this.disposition = disposition;
    }

    public void setContentID(String contentID)
    {
        this.contentID = contentID;
    }

    public void setRemove(boolean remove)
    {
        this.remove = remove;
    }

    public void setContent(Object content)
    {
        this.content = content;
    }

    public int doStartTag() throws JspException
    {
        // A blank or all-whitespace value counts as absent. Both given (name="X-Id" and
        // file="a.pdf") and neither given give the same true == true or false == false result, and
        // both throw.
        boolean hasName = name != null && name.trim().length() > 0;
        boolean hasFile = file != null && file.trim().length() > 0;
        if (hasName == hasFile)
            throw new NameOrFileException();

        if (hasName)
        {
            // Only the header name is trimmed; the value is kept exactly as given, and a missing
            // value becomes an empty string.
            mail.addHeader(name.trim(), value == null ? "" : value);
            return SKIP_BODY;
        }

        if (disposition != null)
        {
            // Normalising makes " Inline " match as "inline", and the normalised form is what
            // reaches the mail; a null disposition is passed on as null.
            String d = disposition.trim().toLowerCase(Locale.ENGLISH);
            if (!d.equals("attachment") && !d.equals("inline"))
                throw new InvalidTagAttributeException(TAG, "disposition", disposition);
            disposition = d;
        }

        String path = file.trim();
        // Starts from the tag's own remove attribute; content below forces it to true.
        boolean removeFile = remove;
        if (content != null)
        {
            path = writeContent(path, content).getPath();
            // The written file is a temporary copy, so it is always flagged for deletion once the
            // mail is done with it.
            removeFile = true;
        }
        else
        {
            String lower = path.toLowerCase(Locale.ENGLISH);
            boolean isUrl = lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("ftp://");
            if (!isUrl)
            {
                File f = mail.resolveFile(path);
                if (!f.isFile())
                    throw new MailTag.AttachmentNotFoundException(path);
                // Keeps the resolved path so the mail is given the same file whose existence was
                // just checked.
                path = f.getPath();
            }
        }
        mail.addAttachment(path, type, disposition, contentID, removeFile);
        return SKIP_BODY;
    }

    /** Writes the content to a file of the given name in a new temporary directory. */
    private static File writeContent(String name, Object content)
    {
        // Only the last name element is kept, so file="docs/report.txt" is written as report.txt
        // inside the new directory.
        String simple = new File(name).getName();
        try
        {
            // A fresh directory per call lets two attachments with the same name coexist without
            // overwriting each other.
            File dir = Files.createTempDirectory("cfmail").toFile();
            dir.deleteOnExit();
            File f = new File(dir, simple);
            // A byte array is written unchanged; any other value is cast to a string and encoded
            // as UTF-8.
            byte[] bytes = content instanceof byte[] ? (byte[]) content : Cast._String(content).getBytes("UTF-8");
            OutputStream out = new FileOutputStream(f);
            try
            {
                out.write(bytes);
            }
            finally
            {
                // Closing in finally releases the file handle even when the write fails.
                out.close();
            }
            return f;
        }
        catch (IOException e)
        {
            // Any I/O failure, including failing to create the directory, is reported with the
            // simple file name and the original exception as cause.
            throw new ContentWriteException(simple, e);
        }
    }

    public int doEndTag() throws JspException
    {
        return EVAL_PAGE;
    }

    /**
     * Clears every attribute so a reused tag instance does not carry a previous call's header,
     * file or content.
     */
    public void release()
    {
        name = null;
        value = null;
        file = null;
        type = null;
        disposition = null;
        contentID = null;
        remove = false;
        content = null;
        super.release();
    }

    /** Exactly one of NAME and FILE must be given. */
    public static class NameOrFileException extends ApplicationException
    {
        public String getMessage()
        {
            return "CFMAILPARAM requires either the NAME attribute (a header) or the FILE attribute (an attachment), but not both.";
        }
    }

    public static class ContentWriteException extends ApplicationException
    {
        public String file;

        public ContentWriteException(String file, Throwable cause)
        {
            super(cause);
            this.file = file;
        }

        public String getMessage()
        {
            // The cause's message is appended only when there is a root cause that has a message;
            // otherwise the text just ends with a period.
            Throwable c = getRootCause();
            return "The content of the attachment " + file + " could not be written"
                    + (c == null || c.getMessage() == null ? "." : ": " + c.getMessage());
        }
    }
}
