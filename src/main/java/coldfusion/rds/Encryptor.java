package coldfusion.rds;

import java.io.UnsupportedEncodingException;

/**
 * The reversible scrambling RDS clients apply to passwords on the wire: the UTF-8 bytes are
 * combined with a repeating key by exclusive or and written as hex. It hides a password from a
 * casual look only; it is not encryption in any strong sense.
 */
public final class Encryptor
{
    private static final byte[] KEY = bytes("rds:wire-scramble");

    private Encryptor()
    {
    }

    public static String encrypt(String plain)
    {
        if (plain == null) {
            return null;
        }
        byte[] b = bytes(plain);
        StringBuffer sb = new StringBuffer(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            int v = (b[i] ^ KEY[i % KEY.length]) & 0xff;
            sb.append(Character.forDigit(v >> 4, 16)).append(Character.forDigit(v & 0xf, 16));
        }
        return sb.toString();
    }

    /**
     * The plain text of an encrypt result. Anything that is not an even number of hex digits is
     * refused with IllegalArgumentException.
     */
    public static String decrypt(String scrambled)
    {
        if (scrambled == null) {
            return null;
        }
        String s = scrambled.trim();
        if ((s.length() & 1) != 0) {
            throw new IllegalArgumentException("Not an RDS password: odd number of hex digits");
        }
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16);
            int lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("Not an RDS password: not hex");
            }
            b[i] = (byte) (((hi << 4) | lo) ^ KEY[i % KEY.length]);
        }
        try {
            return new String(b, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] bytes(String s)
    {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
