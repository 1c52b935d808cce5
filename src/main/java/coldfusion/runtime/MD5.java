package coldfusion.runtime;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The MD5 digest of a string's UTF-8 bytes, given as bytes or as upper-case hex (the
 * CFMX_COMPAT form of Hash()).
 */
public final class MD5 {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private final byte[] input;
    private byte[] digest;

    public MD5(String s) {
        this.input = s.getBytes(StandardCharsets.UTF_8);
    }

    public MD5(byte[] input) {
        this.input = (byte[]) input.clone();
    }

    public byte[] getDigest() {
        if (digest == null) {
            try {
                digest = MessageDigest.getInstance("MD5").digest(input);
            } catch (NoSuchAlgorithmException e) {
                throw new Encryptor.InvalidAlgorithmException("MD5");
            }
        }
        return (byte[]) digest.clone();
    }

    public String getStringDigest() {
        return stringify(getDigest());
    }

    /** Upper-case hex, two characters a byte. */
    public static String stringify(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[2 * i] = HEX[(bytes[i] >> 4) & 0xF];
            out[2 * i + 1] = HEX[bytes[i] & 0xF];
        }
        return new String(out);
    }
}
