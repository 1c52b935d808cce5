/*
 * Holds an RDS request as an ordered list of UTF-8 text entries, built from an array or parsed
 * from the stream format of RdsGlobals. Parsing reads colon-terminated decimal fields for the
 * count and each length, then exactly that many bytes per entry. Credentials never come from the
 * stream; they stay null until set.
 */
package coldfusion.rds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An RDS request: its entries (the command and its arguments, in order) and the credentials
 * the client sent.
 */
public class RdsRequest implements RdsGlobals
{
    private final List metas;
    private String userName;
    private String password;

    public RdsRequest(String[] metas)
    {
        this.metas = new ArrayList(Arrays.asList(metas));
    }

    /**
     * Reads a request in the RDS format (see RdsGlobals) from the stream.
     */
    public RdsRequest(InputStream in) throws IOException
    {
        metas = new ArrayList();
        String countText = readUntilColon(in);
        // End of stream before any byte gives a request with no entries rather than an error.
        if (countText == null) {
            return;
        }
        int count = parse(countText);
        for (int i = 0; i < count; i++) {
            String len = readUntilColon(in);
            if (len == null) {
                throw new IOException("RDS request ends after " + i + " of " + count + " entries");
            }
            // The comparison text is "STR", the tag without its colon; for "STR:5:hello" the next
            // field, 5, is the real length.
            if (len.equals(RDS_STRING_TAG.substring(0, RDS_STRING_TAG.length() - 1))) {
                len = readUntilColon(in);
                if (len == null) {
                    throw new IOException("RDS request ends inside entry " + i);
                }
            }
            int n = parse(len);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            // The buffer is capped at 8192 bytes; with n of zero the loop never runs and the entry
            // is the empty string.
            byte[] buf = new byte[Math.min(n, 8192)];
            int off = 0;
            while (off < n) {
                int r = in.read(buf, 0, Math.min(buf.length, n - off));
                if (r < 0) {
                    throw new IOException("RDS request ends inside entry " + i);
                }
                b.write(buf, 0, r);
                off += r;
            }
            // Lengths count bytes, so an entry holding multi-byte UTF-8 has fewer characters than
            // n.
            metas.add(b.toString(RDS_CHARSET));
        }
    }

    public int getMetaCount()
    {
        return metas.size();
    }

    /**
     * The entry at the index, or null past the last one.
     */
    public String getMetaString(int index)
    {
        return (index < 0 || index >= metas.size()) ? null : (String) metas.get(index);
    }

    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    private static int parse(String s) throws IOException
    {
        try {
            int n = Integer.parseInt(s.trim());
            if (n < 0) {
                throw new IOException("Bad RDS length: " + s);
            }
            return n;
        } catch (NumberFormatException e) {
            throw new IOException("Bad RDS length: " + s);
        }
    }

    private static String readUntilColon(InputStream in) throws IOException
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != ':') {
            // Once a field holds 17 bytes, a further non-colon byte is refused, which bounds
            // memory when no colon arrives.
            if (b.size() > 16) {
                throw new IOException("Bad RDS length field");
            }
            b.write(c);
        }
        // Text cut off by end of stream is still returned, so a final count "3" with no colon
        // parses; only an empty field at the end gives null.
        if (c == -1 && b.size() == 0) {
            return null;
        }
        return b.toString(RDS_CHARSET);
    }
}
