/*
 * Captures the body of one cfmailpart and hands it to the enclosing cfmail as one part of a
 * multipart mail. doStartTag checks the type and the charset, resets the text and asks for a
 * buffered body. doAfterBody copies the buffered text, and doEndTag passes it to the ancestor's
 * addPart together with the trimmed type, the charset and wraptext.
 */
package coldfusion.tagext.net;

import coldfusion.tagext.ChildTag;
import coldfusion.tagext.InvalidTagAttributeException;
import coldfusion.tagext.io.InvalidCharsetException;
import coldfusion.tagext.validation.RequiredAttributesException;

import java.nio.charset.Charset;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

/**
 * cfmailpart, inside cfmail: its body is one part of a multipart mail (for example the text and
 * the HTML form of the same message), with its own type, charset and line wrapping.
 */
public class MailPartTag extends ChildTag implements BodyTag
{
    private static final String TAG = "CFMAILPART";

    private String type;
    private String charset;
    /**
     * -1 means unset; the cfmail tag then applies its own wraptext, since it only uses a part's
     * value when it is above zero.
     */
    private int wraptext = -1;
    private String text;
    private MailTag mail;

    public MailPartTag()
    {
        super(MailTag.class);
    }

    protected void setAncestor(Tag ancestor)
    {
        mail = (MailTag) ancestor;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public void setCharset(String charset)
    {
        this.charset = charset;
    }

    public void setWraptext(int wraptext)
    {
        this.wraptext = wraptext;
    }

    public int doStartTag() throws JspException
    {
        if (type == null || type.trim().length() == 0)
            throw new RequiredAttributesException(TAG, "TYPE");
        String t = type.trim().toLowerCase();
        // Accepts text, plain, html, or any value with a slash after its first character, such as
        // "text/calendar"; "/calendar" fails because indexOf returns 0.
        if (!t.equals("text") && !t.equals("plain") && !t.equals("html") && t.indexOf('/') <= 0)
            throw new InvalidTagAttributeException(TAG, "type", type);
        if (charset != null && charset.trim().length() > 0)
        {
            boolean supported;
            try
            {
                // An illegal charset name makes isSupported throw rather than return false, so
                // that case is caught and treated as unsupported too.
                supported = Charset.isSupported(charset.trim());
            }
            catch (IllegalArgumentException e)
            {
                supported = false;
            }
            if (!supported)
                throw new InvalidCharsetException(charset);
        }
        // Resetting here means a part whose body yields no captured text is sent as an empty
        // string rather than the previous use's text.
        text = "";
        return EVAL_BODY_BUFFERED;
    }

    public int doAfterBody() throws JspException
    {
        if (bodyContent != null)
        {
            text = bodyContent.getString();
            // Clearing after copying leaves the buffer empty for any later evaluation.
            bodyContent.clearBody();
        }
        return SKIP_BODY;
    }

    public int doEndTag() throws JspException
    {
        // A blank charset is passed as null rather than as an empty name.
        String cs = charset == null || charset.trim().length() == 0 ? null : charset.trim();
        // The type goes on trimmed but otherwise as written; it is not lower-cased or mapped, so
        // "HTML" reaches the mail as "HTML".
        mail.addPart(text == null ? "" : text, type.trim(), cs, wraptext);
        return EVAL_PAGE;
    }

    public void release()
    {
        type = null;
        charset = null;
        wraptext = -1;
        text = null;
        super.release();
    }
}
