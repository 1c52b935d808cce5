package coldfusion.mail;

import coldfusion.runtime.RuntimeServiceImpl;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.activation.URLDataSource;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;
import javax.mail.util.ByteArrayDataSource;

import com.sun.mail.smtp.SMTPMessage;

/**
 * One outgoing mail as the mail tag, the alerts and the spool files describe it: addresses,
 * subject, headers, body parts, attachments and the servers to send it through. createMessage
 * turns it into a MIME message for a mail session.
 */
public class MailImpl
{
    private HostImpl[] servers = new HostImpl[0];
    private int port = -1;
    private int timeout = -1;
    private String username;
    private String password;
    private Boolean useTLS;
    private Boolean useSSL;
    private Boolean spoolEnable;
    private boolean debug = false;

    private InternetAddress sender;
    private InternetAddress[] recipient = new InternetAddress[0];
    private InternetAddress[] cc;
    private InternetAddress[] bcc;
    private InternetAddress[] replyTo;
    private String failTo;
    private String subject = "";

    /** Base type of the mail ("text/plain", "text/html", ...) and its charset, null for the default. */
    private String type = "text/plain";
    private String charset;

    private final List headers = new ArrayList();
    private final List parts = new ArrayList();

    /** Attachment key (file path or URL) to its part, in the order they were added. */
    private Map attachments;
    private final Set removeAttachments = new HashSet();

    private static class BodyText
    {
        final String text;
        final String type;
        final String charset;

        BodyText(String text, String type, String charset)
        {
            this.text = text;
            this.type = type;
            this.charset = charset;
        }

        String fullType()
        {
            return charset != null && type.startsWith("text/") ? type + "; charset=" + charset : type;
        }
    }

    /** A file attachment that reports the type it was given rather than one guessed from its name. */
    private static class TypedFileDataSource extends FileDataSource
    {
        private final String contentType;

        TypedFileDataSource(File file, String contentType)
        {
            super(file);
            this.contentType = contentType;
        }

        public String getContentType()
        {
            return contentType != null ? contentType : super.getContentType();
        }
    }

    private static class TypedURLDataSource extends URLDataSource
    {
        private final String contentType;

        TypedURLDataSource(URL url, String contentType)
        {
            super(url);
            this.contentType = contentType;
        }

        public String getContentType()
        {
            return contentType != null ? contentType : super.getContentType();
        }
    }

    public MailImpl()
    {
    }

    // ---- addresses

    /**
     * Parses an address list ("a@b.com, Name <c@d.org>"; commas or semicolons between entries).
     * Every address must have a local part and a domain. A null or blank list gives null.
     */
    public static InternetAddress[] setInternetAddress(String list) throws AddressException
    {
        if (list == null || list.trim().length() == 0)
            return null;
        StringBuffer sb = new StringBuffer(list.length());
        boolean quoted = false;
        for (int i = 0; i < list.length(); i++)
        {
            char c = list.charAt(i);
            if (c == '"' && (i == 0 || list.charAt(i - 1) != '\\'))
                quoted = !quoted;
            sb.append(c == ';' && !quoted ? ',' : c);
        }
        InternetAddress[] addresses = InternetAddress.parse(sb.toString(), true);
        for (int i = 0; i < addresses.length; i++)
            addresses[i].validate();
        return addresses.length == 0 ? null : addresses;
    }

    public InternetAddress getSender()
    {
        return sender;
    }

    public void setSender(InternetAddress sender)
    {
        this.sender = sender;
    }

    public InternetAddress[] getRecipient()
    {
        return recipient;
    }

    public void setRecipient(InternetAddress[] to)
    {
        recipient = to == null ? new InternetAddress[0] : to;
    }

    public InternetAddress[] getCc()
    {
        return cc;
    }

    public void setCc(InternetAddress[] cc)
    {
        this.cc = cc;
    }

    public InternetAddress[] getBcc()
    {
        return bcc;
    }

    public void setBcc(InternetAddress[] bcc)
    {
        this.bcc = bcc;
    }

    public InternetAddress[] getReplyTo()
    {
        return replyTo;
    }

    public void setReplyTo(InternetAddress[] replyTo)
    {
        this.replyTo = replyTo;
    }

    /** The address that bounces go to (the envelope sender), or null for the From address. */
    public String getFailTo()
    {
        return failTo;
    }

    public void setFailTo(String failTo)
    {
        this.failTo = (failTo == null || failTo.trim().length() == 0) ? null : failTo.trim();
    }

    public String getSubject()
    {
        return subject;
    }

