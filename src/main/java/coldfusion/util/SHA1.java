package coldfusion.util;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-SHA1 as lower-case hex. Each character of the key and the data counts as one byte (its low
 * eight bits), as in the usual browser-side script of the same name, so a hash made by a client
 * page matches.
 */
public class SHA1
{
    private SHA1()
    {
    }

    public static String hex_hmac_sha1(String key, String data)
    {
        try
        {
            byte[] k = bytes(key);
            Mac mac = Mac.getInstance("HmacSHA1");
            // an empty key is legal for HMAC but not for SecretKeySpec; zero padding is the same key
            mac.init(new SecretKeySpec(k.length == 0 ? new byte[64] : k, "HmacSHA1"));
            byte[] digest = mac.doFinal(bytes(data));
            StringBuilder out = new StringBuilder(digest.length * 2);
            for (int i = 0; i < digest.length; i++)
            {
                out.append(Character.forDigit((digest[i] >> 4) & 0xF, 16));
                out.append(Character.forDigit(digest[i] & 0xF, 16));
            }
            return out.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e.toString());
        }
        catch (InvalidKeyException e)
        {
            throw new IllegalStateException(e.toString());
        }
    }

    private static byte[] bytes(String s)
    {
        if (s == null)
            s = "";
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) s.charAt(i);
        return b;
    }
}
