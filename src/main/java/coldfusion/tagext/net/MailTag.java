/*
 * Turns each evaluation of its body into one mail and hands that mail to the mail spool service.
 * Setters store raw attributes, and processAttributes checks them and caches the parsed addresses,
 * content type, priority header and server list. Nested cfmailparam and cfmailpart tags call
 * addHeader, addAttachment and addPart, which collect into lists kept for the mail in progress.
 * doAfterBody reads the buffered body and sendMail builds a MailImpl from the cached values and
 * the lists, clears the lists, and validates and stores the mail. With a query, OutputTag's
 * doAfterBody decides whether the body runs again, and when attribute processing is deferred each
 * mail re-runs processAttributes with that row's attributes.
 */
package coldfusion.tagext.net;

import coldfusion.mail.HostImpl;
import coldfusion.mail.MailImpl;
import coldfusion.mail.MailSessionException;
import coldfusion.runtime.ApplicationException;
import coldfusion.server.MailSpoolService;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.tagext.InvalidTagAttributeException;
import coldfusion.tagext.io.InvalidCharsetException;
import coldfusion.tagext.io.OutputTag;
import coldfusion.tagext.validation.RequiredAttributesException;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTag;

/**
 * cfmail: the body (evaluated as in cfoutput) becomes a mail that is handed to the mail spool.
 * With a query, one mail goes out per row, or per group with the group attribute; the other
 * attributes are then set again on each row and processAttributes runs before each body. Nested
 * cfmailparam tags add headers and attachments, cfmailpart tags add body parts.
 */
public class MailTag extends OutputTag implements BodyTag
{
    /** The X-Mailer header of mails that name no mailer. */
    public static final String DEFAULT_MAILER_ID = "CFML Mailer";

    /**
     * One shared permission object, returned by getPermission for every instance.
     */
    private static final GenericTagPermission tp = new GenericTagPermission("cfmail");
    private static final String TAG = "CFMAIL";

    // attributes
    private String to;
    private String from;
    private String cc;
    private String bcc;
    private String replyto;
    private String failto;
    private String subject;
    private String type;
    private String charset;
    private String server;
    /**
     * -1 means no port was given; it is range-checked only when set, and is passed to the mail
     * either way.
     */
    private int port = -1;
    private String username;
    private String password;
    /**
     * Boolean rather than boolean so that null (not given) can be told apart from false; sendMail
     * only calls setUseSSL or setUseTLS when a value was given.
     */
    private Boolean usessl;
    private Boolean usetls;
    /**
     * -1 means no timeout was given; smaller values are rejected by processAttributes, and 0 is
     * accepted.
     */
    private int timeout = -1;
    /**
     * Left null when not given, and passed to the mail as is, null included.
     */
    private Boolean spoolenable;
    private String mailerid;
    private String priority;
    private boolean remove = false;
    private int wraptext = -1;
    private boolean debug = false;
    private String mimeattach;

    // processed attributes
    private boolean attributesProcessed = false;
    private InternetAddress[] toAddresses;
    private InternetAddress fromAddress;
    private InternetAddress[] ccAddresses;
    private InternetAddress[] bccAddresses;
    private InternetAddress[] replytoAddresses;
    private String contentType;
    private String priorityHeader;
    private HostImpl[] servers;

    // gathered from the body, for the mail in progress
    private final List headers = new ArrayList();      // String[2]: name, value
    private final List attachments = new ArrayList();  // Attachment
    private final List parts = new ArrayList();        // Part
    /**
     * Set by a directly nested cfoutput; when true and no group is set, doAfterBody sends one mail
     * and stops looping over rows.
     */
    private boolean containsOutputTag = false;
    /**
     * True only between onTagStart and the matching onTagEnd, so doFinally ends monitoring at most
     * once per start.
     */
    private boolean monitored = false;

    /**
     * One attachment as gathered from cfmailparam; remove is OR-ed with the tag's own remove when
     * a file is attached.
     */
    private static class Attachment
    {
        String file;
        String type;
        String disposition;
        String contentId;
        boolean remove;
    }

    /**
     * One body part from cfmailpart; a wraptext of zero or less falls back to the tag's own
     * wraptext.
     */
    private static class Part
    {
        String text;
        String type;
        String charset;
        int wraptext;
    }