    public void setSubject(String subject)
    {
        this.subject = subject == null ? "" : subject;
    }

    // ---- servers

    public HostImpl[] getServers()
    {
        return servers;
    }

    public void setServers(HostImpl[] servers)
    {
        this.servers = servers == null ? new HostImpl[0] : servers;
    }

    /**
     * Hands the mail's own server settings to each of its servers: TLS and SSL where the mail sets
     * them, and port, timeout and credentials where the server has none of its own.
     */
    public void validateServers()
    {
        for (int i = 0; i < servers.length; i++)
        {
            HostImpl h = servers[i];
            if (h == null || h.getHost() == null || h.getHost().length() == 0)
                throw new MailSessionException(new IllegalArgumentException("A mail server has no host name."));
            if (useTLS != null)
                h.setUseTLS(useTLS.booleanValue());
            if (useSSL != null)
                h.setUseSSL(useSSL.booleanValue());
            if (h.getPort() == -1 && port > 0)
                h.setPort(port);
            if (h.getTimeout() == -1 && timeout > 0)
                h.setTimeout(timeout);
            if (h.getUsername() == null && username != null)
            {
                h.setUsername(username);
                h.setPassword(password);
            }
        }
    }

    public int getPort()
    {
        return port;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    /** Seconds; -1 when not set. */
    public int getTimeout()
    {
        return timeout;
    }

    public void setTimeout(int timeout)
    {
        this.timeout = timeout;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public Boolean getUseTLS()
    {
        return useTLS;
    }

    public void setUseTLS(boolean useTLS)
    {
        this.useTLS = Boolean.valueOf(useTLS);
    }

    public Boolean getUseSSL()
    {
        return useSSL;
    }

    public void setUseSSL(boolean useSSL)
    {
        this.useSSL = Boolean.valueOf(useSSL);
    }

    /** The mail's own spool choice, or null to follow the server setting. */
    public Boolean getSpoolEnable()
    {
        return spoolEnable;
    }

    public void setSpoolEnable(Boolean spoolEnable)
    {
        this.spoolEnable = spoolEnable;
    }

    public boolean isDebug()
    {
        return debug;
    }

    public void setDebug(boolean debug)
    {
        this.debug = debug;
    }

    // ---- content

    /**
     * "text" or "plain" mean text/plain and "html" means text/html; any other value is taken as
     * a MIME type. A charset parameter in the type is used when charset is null.
     */
    public void setContentType(String type, String charset)
    {
        String[] tc = splitType(type, charset);
        this.type = tc[0] == null ? "text/plain" : tc[0];
        this.charset = tc[1];
    }

    /** The mail's type with its charset, as "text/html; charset=UTF-8". */
    public String getContentType()
    {
        return new BodyText(null, type, charset).fullType();
    }

    public String getCharset()
    {
        return charset;
    }

    /** [base type or null, charset or null] */
    private static String[] splitType(String type, String charset)
    {
        if (type == null || type.trim().length() == 0)
            return new String[] { null, charset };
        String t = type.trim();
        String lower = t.toLowerCase(Locale.ENGLISH);
        if (lower.equals("text") || lower.equals("plain"))
            return new String[] { "text/plain", charset };
        if (lower.equals("html"))
            return new String[] { "text/html", charset };
        try
        {
            ContentType ct = new ContentType(t);
            String cs = charset != null ? charset : ct.getParameter("charset");
            return new String[] { ct.getBaseType().toLowerCase(Locale.ENGLISH), cs };
        }
        catch (ParseException e)
        {
            return new String[] { t, charset };
        }
    }

    private String effectiveCharset(String cs)
    {
        if (cs != null && cs.length() > 0)
            return cs;
        if (charset != null && charset.length() > 0)
            return charset;
        String def = RuntimeServiceImpl.getDefaultMailCharset();
        return def != null && def.length() > 0 ? def : "UTF-8";
    }

    /**
     * Adds a body part. A null type is the mail's type (and charset). With wraptext above zero,
     * lines longer than that are broken at the last space before the limit.
     */
    public void addPart(String text, String type, String charset, int wraptext)
    {
        if (text == null)
            text = "";
        String partType;
        String partCharset;
        if (type == null || type.trim().length() == 0)
        {
            partType = this.type;
            partCharset = charset != null ? charset : this.charset;
        }
        else
        {
            String[] tc = splitType(type, charset);
            partType = tc[0];
            partCharset = tc[1];
        }
        if (wraptext > 0)
            text = wrap(text, wraptext);
        parts.add(new BodyText(text, partType, partCharset));
    }

    /** Breaks each line longer than width at its last blank before width, or at width. */
    static String wrap(String text, int width)
    {
        StringBuffer out = new StringBuffer(text.length() + 16);
        String[] lines = text.split("\r\n|\r|\n", -1);
        for (int i = 0; i < lines.length; i++)
        {
            if (i > 0)
                out.append("\r\n");
            String line = lines[i];
            while (line.length() > width)
            {
                int cut = line.lastIndexOf(' ', width);
                if (cut <= 0)
                    cut = line.lastIndexOf('\t', width);
                if (cut <= 0)
                {
                    out.append(line.substring(0, width)).append("\r\n");
                    line = line.substring(width);
                }
                else
                {
                    out.append(line.substring(0, cut)).append("\r\n");
                    line = line.substring(cut + 1);
                }
            }
            out.append(line);
        }
        return out.toString();
    }

    /**
     * True when the body cannot be written as one text of the mail's own type: several parts,
     * or one part of another type.
     */
    public boolean isMultipart()
    {
        if (parts.size() > 1)
            return true;
        if (parts.size() == 1)
        {
            BodyText b = (BodyText) parts.get(0);
            return !b.fullType().equalsIgnoreCase(getContentType());
        }
        return false;
    }

    /** The text of the first body part, or null without one. */
    public String getBody() throws MessagingException
    {
        return parts.isEmpty() ? null : ((BodyText) parts.get(0)).text;
    }

    public String[] getBodyParts() throws MessagingException
    {
        String[] r = new String[parts.size()];
        for (int i = 0; i < r.length; i++)
            r[i] = ((BodyText) parts.get(i)).text;
        return r;
    }

    /** Each part's type with its charset, in the order of getBodyParts. */
    public String[] getBodyTypes()
    {
        String[] r = new String[parts.size()];
        for (int i = 0; i < r.length; i++)
            r[i] = ((BodyText) parts.get(i)).fullType();
        return r;
    }

    // ---- headers

    /** Sets a header, replacing one of the same name (case ignored). A null value removes it. */
    public void setHeader(String name, String value)
    {
        if (name == null || name.length() == 0)
            return;
        for (Iterator it = headers.iterator(); it.hasNext();)
        {
            if (((Header) it.next()).getName().equalsIgnoreCase(name))
                it.remove();
        }
        if (value != null)
            headers.add(new Header(name, value));
    }

    public String getHeader(String name)
    {
        for (Iterator it = headers.iterator(); it.hasNext();)
        {
            Header h = (Header) it.next();
            if (h.getName().equalsIgnoreCase(name))
                return h.getValue();
        }
        return null;
    }

    public Header[] getHeaders()
    {
        return (Header[]) headers.toArray(new Header[headers.size()]);
    }

    // ---- attachments

    public void setAttachment(File file, Boolean remove) throws MessagingException
    {
        setAttachment(file, null, null, null, remove);
    }

    /**
     * Attaches a file. type is its MIME type (guessed from the name when null), dispo
     * "attachment" or "inline", id its Content-ID; with remove the file is deleted once the mail
     * has been sent.
     */
    public void setAttachment(File file, String type, String dispo, String id, Boolean remove)
        throws MessagingException
    {
        if (file == null || !file.isFile())
            throw new MessagingException("The attachment " + file + " does not exist or is not a file.");
        String key = file.getAbsolutePath();
        MimeBodyPart part = new MimeBodyPart();
        part.setDataHandler(new DataHandler(new TypedFileDataSource(file, blankToNull(type))));
        describePart(part, file.getName(), type, dispo, id);
        putAttachment(key, part);
        if (remove != null && remove.booleanValue())
            removeAttachments.add(key);
        else
            removeAttachments.remove(key);
    }

    /** Attaches what a URL serves; the name is the last part of its path. */
    public void setAttachment(URL url, String type, String dispo, String id) throws MessagingException
    {
        if (url == null)
            throw new MessagingException("The attachment URL is missing.");
        String path = url.getPath();
        String name = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
        if (name.length() == 0)
            name = "attachment";
        MimeBodyPart part = new MimeBodyPart();
        part.setDataHandler(new DataHandler(new TypedURLDataSource(url, blankToNull(type))));
        describePart(part, name, type, dispo, id);
        putAttachment(url.toString(), part);
    }

    private static void describePart(MimeBodyPart part, String name, String type, String dispo, String id)
        throws MessagingException
    {
        if (blankToNull(type) != null)
            part.setHeader("Content-Type", type.trim());
        if (blankToNull(dispo) != null)
            part.setDisposition(dispo.trim());
        part.setFileName(name);
        if (blankToNull(id) != null)
        {
            String cid = id.trim();
            if (!cid.startsWith("<"))
                cid = "<" + cid + ">";
            part.setContentID(cid);
        }
    }

    private void putAttachment(String key, MimeBodyPart part)
    {
        if (attachments == null)
            attachments = new LinkedHashMap();
        attachments.put(key, part);
    }

    private static String blankToNull(String s)
    {
        return s == null || s.trim().length() == 0 ? null : s;
    }

    /** Attachment key (file path or URL) to its MimeBodyPart, or null without attachments. */
    public Map getAttachements() throws MessagingException
    {
        return attachments == null || attachments.isEmpty() ? null : attachments;
    }

    public boolean isRemoveAttachment(String key)
    {
        return removeAttachments.contains(key);
    }

    // ---- the message

    /**
     * Builds the MIME message: one text body, or a multipart/alternative of the body parts,
     * inside a multipart/mixed with the attachments when there are any.
     */
    public Message createMessage(Session session) throws MessagingException
    {
        if (session == null)
            session = Session.getInstance(new Properties());
        SMTPMessage msg = new SMTPMessage(session);
        String cs = effectiveCharset(null);

        if (failTo != null)
        {
            try
            {
                msg.setEnvelopeFrom(new InternetAddress(failTo).getAddress());
            }
            catch (AddressException e)
            {
                msg.setEnvelopeFrom(failTo);
            }
        }
        if (sender != null)
            msg.setFrom(sender);
        msg.setRecipients(Message.RecipientType.TO, recipient);
        if (cc != null && cc.length > 0)
            msg.setRecipients(Message.RecipientType.CC, cc);
        if (bcc != null && bcc.length > 0)
            msg.setRecipients(Message.RecipientType.BCC, bcc);
        if (replyTo != null && replyTo.length > 0)
            msg.setReplyTo(replyTo);
        msg.setSubject(subject, cs);
        msg.setSentDate(new Date());

        for (Iterator it = headers.iterator(); it.hasNext();)
        {
            Header h = (Header) it.next();
            msg.setHeader(h.getName(), encodeHeader(h.getName(), h.getValue(), cs));
        }

        List bodies = new ArrayList(parts);
        if (bodies.isEmpty())
            bodies.add(new BodyText("", type, charset));
        boolean hasAttachments = attachments != null && !attachments.isEmpty();

        if (bodies.size() == 1 && !hasAttachments)
        {
            fill(msg, (BodyText) bodies.get(0));
        }
        else
        {
            MimeBodyPart body = new MimeBodyPart();
            MimeMultipart alternative = null;
            if (bodies.size() == 1)
            {
                fill(body, (BodyText) bodies.get(0));
            }
            else
            {
                alternative = new MimeMultipart("alternative");
                for (Iterator it = bodies.iterator(); it.hasNext();)
                {
                    MimeBodyPart p = new MimeBodyPart();
                    fill(p, (BodyText) it.next());
                    alternative.addBodyPart(p);
                }
            }

            if (!hasAttachments)
            {
                msg.setContent(alternative);
            }
            else
            {
                MimeMultipart mixed = new MimeMultipart("mixed");
                if (alternative != null)
                    body.setContent(alternative);
                mixed.addBodyPart(body);
                for (Iterator it = attachments.values().iterator(); it.hasNext();)
                    mixed.addBodyPart((MimeBodyPart) it.next());
                msg.setContent(mixed);
            }
        }
        msg.saveChanges();
        return msg;
    }

    private void fill(MimePart part, BodyText b) throws MessagingException
    {
        String cs = effectiveCharset(b.charset);
        if (b.type.startsWith("text/"))
            part.setText(b.text, cs, b.type.substring("text/".length()));
        else
        {
            try
            {
                part.setDataHandler(new DataHandler(new ByteArrayDataSource(b.text.getBytes(cs), b.type)));
            }
            catch (UnsupportedEncodingException e)
            {
                throw new MessagingException("Unsupported charset " + cs, e);
            }
        }
    }

    private static String encodeHeader(String name, String value, String charset) throws MessagingException
    {
        for (int i = 0; i < value.length(); i++)
        {
            if (value.charAt(i) > 0x7e)
            {
                try
                {
                    return MimeUtility.fold(name.length() + 2, MimeUtility.encodeText(value, charset, null));
                }
                catch (UnsupportedEncodingException e)
                {
                    throw new MessagingException("Unsupported charset " + charset, e);
                }
            }
        }
        return value;
    }
}
