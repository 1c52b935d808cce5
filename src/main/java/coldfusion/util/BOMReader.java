package coldfusion.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * A Reader over a byte stream that looks for a byte order mark (UTF-8, UTF-16 or UTF-32) at its
 * start. When the BOM may decide the encoding, the charset given is only the default for text
 * without one; otherwise the charset given is used, and a BOM is skipped only when it belongs to
 * that charset's family. The BOM itself is never returned as text.
 */
public class BOMReader extends Reader
{
    private final InputStreamReader reader;
    private final String encoding;

    /**
     * @param in the bytes to read
     * @param charset the charset to use (or the default when bomDecides is true)
     * @param bomDecides whether a BOM at the start overrides charset
     */
    public BOMReader(InputStream in, String charset, boolean bomDecides) throws IOException
    {
        if (charset == null)
            charset = Charset.defaultCharset().name();
        PushbackInputStream pin = new PushbackInputStream(in, 4);
        byte[] head = new byte[4];
        int n = 0;
        while (n < 4)
        {
            int r = pin.read(head, n, 4 - n);
            if (r < 0)
                break;
            n += r;
        }

        String bomCharset = null;
        int bomLength = 0;
        int b0 = n > 0 ? head[0] & 0xFF : -1;
        int b1 = n > 1 ? head[1] & 0xFF : -1;
        int b2 = n > 2 ? head[2] & 0xFF : -1;
        int b3 = n > 3 ? head[3] & 0xFF : -1;
        if (b0 == 0xEF && b1 == 0xBB && b2 == 0xBF)
        {
            bomCharset = "UTF-8";
            bomLength = 3;
        }
        else if (b0 == 0x00 && b1 == 0x00 && b2 == 0xFE && b3 == 0xFF)
        {
            bomCharset = "UTF-32BE";
            bomLength = 4;
        }
        else if (b0 == 0xFF && b1 == 0xFE && b2 == 0x00 && b3 == 0x00)
        {
            bomCharset = "UTF-32LE";
            bomLength = 4;
        }
        else if (b0 == 0xFE && b1 == 0xFF)
        {
            bomCharset = "UTF-16BE";
            bomLength = 2;
        }
        else if (b0 == 0xFF && b1 == 0xFE)
        {
            bomCharset = "UTF-16LE";
            bomLength = 2;
        }

        String use = charset;
        if (bomCharset != null)
        {
            if (bomDecides)
                use = bomCharset;
            else if (!isEncodingMatch(charset, bomCharset))
                bomLength = 0;
            else if (family(charset).equals(family(bomCharset)) && !canonical(charset).equals(canonical(bomCharset)))
                // e.g. "UTF-16" given with a little-endian mark: read with the mark's byte order
                use = bomCharset;
        }
        if (n > bomLength)
            pin.unread(head, bomLength, n - bomLength);

        this.reader = new InputStreamReader(pin, use);
        this.encoding = use;
    }

    /**
     * The name of the charset the text is read with.
     */
    public String getEncoding()
    {
        return encoding;
    }

    public int read(char[] cbuf, int off, int len) throws IOException
    {
        return reader.read(cbuf, off, len);
    }

    public int read() throws IOException
    {
        return reader.read();
    }

    public boolean ready() throws IOException
    {
        return reader.ready();
    }

    public void close() throws IOException
    {
        reader.close();
    }

    /**
     * True when the two charset names mean the same encoding: aliases of one charset match, and
     * so do the members of the UTF-16 and UTF-32 families (a BOM settles their byte order).
     */
    public static boolean isEncodingMatch(String encoding1, String encoding2)
    {
        if (encoding1 == null || encoding2 == null)
            return false;
        if (encoding1.trim().equalsIgnoreCase(encoding2.trim()))
            return true;
        String c1 = canonical(encoding1);
        String c2 = canonical(encoding2);
        if (c1 == null || c2 == null)
            return false;
        if (c1.equals(c2))
            return true;
        String f1 = family(encoding1);
        return (f1.equals("UTF-16") || f1.equals("UTF-32")) && f1.equals(family(encoding2));
    }

    private static String canonical(String name)
    {
        try
        {
            return Charset.forName(name.trim()).name();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private static String family(String name)
    {
        String c = canonical(name);
        if (c == null)
            c = name.trim().toUpperCase(Locale.ENGLISH);
        if (c.startsWith("UTF-16"))
            return "UTF-16";
        if (c.startsWith("UTF-32"))
            return "UTF-32";
        return c;
    }
}
