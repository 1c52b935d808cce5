package coldfusion.util;

import java.io.UnsupportedEncodingException;

/**
 * URL encoding that leaves only ASCII letters and digits as they are. Every other character is
 * written as %XX escapes of its bytes in the given charset, upper-case hex; a space becomes %20.
 */
public class URLEncoder
{
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private URLEncoder()
    {
    }

    public static String encode(String s, String charset) throws UnsupportedEncodingException
    {
        if (s == null)
            return null;
        if (charset == null || charset.length() == 0)
            charset = "UTF-8";
        StringBuilder out = new StringBuilder(s.length() + 16);
        int len = s.length();
        int i = 0;
        while (i < len)
        {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))
            {
                out.append(c);
                i++;
                continue;
            }
            // encode the whole run of characters that need escaping, so surrogate pairs stay whole
            int start = i;
            while (i < len)
            {
                char d = s.charAt(i);
                if ((d >= 'a' && d <= 'z') || (d >= 'A' && d <= 'Z') || (d >= '0' && d <= '9'))
                    break;
                i++;
            }
            byte[] bytes;
            try
            {
                bytes = s.substring(start, i).getBytes(charset);
            }
            catch (java.nio.charset.IllegalCharsetNameException e)
            {
                throw new UnsupportedEncodingException(charset);
            }
            for (int b = 0; b < bytes.length; b++)
            {
                out.append('%');
                out.append(HEX[(bytes[b] >> 4) & 0xF]);
                out.append(HEX[bytes[b] & 0xF]);
            }
        }
        return out.toString();
    }
}
