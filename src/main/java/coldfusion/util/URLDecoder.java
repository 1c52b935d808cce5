/*
 * Collects each run of back-to-back valid %XX escapes into one byte buffer and converts the whole
 * run with the charset at once, so a character spread over several escapes is rebuilt whole. Every
 * other character is copied as it is, except '+', which becomes a space.
 */
package coldfusion.util;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

/**
 * Decodes URL-encoded text: '+' becomes a space and %XX escapes are bytes in the given charset.
 * Unlike java.net.URLDecoder it is lenient: a '%' not followed by two hex digits is kept as it
 * is.
 */
public class URLDecoder
{
    private URLDecoder()
    {
    }

    public static String decode(String s, String charset) throws UnsupportedEncodingException
    {
        if (s == null)
            return null;
        if (charset == null || charset.length() == 0)
            charset = "UTF-8";
        Charset cs;
        // Both a malformed and an unknown charset name end up as UnsupportedEncodingException, the
        // only checked exception the method declares.
        try
        {
            cs = Charset.forName(charset);
        }
        catch (IllegalCharsetNameException e)
        {
            throw new UnsupportedEncodingException(charset);
        }
        catch (UnsupportedCharsetException e)
        {
            throw new UnsupportedEncodingException(charset);
        }
        // Comes after the charset check, so a bad charset still throws even when there is nothing
        // to decode.
        if (s.indexOf('%') < 0 && s.indexOf('+') < 0)
            return s;

        StringBuilder out = new StringBuilder(s.length());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int len = s.length();
        int i = 0;
        while (i < len)
        {
            char c = s.charAt(i);
            // "%zz" or a '%' near the end fails this test and is copied as it is; "%E2%82%AC"
            // passes and its three bytes are decoded together.
            if (c == '%' && i + 2 < len && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0)
            {
                bytes.reset();
                while (i + 2 < len && s.charAt(i) == '%' && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0)
                {
                    // High digit shifted left four bits, ORed with the low one: "%4a" gives 4 << 4
                    // | 10 = 74.
                    bytes.write((hex(s.charAt(i + 1)) << 4) | hex(s.charAt(i + 2)));
                    i += 3;
                }
                out.append(new String(bytes.toByteArray(), cs));
            }
            else
            {
                out.append(c == '+' ? ' ' : c);
                i++;
            }
        }
        return out.toString();
    }

    private static int hex(char c)
    {
        if (c >= '0' && c <= '9')
            return c - '0';
        if (c >= 'a' && c <= 'f')
            return c - 'a' + 10;
        if (c >= 'A' && c <= 'F')
            return c - 'A' + 10;
        // -1 marks a character that is not a hex digit; every caller tests for >= 0.
        return -1;
    }
}