    protected java.security.Permission getPermission()
    {
        return tp;
    }

    // ---- attribute setters

    public void setTo(String to)
    {
        this.to = to;
    }

    public void setFrom(String from)
    {
        this.from = from;
    }

    public void setCc(String cc)
    {
        this.cc = cc;
    }

    public void setBcc(String bcc)
    {
        this.bcc = bcc;
    }

    public void setReplyto(String replyto)
    {
        this.replyto = replyto;
    }

    public void setFailto(String failto)
    {
        this.failto = failto;
    }

    public void setSubject(String subject)
    {
        this.subject = subject;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public void setCharset(String charset)
    {
        this.charset = charset;
    }

    public void setServer(String server)
    {
        this.server = server;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public void setUsessl(boolean usessl)
    {
        this.usessl = Boolean.valueOf(usessl);
    }

    public void setUsetls(boolean usetls)
    {
        this.usetls = Boolean.valueOf(usetls);
    }

    /** Seconds to wait for the SMTP server. */
    public void setTimeout(int timeout)
    {
        this.timeout = timeout;
    }

    public void setSpoolenable(boolean spoolenable)
    {
        this.spoolenable = Boolean.valueOf(spoolenable);
    }

    public void setMailerid(String mailerid)
    {
        this.mailerid = mailerid;
    }

    public void setPriority(String priority)
    {
        this.priority = priority;
    }

    /** Deletes the attached files once the mail has been sent. */
    public void setRemove(boolean remove)
    {
        this.remove = remove;
    }

    public void setWraptext(int wraptext)
    {
        this.wraptext = wraptext;
    }

    public void setDebug(boolean debug)
    {
        this.debug = debug;
    }

    public void setMimeattach(String mimeattach)
    {
        this.mimeattach = mimeattach;
    }

    public String getSubject()
    {
        return subject;
    }

    /**
     * After processAttributes this is the resolved content type ("html" gives "text/html"); before
     * it, the raw attribute.
     */
    public String getType()
    {
        return contentType != null ? contentType : type;
    }

    public String getCharset()
    {
        return charset;
    }

    public boolean isRemove()
    {
        return remove;
    }

    /** Told by a cfoutput right inside this tag that it walks the query rows itself. */
    public void ContainsOutputTag(boolean contains)
    {
        containsOutputTag = contains;
    }

    // ---- nested tags

    /** A header from cfmailparam name/value. */
    public void addHeader(String name, String value)
    {
        // Headers are applied in the order added, after X-Mailer and X-Priority have been set.
        headers.add(new String[] { name, value });
    }

    /** A file (or URL) from cfmailparam file. */
    public void addAttachment(String file, String type, String disposition, String contentId, boolean remove)
    {
        Attachment a = new Attachment();
        a.file = file;
        a.type = type;
        a.disposition = disposition;
        a.contentId = contentId;
        a.remove = remove;
        // Only the values are stored here; URL detection and the file check happen again in
        // sendMail.
        attachments.add(a);
    }

    /** A body part from cfmailpart. */
    public void addPart(String text, String type, String charset, int wraptext)
    {
        Part p = new Part();
        p.text = text;
        p.type = type;
        p.charset = charset;
        p.wraptext = wraptext;
        parts.add(p);
    }

    // ---- attribute processing

    /**
     * Checks the attributes and turns them into what the mail needs: parsed addresses, the
     * content type, the priority header and the server list. Pages call it on each query row
     * when the attributes are set per row; otherwise doStartTag does.
     */
    public void processAttributes()
    {
        // Names of missing attributes are joined with commas, so missing TO and SUBJECT gives "TO,
        // SUBJECT". An empty subject counts as given; only null is missing.
        StringBuffer missing = new StringBuffer();
        if (isBlank(to))
            missing.append("TO");
        if (isBlank(from))
            missing.append(missing.length() > 0 ? ", " : "").append("FROM");
        if (subject == null)
            missing.append(missing.length() > 0 ? ", " : "").append("SUBJECT");
        if (missing.length() > 0)
            throw new RequiredAttributesException(TAG, missing.toString());

        toAddresses = addresses("to", to);
        fromAddress = addresses("from", from)[0];
        ccAddresses = isBlank(cc) ? null : addresses("cc", cc);
        bccAddresses = isBlank(bcc) ? null : addresses("bcc", bcc);
        replytoAddresses = isBlank(replyto) ? null : addresses("replyto", replyto);
        if (!isBlank(failto))
            addresses("failto", failto);

        contentType = contentType(type);

        if (!isBlank(charset))
        {
            boolean supported;
            try
            {
                supported = Charset.isSupported(charset.trim());
            }
            catch (IllegalArgumentException e)
            {
                supported = false;
            }
            if (!supported)
                throw new InvalidCharsetException(charset);
        }

        // Port 0, negative values other than -1, and anything above 65535 are rejected.
        if (port != -1 && (port < 1 || port > 65535))
            throw new InvalidTagAttributeException(TAG, "port", String.valueOf(port));
        if (timeout < -1)
            throw new InvalidTagAttributeException(TAG, "timeout", String.valueOf(timeout));

        priorityHeader = priorityHeader(priority);

        // Reset first so that, when processed per row, a row without a server does not keep the
        // previous row's list.
        servers = null;
        if (!isBlank(server))
        {
            try
            {
                servers = HostImpl.parseServer(server, port, username, password, timeout,
                        usetls != null && usetls.booleanValue(), usessl != null && usessl.booleanValue());
            }
            catch (MailSessionException e)
            {
                // Any parse failure of the server string is reported as a bad SERVER attribute,
                // without the underlying message.
                throw new InvalidTagAttributeException(TAG, "server", server);
            }
        }

        // The MIMEATTACH file is checked here, at processing time, and resolved again when the
        // mail is built.
        if (!isBlank(mimeattach) && !resolveFile(mimeattach).isFile())
            throw new AttachmentNotFoundException(mimeattach);

        attributesProcessed = true;
    }

    private static InternetAddress[] addresses(String attr, String value)
    {
        try
        {
            InternetAddress[] a = MailImpl.setInternetAddress(value);
            // A null or empty result is reported like a parse error, with "no address given" as
            // the reason.
            if (a == null || a.length == 0)
                throw new InvalidMailAddressException(attr, value, "no address given");
            return a;
        }
        catch (AddressException e)
        {
            throw new InvalidMailAddressException(attr, value, e.getMessage());
        }
    }

    private static String contentType(String type)
    {
        // Blank gives "text/plain"; "text" and "plain" give "text/plain" and "html" gives
        // "text/html". Anything else needs a slash that is neither first nor last, so "multipart/"
        // and "/html" are rejected. A valid value is returned trimmed but in its original case.
        if (isBlank(type))
            return "text/plain";
        String t = type.trim().toLowerCase(Locale.ENGLISH);
        if (t.equals("text") || t.equals("plain"))
            return "text/plain";
        if (t.equals("html"))
            return "text/html";
        int slash = t.indexOf('/');
        if (slash <= 0 || slash == t.length() - 1)
            throw new InvalidTagAttributeException(TAG, "type", type);
        return type.trim();
    }

    /** The X-Priority header for a priority name or number (1 highest to 5 lowest). */
    private static String priorityHeader(String priority)
    {
        // Blank gives null, and sendMail then adds no X-Priority header. Names and digits map to
        // one header text each, such as "urgent" to "1 (Highest)", and any other value is
        // rejected.
        if (isBlank(priority))
            return null;
        String p = priority.trim().toLowerCase(Locale.ENGLISH);
        if (p.equals("highest") || p.equals("urgent") || p.equals("1"))
            return "1 (Highest)";
        if (p.equals("high") || p.equals("2"))
            return "2 (High)";
        if (p.equals("normal") || p.equals("3"))
            return "3 (Normal)";
        if (p.equals("low") || p.equals("4"))
            return "4 (Low)";
        if (p.equals("lowest") || p.equals("non-urgent") || p.equals("5"))
            return "5 (Lowest)";
        throw new InvalidTagAttributeException(TAG, "priority", priority);
    }

    private static boolean isBlank(String s)
    {
        return s == null || s.trim().length() == 0;
    }

    /** A relative path is taken from the directory of the page that runs the tag. */
    File resolveFile(String path)
    {
        // A relative path is joined to the parent directory of the page path, so "a.pdf" from
        // /site/mail/send.cfm becomes /site/mail/a.pdf. With no context, no page path or no
        // parent, the relative File is returned unchanged.
        File f = new File(path.trim());
        if (!f.isAbsolute() && fContext != null)
        {
            String page = fContext.getPagePath();
            if (page != null)
            {
                File dir = new File(page).getParentFile();
                if (dir != null)
                    f = new File(dir, path.trim());
            }
        }
        return f;
    }

    // ---- tag lifecycle

    public int doStartTag() throws JspException
    {
        // Monitoring starts before anything can throw, and monitored is set so doFinally ends it
        // even on failure.
        onTagStart();
        monitored = true;
        containsOutputTag = false;
        attributesProcessed = false;
        // Drops anything a previous use of this instance left behind, so nested tags only add to
        // this mail.
        clearGathered();
        // When deferred, sendMail processes the attributes per mail instead.
        if (!deferAttributeProcessing)
            processAttributes();
        int mode = super.doStartTag();
        // A SKIP_BODY from OutputTag is kept; any other mode becomes buffered so doAfterBody can
        // read the body text.
        return mode == SKIP_BODY ? SKIP_BODY : EVAL_BODY_BUFFERED;
    }

    /**
     * Sends the mail of the body just run, then goes on to the next row (or group) of the query,
     * if there is one.
     */
    public int doAfterBody() throws JspException
    {
        String body = "";
        if (bodyContent != null)
        {
            body = bodyContent.getString();
            // The buffer is cleared so the next row's evaluation does not append to this mail's
            // text.
            bodyContent.clearBody();
        }
        sendMail(body);

        if (query == null)
            return SKIP_BODY;
        // A nested cfoutput has already listed the rows in this mail.
        if (containsOutputTag && getGroupName() == null)
            return SKIP_BODY;
        // Reset before looping so a nested cfoutput must report itself again on the next
        // evaluation.
        containsOutputTag = false;
        return super.doAfterBody();
    }

    public int doEndTag() throws JspException
    {
        return EVAL_PAGE;
    }

    public void doFinally()
    {
        try
        {
            // Runs even after an exception, so gathered items never leak into a later use of the
            // instance.
            clearGathered();
            if (monitored)
            {
                monitored = false;
                onTagEnd();
            }
        }
        finally
        {
            // In finally so the parent's cleanup runs even if onTagEnd throws.
            super.doFinally();
        }
    }

    private void clearGathered()
    {
        headers.clear();
        attachments.clear();
        parts.clear();
    }

    private void sendMail(String body)
    {
        if (!attributesProcessed)
            processAttributes();

        MailImpl mail = new MailImpl();
        mail.setContentType(contentType, isBlank(charset) ? null : charset.trim());
        mail.setSender(fromAddress);
        mail.setRecipient(toAddresses);
        mail.setCc(ccAddresses);
        mail.setBcc(bccAddresses);
        mail.setReplyTo(replytoAddresses);
        mail.setFailTo(failto);
        mail.setSubject(subject);
        // An X-Mailer header is always set, with DEFAULT_MAILER_ID when MAILERID is blank.
        mail.setHeader("X-Mailer", isBlank(mailerid) ? DEFAULT_MAILER_ID : mailerid);
        if (priorityHeader != null)
            mail.setHeader("X-Priority", priorityHeader);
        for (Iterator it = headers.iterator(); it.hasNext();)
        {
            String[] h = (String[]) it.next();
            mail.setHeader(h[0], h[1]);
        }

        // Servers are only set when SERVER was given; port and timeout are passed even when they
        // are -1.
        if (servers != null)
            mail.setServers(servers);
        mail.setPort(port);
        mail.setTimeout(timeout);
        if (!isBlank(username))
            mail.setUsername(username);
        // An empty password is skipped, but one made only of spaces is passed on.
        if (password != null && password.length() > 0)
            mail.setPassword(password);
        if (usetls != null)
            mail.setUseTLS(usetls.booleanValue());
        if (usessl != null)
            mail.setUseSSL(usessl.booleanValue());
        mail.setSpoolEnable(spoolenable);
        mail.setDebug(debug);

        try
        {
            if (!isBlank(mimeattach))
                mail.setAttachment(resolveFile(mimeattach), null, null, null, Boolean.valueOf(remove));
            for (Iterator it = attachments.iterator(); it.hasNext();)
            {
                Attachment a = (Attachment) it.next();
                URL url = toURL(a.file);
                if (url != null)
                {
                    mail.setAttachment(url, a.type, a.disposition, a.contentId);
                }
                else
                {
                    // The file is resolved and checked again here, so a file that disappeared
                    // after cfmailparam ran is still reported.
                    File f = resolveFile(a.file);
                    if (!f.isFile())
                        throw new AttachmentNotFoundException(a.file);
                    // The file is flagged for removal if either the cfmailparam or this tag asked
                    // for it.
                    mail.setAttachment(f, a.type, a.disposition, a.contentId,
                            Boolean.valueOf(a.remove || remove));
                }
            }
        }
        catch (MessagingException e)
        {
            // Attachment failures are rethrown as the mail session's exception type.
            throw new MailSessionException(e);
        }

        if (parts.isEmpty())
        {
            // With no cfmailpart, the whole body is the single part, even when it is empty or only
            // whitespace.
            mail.addPart(body, null, null, wraptext);
        }
        else
        {
            // Text outside the cfmailpart tags only counts when it is more than whitespace.
            if (body.trim().length() > 0)
                mail.addPart(body, null, null, wraptext);
            for (Iterator it = parts.iterator(); it.hasNext();)
            {
                Part p = (Part) it.next();
                // A part wraptext of -1 with a tag wraptext of 72 uses 72; a part value of 40
                // overrides it.
                mail.addPart(p.text, p.type, p.charset, p.wraptext > 0 ? p.wraptext : wraptext);
            }
        }
        // Cleared before validation and spooling, so the next row starts empty even if those steps
        // throw.
        clearGathered();
        if (deferAttributeProcessing)
            attributesProcessed = false;

        // The servers are validated first, then the spool service validates the mail and only then
        // stores it.
        mail.validateServers();
        MailSpoolService spool = ServiceFactory.getMailSpoolService();
        spool.validate(mail);
        spool.storeMail(mail);
    }

    private static URL toURL(String file)
    {
        String f = file.trim();
        String lower = f.toLowerCase(Locale.ENGLISH);
        if (lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("ftp://"))
        {
            try
            {
                return new URL(f);
            }
            catch (MalformedURLException e)
            {
                // A malformed URL falls back to a file path; sendMail then fails its file check
                // and reports the attachment as not found.
                return null;
            }
        }
        return null;
    }

    public void release()
    {
        to = null;
        from = null;
        cc = null;
        bcc = null;
        replyto = null;
        failto = null;
        subject = null;
        type = null;
        charset = null;
        server = null;
        port = -1;
        username = null;
        password = null;
        usessl = null;
        usetls = null;
        timeout = -1;
        spoolenable = null;
        mailerid = null;
        priority = null;
        remove = false;
        wraptext = -1;
        debug = false;
        mimeattach = null;
        attributesProcessed = false;
        toAddresses = null;
        fromAddress = null;
        ccAddresses = null;
        bccAddresses = null;
        replytoAddresses = null;
        contentType = null;
        priorityHeader = null;
        servers = null;
        containsOutputTag = false;
        // Also resets the inherited deferral flag, so a reused instance processes its attributes
        // in doStartTag unless told otherwise.
        deferAttributeProcessing = false;
        clearGathered();
        super.release();
    }

    /** An address attribute that does not parse as a list of mail addresses. */
    public static class InvalidMailAddressException extends ApplicationException
    {
        public String attribute;
        public String value;
        public String reason;

        public InvalidMailAddressException(String attribute, String value, String reason)
        {
            this.attribute = attribute;
            this.value = value;
            this.reason = reason;
        }

        public String getMessage()
        {
            // The attribute name is upper-cased, so "to" is reported as TO, and the reason is
            // appended only when present.
            return "The value of the attribute " + attribute.toUpperCase(Locale.ENGLISH) + " of CFMAIL, \""
                    + value + "\", is not a valid mail address list" + (reason == null ? "." : ": " + reason + ".");
        }
    }

    /** A file to attach that does not exist. */
    public static class AttachmentNotFoundException extends ApplicationException
    {
        public String file;

        public AttachmentNotFoundException(String file)
        {
            this.file = file;
        }

        public String getMessage()
        {
            // The message reports the file as given to the tag, not the resolved path.
            return "The file " + file + " to attach to the mail does not exist or is not a file.";
        }
    }
}
